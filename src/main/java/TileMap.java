/*
 * Maps fixed-point positions (8 fractional bits) onto a row-major tile grid, where each layer is
 * described by 22 ints in layerInfo. From that grid it answers tile index, type and solid-bit
 * queries, and it can rewrite the solid bits under a box. It converts positions to view
 * coordinates by subtracting the layer's scroll, either in fixed point or in pixels. It draws
 * sprite frames by id: findAnimation lazily indexes spriteData into packed set, first-image and
 * offset words, frameAt turns one into a frame record, and drawSprite uses that record's size to
 * anchor the image from World.sheets at its feet.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The tile layers and the sprite data. A layer is described by 22 ints of layerInfo; only the
 * play layer, current, has tiles: a byte a tile in tileAttrs (bits 0-1 solid when 1 or 2, bits
 * 2-4 the type: 0-2 ledge, 3-4 pit, 5 and up floor, bits 5-6 the ledge's side).
 */
public class TileMap
{
    /** lo inclusive, hi exclusive */
    public static int random(int lo, int hi)
    {
        // The mask clears the sign bit, so the remainder runs from 0 to hi - lo - 1. hi must
        // exceed lo, because equal bounds divide by zero. Example: random(-2, 3) takes a remainder
        // mod 5, giving -2 to 2.
        return lo + (Engine.nextRandom() & 0x7fffffff) % (hi - lo);
    }

    /** Centre of x's tile, fixed point. */
    public static int snapX(int layer, int x)
    {
        // Offset 6 of a layer's 22 ints is its tile width in pixels, and offset 7 is its tile
        // height.
        int tileW = layerInfo[22 * layer + 6];
        // Shift binds looser than plus, so the pixel centre is built first and then shifted back
        // to fixed point. Example: tile width 16 and x = 37 << 8 give 37 / 16 * 16 = 32, plus 8 is
        // 40, returned as 40 << 8.
        return (x >> 8) / tileW * tileW + (tileW >> 1) << 8;
    }

    /**
     * Works like snapX on the vertical axis, using the tile height.
     */
    public static int snapY(int layer, int y)
    {
        int tileH = layerInfo[22 * layer + 7];
        return (y >> 8) / tileH * tileH + (tileH >> 1) << 8;
    }

    /** Sets the solid bits of the tiles under the box (fixed point) to value. */
    public static void markArea(int layer, int x0, int y0, int x1, int y1, byte value)
    {
        int base = 22 * layer;
        // Rows run from the box top's tile to the tile holding y1 less one pixel, so the bottom
        // edge is exclusive. With 16-pixel tiles, y0 16 and y1 32 pixels touch row 1 only. A start
        // below 0 is clamped to 0, and rows stop at the layer's row count, offset 2.
        for(int row = Math.max(0, (y0 >> 8) / layerInfo[base + 7]); row <= ((y1 >> 8) - 1) / layerInfo[base + 7] && row < layerInfo[base + 2]; row++){
            // Columns are clipped the same way against offset 1, the layer's width in tiles, which
            // is also the row stride.
            for(int col = Math.max(0, (x0 >> 8) / layerInfo[base + 6]); col <= ((x1 >> 8) - 1) / layerInfo[base + 6] && col < layerInfo[base + 1]; col++){
                int cell = row * layerInfo[base + 1] + col;
                // Keeps bits 2-7 (type and side) and replaces only bits 0-1. value must fit in two
                // bits or it spills into the type. World.triggerEvent passes 0 to open a gate's
                // tiles.
                tileAttrs[cell] = (byte)(tileAttrs[cell] & ~3 | value);
            }
        }
    }

    /** Index of the tile at x, y (fixed point, or tiles when inTiles), -1 outside the layer. */
    public static int cellAt(int layer, int x, int y, boolean inTiles)
    {
        int base = 22 * layer;
        // With inTiles the coordinates are already tile indices; otherwise pixels are divided by
        // the tile size.
        int col = inTiles ? x : (x >> 8) / layerInfo[base + 6];
        int row = inTiles ? y : (y >> 8) / layerInfo[base + 7];
        // x and y themselves are tested for being negative, because division truncates toward zero
        // and -1 pixel would otherwise land in column 0.
        if(x < 0 || y < 0 || col >= layerInfo[base + 1] || row >= layerInfo[base + 2]){
            return -1;
        }
        // Row-major: with 20 columns, tile column 3 of row 2 is cell 43.
        return row * layerInfo[base + 1] + col;
    }

