/**
 * The state every part shares: the actors, the tables that drive them, the save data, and the
 * particles that are not actors.
 */
public class World
{
    /** The first actor of 1..16 that is not live takes the spawn; returns its slot or -1. */
    public static int spawnActor(int x, int y, int category, int depth, int type, int variant, boolean unused)
    {
        // Slot 0 is never handed out; only slots 1-16 take spawns.
        for(int i = 1; i <= 16; i++){
            Actor actor = (Actor)actors[i];
            // Flag 8 marks a live actor.
            if((actor.flags & 8) != 0){
                continue;
            }
            // Set before configuring, so markCleared later writes to the slotFlags entry for
            // variant. With variant -1 it writes nothing.
            actor.slotIndex = variant;
            if(category >= 1 && category <= 3){
                // a slot is reused: nothing of its last actor stays
                actor.resetState();
                actor.configure(x, y, category, type, variant);
            } else {
                actor.spawnAt(category, x, y, depth, type, variant);
            }
            return i;
        }
        // All 16 slots are live, so the spawn is dropped.
        return -1;
    }

    /** Short-lived particles (pixels): dust 0/1, alert 2, debris 3, hit spark 5 showing value. */
    public static void spawnParticle(int value, int x, int y, int variant, int w, int h, int kind)
    {
        for(int i = 0; i < particles.length; i += 7){
            // A particle with ticks left above 0 is in use. When all 16 are busy, the new one is
            // dropped.
            if(particles[i + 5] > 0){
                continue;
            }
            particles[i] = kind;
            // The spread is from -w to +w pixels, both ends included. When w is 0, no random
            // number is drawn, so the sequence does not advance.
            particles[i + 1] = (x << 8) + (w == 0 ? 0 : TileMap.random(-w, w + 1) << 8);
            particles[i + 2] = (y << 8) + (h == 0 ? 0 : TileMap.random(-h, h + 1) << 8);
            // debris flies out by variant, one of four diagonals; dust drifts back; sparks rise
            particles[i + 3] = kind == 3 ? ((variant & 1) == 0 ? -384 : 384) : kind < 2 ? (variant == 0 ? -128 : 128) : 0;
            // Speeds are in 1/256 px a tick. Debris moves 1.5 px across and goes up 1.5 px or down
            // 1 px; a spark rises 1 px a tick.
            particles[i + 4] = kind == 3 ? ((variant & 2) == 0 ? -384 : 256) : kind == 5 ? -256 : 0;
            // Sparks last 12 ticks and everything else 8, so a spark ends 12 px above where it
            // started.
            particles[i + 5] = kind == 5 ? 12 : 8;
            particles[i + 6] = value;
            return;
        }
    }

    /** Debris over a dying actor's box (x, y fixed point, w, h pixels). */
    public static void spawnDebris(int x, int y, int w, int h, boolean unused, boolean big)
    {
        // A big actor sheds debris every 2nd frame, others every 4th.
        if((frameCount & (big ? 1 : 3)) == 0){
            // Halving w and h keeps the spread inside the box: w = 16 gives ±8 px. frameCount >> 1
            // & 3 steps through the four diagonals.
            spawnParticle(0, x >> 8, y >> 8, frameCount >> 1 & 3, w >> 1, h >> 1, 3);
        }
    }

    /** Moves the particles one tick and ages them. */
    public static void moveParticles()
    {
        for(int i = 0; i < particles.length; i += 7){
            if(particles[i + 5] > 0){
                particles[i + 1] += particles[i + 3];
                particles[i + 2] += particles[i + 4];
                // When this reaches 0, the entry is free for spawnParticle.
                particles[i + 5]--;
            }
        }
    }

    /** Live category-1 actors spawned with variant -1. */
    public static int countMinions()
    {
        int count = 0;
        for(int i = 1; i <= 16; i++){
            Actor actor = (Actor)actors[i];
            // Only live actors count; a dead slot keeps its old fields.
            if((actor.flags & 8) != 0 && actor.category == 1 && actor.variant == -1){
                count++;
            }
        }
        return count;
    }

