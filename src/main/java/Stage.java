/**
 * The room being played: its tiles and entities, the keys held, and the save data helpers. An
 * entity is 5 shorts: word 0 (the kind in bits 13-15 and an id), then x0, y0, x1, y1 in pixels.
 * Kinds: 0x8000 spawn point; 0x4000 door or map node (id: the room it leads to; with 0x1000 an
 * arrival point, bits 9-10 its side, id the room it is arrived at from); 0x2000 actor (category in
 * bits 8-9, type in bits 0-7, x1 its save slot or -1); 0x6000 event zone (id: the event); 0xa000
 * trigger (id 0x1000: fires without FIRE); 0xc000 closed gate (event in bits 0-7, switch bit in
 * bits 8-11, 0x1000: opens without a switch), 0xe000 the gate opened.
 */
public class Stage extends TileMap
{
    /** Counts the entities whose box meets the box (fixed point), setting hitId, event and pendingTrigger. */
    public static int hitTest(int x0, int y0, int x1, int y1)
    {
        int count = 0;
        hitId = -1;
        event = -1;
        pendingTrigger = -1;
        for(int i = 0; i < entityCount; i++){
            int word = entityData[i * 5];
            int kind = word & 0xe000;
            // Only doors (not arrival points), event zones and triggers count.
            if(kind != 0x4000 && kind != 0x6000 && kind != 0xa000 || kind == 0x4000 && (word & 0x1000) != 0){
                continue;
            }
            // Entity boxes are in pixels, taken as inclusive; the query box is shifted >> 8, so
            // boxes that only touch count.
            if(entityData[i * 5 + 1] > x1 >> 8 || entityData[i * 5 + 3] < x0 >> 8 || entityData[i * 5 + 2] > y1 >> 8 || entityData[i * 5 + 4] < y0 >> 8){
                continue;
            }
            count++;
            if(kind == 0x4000){
                // The last door hit wins; the low 9 bits leave the side bits out, e.g. entity 3 to
                // room 212 gives 0x300D4.
                hitId = i << 16 | word & 0x1ff;
            } else
            if(kind == 0x6000){
                // Bits 0-12 are kept, so 0x1000 stays part of the value, as it does for triggers.
                event = word & 0x1fff;
            } else {
                pendingTrigger = word & 0x1fff;
            }
        }
        return count;
    }

    /** True when trigger id fired before; marks it fired in the save data. */
    public static boolean pollTrigger(byte save[], int id, int unused, int unused2, int state)
    {
        // Read before marking: the first call returns false and every later call true.
        boolean fired = hasFired(save, id);
        save[200 + (id >> 3)] |= 1 << (id & 7);
        return fired;
    }

    /** True when trigger id fired before: its bit in the save data from byte 200. */
    public static boolean hasFired(byte save[], int id)
    {
        // Byte 200 + id / 8, bit id % 8: id 11 is bit 3 of byte 201. With 256 bytes of save, ids
        // must be below 448.
        return (save[200 + (id >> 3)] >> (id & 7) & 1) != 0;
    }

    public static int readValue(byte save[], int at)
    {
        // Big-endian unsigned: bytes 0x01, 0x2C read as 300.
        return (save[at] & 0xff) << 8 | save[at + 1] & 0xff;
    }

    public static void writeValue(byte save[], int at, short value)
    {
        // Negative shorts read back unsigned: -1 reads as 65535.
        save[at] = (byte)(value >> 8);
        save[at + 1] = (byte)value;
    }

    public static int readCount(byte save[], int at)
    {
        // High half first, at bytes at and at + 1.
        return readValue(save, at) << 16 | readValue(save, at + 2);
    }

    public static void writeCount(byte save[], int at, int value)
    {
        writeValue(save, at, (short)(value >> 16));
        writeValue(save, at + 2, (short)value);
    }

    public static void addToSlot(byte save[], int slot, int unused, int count, int base)
    {
        // Byte addition wraps: 127 + 1 stores -128.
        save[base + slot] += count;
    }

