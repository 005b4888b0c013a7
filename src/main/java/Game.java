/**
 * The session: the player's moves, the room being played, and the loop's step.
 */
public class Game extends World
{
    /**
     * Resets save and flags, makes the player actors[0] and 16 actors to be reused by every room,
     * then enters the room of tileInfo[0].
     */
    public static void newGame()
    {
        saveData = new byte[256];
        slotFlags = new byte[64];
        gameFlags = 0;
        frameCount = 0;
        focusIndex = -1;
        player = new Player();
        actors[0] = player;
        for(int i = 1; i <= 16; i++){
            actors[i] = new Actor(i);
        }
        player.setSpawn(null);
        player.setActive(true);
        loadGraphics(0, 0, spriteSets[0]);
        enterRoom(tileInfo[0], 0);
    }

    /**
     * Plays room, arriving at the arrival point of door (the room left) or at the spawn point:
     * the room's layer, entities, flags and actors (those its save slots have not cleared).
     */
    public static void enterRoom(int room, int door)
    {
        // Byte 28 is the room that a door arrival and setRespawn(true) read back.
        saveData[28] = (byte)room;
        saveData[29] = (byte)door;
        // Rooms are numbered from tileInfo[0]: with tileInfo[0] at 210, room 212 is row 2.
        int row = room - tileInfo[0];
        Stage.loadRoom(row);
        // tileInfo has 8 ints a row; entry 5 is the room's frame flags.
        frameFlags = tileInfo[row * 8 + 5];
        gameMode = getTileInfo(room) == 23 ? 0x17 : 0;
        gameFlags = 2;
        eventFlags = 0;
        // FIRE already held on arrival is ignored until released, so one press does not act in two
        // rooms.
        fireHeld = (Stage.inputBits & 1) != 0;
        timeLeft = 0;
        collectedCount = 0;
        pendingFx = -1;
        TileMap.switchMask = 0;
        healthBar[3] = 0;
        focus = null;
        // No actor of the room left stays active.
        for(int i = 1; i <= 16; i++){
            actors[i].flags = 0;
        }
        for(int i = 0; i < Stage.entityCount; i++){
            int word = Stage.entityData[i * 5];
            int x = Stage.entityData[i * 5 + 1];
            int y = Stage.entityData[i * 5 + 2];
            int variant = Stage.entityData[i * 5 + 3];
            if((word & 0xe000) == 0xc000){
                // a gate stays open once the trigger of its event has fired
                if((word & 0x1000) != 0 && Stage.hasFired(saveData, word & 0xff)){
                    Stage.entityData[i * 5] |= 0x2000;
                } else {
                    // A closed gate marks its box in the layer with 1.
                    TileMap.markArea(TileMap.current, x << 8, y << 8, Stage.entityData[i * 5 + 3] << 8, Stage.entityData[i * 5 + 4] << 8, (byte)1);
                }
            }
            // Only actors pass (0x3000 too, as 0x1000 is not masked); slot flag 0x10 keeps a
            // cleared actor away.
            if((word & 0xe000) != 0x2000 || variant != -1 && (slotFlags[variant] & 0x10) != 0){
                continue;
            }
            // Slot flags 0xc: the actor comes back where its slot last left it.
            if(variant != -1 && (slotFlags[variant] & 0xc) != 0){
                x = slotX[variant];
                y = slotY[variant];
            }
            spawnActor(x << 8, y << 8, word >> 8 & 3, -1, word & 0xff, variant, false);
        }
        // The player spawns last, after the room's actors exist.
        player.spawn();
    }