    public static boolean hasFreeSlot()
    {
        for(int i = 1; i <= 16; i++){
            // Same test as spawnActor, so true means spawnActor will find a slot.
            if((actors[i].flags & 8) == 0){
                return true;
            }
        }
        return false;
    }

    public static void markCleared(Actor actor)
    {
        // A negative slotIndex has no saved slot. Indexes must stay below 64, the length of
        // slotFlags.
        if(actor.slotIndex >= 0){
            slotFlags[actor.slotIndex] |= 0x10;
        }
    }

    /** The camera follows actor while it dies; null clears it. */
    public static void setFocus(int unused, Actor actor)
    {
        focus = actor;
    }

    public static int getSaveValue(int i)
    {
        // Read unsigned, so values are 0-255.
        return saveData[i] & 0xff;
    }

    /** The room's type (tileInfo column 1). */
    public static int getTileInfo(int room)
    {
        // Rows are 8 shorts, indexed by room less row 0's id. Room 213 reads index 25, and room
        // 221 reads index 89, which holds 16. A room below row 0's id gives a negative index.
        return tileInfo[(room - tileInfo[0]) * 8 + 1];
    }

    /**
     * Opens the room's gates of event: those without a switch bit, and those whose switch bit is
     * in switchMask. Once none of them is closed the puzzle is solved.
     */
    public static void triggerEvent(int event)
    {
        boolean closed = false;
        for(int i = 0; i < Stage.entityCount; i++){
            // Entities are 5 ints: a word, then a box in pixels (x0, y0, x1, y1).
            int word = Stage.entityData[i * 5];
            // Bits 13-15 equal to 110 pick closed gates; the low 8 bits are the event. An opened
            // gate has 0x2000 set, so later calls skip it.
            if((word & 0xe000) != 0xc000 || (word & 0xff) != event){
                continue;
            }
            // Bit 12 opens the gate without a switch. Otherwise bits 8-11 name the switch bit in
            // switchMask: word 0xc305 is event 5, switch 3.
            if((word & 0x1000) != 0 || (TileMap.switchMask >> (word >> 8 & 0xf) & 1) != 0){
                Stage.entityData[i * 5] |= 0x2000;
                // Clearing the solid bits under the box makes it passable. The pixel box is
                // shifted to fixed point for markArea.
                TileMap.markArea(TileMap.current, Stage.entityData[i * 5 + 1] << 8, Stage.entityData[i * 5 + 2] << 8, Stage.entityData[i * 5 + 3] << 8, Stage.entityData[i * 5 + 4] << 8, (byte)0);
            } else {
                closed = true;
            }
        }
        // This also holds when the event has no closed gates at all.
        if(!closed){
            eventFlags |= 0x2000;
        }
    }

    /** Shakes the view across and/or down for a few frames. */
    public static void signal(boolean across, boolean down, int strength)
    {
        // The shake lasts 6 frames. An axis not chosen gets strength 0.
        shakeTime = 6;
        shakeAcross = across ? strength : 0;
        shakeDown = down ? strength : 0;
    }

    public static void loadGraphics(int kind, int id, int set)
    {
        // kind goes unused; set must be 0-5 to index sheets.
        actors[id].sheet = sheets[set];
        actors[id].tag = set;
    }

    public static int computeDamage(int level, int power, int defence, int unused, boolean unused2, int bonus)
    {
        // bonus / 32 truncates toward zero. Power 4, level 2, defence 10 and bonus 64 give -2,
        // which is raised to 1.
        int damage = power + level - defence + bonus / 32;
        // Every hit does at least 1 damage.
        return damage < 1 ? 1 : damage;
    }