    /** The tile's type; outside the layer a wall's. */
    public static int tileTypeAt(int layer, int x, int y, boolean inTiles)
    {
        int cell = cellAt(layer, x, y, inTiles);
        // Shifting and then masking with 7 yields bits 2-4 as 0-7 even when the signed byte is
        // negative.
        return cell == -1 ? 7 : tileAttrs[cell] >> 2 & 7;
    }

    /** Solid bits of the tile at x, y (fixed point), 0 open; outside the layer 1. */
    public static int collisionAt(int layer, int x, int y)
    {
        int cell = cellAt(layer, x, y, false);
        // Mask 3 keeps bits 0-1 only, and returning 1 outside the layer makes its edges block like
        // solid tiles.
        return cell == -1 ? 1 : tileAttrs[cell] & 3;
    }

    public static int toViewX(int layer, int x)
    {
        // The layer's scroll (offset 10 for x, offset 11 for y, in pixels) is shifted into fixed
        // point before subtracting, so the result stays fixed point.
        return x - (layerInfo[22 * layer + 10] << 8);
    }

    public static int toViewY(int layer, int y)
    {
        return y - (layerInfo[22 * layer + 11] << 8);
    }

    public static int projectX(int layer, int x)
    {
        // Here the scroll is subtracted unshifted, so x must already be in pixels.
        return x - layerInfo[22 * layer + 10];
    }

    public static int projectY(int layer, int y)
    {
        return y - layerInfo[22 * layer + 11];
    }

    /** Draws frame of animation anim with its feet at the view point x, y. */
    public static void drawSprite(Graphics g, int x, int y, int anim, int frame, int unused, boolean shaken, int unused2, byte data[])
    {
        // at packs the set, the first image and the byte offset; -1 means no animation has this
        // id.
        int at = findAnimation(anim);
        // The -1 test must come first, since -1 >>> 24 is 255, past the six sheets. A set whose
        // sheet is not loaded draws nothing.
        if(at == -1 || World.sheets[at >>> 24] == null){
            return;
        }
        Sheet sheet = World.sheets[at >>> 24];
        // data must be the byte array of the found set, spriteData[at >>> 24], because pos is an
        // offset into that set.
        int pos = frameAt(at, frame);
        // Bytes 2 and 3 of the frame record are read unsigned as width and height, centring the
        // image across and putting its bottom on y. Example: a 12 by 20 frame at 50, 80, with
        // originX 0 and originY 16, draws from 44, 76.
        int left = originX + x - ((data[pos + 2] & 0xff) >> 1);
        int top = originY + y - (data[pos + 3] & 0xff);
        if(shaken){
            left += shakeX;
            top += shakeY;
        }
        // The image index is the animation's first image plus frame. Anchor 20 is Graphics.TOP |
        // LEFT, so left and top give the image's corner.
        g.drawImage(sheet.frames[(at >> 14 & 0x3ff) + frame], left, top, 20);
    }

    /** Byte offset of frame of the animation found at at (by findAnimation) in its set's data. */
    public static int frameAt(int at, int frame)
    {
        // Skips the 3-byte header and then 20 bytes a frame. Example: walk in set 0 starts at 23,
        // after idle's 3 + 20 bytes, so its frame 1 is at 23 + 3 + 20 = 46.
        return (at & 0x3fff) + 3 + frame * 20;
    }

    /**
     * Where animation id is: set << 24 | first image << 14 | byte offset in the set's data, or -1.
     * A set's data lists its animations as id (2 bytes), frame count, then the frames.
     */
    public static int findAnimation(int id)
    {
        // The index is built once on the first call and cached, so changes to spriteData after
        // that are not seen.
        if(animIndex == null){
            animIndex = new int[400];
            for(int i = 0; i < 400; i++){
                animIndex[i] = -1;
            }
            // Sets are numbered by their place in spriteData, which is also the index drawSprite
            // uses into World.sheets.
            for(int set = 0; set < spriteData.length; set++){
                byte data[] = spriteData[set];
                int image = 0;
                // Each step skips the 3-byte header plus 20 bytes for each of the record's frames;
                // data[pos + 2] is the frame count.
                for(int pos = 0; pos < data.length; pos += 3 + data[pos + 2] * 20){
                    // Each id must be below 400, the offset must fit in 14 bits and the image in
                    // 10, or the packed fields overlap. A repeated id keeps its last entry.
                    // Example: set 0's hurt, id 3, lands at offset 66 with image 3, after idle's 1
                    // frame and walk's 2.
                    animIndex[(data[pos] & 0xff) << 8 | data[pos + 1] & 0xff] = set << 24 | image << 14 | pos;
                    // image counts frames across the whole set, since drawSprite picks a frame's
                    // image as first image plus frame.
                    image += data[pos + 2];
                }
            }
        }
        // Ids outside 0-399 give -1, the same as unknown ones.
        return id < 0 || id >= 400 ? -1 : animIndex[id];
    }

