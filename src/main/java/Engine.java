/*
 * Draws the game and drives it. The constructor fills World.sheets with one blank image per frame
 * of each sprite set. run calls Game.step about every 66 ms, then repaints and waits for the paint
 * to finish. The key handlers keep a bitmask of held game actions, which run copies into
 * Stage.inputBits after each step. paint works back to front: background, visible tiles, door and
 * trigger outlines, shadows, sprites sorted by row, particles and beam, then the HUD and a
 * full-screen flash.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The canvas and the loop: about 15 steps a second, each followed by a repaint. */
public class Engine extends Canvas implements Runnable
{
    public Engine()
    {
        setFullScreenMode(true);
        // blank placeholder art: a filled rectangle a frame, one colour a sprite set
        for(int set = 0; set < TileMap.spriteData.length; set++){
            byte data[] = TileMap.spriteData[set];
            // A set may list no more than 64 frames in all, across all of its animations.
            Image frames[] = new Image[64];
            int count = 0;
            // Each animation record is 3 header bytes, byte 2 being its frame count, followed by
            // 20 bytes a frame whose bytes 2 and 3 are width and height; an animation of 2 frames
            // spans 3 + 40 = 43 bytes.
            for(int pos = 0; pos < data.length; pos += 3 + data[pos + 2] * 20){
                for(int n = 0; n < data[pos + 2]; n++){
                    int at = pos + 3 + n * 20;
                    frames[count] = Image.createImage(data[at + 2] & 0xff, data[at + 3] & 0xff);
                    Graphics g = frames[count++].getGraphics();
                    g.setColor(setColors[set]);
                    g.fillRect(0, 0, data[at + 2] & 0xff, data[at + 3] & 0xff);
                }
            }
            World.sheets[set] = new Sheet(frames);
        }
    }

    public static int nextRandom()
    {
        return random.nextInt();
    }

    /** angle 0..255, result -65536..65536 */
    public static int sine(int angle)
    {
        // Fixed point 16.16 with a quarter turn at 64: sine(64) is 65536 and sine(192) is -65536.
        return (int)(Math.sin(angle * Math.PI / 128) * 65536);
    }

    public static int magnitude(int v)
    {
        return Math.abs(v);
    }

    public void run()
    {
        while(true){
            long start = System.currentTimeMillis();
            Game.step();
            // a key tapped between two steps is seen by one step
            Stage.inputBits = held;
            repaint();
            serviceRepaints();
            // Step and paint time is subtracted, so a frame taking 50 ms sleeps 16; one taking 66
            // ms or more starts the next at once without catching up.
            long wait = 66 - (System.currentTimeMillis() - start);
            if(wait > 0){
                try {
                    Thread.sleep(wait);
                } catch(InterruptedException e) {
                    // An interrupt ends the loop, and with it the thread.
                    return;
                }
            }
        }
    }

    protected void keyPressed(int keyCode)
    {
        held |= keyBit(keyCode);
        // ORing into inputBits as well as held keeps a press released before the next step; run
        // then replaces inputBits with held after that step.
        Stage.inputBits |= held;
    }

    protected void keyReleased(int keyCode)
    {
        held &= ~keyBit(keyCode);
    }

    int keyBit(int keyCode)
    {
        // Keys with no listed game action give 0, which leaves held unchanged.
        switch(getGameAction(keyCode)){
        case FIRE:
            return 1;
        case UP:
            return 2;
        case DOWN:
            return 4;
        case LEFT:
            return 8;
        case RIGHT:
            return 0x10;
        }
        return 0;
    }