    /** Centres the layer's view on x, y (pixels), clamped to the layer; returns 4 / 8 when clamped across / down. */
    public static int scrollLayer(int layer, int x, int y, boolean unused, boolean unused2)
    {
        int base = 22 * layer;
        int clamped = 0;
        // e.g. a 224-wide layer, a 176 view and x 200: left 112 is clamped to 48 and 4 is
        // returned. A layer smaller than the view stays at 0.
        int left = x - (layerInfo[base + 12] >> 1);
        int top = y - (layerInfo[base + 13] >> 1);
        int maxLeft = Math.max(0, layerInfo[base + 4] - layerInfo[base + 12]);
        int maxTop = Math.max(0, layerInfo[base + 5] - layerInfo[base + 13]);
        if(left < 0 || left > maxLeft){
            clamped |= 4;
            left = left < 0 ? 0 : maxLeft;
        }
        if(top < 0 || top > maxTop){
            clamped |= 8;
            top = top < 0 ? 0 : maxTop;
        }
        layerInfo[base + 10] = left;
        layerInfo[base + 11] = top;
        return clamped;
    }

    /** Scrolls the view by dx, dy; at period it goes back to 0 and 8 is returned. */
    public static int scrollLevel(int layer, int dx, int dy, int period, int unused)
    {
        int base = 22 * layer;
        // Only the left edge wraps; top keeps adding dy. With period 16, left 15 and dx 2, left
        // becomes 0, not 1.
        layerInfo[base + 11] += dy;
        layerInfo[base + 10] += dx;
        if(layerInfo[base + 10] >= period){
            layerInfo[base + 10] = 0;
            return 8;
        }
        return 0;
    }

    /** The side bits (5-6) of the tile at x, y (fixed point). */
    public static int tileFlag(int layer, int x, int y)
    {
        int cell = cellAt(layer, x, y, false);
        // Off the layer (cell -1) gives 0; K gives 2, L gives 0.
        return cell == -1 ? 0 : tileAttrs[cell] >> 5 & 3;
    }

    /** Makes the room of tileInfo row the play layer and copies its entities. */
    public static void loadRoom(int row)
    {
        // All rows take the width of row 0; the row must hold a room, as rows 5 to 10 are null.
        byte rows[][] = roomTiles[row];
        int cols = rows[0].length;
        tileAttrs = new byte[cols * rows.length];
        for(int r = 0; r < rows.length; r++){
            // Stored row-major: cell r * cols + c.
            System.arraycopy(rows[r], 0, tileAttrs, r * cols, cols);
        }
        // Rooms always load into layer 0, the layer paint draws.
        current = 0;
        layerInfo[1] = cols;
        layerInfo[2] = rows.length;
        layerInfo[4] = cols * 16;
        layerInfo[5] = rows.length * 16;
        layerInfo[6] = 16;
        layerInfo[7] = 16;
        layerInfo[9] = 0;
        layerInfo[10] = 0;
        layerInfo[11] = 0;
        layerInfo[12] = viewWidth;
        layerInfo[13] = viewHeight;
        // A copy: opening a gate (word |= 0x2000) leaves roomEntities as they are, and the room
        // starts closed again on re-entry.
        entityData = new short[roomEntities[row].length];
        System.arraycopy(roomEntities[row], 0, entityData, 0, entityData.length);
        // 5 shorts an entity.
        entityCount = entityData.length / 5;
    }

    /**
     * The bits of Engine.keyBit: FIRE 1, UP 2, DOWN 4, LEFT 8, RIGHT 0x10.
     */
    public static int inputBits;
    public static short entityData[] = new short[0];
    public static int entityCount;
    public static int hitId = -1;
    public static int event = -1;
    public static int pendingTrigger = -1;
    public static int camIndex;
    public static int scrollCount = 1;
    public static int scrollBase;
    public static int scrollOffset;
    /**
     * The view's size in pixels, copied into layerInfo 12 and 13 by each loadRoom.
     */
    public static int viewWidth = 176;
    public static int viewHeight = 204;

