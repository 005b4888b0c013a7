import javax.microedition.lcdui.Graphics;

/**
 * Base of every sprite. Positions are fixed point (256 is one pixel); altitude is negative above
 * the ground. The current frame of the current animation fills bounds, size, anchor and
 * attributes; a frame is 20 bytes of TileMap.spriteData: ticks, attributes, width, height, then
 * the body, reach and hit boxes and two points, all in pixels relative to the ground point.
 */
public class Sprite
{
    public void playAnimation(short id)
    {
        // Restarts even when id is already playing: frame, timer and done are reset.
        anim = id;
        frame = 0;
        frameTime = 0;
        done = false;
        updateFrame(this);
    }

    public void setFrame(int n)
    {
        frame = n;
        frameTime = 0;
        updateFrame(this);
    }

    /** One tick; past the last frame the animation is done and starts over. */
    public static void advanceFrame(Sprite s)
    {
        int at = TileMap.findAnimation(s.anim);
        if(at == -1){
            return;
        }
        // at packs the set in bits 24-31, the first image in bits 14-23 and the record offset in
        // bits 0-13.
        byte data[] = TileMap.spriteData[at >>> 24];
        // Frame byte 0 is its length in ticks; 0 or 1 advances every tick.
        if(++s.frameTime >= data[TileMap.frameAt(at, s.frame)]){
            s.frameTime = 0;
            // Header byte 2 is the frame count; done is set on the wrap and stays until
            // playAnimation.
            if(++s.frame >= data[(at & 0x3fff) + 2]){
                s.frame = 0;
                s.done = true;
            }
            updateFrame(s);
        }
    }

    /** Copies the current frame into bounds, size, anchor and attributes, mirrored for spriteDir 2. */
    public static void updateFrame(Sprite s)
    {
        int at = TileMap.findAnimation(s.anim);
        if(at == -1){
            return;
        }
        byte data[] = TileMap.spriteData[at >>> 24];
        int pos = TileMap.frameAt(at, s.frame);
        s.image = (at >> 14 & 0x3ff) + s.frame;
        s.attributes = data[pos + 1];
        s.width = data[pos + 2] & 0xff;
        s.height = data[pos + 3] & 0xff;
        s.anchorX = 0;
        // Half the height in fixed point, negative: height 32 gives -4096.
        s.anchorY = -(s.height << 7);
        boolean mirrored = s.spriteDir == 2;
        // body, reach and hit boxes keep their left edge first when mirrored
        for(int i = 0; i < 12; i += 4){
            int left = data[pos + 4 + i] << 8;
            int right = data[pos + 6 + i] << 8;
            // e.g. left -4, right 6 mirrored become left -6, right 4.
            s.bounds[i] = mirrored ? -right : left;
            s.bounds[i + 1] = data[pos + 5 + i] << 8;
            s.bounds[i + 2] = mirrored ? -left : right;
            s.bounds[i + 3] = data[pos + 7 + i] << 8;
        }
        s.bounds[12] = (mirrored ? -data[pos + 16] : data[pos + 16]) << 8;
        s.bounds[13] = data[pos + 17] << 8;
    }

    public static boolean isAnimationDone(Sprite s)
    {
        return s.done;
    }

    public static boolean isActionFrame(Sprite s)
    {
        return (s.attributes & 1) != 0;
    }

    public static short getAnimation(Sprite s)
    {
        return s.anim;
    }

    /** Point n of the frame in pixels, x << 16 | y & 0xffff. */
    public int getFramePoint(int n)
    {
        int at = TileMap.findAnimation(anim);
        if(at == -1){
            return 0;
        }
        byte data[] = TileMap.spriteData[at >>> 24];
        int pos = TileMap.frameAt(at, frame) + 16 + n * 2;
        int x = spriteDir == 2 ? -data[pos] : data[pos];
        // y is kept as 16 bits: x 3, y -2 gives 0x0003FFFE.
        return x << 16 | data[pos + 1] & 0xffff;
    }

    public void tick()
    {
        advanceFrame(this);
    }

    public void setDirection(byte mask, byte dir)
    {
        moveMask = mask;
        if(spriteDir != dir){
            spriteDir = dir;
            updateFrame(this);
        }
    }

    public void setOverlay(int argb)
    {
        overlay = argb;
    }

    public static void setProperty(Sprite s, int mask, int value)
    {
        // Only bits in mask change: 1010 with mask 0011 and value 0001 gives 1001.
        s.collFlags = s.collFlags & ~mask | value & mask;
    }

    public void resetState()
    {
        altitude = 0;
        sway = 0;
        tileOffsetX = 0;
        tileOffsetY = 0;
        overlay = 0;
        collFlags = 0;
        anim = -1;
    }

    public void activate()
    {
        // 9 sets bits 0 and 3; deactivate's -10 (~9) clears both.
        flags |= 9;
    }

    public void deactivate()
    {
        flags &= -10;
    }

    public void setPos(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public void paint(Graphics g)
    {
        // Flag 4 hides the sprite; anim -1 leaves nothing to draw.
        if((flags & 4) != 0 || anim == -1){
            return;
        }
        // Centred across and bottom on the ground point; >> 8 turns fixed point to pixels.
        int x = TileMap.originX + (screenX + sway >> 8) + tileOffsetX + TileMap.shakeX - (width >> 1);
        int y = TileMap.originY + (screenY + altitude >> 8) + tileOffsetY + TileMap.shakeY - height;
        if(overlay != 0 || sheet == null){
            g.setColor(overlay & 0xffffff);
            g.fillRect(x, y, width, height);
        } else {
            // 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(sheet.frames[image], x, y, 20);
        }
    }

    public int flags;
    public int id;
    public int posX;
    public int posY;
    public int altitude;
    public int bounds[] = new int[14];
    public int width;
    public int height;
    public int anchorX;
    public int anchorY;
    public int screenX;
    public int screenY;
    public int sway;
    public int tileOffsetX;
    public int tileOffsetY;
    public byte moveMask;
    public byte spriteDir;
    public int attributes;
    public int collFlags;
    public Sheet sheet;
    public int tag;
    public int overlay;
    public short anim = -1;
    public int frame;
    public int frameTime;
    public int image;
    public boolean done;
}