    protected void paint(Graphics g)
    {
        // layerInfo keeps 22 ints a layer: 1 and 2 are columns and rows, 10 and 11 the view's left
        // and top in pixels, 12 and 13 its width and height; offsetX and offsetY turn world pixels
        // into screen pixels.
        int base = 22 * TileMap.current;
        int left = TileMap.layerInfo[base + 10];
        int top = TileMap.layerInfo[base + 11];
        int offsetX = TileMap.originX - left + TileMap.shakeX;
        int offsetY = TileMap.originY - top + TileMap.shakeY;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Only tiles meeting the view are visited: with top 40 and view height 204, rows 2 to 15,
        // capped at the layer's row count.
        for(int row = top / 16; row <= (top + TileMap.layerInfo[base + 13]) / 16 && row < TileMap.layerInfo[base + 2]; row++){
            for(int col = left / 16; col <= (left + TileMap.layerInfo[base + 12]) / 16 && col < TileMap.layerInfo[base + 1]; col++){
                int tile = TileMap.tileAttrs[row * TileMap.layerInfo[base + 1] + col];
                // walls grey, closed gates orange, ledges brown, pits dark, floors green
                g.setColor((tile & 3) != 0 ? (tile >> 2 & 7) == 7 ? 0x606060 : 0xe08000 : tileColors[tile >> 2 & 7]);
                g.fillRect(offsetX + col * 16, offsetY + row * 16, 16, 16);
            }
        }
        // doors and map nodes yellow, triggers cyan
        for(int i = 0; i < Stage.entityCount; i++){
            int word = Stage.entityData[i * 5];
            // Arrival points (0x5000) fail the 0xf000 test and are not outlined; the outline runs
            // from x0, y0 to x1 - 1, y1 - 1.
            if((word & 0xf000) == 0x4000 || (word & 0xe000) == 0xa000){
                g.setColor((word & 0xe000) == 0x4000 ? 0xffff00 : 0x00ffff);
                g.drawRect(offsetX + Stage.entityData[i * 5 + 1], offsetY + Stage.entityData[i * 5 + 2], Stage.entityData[i * 5 + 3] - Stage.entityData[i * 5 + 1] - 1, Stage.entityData[i * 5 + 4] - Stage.entityData[i * 5 + 2] - 1);
            }
        }
        // Keeps world drawing below the HUD strip, which is originY pixels high.
        g.setClip(0, TileMap.originY, getWidth(), getHeight() - TileMap.originY);
        for(int i = 1; i <= 16; i++){
            ((Actor)World.actors[i]).paintShadow(g);
        }
        World.player.paintShadow(g);
        // sprites by row: the actors' layer, the player's projected row; a ridden actor (0x400) is drawn as the ride
        Sprite order[] = new Sprite[17];
        int rows[] = new int[17];
        int count = 0;
        for(int i = 0; i <= 16; i++){
            Sprite sprite = World.actors[i];
            // Sprites without flag 8 are skipped, and so are actors that are being ridden.
            if((sprite.flags & 8) == 0 || i > 0 && (sprite.flags & 0x400) != 0){
                continue;
            }
            int row = i == 0 ? TileMap.projectY(TileMap.current, sprite.posY >> 8) : ((Actor)sprite).layer;
            int at = count++;
            // Insertion sort by row; a sprite goes after all of equal row, so ties keep actor
            // order with the player first. Rows 5, 9 then a 7 end as 5, 7, 9.
            while(at > 0 && rows[at - 1] > row){
                order[at] = order[at - 1];
                rows[at] = rows[at - 1];
                at--;
            }
            order[at] = sprite;
            rows[at] = row;
        }
        for(int i = 0; i < count; i++){
            order[i].paint(g);
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Particles are 7 ints each: kind, x and y in fixed point, life at 5 (skipped when not
        // positive), and at 6 the number shown by kind 5.
        for(int i = 0; i < World.particles.length; i += 7){
            if(World.particles[i + 5] <= 0){
                continue;
            }
            int x = offsetX + (World.particles[i + 1] >> 8);
            int y = offsetY + (World.particles[i + 2] >> 8);
            g.setColor(particleColors[World.particles[i]]);
            if(World.particles[i] == 5){
                g.drawString(String.valueOf(World.particles[i + 6]), x, y, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                g.fillRect(x - 1, y - 1, 3, 3);
            }
        }
        if((World.frameFlags & 0x2000) != 0 && World.beamParams[2] != 0){
            int x = offsetX + (World.beamParams[2] >> 8);
            int y = offsetY + (World.beamParams[3] >> 8);
            g.setColor(0xff80ff);
            // An 80-pixel line at angle beamParams[4]; sine(a + 64) serves as cosine, so angle 0
            // points right.
            g.drawLine(x, y, x + (sine(World.beamParams[4] + 64) * 80 >> 16), y + (sine(World.beamParams[4]) * 80 >> 16));
        }
        g.setClip(0, 0, getWidth(), getHeight());
        paintHud(g);
        if(World.flashColor != 0){
            g.setColor(World.flashColor);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    void paintHud(Graphics g)
    {
        g.setColor(0x000040);
        g.fillRect(0, 0, getWidth(), TileMap.originY);
        int width = getWidth() / 2 - 4;
        g.setColor(0xff3030);
        // Bars span half the width less 4; Math.max keeps a zero maxPower from dividing by zero.
        g.fillRect(2, 2, Stage.readValue(World.saveData, 2) * width / Math.max(1, World.player.maxPower), 5);
        if(World.healthBar[3] > 0){
            g.setColor(0xffa000);
            g.fillRect(2, 9, World.healthBar[2] * width / World.healthBar[3], 5);
        }
        if((World.player.flags & 0x4000) != 0 && World.healthBar[5] > 0){
            g.setColor(0x40ff40);
            g.fillRect(width + 6, 9, World.healthBar[4] * (width - 40) / World.healthBar[5], 5);
        }
        g.setColor(0xffff00);
        g.drawString("$" + Stage.readCount(World.saveData, 22) + " *" + Stage.readValue(World.saveData, 5), getWidth() - 2, 0, Graphics.TOP | Graphics.RIGHT);
        // LOCKED wins over FIRE: ENTER, which wins over FIRE.
        String prompt = Game.pendingB ? "LOCKED" : Game.pendingA ? "FIRE: ENTER" : (Game.inputLocks & 0x100) != 0 ? "FIRE" : null;
        if(prompt != null){
            g.setColor(0xffffff);
            g.drawString(prompt, getWidth() / 2, getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    int held;
    public static Random random = new Random();
    static int setColors[] = {0x3070ff, 0x202020, 0xff3030, 0xc040c0, 0x9030ff, 0xffd020};
    static int tileColors[] = {0xa07030, 0xa07030, 0xa07030, 0x302020, 0x000000, 0x307030, 0x307030, 0x307030};
    static int particleColors[] = {0xc0c0a0, 0xc0c0a0, 0xff0000, 0xffa040, 0xffffff, 0xffffff};
}