    /**
     * Slot 0 is outside the spawn range. Slots 1-16 must hold Actor objects, because spawnActor
     * casts them.
     */
    public static Sprite actors[] = new Sprite[17];
    public static Player player;
    public static byte saveData[] = new byte[256];
    /**
     * Indexed by an actor's slotIndex; bit 0x10 marks the slot cleared.
     */
    public static byte slotFlags[] = new byte[64];
    public static short slotX[] = new short[64];
    public static short slotY[] = new short[64];
    public static int gameFlags;
    public static int eventFlags;
    public static int gameMode;
    public static int frameFlags;
    public static int frameCount;
    public static int flashColor;
    public static short healthBar[] = new short[6];
    public static int params[] = new int[5];
    public static int beamParams[] = new int[5];
    public static Sheet sheets[] = new Sheet[6];
    public static Actor focus;
    public static int shakeTime;
    public static int shakeAcross;
    public static int shakeDown;
    /** 7 ints a particle: kind, x, y (fixed point), speed x, speed y, ticks left, value */
    public static int particles[] = new int[16 * 7];

    /** sprite set of each kind: 0 player, 1 shadow, 2 effects, 3 small enemies, 4 big enemies, 5 items */
    public static int spriteSets[] = {0, 1, 2, 3, 4, 5};

    /** 4 directions a row, the order wanderers try them */
    public static byte directionOrder[] = {
        0, 1, 2, 3,
        1, 2, 3, 0,
        2, 3, 0, 1,
        3, 0, 1, 2
    };

    /**
     * 16 shorts a type: kind, animation base less 9, sight px, attack range px, speed px, idle
     * ticks that make a hit a knock-up, hp / 10 and level, cooldown / 16, collision bits, spawned
     * or next type, knock-up speed, -, -, projectile speed, -, -
     */
    public static short enemyData[] = {
        3, 56, 0, 0, 1, 99, 1, 2, 0x0a, -1, 6, 0, 0, 0, 0, 0,      // 0 (the player's row)
        3, 56, 64, 20, 1, 99, 4, 2, 0x0a, -1, 6, 0, 0, 0, 0, 0,    // 1 walker: grid, chases, melee
        3, 56, 48, 20, 1, 99, 4, 2, 0x0a, -1, 6, 0, 0, 0, 0, 0,    // 2 returner: goes home when hit
        3, 63, 96, 80, 1, 99, 3, 3, 0x0a, -1, 6, 0, 0, 4, 0, 0,    // 3 thrower
        3, 70, 80, 60, 1, 99, 5, 4, 0x0a, 5, 6, 0, 0, 0, 0, 0,     // 4 dropper of one minion
        3, 56, 64, 16, 2, 99, 1, 2, 0x0a, -1, 6, 0, 0, 0, 0, 0,    // 5 minion
        3, 70, 80, 60, 1, 99, 5, 4, 0x0a, 5, 6, 0, 0, 0, 0, 0,     // 6 dropper of six minions
        3, 77, 64, 20, 2, 99, 3, 3, 0x0a, -1, 6, 0, 0, 0, 0, 0,    // 7 flyer
        3, 56, 64, 20, 2, 99, 4, 2, 0x0a, -1, 6, 0, 0, 0, 0, 0,    // 8 fast walker
        3, 56, 64, 20, 1, 99, 3, 2, 0x0a, -1, 6, 0, 0, 0, 0, 0,    // 9 bomber: explodes
        4, 84, 120, 28, 1, 99, 12, 3, 0x0a, 5, 6, 0, 0, 0, 0, 0,   // 10 boss
        4, 91, 48, 20, 1, 0, 6, 4, 0x0a, -1, 6, 0, 0, 0, 0, 0,     // 11 beast: knocked up, ridden
        4, 98, 0, 0, 3, 99, 50, 0, 0x08, -1, 0, 0, 0, 0, 0, 0,     // 12 scrolling wall
        3, 63, 200, 200, 1, 99, 3, 3, 0x0a, -1, 6, 0, 0, 5, 0, 0,  // 13 thrower pinned to the view
        3, 56, 64, 20, 1, 99, 3, 2, 0x0a, -1, 6, 0, 0, 0, 0, 0     // 14 dodger
    };