    /** One frame of the game. */
    public static void step()
    {
        flashColor = 0;
        inputLocks = 0;
        Stage.hitId = -1;
        // FIRE held when a room is entered counts once it is pressed again
        if((Stage.inputBits & 1) == 0){
            fireHeld = false;
        } else
        if(fireHeld){
            Stage.inputBits &= ~1;
        }
        player.update();
        // Flag 0x4000000 freezes the actors but never the player.
        if((gameFlags & 0x4000000) == 0){
            for(int i = 1; i <= 16; i++){
                Actor actor = (Actor)actors[i];
                if((actor.flags & 8) != 0){
                    actor.updateAi();
                    // Categories 1 and 2 only run their AI here.
                    if(actor.category != 1 && actor.category != 2){
                        actor.update();
                    }
                }
            }
        } else {
            // a freeze always ends
            if(timeLeft > 24){
                // Capped at 24 steps, about 1.6 s at 66 ms a step.
                timeLeft = 24;
            }
            if(--timeLeft <= 0){
                gameFlags &= ~0x4000000;
            }
        }
        // the boss beaten: after a pause in which its reward is seen the stage is cleared; a
        // death in the pause clears 0x800 and with it the clear
        if((gameFlags & 0x800) == 0){
            clearTimer = 0;
        } else
        if(++clearTimer >= 30){
            gameMode = 1;
        }
        if((frameFlags & 0x1000) != 0){
            player.moveCamera(false, true);
        } else {
            player.updateCamera(false);
        }
        if(pendingFx != -1){
            // pendingFx counts from 0xef; e.g. 0xf1 gives event 2.
            triggerState = pendingFx - 0xef;
            triggerEvent(triggerState);
            pendingFx = -1;
        }
        if(gameMode == 0x17){
            if(pendingA && (Stage.inputBits & 1) != 0){
                // Byte 1 keeps the stage row, which computeMaxPower and the clear read.
                saveData[1] = (byte)focusIndex;
                enterRoom(tileInfo[focusIndex << 3], 0);
            }
        } else
        if(gameMode == 5){
            enterRoom(spawnIndex, 0);
        } else
        if(gameMode == 1){
            int row = getSaveValue(1);
            if(tileInfo[row * 8 + 1] == 16){
                // Rows whose entry 1 is 16 set a byte from 75 on; row 11 sets byte 75.
                saveData[75 + row - 11] = 1;
            }
            // each stage cleared is a star
            Stage.writeValue(saveData, 5, (short)(Stage.readValue(saveData, 5) + 1));
            // Back at the map's arrival point of the cleared stage's first room.
            enterRoom(tileInfo[0], tileInfo[row * 8]);
        } else
        if(Stage.hitId != -1){
            entryFlags = Stage.entityData[(Stage.hitId >> 16) * 5];
            // The low half of hitId is the door's target room.
            enterRoom(Stage.hitId & 0xffff, getSaveValue(28));
        }
        // the beam's boss shows its bar while it lives: no bar, no beam (a dying boss, a room
        // just entered)
        if(healthBar[3] == 0){
            beamParams[2] = 0;
        }
        moveParticles();
        if(shakeTime > 0){
            shakeTime--;
            // The shake flips sign each frame: +a, -a, +a.
            TileMap.shakeX = (frameCount & 1) == 0 ? shakeAcross : -shakeAcross;
            TileMap.shakeY = (frameCount & 1) == 0 ? shakeDown : -shakeDown;
        } else {
            TileMap.shakeX = 0;
            TileMap.shakeY = 0;
        }
        frameCount++;
    }

    public static int computeMaxPower()
    {
        // e.g. stage row 11 gives 40 + 88 = 128.
        return 40 + getSaveValue(1) * 8;
    }

    /** The room a stage starts in. */
    public static int lookupSpawn(int stage)
    {
        return tileInfo[stage * 8];
    }

    /** Starting again in this room, or at the stage's start. */
    public static void setRespawn(boolean here)
    {
        spawnIndex = here ? getSaveValue(28) : lookupSpawn(getSaveValue(1));
    }

    /** On the world map a touched node is a stage: focusIndex becomes its row. Elsewhere a touch is a door. */
    public static boolean isActive(int target)
    {
        if(gameMode != 0x17){
            return false;
        }
        focusIndex = target - tileInfo[0];
        return true;
    }

    public static void requestState(boolean freeze, int frames, boolean flash)
    {
        if(freeze){
            // A new freeze replaces one in progress; the flash lasts one step.
            gameFlags |= 0x4000000;
            timeLeft = frames;
        }
        if(flash){
            flashColor = 0xffffff;
        }
    }

    /** Centres the view on the focus actor while it dies. */
    public static void refreshCamera()
    {
        if(focus != null && (focus.flags & 0x20000) != 0){
            Stage.scrollLayer(Stage.current, focus.posX >> 8, focus.posY >> 8, false, true);
        }
    }

    public static int spawnIndex;
    public static int entryFlags;
    public static int focusIndex = -1;
    public static boolean pendingA;
    public static boolean pendingB;
    public static boolean freeAccess;
    public static int inputLocks;
    public static int pendingFx = -1;
    public static int eventStep;
    public static int triggerState;
    public static int timeLeft;
    public static int horizon;
    public static int collectedCount;
    public static boolean fireHeld;
    public static int clearTimer;

    /**
     * The player's moves: 6 shorts a mode from 132: stun added to the target, -, shake strength,
     * effect bits, push across, push down
     */
    public static short actorTable[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,        // 0 none
        16, 0, 4, 0x10, 2, 0,    // 1 charged
        8, 0, 2, 0x10, 1, 0,     // 2 ground
        8, 0, 2, 0x10, 1, 0,     // 3 second hit
        10, 0, 3, 0x10, 2, 0,    // 4 dash
        6, 0, 2, 0, 0, 0,        // 5 homing
        12, 0, 3, 0x10, 1, 0,    // 6 launch
        10, 0, 3, 0x10, 1, 0,    // 7
        10, 0, 3, 0x10, 1, 0,    // 8
        12, 0, 4, 0x10, 0, 0,    // 9
        10, 0, 3, 0, 0, 0        // 10 jump attack
    };
}