    /**
     * Index of the play layer; World.triggerEvent passes it to markArea.
     */
    public static int current;
    /**
     * Holds 22 ints a layer, indexed 22 * layer + offset. The offsets read here are 1 columns, 2
     * rows, 6 and 7 tile size, and 10 and 11 scroll in pixels.
     */
    public static int layerInfo[] = new int[22];
    /**
     * One byte a tile of the play layer, row-major; the array starts empty.
     */
    public static byte tileAttrs[] = new byte[0];
    /**
     * originX and originY are added to every sprite's position in drawSprite; originY starts at
     * 16.
     */
    public static int originX;
    public static int originY = 16;
    /**
     * shakeX and shakeY are added only when drawSprite is called with shaken set.
     */
    public static int shakeX;
    public static int shakeY;
    public static int viewTop;
    /**
     * In World.triggerEvent, bit n set opens the gates whose switch number, bits 8-11 of the
     * entity word, is n.
     */
    public static int switchMask;
    /**
     * Stays null until findAnimation's first call fills it.
     */
    public static int animIndex[];

    /**
     * One byte array a sprite set; each animation is a 2-byte id, a frame count, then 20 bytes a
     * frame. Of those 20 bytes, only the third and fourth (width and height) are read in this
     * class. Id bytes above 127 are written with a byte cast and read back unsigned.
     */
    public static byte spriteData[][] = {
        {
            // idle
            0, 1, 1,
            8, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            // walk
            0, 2, 2,
            4, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            4, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            // hurt
            0, 3, 1,
            8, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            // dying
            0, 4, 1,
            8, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            // map
            0, 5, 1,
            8, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            // roll
            0, 6, 2,
            3, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            3, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            // ride
            0, 7, 1,
            8, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            // climb
            0, 8, 3,
            3, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            3, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            3, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            // attack
            0, 10, 3,
            2, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            3, 1, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 2, -12, 22, 6, 0, -20, 0, 0,
            3, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            // charged attack
            0, 11, 3,
            3, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            4, 1, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, -24, -18, 24, 8, 0, -20, 0, 0,
            4, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            // jump attack
            0, 12, 3,
            3, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            4, 1, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, -14, -14, 14, 6, 0, -20, 0, 0,
            3, 0, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, 0, 0, 0, 0, 0, -20, 0, 0,
            // homing attack
            0, 13, 2,
            2, 1, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, -10, -10, 10, 4, 0, -20, 0, 0,
            2, 1, 12, 20, -6, -6, 6, 0, -10, -10, 10, 4, -10, -10, 10, 4, 0, -20, 0, 0
        },
        {
            // shadow
            0, 88, 1,
            8, 0, 32, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // stun stars
            0, 89, 2,
            4, 0, 12, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            4, 0, 12, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        },
        {
            // burst
            0, 0, 3,
            3, 0, 8, 8, -4, -4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            3, 0, 12, 12, -4, -4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            3, 0, 6, 6, -4, -4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // touch
            0, 92, 2,
            2, 0, 10, 10, -4, -4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            2, 0, 6, 6, -4, -4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // hit
            0, 93, 2,
            2, 0, 12, 12, -4, -4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            2, 0, 8, 8, -4, -4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // parry
            0, 94, 2,
            3, 0, 16, 4, -4, -4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            3, 0, 20, 4, -4, -4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // warning
            0, (byte)129, 2,
            4, 0, 6, 10, -4, -4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            4, 0, 6, 10, -4, -4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // explosion
            0, (byte)201, 3,
            2, 0, 16, 16, -4, -4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            3, 1, 32, 32, -16, -16, 16, 8, 0, 0, 0, 0, -16, -16, 16, 8, 0, 0, 0, 0,
            3, 0, 24, 24, -4, -4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // projectile
            1, 56, 1,
            8, 0, 6, 6, -3, -3, 3, 0, 0, 0, 0, 0, -3, -3, 3, 0, 0, 0, 0, 0
        },
        {
            // idle
            0, 100, 2,
            8, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, -6, -5, 6, 0, 0, -16, 0, 0,
            8, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, -6, -5, 6, 0, 0, -16, 0, 0,
            // walk
            0, 101, 2,
            4, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, -6, -5, 6, 0, 0, -16, 0, 0,
            4, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, -6, -5, 6, 0, 0, -16, 0, 0,
            // stun
            0, 102, 1,
            8, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -16, 0, 0,
            // knock-up
            0, 103, 1,
            8, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -16, 0, 0,
            // melee
            0, 104, 3,
            4, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -16, 0, 0,
            4, 1, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, -16, -10, 16, 4, 0, -16, 0, 0,
            4, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -16, 0, 0,
            // throw
            0, 105, 3,
            4, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, -6, -5, 6, 0, 0, -16, 0, 0,
            4, 1, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, -6, -5, 6, 0, 0, -16, 8, -2,
            4, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, -6, -5, 6, 0, 0, -16, 0, 0,
            // drop
            0, 106, 3,
            4, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, -6, -5, 6, 0, 0, -16, 0, 0,
            4, 1, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, -6, -5, 6, 0, 0, -16, 0, 14,
            4, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, -6, -5, 6, 0, 0, -16, 0, 0,
            // fly idle
            0, 107, 2,
            8, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, -6, -5, 6, 0, 0, -16, 0, -20,
            8, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, -6, -5, 6, 0, 0, -16, 0, -20,
            // fly
            0, 108, 2,
            4, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, -6, -5, 6, 0, 0, -16, 0, -20,
            4, 0, 16, 16, -7, -6, 7, 0, 0, 0, 0, 0, -6, -5, 6, 0, 0, -16, 0, -20
        },
        {
            // idle
            0, 110, 2,
            8, 2, 24, 24, -11, -8, 11, 0, 0, 0, 0, 0, -10, -7, 10, 0, 0, -18, 0, 0,
            8, 2, 24, 24, -11, -8, 11, 0, 0, 0, 0, 0, -10, -7, 10, 0, 0, -18, 0, 0,
            // walk
            0, 111, 2,
            4, 2, 24, 24, -11, -8, 11, 0, 0, 0, 0, 0, -10, -7, 10, 0, 0, -18, 0, 0,
            4, 2, 24, 24, -11, -8, 11, 0, 0, 0, 0, 0, -10, -7, 10, 0, 0, -18, 0, 0,
            // stun
            0, 112, 1,
            8, 2, 24, 24, -11, -8, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -18, 0, 0,
            // knock-up
            0, 113, 1,
            8, 2, 24, 24, -11, -8, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -18, 0, 0,
            // attack
            0, 114, 3,
            4, 2, 24, 24, -11, -8, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -18, 0, 0,
            4, 3, 24, 24, -11, -8, 11, 0, 0, 0, 0, 0, -22, -12, 22, 6, 0, -18, 0, 0,
            4, 2, 24, 24, -11, -8, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -18, 0, 0,
            // wall
            0, 115, 1,
            8, 0, 16, 96, -8, -48, 8, 48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // drop
            0, 116, 3,
            4, 2, 24, 24, -11, -8, 11, 0, 0, 0, 0, 0, -10, -7, 10, 0, 0, -18, 0, 0,
            4, 3, 24, 24, -11, -8, 11, 0, 0, 0, 0, 0, -10, -7, 10, 0, 0, -18, 0, 20,
            4, 2, 24, 24, -11, -8, 11, 0, 0, 0, 0, 0, -10, -7, 10, 0, 0, -18, 0, 0
        },
        {
            // coin
            0, (byte)130, 2,
            6, 0, 12, 12, -5, -4, 5, 0, 0, 0, 0, 0, -5, -4, 5, 0, 0, 0, 0, 0,
            6, 0, 10, 12, -5, -4, 5, 0, 0, 0, 0, 0, -5, -4, 5, 0, 0, 0, 0, 0,
            // consumable
            0, (byte)131, 1,
            8, 0, 12, 12, -5, -4, 5, 0, 0, 0, 0, 0, -5, -4, 5, 0, 0, 0, 0, 0,
            // inventory item
            0, (byte)132, 1,
            8, 0, 10, 14, -5, -4, 5, 0, 0, 0, 0, 0, -5, -4, 5, 0, 0, 0, 0, 0,
            // crate
            0, (byte)133, 1,
            8, 2, 16, 16, -8, -8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // push block
            0, (byte)134, 1,
            8, 2, 16, 16, -8, -8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // speed pad
            0, (byte)135, 1,
            8, 0, 16, 8, -8, -8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // charger
            0, (byte)136, 7,
            12, 0, 16, 20, -8, -6, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            12, 1, 16, 20, -8, -6, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            12, 0, 16, 20, -8, -6, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            12, 1, 16, 20, -8, -6, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            12, 0, 16, 20, -8, -6, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            12, 1, 16, 20, -8, -6, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            12, 0, 16, 20, -8, -6, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            // reward
            0, (byte)137, 1,
            8, 0, 14, 14, -5, -4, 5, 0, 0, 0, 0, 0, -5, -4, 5, 0, 0, 0, 0, 0
        }
    };
}