    /** 4 ints a type: defence kind, attack power, flags2, flags3; row 0 is the player's */
    public static int enemyFlags[] = {
        2, 12, 0, 0,
        1, 4, 0, 0x404,
        1, 4, 0x800, 0x400,
        1, 3, 0x4000000, 0,
        1, 3, 0, 0x10,
        0, 2, 0, 4,
        1, 3, 0, 0x20,
        1, 3, 0x8000, 0,
        1, 4, 0, 4,
        1, 3, 0, 0x100004,
        3, 6, 0x1080000, 0x412,
        1, 5, 0x40000000, 0,
        9, 0, 0x200004, 0,
        1, 3, 0x4201000, 0,
        1, 3, 0, 0x10000
    };

    /** 5 shorts a type: kind, animation base less 9, collision bits, the type that breaks it, - */
    public static short itemData[] = {
        5, 105, 4, 0, 0,    // 0 dropped coin
        5, 105, 4, 0, 0,    // 1 coin
        5, 106, 4, 0, 0,    // 2 consumable of byte 131
        5, 107, 4, 0, 0,    // 3 inventory item
        5, 108, 9, 0, 0,    // 4 crate
        5, 109, 9, 0, 0,    // 5 block pushed up with a consumable
        5, 106, 4, 0, 0,    // 6 consumable of byte 130
        5, 112, 4, 0, 0,    // 7 the boss's reward
        5, 110, 8, 0, 0,    // 8 fast pad
        5, 110, 8, 0, 0,    // 9 slow pad
        5, 109, 9, 0, 0,    // 10 chest opened with a consumable of byte 131
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        5, 111, 0, 0, 0     // 29 charger
    };

    /** 2 ints a type: flags3, flags2 */
    public static int itemFlags[] = {
        0x4000000, 0,
        0x4000000, 0,
        0x40000000, 0,
        0, 0,
        0x2000000, 0,
        0x4000, 0,
        0, 0,
        0x40000000, 0,
        0x100, 0,
        0x200, 0,
        0x8000, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0
    };

    /**
     * 0-3 draw direction per facing (2 mirrors); from 21 the player's animations by state + mode +
     * animIndex, from 59 the effects, from 65 seven a kind of enemy (idle, walk, stun, -, knock-up,
     * attack, throw or drop), from 114 the items.
     */
    public static short animTable[] = {
        0, 0, 0, 2, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 2, 2, 2, 2, 3, 3, 4, 1, 1, 1, 7, 8, 8, 5, 6,
        6, 11, 10, 10, 10, 13, 10, 10, 10, 10, 12,
        6, 11, 10, 10, 10, 13, 10, 10, 10, 10, 12,
        92, 92, 93, 93, 93, 94,
        100, 101, 102, -1, 103, 104, -1,    // walker
        100, 101, 102, -1, 103, 105, 105,   // thrower
        100, 101, 102, -1, 103, -1, 106,    // dropper
        107, 108, 102, -1, 103, -1, -1,     // flyer
        110, 111, 112, -1, 113, 114, 116,   // boss
        110, 111, 112, -1, 113, -1, -1,     // beast
        115, 115, -1, -1, -1, -1, -1,       // wall
        130, 131, 132, 133, 134, 135, 136, 137
    };

    /**
     * 8 shorts a room: room id (row 0's is the base), type (23 the world map, 15 runner, 16 cleared
     * once), stars needed, -, -, room flags, -, puzzle row
     */
    public static short tileInfo[] = {
        210, 23, 0, 0, 0, 0, 0, 0,
        211, 1, 0, 0, 0, 0, 0, 0,
        212, 1, 0, 0, 0, 0, 0, 0,
        213, 1, 0, 0, 0, 0x2000, 0, 0,
        214, 15, 1, 0, 0, 0x1000, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        221, 16, 0, 0, 0, 0, 0, 0
    };

    /** 12 shorts a puzzle: -, event, -, -, then the switch bits each charge level opens */
    public static short puzzleData[] = {
        0, 5, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0
    };
}