    // tiles: F floor, W wall, L ledge jumped off moving right, K ledge jumped off moving left,
    // P pit, D deep pit
    static final byte F = 0x14;
    /**
     * Low bits nonzero make a wall: W's (tile >> 2 & 7) is 7, drawn grey. F gives 5 (green), P 3
     * and D 4 (dark), L and K 0 (brown). K's side bits 5-6 read 2.
     */
    static final byte W = 0x1d;
    static final byte L = 0x00;
    static final byte K = 0x40;
    static final byte P = 0x0c;
    static final byte D = 0x10;
    /**
     * Indexed by room - tileInfo[0], as enterRoom passes it.
     */
    static byte roomTiles[][][] = {
        // world map
        {
            {W, W, W, W, W, W, W, W, W, W, W},
            {W, F, F, F, F, F, W, W, W, W, W},
            {W, F, W, W, W, F, W, W, W, W, W},
            {W, F, W, W, W, F, F, F, F, F, W},
            {W, F, W, W, W, W, W, W, W, F, W},
            {W, F, F, F, W, W, W, W, W, F, W},
            {W, W, W, W, W, W, W, W, W, F, W},
            {W, W, W, W, W, F, F, F, F, F, W},
            {W, W, W, W, W, W, W, W, W, W, W},
            {W, W, W, W, W, W, W, W, W, W, W},
            {W, W, W, W, W, W, W, W, W, W, W},
            {W, W, W, W, W, W, W, W, W, W, W},
            {W, W, W, W, W, W, W, W, W, W, W}
        },
        // stage 1: walls, a ledge, pits, two walkers, two coins
        {
            {W, W, F, F, W, W, W, W, W, W, W, W, W, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, W, W, F, F, F, F, F, F, F, F, W},
            {W, F, F, W, W, F, F, F, F, F, F, F, F, F},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, F},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, L, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, L, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, L, F, F, F, P, P, F, W},
            {W, F, F, F, F, F, L, F, F, F, P, D, F, W},
            {W, F, F, F, F, F, L, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, W, W, W, W, W, W, W, W, W, W, W, W, W}
        },
        // stage 1: enemies of every kind, items, triggers and gates
        {
            {W, W, W, W, W, W, W, W, W, W, W, W, W, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {F, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {F, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, W, W, W, W, W, W, F, F, W, W, W, W, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, F},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, F},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, W, W, W, W, W, W, W, W, W, W, W, W, W}
        },
        // stage 1: the boss and two rideable beasts
        {
            {W, W, W, W, W, W, W, W, W, W, W, W, W, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {F, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {F, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, W, W, W, W, W, W, W, W, W, W, W, W, W}
        },
        // the runner stage: the view runs by itself
        {
            {W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W},
            {F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F},
            {F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F},
            {F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F},
            {F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F},
            {F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F},
            {F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F},
            {F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F},
            {F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F},
            {F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F},
            {F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F, F},
            {W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W, W}
        },
        null,
        null,
        null,
        null,
        null,
        null,
        // the puzzle stage: the charger opens the gates
        {
            {W, W, F, F, W, W, W, W, W, W, W, W, W, W},
            {W, F, F, F, F, F, W, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, W, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, W, F, F, F, F, F, F, W},
            {W, W, W, W, W, W, W, W, F, W, W, W, W, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, F, F, F, F, F, F, F, F, F, F, F, F, W},
            {W, W, W, W, W, W, W, W, W, W, W, W, W, W}
        }
    };

    /**
     * Same rows as roomTiles. Words with bit 15 need a (short) cast, as the literal is above
     * 32767.
     */
    static short roomEntities[][] = {
        // world map
        {
            (short)0x8000, 16, 16, 32, 32, // spawn point
            0x4000 | 211, 80, 16, 96, 32, // node: stage 1
            0x4000 | 221, 48, 80, 64, 96, // node: the puzzle stage
            0x4000 | 214, 80, 112, 96, 128, // node: the runner stage, one star needed
            0x5000 | 211, 80, 16, 96, 32, // arrival from stage 1
            0x5000 | 221, 48, 80, 64, 96, // arrival from the puzzle stage
            0x5000 | 214, 80, 112, 96, 128, // arrival from the runner stage
        },
        // stage 1: walls, a ledge, pits, two walkers, two coins
        {
            (short)0x8000, 16, 16, 48, 48, // spawn point
            0x4000 | 210, 32, 0, 64, 8, // door up to the map
            0x4000 | 1 << 9 | 212, 208, 64, 224, 96, // door right to 212
            0x5000 | 3 << 9 | 212, 184, 64, 200, 96, // arrival from 212
            0x2000 | 1 << 8 | 1, 104, 40, 0, 0, // walker
            0x2000 | 1 << 8 | 1, 168, 216, 1, 0, // walker
            0x2000 | 3 << 8 | 1, 40, 200, 2, 0, // coin
            0x2000 | 3 << 8 | 1, 56, 200, 3, 0, // coin
            0x2000 | 1 << 8 | 14, 152, 104, 24, 0, // dodger
            0x6000 | 2, 80, 192, 112, 224, // event zone 2
        },
        // stage 1: enemies of every kind, items, triggers and gates
        {
            0x4000 | 3 << 9 | 211, 0, 64, 8, 96, // door left to 211
            0x5000 | 1 << 9 | 211, 16, 64, 32, 96, // arrival from 211
            0x4000 | 1 << 9 | 213, 208, 192, 224, 224, // door right to 213
            0x5000 | 3 << 9 | 213, 184, 192, 200, 224, // arrival from 213
            (short)(0xa000 | 2), 32, 112, 48, 128, // trigger 2, waits for FIRE
            (short)(0xa000 | 0x1000 | 3), 176, 112, 192, 128, // trigger 3, fires at once
            (short)(0xc000 | 0x1000 | 2), 112, 128, 128, 144, // gate of event 2
            (short)(0xc000 | 0x1000 | 3), 128, 128, 144, 144, // gate of event 3
            0x2000 | 1 << 8 | 3, 56, 40, 4, 0, // thrower
            0x2000 | 1 << 8 | 2, 184, 56, 5, 0, // returner
            0x2000 | 1 << 8 | 7, 120, 80, 6, 0, // flyer
            0x2000 | 1 << 8 | 4, 56, 184, 7, 0, // dropper
            0x2000 | 1 << 8 | 9, 184, 168, 8, 0, // bomber
            0x2000 | 1 << 8 | 8, 120, 216, 9, 0, // fast walker
            0x2000 | 3 << 8 | 4, 40, 152, 10, 0, // crate
            0x2000 | 3 << 8 | 5, 200, 152, 11, 0, // push block
            0x2000 | 3 << 8 | 6, 88, 24, 12, 0, // consumable
            0x2000 | 3 << 8 | 2, 120, 24, 23, 0, // consumable of byte 131
            0x2000 | 3 << 8 | 10, 88, 88, 24, 0, // chest opened with a consumable of byte 131
            0x2000 | 3 << 8 | 3, 152, 24, 13, 0, // inventory item
            0x2000 | 3 << 8 | 8, 72, 232, 14, 0, // fast pad
            0x2000 | 3 << 8 | 9, 104, 232, 15, 0, // slow pad
        },
        // stage 1: the boss and two rideable beasts
        {
            0x4000 | 3 << 9 | 212, 0, 96, 8, 128, // door left to 212
            0x5000 | 1 << 9 | 212, 16, 96, 32, 128, // arrival from 212
            0x2000 | 1 << 8 | 10, 168, 72, 16, 0, // boss
            0x2000 | 1 << 8 | 11, 72, 168, 17, 0, // beast
            0x2000 | 1 << 8 | 11, 136, 184, 18, 0, // beast
        },
        // the runner stage: the view runs by itself
        {
            (short)0x8000, 32, 88, 48, 104, // spawn point
            0x4000 | 1 << 9 | 210, 400, 16, 416, 176, // door right to the map
            0x2000 | 1 << 8 | 12, 8, 96, -1, 0, // scrolling wall
            0x2000 | 1 << 8 | 13, 170, 96, -1, 0, // thrower pinned to the view's edge
            0x2000 | 3 << 8 | 1, 120, 48, 19, 0, // coin
            0x2000 | 3 << 8 | 1, 200, 144, 20, 0, // coin
            0x2000 | 3 << 8 | 1, 280, 64, 21, 0, // coin
            0x2000 | 3 << 8 | 1, 360, 120, 22, 0, // coin
        },
        null,
        null,
        null,
        null,
        null,
        null,
        // the puzzle stage: the charger opens the gates
        {
            (short)0x8000, 32, 64, 48, 80, // spawn point
            0x4000 | 210, 32, 0, 64, 8, // door up to the map
            0x2000 | 3 << 8 | 29, 184, 40, -1, 0, // charger
            (short)(0xc000 | 0 << 8 | 5), 96, 64, 112, 80, // gate, switch bit 0
            (short)(0xc000 | 1 << 8 | 5), 128, 96, 144, 112, // gate, switch bit 1
            (short)(0xc000 | 2 << 8 | 5), 96, 32, 112, 48, // gate, switch bit 2
        }
    };
}
