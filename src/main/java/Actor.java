/*
 * Runs actors as a per-frame state machine keyed by category and by the integer action field,
 * working in coordinates with 8 fractional bits (256 units per pixel). configure packs its
 * arguments into World.params and calls loadState, which reads a 5-short row of World.itemData for
 * category 3 or a 16-short row of World.enemyData for categories 1 and 2. It then loads graphics
 * and calls chooseAction to pick the first action; spawnAt instead turns the object into a
 * short-lived effect. Each frame updateAi moves the actor, paths on the TileMap grid, attacks
 * through tryAttack and ends it through die, render or stop. updateAnimation maps the action to an
 * animation slot, and paint and paintShadow draw it. All coordination with the rest of the game
 * goes through World statics such as player, healthBar, gameFlags and actors.
 */
import javax.microedition.lcdui.Graphics;

public class Actor extends Sprite 
{
    /**
     * The id is passed to World.loadGraphics and is what takeDamage and updateAi write into
     * healthBar[0].
     */
    public Actor(int id)
    {
        this.id = id;
    }

    /**
     * Only advances the base Sprite through tick; the behaviour step is updateAi, which this
     * method does not call.
     */
    public void update()
    {
        tick();
    }

    /**
     * Always stops the actor and clears its overlay, but drops the target only when forced or when
     * kind is 3 or more; lower kinds keep it.
     */
    public void clearTarget(boolean force)
    {
        stop();
        setOverlay(0);
        if(force || kind >= 3){
            target = null;
            return;
        }
    }

    /**
     * Zeroes category and both per-type flag words on top of the Sprite reset, so spawnAt starts
     * from a blank state before it assigns a new category.
     */
    public void resetState()
    {
        super.resetState();
        category = 0;
        flags3 = 0;
        flags2 = 0;
    }

    /**
     * data is laid out as x, y, category, typeIndex, variant; the start position is also kept as
     * the spawn point that action 24 walks back to.
     */
    public void loadState(int data[])
    {
        spawnX = posX = data[0];
        spawnY = posY = data[1];
        category = (byte)data[2];
        typeIndex = data[3];
        variant = data[4];
        flags = 0x2000009;
        // A variant of -1 sets flag 0x200 and slotIndex -1; die and render test 0x200 before
        // touching World.slotFlags or World.markCleared, so such actors never index a slot.
        if(variant == -1){
            flags |= 0x200;
            slotIndex = -1;
        }
        flags3 = 0;
        flags2 = 0;
        offsetX = 0;
        offsetY = 0;
        if(category == 3){
            // itemData holds five shorts per type: [0] kind, [1] the animation index chooseAction
            // plays, [2] the value for property 63. itemFlags holds two words per type.
            kind = World.itemData[typeIndex * 5 + 0];
            flags3 = World.itemFlags[typeIndex * 2 + 0];
            flags2 = World.itemFlags[typeIndex * 2 + 1];
            setProperty(this, 63, World.itemData[typeIndex * 5 + 2]);
            animOffset = 0;
        } else 
        if(category == 1 || category == 2){
            // enemyData holds sixteen shorts per type. The columns used here are: 0 kind, 1
            // animation base, 2 sight radius, 3 attack radius, 4 speed, 5 stun threshold, 6 health
            // and damage input, 7 cooldown, 8 property 63, 9 follow-on type, 10 stun jump, 13
            // spawn parameter.
            kind = World.enemyData[typeIndex * 16 + 0];
            // Column 7 is in units of 16 ticks, so a value of 3 gives a cooldown of 48.
            cooldown = World.enemyData[typeIndex * 16 + 7] * 16;
            // The +9 skips the leading animTable entries, which updateAnimation and the dying
            // action index by direction.
            animBase = World.enemyData[typeIndex * 16 + 1] + 9;
            flags3 = World.enemyFlags[typeIndex * 4 + 3];
            flags2 = World.enemyFlags[typeIndex * 4 + 2];
            if((flags2 & 0x80000) != 0){
                flags |= 0x1000000;
            }
            setProperty(this, 63, World.enemyData[typeIndex * 16 + 8]);
            // When the tile info for save value 28 is 19 or 16, bit 0x20000000 is cleared from
            // flags3. That bit later limits tryAttack and sets flag 0x10000 after action 6.
            int stage = World.getTileInfo(World.getSaveValue(28));
            if((stage == 19 || stage == 16) && (flags3 & 0x20000000) != 0){
                flags3 &= 0xdfffffff;
            }
            // Category 2 gets maxHp -1, which makes takeDamage return false at once. Category 1
            // gets ten times column 6, so a value of 5 gives 50.
            if(category == 2){
                maxHp = -1;
            } else {
                maxHp = 10 * World.enemyData[typeIndex * 16 + 6];
            }
            flags &= -5;
        }
        // Applies to every category: flags2 0x200000 clears 0x2000000 from the base flag word
        // 0x2000009.
        if((flags2 & 0x200000) != 0){
            flags &= 0xfdffffff;
        }
        // hp is copied after maxHp is set, so a category 2 actor starts with hp -1.
        hp = maxHp;
        facing = 2;
        direction = 2;
    }

    /**
     * Clearing flag 8 deactivates the actor: updateAi returns 0 at once and paint and paintShadow
     * draw nothing until a new setup sets it again.
     */
    public void stop()
    {
        flags &= -9;
        action = 0;
        setProperty(this, 63, 0);
    }

    /**
     * Removes the actor from play. It records the clear in World unless the actor has no slot,
     * releases claimed tiles and can drop a category 3 pickup. It then either reuses this object
     * as an effect through spawnAt or stops it.
     */
    public void render(boolean burst, boolean dropItem)
    {
        if((flags & 0x200) == 0){
            World.markCleared(this);
        }
        // Attribute 0x10 actors claim their footprint on the tile map (chooseAction marks it with
        // 1); marking it with 0 releases it.
        if((attributes & 0x10) != 0){
            TileMap.markArea(TileMap.current, posX + bounds[0], posY + bounds[1], posX + bounds[2], posY + bounds[3], (byte)0);
        }
        // A pickup is dropped only when bit 2 is clear in both flags3 and flags2.
        if(dropItem && (flags3 & 2) == 0 && (flags2 & 2) == 0){
            World.spawnActor(posX, posY, 3, -1, 0, -1, false);
        }
        if(burst){
            for(int i = 0; i < 4; i++){
                // Addition binds before the shift, so each particle starts at the whole-pixel
                // anchor point; i runs through 0..3 as the particle's fourth argument.
                World.spawnParticle(0, posX + anchorX >> 8, posY + anchorY >> 8, i, 0, 0, 3);
            }
            if((flags3 & 0x100000) != 0){
                // spawnAt rebuilds this same object, so a burst leaves it active as a type 14 or
                // type 7 effect rather than stopped.
                spawnAt(14, posX, posY, -1, 0, 0);
            } else {
                spawnAt(7, posX, posY, -1, 0, 0);
            }
            return;
        }else{
            stop();
            return;
        }
    }

    /**
     * Resets the action to 0 and clears the knock bit 0x10, then picks the next action from the
     * category, the flags and the actor's position on the grid. Callers reach it after a timer
     * ends, a move finishes or a stun lands.
     */
    public void chooseAction()
    {
        actionTimer = 0;
        action = 0;
        flags &= -17;
        if(category == 3){
            // Type 29 of category 3 restarts the charge counters that the puzzle branch of
            // updateAi steps through.
            if(typeIndex == 29){
                chargeLevel = 0;
                chargeBits = 0;
            }
            short anim = World.itemData[typeIndex * 5 + 1];
            if(anim != -1){
                flags &= -5;
                playAnimation(World.animTable[anim + 9]);
            }
        } else 
        if(category == 1 || category == 2){
            // Flag 0x20000 is set by die, so a dying actor that reaches this point is sent through
            // die again instead of being given a new action.
            if((flags & 0x20000) == 0){
                // Flag 0x2000 comes from the stun in takeDamage. After the stun fall ends, the
                // actor waits in action 14 with its fall speed cleared.
                if((flags & 0x2000) != 0){
                    flags &= -8193;
                    action = 14;
                    fallSpeed = 0;
                } else
                if((flags3 & 4) != 0){
                    if(posX == TileMap.snapX(TileMap.current, posX) && posY == TileMap.snapY(TileMap.current, posY)){
                        // Flag 0x4000 is set by updateAi when an idle timer runs out while the
                        // player is outside the attack zone, so the next choice is to walk (action
                        // 2) rather than idle again.
                        if((flags & 0x4000) == 0){
                            action = 1;
                            actionTimer = TileMap.random(cooldown, cooldown + 16);
                            stepCount = TileMap.random(2, 6);
                        } else {
                            action = 2;
                            // Subtraction binds before the shift: a speed column of 3 gives (3 -
                            // 1) << 8 = 512, which is two pixels per tick. Once the player has
                            // been seen (flag 0x20), one more pixel is added.
                            speedX = speedY = World.enemyData[typeIndex * 16 + 4] - 1 << 8;
                            if((flags & 0x20) != 0){
                                speedX += 256;
                                speedY += 256;
                            }
                            int roll = Engine.random.nextInt() & 0xff;
                            // roll % 4 * 4 picks one of four 4-entry rows of World.directionOrder.
                            // The flag 0x4000 is then consumed so the next choice defaults to
                            // idling.
                            chooseDirection(roll % 4 * 4, roll, facing);
                            flags &= -16385;
                        }
                    } else {
                        // Action 19 walks back onto the grid in four ticks by subtracting a
                        // quarter of the offset each tick. For an offset of 1000 units that is 250
                        // per tick; updateAi snaps the position exactly at the end to absorb
                        // rounding.
                        action = 19;
                        speedX = posX - TileMap.snapX(TileMap.current, posX) >> 2;
                        speedY = posY - TileMap.snapY(TileMap.current, posY) >> 2;
                        stepCount = 4;
                    }
                } else {
                    action = 1;
                    actionTimer = TileMap.random(cooldown, cooldown + 16);
                    stepCount = TileMap.random(2, 6);
                }
                updateAnimation();
            } else {
                die();
            }
            // An actor with flags2 0x200 that has finished returning to its spawn (action 24 sets
            // flag 0x2000000) is kept in action 14 whatever was chosen above.
            if((flags2 & 0x200) != 0 && (flags & 0x2000000) != 0){
                action = 14;
            }
        }
        // Living actors with attribute 0x10 claim their footprint again after every decision;
        // dying ones do not.
        if((attributes & 0x10) != 0 && (flags & 0x20000) == 0){
            TileMap.markArea(TileMap.current, posX + bounds[0], posY + bounds[1], posX + bounds[2], posY + bounds[3], (byte)1);
            return;
        }else{
            return;
        }
    }

    /**
     * Turns this object into an effect actor. The category is set to type, and the switch sets the
     * action, graphics kind and animation: type 4 plays a one-shot (action 7), type 14 and the
     * default play until done and then remove themselves (action 8), and type 11 flies toward the
     * player (action 26).
     */
    public void spawnAt(int type, int x, int y, int depth, int param, int extra)
    {
        int property = 0;
        resetState();
        category = (byte)type;
        kind = -1;
        posX = x;
        posY = y;
        int startFrame = -1;
        typeIndex = -1;
        animBase = 0;
        flags = 9;
        stateTimer = 0;
        flags3 = 0;
        flags2 = 0;
        short anim;
        int dir;
        switch(type){
        default:
            action = 8;
            flags |= 0x200;
            kind = 2;
            anim = 0;
            dir = 0;
            break;

        case 4:
            action = 7;
            kind = 2;
            // param selects the animation from entry 50 onward, past the same 9-entry offset used
            // for animation bases. The direction is 2 only when the player's aimDir is 3.
            anim = World.animTable[50 + param + 9];
            dir = World.player.aimDir != 3 ? 0 : 2;
            break;

        case 14:
            action = 8;
            kind = 2;
            anim = 201;
            dir = 0;
            break;

        case 11:
            flags |= 0x200;
            action = 26;
            kind = 2;
            anim = 312;
            dir = 0;
            // velX and velY are reused here as the fixed target point (the player's position at
            // spawn time), and moveBudget as the per-tick speed passed to moveToward by action 26.
            velX = World.player.posX;
            velY = World.player.posY;
            moveBudget = param << 8;
            property = 2;
            facing = 1;
            // Type 11 always takes its draw layer from its Y position, whatever depth the caller
            // passed.
            depth = -1;
            break;
        }
        World.loadGraphics(type, id, World.spriteSets[kind]);
        setProperty(this, 63, property);
        setOverlay(-65536);
        if((flags & 0x800) != 0){
            updateAnimation();
        } else {
            if(dir == 0){
                // Direction 0 goes with a first argument of 0, and any other direction with 8.
                setDirection((byte)0, (byte)dir);
            } else {
                setDirection((byte)8, (byte)dir);
            }
            flags &= -5;
            playAnimation(anim);
            if(startFrame != -1){
                setFrame(startFrame);
                flags |= 4;
            }
        }
        // A depth of -1 means the draw layer is the projected screen row of the actor's Y
        // position.
        if(depth == -1){
            layer = TileMap.projectY(TileMap.current, posY >> 8);
        } else {
            layer = depth;
        }
    }

    /**
     * Reuses the shared World.params array as the loadState input, so its contents are overwritten
     * on every call. Always returns true.
     */
    public boolean configure(int x, int y, int cat, int type, int variantId)
    {
        stateTimer = 0;
        World.params[0] = x;
        World.params[1] = y;
        World.params[2] = cat;
        World.params[3] = type;
        World.params[4] = variantId;
        loadState(World.params);
        World.loadGraphics(category, id, World.spriteSets[kind]);
        chooseAction();
        // flags2 0x40 pins the actor to draw layer 1028, the same layer action 10 uses, instead of
        // sorting by Y.
        if((flags2 & 0x40) != 0){
            layer = 1028;
        } else {
            layer = TileMap.projectY(TileMap.current, posY >> 8);
        }
        return true;
    }

    /**
     * Starts the death sequence: it marks the slot, launches the actor upward and sideways,
     * updates the boss bar and the player for flags3 bit 2 actors, then enters action 20, where
     * updateAi plays the rest.
     */
    public void die()
    {
        if((flags & 0x200) == 0){
            World.slotFlags[slotIndex] |= 0x10;
        }
        // Adds 2560 (ten pixels per tick) of upward speed, which applyFall then burns off by 256
        // per tick.
        fallSpeed += 2560;
        setProperty(this, 63, 0);
        // Flies away along the player's facing at 5888, the same cap moveHorizontal enforces.
        velX = World.player.facing != 1 ? -5888 : 5888;
        // The health bar is closed when this actor's maxHp is at least the bar's shown maximum, or
        // when it carries flags3 bit 2.
        if(maxHp >= World.healthBar[3] || (flags3 & 2) != 0){
            World.gameFlags |= 2;
            World.healthBar[3] = 0;
        }
        if((flags3 & 2) != 0){
            World.player.velX = 0;
            World.player.velY = 0;
            World.player.flags &= -257;
            // eventFlags 0x4000 guards the counter in saveData[131] so it rises at most once while
            // the bit stays set. Type 25 and saves with bit 1 of saveData[74] are excluded.
            if(typeIndex != 25 && (World.saveData[74] & 1) == 0 && (World.eventFlags & 0x4000) == 0){
                World.eventFlags |= 0x4000;
                World.saveData[131]++;
            }
        }
        // Clears the stun bit 0x2000 and bits 0x40000 and 0x400. Flag 0x20000 then marks the actor
        // as dying for chooseAction, tryAttack's callers and applyFall.
        flags &= ~0x42400;
        stepCount = 0;
        World.flashColor = 0xffffff;
        World.gameFlags |= 0x4000000;
        flags |= 0x20000;
        action = 20;
        updateAnimation();
    }

    /**
     * Applies one hit and returns whether it counted; only actors with maxHp -1 return false.
     * After the hit the actor either dies, teleports, is stunned, or is knocked back along the
     * player's facing.
     */
    public boolean takeDamage(int amount, boolean knock, int knockVel)
    {
        int roll = Engine.nextRandom() & 0xff;
        if(maxHp == -1){
            return false;
        }
        int midX = bounds[0] + bounds[2] >> 1;
        int midY = bounds[1] + bounds[3] >> 1;
        flags &= 0xfdffffff;
        // One hit takes at most a quarter of maxHp: with maxHp 50 the cap is 12, so at least five
        // hits are needed.
        if(amount > maxHp >> 2){
            amount = maxHp >> 2;
        }
        // flags2 bit 4 makes the actor ignore damage, although the clamp and the boss bar update
        // still run.
        if((flags2 & 4) == 0){
            hp -= amount;
        }
        if(hp < 0){
            hp = 0;
        } else
        if(hp > maxHp){
            hp = maxHp;
        }
        // The boss bar is shown for flags3 bit 2 actors without flag 0x400, or for any damageable
        // actor whose maxHp is at least the bar's current maximum, unless gameFlags 0x400 is set.
        if((flags3 & 2) != 0 && (flags & 0x400) == 0 || maxHp >= World.healthBar[3] && (flags2 & 4) == 0 && (World.gameFlags & 0x400) == 0){
            World.gameFlags |= 2;
            World.healthBar[0] = (short)id;
            World.healthBar[1] = (short)animBase;
            World.healthBar[2] = (short)hp;
            World.healthBar[3] = (short)maxHp;
        }
        // The player's current mount is never killed here, even at zero hp.
        if(hp <= 0 && this != World.player.mount){
            die();
            return true;
        }
        if((flags3 & 0x10000) != 0){
            // A teleporter only jumps when action has neither bit 4 nor bit 8 set (for example 1,
            // 2, 3 or 19). That excludes action 12, so a jump already in progress is not
            // restarted.
            if((action & 0xc) == 0){
                tryTeleport(World.player.aimDir);
                return true;
            } else {
                return true;
            }
        }
        // Once idleTicks reaches column 5 the hit becomes a stun: action 11 for 48 ticks with an
        // upward speed taken from column 10. Flag 0x2000 makes chooseAction finish it in action
        // 14, and idleTicks starts counting again from zero.
        if(idleTicks >= World.enemyData[typeIndex * 16 + 5] && (flags2 & 0x200) == 0 && (flags2 & 0x80000) == 0){
            stateTimer = 48;
            action = 11;
            flags |= 0x2000;
            flags &= -1048577;
            updateAnimation();
            fallSpeed = World.enemyData[typeIndex * 16 + 10] << 8;
            idleTicks = 0;
            return true;
        }
        // Knockback applies only to flags3 bit 8 actors not already knocked; flag 0x10 then makes
        // updateAi call moveHorizontal each tick until the speed decays.
        if(knock && (flags3 & 8) != 0 && (flags & 0x10) == 0){
            flags |= 0x10;
            if(World.player.facing == 1){
                velX = knockVel;
            } else {
                velX = -knockVel;
            }
        }
        return true;
    }

    /**
     * dir uses 0 up, 1 right, 2 down, 3 left. If Player.isPassable rejects it, only the velocity
     * is cleared and the animation refreshed.
     */
    public void tryTeleport(int dir)
    {
        velY = 0;
        velX = 0;
        if(Player.isPassable(dir, posX, posY)){
            posX = TileMap.snapX(TileMap.current, posX);
            posY = TileMap.snapY(TileMap.current, posY);
            // one tile in the direction dir (0 up, 1 right, 2 down, 3 left), a quarter a step
            velY = dir == 0 ? -(TileMap.layerInfo[22 * TileMap.current + 7] << 8) : dir == 2 ? TileMap.layerInfo[22 * TileMap.current + 7] << 8 : 0;
            velX = dir == 3 ? -(TileMap.layerInfo[22 * TileMap.current + 6] << 8) : dir == 1 ? TileMap.layerInfo[22 * TileMap.current + 6] << 8 : 0;
            // The tiles are released and claimed using the full one-tile vector, before it is cut
            // to a quarter. With 16-pixel tiles, velX is 4096, then 1024 per tick for four ticks
            // in action 12.
            TileMap.markArea(TileMap.current, posX + bounds[0], posY + bounds[1], posX + bounds[2], posY + bounds[3], (byte)0);
            TileMap.markArea(TileMap.current, posX + velX + bounds[0], posY + velY + bounds[1], posX + velX + bounds[2], posY + velY + bounds[3], (byte)1);
            action = 12;
            stepCount = 4;
            velX >>= 2;
            velY >>= 2;
        }
        updateAnimation();
    }

    /**
     * Starts action 10, in which updateAi adds 2048 to speedX every tick and runs the actor toward
     * the layer's exit point until it arrives.
     */
    public void prepareJump()
    {
        setProperty(this, 63, 0);
        speedX = 3072;
        action = 10;
    }

    public void applyGravity()
    {
        // Actions 3 and 14, and action 4 without flag 0x400, get an upward speed of column 4
        // pixels. The unary minus binds before the shift, so column 4 = 2 gives -512.
        if(action == 3 || action == 14 || action == 4 && (flags & 0x400) == 0){
            fallSpeed = -World.enemyData[typeIndex * 16 + 4] << 8;
            applyFall();
            flags |= 0x8000000;
            return;
        }
        // Walking actions sink toward the height given by the low half of frame point 1 by half of
        // column 4 pixels per tick. Flag 0x8000000 stays set while they are above it, which also
        // keeps tryAttack from starting.
        if(action == 1 || action == 2 || action == 19 || action == 24 || action == 5){
            if(altitude > (short)getFramePoint(1) << 8){
                flags |= 0x8000000;
                altitude -= World.enemyData[typeIndex * 16 + 4] >> 1 << 8;
                return;
            }
            flags &= 0xf7ffffff;
        }
    }

    /**
     * Runs one frame of behaviour and always returns 0. Category 3 type 29 has its own branch.
     * Category 1 handles status effects first, then every actor runs the per-action switch, and
     * categories 1 and 2 finish with sight, idle and grid walking.
     */
    public int updateAi()
    {
        // A fresh roll in 0..255 each frame is shared by every attack and direction helper called
        // below.
        int roll = Engine.random.nextInt() & 0xff;
        // Stopped actors (flag 8 clear) and actors with flag 2 set do nothing.
        if((flags & 8) == 0 || (flags & 2) != 0)
            return 0;
        if(typeIndex == 29 && category == 3){
            // eventFlags 0x2000 ends the sequence: the actor removes itself and advances the
            // frames of the sixteen actors in World.actors[1..16].
            if((World.eventFlags & 0x2000) != 0){
                if(World.getSaveValue(28) == 221){
                    World.gameMode = 1;
                }
                render(false, false);
                for(int n = 0; n < 16; n++){
                    advanceFrame((Actor)World.actors[1 + n]);
                }
            } else
            if(Sprite.isAnimationDone(this)){
                World.eventFlags |= 0x40;
            } else
            if(isActionFrame(this) && (flags & 0x10000000) == 0){
                // Flag 0x10000000 latches each action frame so it counts once; it is cleared when
                // the animation leaves the action frame.
                flags |= 0x10000000;
                short entry = World.tileInfo[(World.getSaveValue(28) - World.tileInfo[0]) * 8 + 7];
                // Each charge level reads a width from the puzzle row and opens that many switch
                // bits just above those already used. A width of 3 with chargeBits 2 gives ((1 <<
                // 3) - 1) << 2 = 0x1C, and chargeBits becomes 5. Events fire only for the first
                // eight levels.
                short bits = World.puzzleData[entry * 12 + 4 + chargeLevel];
                if(bits > 0){
                    short event = World.puzzleData[entry * 12 + 1];
                    TileMap.switchMask = (1 << bits) - 1 << chargeBits;
                    if(chargeLevel < 8){
                        World.triggerEvent(event);
                    }
                    chargeBits += bits;
                    chargeLevel++;
                }
            } else
            if(!isActionFrame(this) && (flags & 0x10000000) != 0){
                flags &= 0xefffffff;
            }
            return 0;
        }
        if(category == 1){
            // Actors with a non-empty second hitbox (bounds[8..11]) hurt the player on contact
            // every frame.
            if((flags3 & 0x800000) != 0 && bounds[8] != bounds[10]){
                hitPlayer(5);
            }
            // flags2 bit 1 freezes the rest of the category 1 logic; updateAnimation then picks
            // its slot from save value 28.
            if((flags2 & 1) != 0){
                return 0;
            }
            if((flags2 & 0x1000000) != 0 && (World.frameFlags & 0x2000) != 0){
                World.beamParams[2] = posX + bounds[12];
                World.beamParams[3] = posY + bounds[13];
                // The beam phase advances by 8 each frame, wrapping at 256.
                World.beamParams[4] = (World.beamParams[4] + 8) % 256;
                if(World.frameCount % 16 == 0){
                    World.signal(false, true, 5);
                }
            }
            if(stateTimer == 0 && ((flags2 & 0x800000) != 0 || (flags3 & 2) != 0) && Sprite.isActionFrame(this)){
                World.signal(true, true, 4);
            }
            if((flags2 & 0x10000000) != 0 && stateTimer > 1 && action != 11 && action != 14){
                stateTimer = 1;
            }
            // At the end of its animation a flags3 0x80000 actor becomes the type in column 9 with
            // the same variant, or a type 14 effect, or is removed.
            if((flags3 & 0x80000) != 0 && Sprite.isAnimationDone(this)){
                stateTimer = 0;
                if(World.enemyData[typeIndex * 16 + 9] != -1){
                    configure(posX, posY, 1, World.enemyData[typeIndex * 16 + 9], variant);
                } else
                if((flags3 & 0x100000) != 0){
                    spawnAt(14, posX, posY, -1, 0, 0);
                } else {
                    render(false, false);
                }
            }
            if((flags & 0x20000) == 0){
                // Game mode 22 holds living category 1 actors to one frame update per tick.
                if(World.gameMode == 22){
                    updateFrame(this);
                    return 0;
                }
                if((flags3 & 2) != 0){
                    World.gameFlags |= 2;
                    World.healthBar[0] = (short)id;
                    World.healthBar[1] = (short)animBase;
                    World.healthBar[2] = (short)hp;
                    World.healthBar[3] = (short)maxHp;
                }
                // flags2 0x800 actors go back toward their spawn (action 24) unless stunned,
                // waiting, already home or already moving.
                if((flags2 & 0x800) != 0 && action != 11 && action != 14 && (flags & 0x2000000) == 0 && action != 24 && action != 19){
                    action = 24;
                }
                // flags2 0x200000 actors either sit at the right edge of the band
                // layerInfo[10]..[10]+[12] minus half their width, or wait out stateTimer and then
                // advance column 4 pixels per tick. They kill the player once past the player's X,
                // unless the player has flag 0x100000.
                if((flags2 & 0x200000) != 0 && action != 24 && World.gameMode != 22){
                    if((flags2 & 0x1000) != 0){
                        posX = TileMap.layerInfo[22 * TileMap.current + 10] + TileMap.layerInfo[22 * TileMap.current + 12] - (width >> 1) << 8;
                    } else
                    if(stateTimer > 0){
                        stateTimer--;
                        return 0;
                    } else {
                        posX += World.enemyData[typeIndex * 16 + 4] << 8;
                        if(posX > World.player.posX && (World.player.flags & 0x100000) == 0){
                            World.player.die();
                        }
                        return 0;
                    }
                }
                if(action == 14){
                    if(stateTimer > 0){
                        stateTimer--;
                    } else {
                        flags &= -8193;
                        chooseAction();
                    }
                } else
                if(action == 11){
                    advanceFrame(this);
                } else
                if((flags3 & 0x10000) == 0 && action != 11){
                    // Flags 0x200000 and 0x100000 mean the actor is in the air. If it has an
                    // animation in slot 2, it switches to action 3 to show it.
                    if(((flags & 0x200000) != 0 || (flags & 0x100000) != 0) && World.animTable[animBase + 2] != -1 && action != 3){
                        action = 3;
                        updateAnimation();
                        updateFrame(this);
                    }
                    if((flags & 0x200000) != 0){
                        // On landing from a 0x200000 fall the actor hurts the player and bounces
                        // back up at a quarter of its speed. It then falls under 0x100000, which
                        // the landing check below clears.
                        if(applyFall()){
                            hitPlayer(6);
                            fallSpeed = -fallSpeed >> 2;
                            flags |= 0x100000;
                            flags &= 0xffdfffff;
                        }
                    } else
                    if((flags & 0x100000) == 0 && ((flags & 0x4000000) == 0 || action == 20)){
                        // stateTimer counts down the hit reaction and is capped at 24 ticks.
                        // During it toggleFacing shakes the actor unless flags3 0x8000000 is set.
                        if(stateTimer > 0){
                            if(stateTimer > 24){
                                stateTimer = 24;
                            }
                            if(World.animTable[animBase + 2] != -1 && action != 3 && action != 22){
                                action = 3;
                                updateAnimation();
                            }
                            if((flags3 & 0x8000000) == 0){
                                toggleFacing();
                                if((flags2 & 0x8000000) == 0){
                                    updateFrame(this);
                                }
                            }
                            stateTimer--;
                        } else {
                            if((flags2 & 0x8000) != 0){
                                applyGravity();
                            }
                            sway = 0;
                            // idleTicks drives the stun threshold in takeDamage and is held at
                            // zero except while the player's state is 16.
                            if(World.player.state != 16){
                                idleTicks = 0;
                            }
                            // A negative stateTimer counts up to zero, advancing a frame each
                            // tick.
                            if(stateTimer < 0){
                                stateTimer++;
                                advanceFrame(this);
                            }
                        }
                    } else
                    if(applyFall()){
                        flags &= 0xffefffff;
                    } else
                    if((flags3 & 0x8000000) == 0){
                        toggleFacing();
                        if((flags2 & 0x8000000) == 0){
                            updateFrame(this);
                        }
                    }
                    if(action != 13 && stateTimer == 0){
                        advanceFrame(this);
                    }
                    // moveHorizontal returns true once the knockback speed has decayed to zero,
                    // and chooseAction then clears the knock bit.
                    if((flags & 0x10) != 0 && moveHorizontal()){
                        chooseAction();
                    }
                }
            }
        }
        // set by the return-to-spawn action once each axis is reached
        int reachedX = 0;
        int reachedY = 0;
        switch(action){
        case 3:
        case 22:
            // Actions 3 and 22 end once the hit timer is spent and no knockback is active.
            if(stateTimer <= 0 && (flags & 0x10) == 0){
                chooseAction();
            }
            break;

        case 4:
            if(Sprite.isAnimationDone(this) && altitude == 0){
                chooseAction();
            }
            break;

        case 6:
            if(Sprite.isAnimationDone(this)){
                // When the spawn animation ends, gameFlags 0x40000 tracks whether the spawner was
                // a flags3 bit 2 actor. Flag 0x10000 stops further summoning in tryAttack for
                // flags3 0x20000000 actors.
                if((flags3 & 2) != 0){
                    World.gameFlags |= 0x40000;
                } else {
                    World.gameFlags &= 0xfffbffff;
                }
                if((flags3 & 0x20000000) != 0){
                    flags |= 0x10000;
                }
                chooseAction();
            } else
            if(Sprite.isActionFrame(this) && (stateTimer == 0 || (flags3 & 0x8000000) != 0)){
                dropBombs(roll);
            }
            break;

        case 21:
            // Action 21 waits for stateTimer and then attacks again for flags2 0x20 actors or
            // re-chooses otherwise; it skips the shared tail below.
            if(stateTimer == 0){
                sway = 0;
                if((flags2 & 0x20) != 0){
                    tryAttack(roll);
                } else {
                    chooseAction();
                }
            }
            return 0;

        case 7:
            if(Sprite.isAnimationDone(this)){
                stop();
            }
            return 0;

        case 8:
            // Category 14 effects, made by spawnAt type 14, hurt the player with strength 4 each
            // frame until their animation ends.
            if(category == 14){
                hitPlayer(4);
            }
            if(Sprite.isAnimationDone(this)){
                render(false, false);
            }
            break;

        case 10:
            int exitX = TileMap.layerInfo[22 * TileMap.current + 10] << 8;
            int exitY = TileMap.layerInfo[22 * TileMap.current + 11] << 8;
            speedX += 2048;
            if(moveToward(exitX, exitY, speedX)){
                World.gameFlags &= 0xff7fffff;
                stop();
            }
            layer = 1028;
            return 0;

        case 11:
            // The stun fall ends on landing. Because takeDamage left flag 0x2000 set, chooseAction
            // moves the actor into its action 14 wait with zero fall speed.
            if(applyFall()){
                action = 14;
                chooseAction();
            } else {
                moveHorizontal();
            }
            break;

        case 19:
            // Subtracts the quarter offset set by chooseAction and snaps exactly to the grid after
            // the last step.
            posX -= speedX;
            posY -= speedY;
            stepCount--;
            if(stepCount <= 0){
                posX = TileMap.snapX(TileMap.current, posX);
                posY = TileMap.snapY(TileMap.current, posY);
                chooseAction();
            }
            break;

        case 24:
            reachedX = 0;
            reachedY = 0;
            layer = TileMap.projectY(TileMap.current, posY >> 8);
            int diffX;
            int diffY;
            if((flags2 & 0x1000) != 0 && (World.frameFlags & 0x1000) != 0 && World.gameMode != 22){
                diffX = (TileMap.layerInfo[22 * TileMap.current + 10] + TileMap.layerInfo[22 * TileMap.current + 12] - (width >> 1) << 8) - posX;
            } else {
                diffX = spawnX - posX;
            }
            diffY = spawnY - posY;
            // The X step is 512 (two pixels), or 2560 when frameFlags 0x1000 is set; Y always uses
            // 512.
            int step = (World.frameFlags & 0x1000) == 0 ? 512 : 2560;
            // Integer division truncates toward zero, so an axis within one step counts as reached
            // and snaps: a difference of 300 with step 512 gives 0.
            if(diffX / step == 0){
                reachedX = 1;
                if((flags2 & 0x1000) != 0){
                    posX = TileMap.layerInfo[22 * TileMap.current + 10] + TileMap.layerInfo[22 * TileMap.current + 12] - (width >> 1) << 8;
                } else {
                    posX = spawnX;
                }
            } else {
                posX += diffX <= 0 ? -step : step;
            }
            if(diffY / 512 == 0){
                reachedY = 1;
                posY = spawnY;
            } else {
                posY += diffY <= 0 ? -512 : 512;
            }
            if(reachedX != 0 && reachedY != 0){
                // Arriving home sets flag 0x2000000, which takeDamage and chooseAction read, and
                // clears 0x1000000.
                flags &= 0xfeffffff;
                flags |= 0x2000000;
                if((flags2 & 0x200) != 0){
                    action = 14;
                } else {
                    action = 1;
                }
                updateAnimation();
                return 0;
            } else {
                return 0;
            }

        case 26:
            layer = TileMap.projectY(TileMap.current, posY >> 8);
            // The projectile keeps its target point from spawnAt and bursts into an effect on
            // arrival, or when moveToward reports the layer edge.
            if(moveToward(velX, velY, moveBudget)){
                render(true, false);
            }
            break;

        case 20:
            spriteDir = (byte)World.animTable[0 + currentDirection()];
            stateTimer = 0;
            // The mask clears flag bits 2 and 4, so the check at the top of updateAi no longer
            // skips the dying actor.
            flags &= 0xfffffff9;
            if((flags3 & 2) != 0){
                if((World.player.flags & 0x4000) != 0){
                    World.player.dismount(true);
                }
                // The first flags3 bit 2 actor to die also kills every other active category 1, 10
                // or 11 actor. gameFlags 0x100 keeps this to once, and player flag 2 then freezes
                // the player until action 13 ends.
                if((World.gameFlags & 0x100) == 0 && (flags3 & 2) != 0){
                    for(int n = 0; n < 16; n++){
                        Actor other = (Actor)World.actors[1 + n];
                        if(other == this || (other.flags & 8) == 0 || other.category != 1 && other.category != 10 && other.category != 11){
                            continue;
                        }
                        World.setFocus(-1, (Actor)null);
                        other.die();

                    }
                }
                World.gameFlags |= 0x100;
                World.player.flags |= 2;
                setProperty(this, 63, 0);
                action = 13;
                actionTimer = 0;
                idleTicks = 1;
                waitLimit = 48;
                flags |= 4;
                break;
            }
            // Airborne or flags3 0x40000 actors skip the slide and fade out over 6 ticks (action
            // 18), starting with a 22-pixel upward speed.
            if((flags3 & 0x40000) != 0 || (flags & 0x100000) != 0 || (flags & 0x200000) != 0){
                action = 18;
                actionTimer = 0;
                idleTicks = 1;
                waitLimit = 6;
                flags |= 4;
                fallSpeed = 5632;
                break;
            }
            // Otherwise the actor slides along the ground under its death velocity, leaving a
            // particle every other frame, and bursts with a pickup drop when applyFall reports
            // landing.
            if((World.frameCount & 1) == 0){
                World.spawnParticle(0, posX + offsetX >> 8, posY + offsetY + altitude >> 8, 0, 0, 0, 3);
            }
            moveHorizontal();
            velY = 0;
            World.setFocus(-1, this);
            if(applyFall()){
                render(true, true);
            }
            break;

        case 13:
            // After 48 ticks the boss death releases the player and the focus and sets gameFlags
            // 0x800. Unless this is type 25, the actor is reconfigured as category 3 type 7, with
            // its id as the variant.
            if(idleTicks >= waitLimit){
                World.setFocus(-1, this);
                World.gameFlags &= 0xfffffeff;
                World.player.flags &= 0xfffffffd;
                World.gameFlags |= 0x800;
                if(typeIndex != 25){
                    configure(posX, posY, 3, 7, id);
                }
                break;
            }
            // fall through

        case 18:
            // Toggling flag bit 1 each tick makes the actor blink; paintShadow reads the same bit.
            // Debris spawns until idleTicks reaches waitLimit, and then the actor is removed.
            flags ^= 1;
            if(idleTicks >= waitLimit){
                World.setFocus(-1, this);
                render(false, false);
            } else {
                World.spawnDebris(posX + (bounds[0] + bounds[2] >> 1), posY + altitude + (bounds[1] + bounds[3] >> 1), width, height, true, action == 13);
            }
            idleTicks++;
            return 0;

        case 5:
            updateAnimation();
            // Action 5 scatters on its action frame and returns to idling when the animation ends.
            if(isAnimationDone(this)){
                action = 1;
                updateAnimation();
            } else
            if(isActionFrame(this)){
                scatter(roll);
            }
            break;

        case 12:
            // The teleport slide applies the quarter-tile velocity for four ticks, then clears it
            // and re-chooses.
            posX += velX;
            posY += velY;
            stepCount--;
            if(stepCount <= 0){
                stepCount = 0;
                velY = 0;
                velX = 0;
                chooseAction();
            }
            layer = TileMap.projectY(TileMap.current, posY >> 8);
            return 0;
        }
        // Runs after every action that breaks out of the switch. It turns the sprite, rebuilds the
        // sight flags, counts idle time and walks grid movers one tile at a time.
        if(category == 1 || category == 2){
            if(action != 6 && action != 4 && action != 5){
                setDirection(moveMask, (byte)World.animTable[animOffset + currentDirection()]);
            }
            // Bits 0x80 (player in sight), 0x400000 and 0x100 (player in attack zone) are rebuilt
            // from scratch every frame.
            flags &= ~0x400180;
            // squared distance to the player in pixels
            int distX = Math.abs((posX >> 8) - (World.player.posX >> 8));
            int distY = Math.abs((posY >> 8) - (World.player.posY >> 8));
            int distSq = distX * distX + distY * distY;
            // A sight radius of 40 pixels with the player 30 across and 20 down gives 900 + 400 =
            // 1300 < 1600, so the player is seen.
            if(distSq < World.enemyData[typeIndex * 16 + 2] * World.enemyData[typeIndex * 16 + 2]){
                flags |= 0x80;
                // If bounds[4..7] describe a box, the attack zone is that box overlapping the
                // player's box; otherwise it is the column 3 radius.
                if(bounds[4] != bounds[6]){
                    if(World.player.posX + World.player.bounds[2] >= posX + bounds[4] && World.player.posY + World.player.bounds[3] >= posY + bounds[5] && World.player.posX + World.player.bounds[0] <= posX + bounds[6] && World.player.posY + World.player.bounds[1] <= posY + bounds[7]){
                        flags |= 0x400000;
                        flags |= 0x100;
                    }
                } else
                if(distSq < World.enemyData[typeIndex * 16 + 3] * World.enemyData[typeIndex * 16 + 3]){
                    flags |= 0x400000;
                    flags |= 0x100;
                }
            }
            // Flag 0x20 is sticky once set. It switches chooseDirection and currentDirection to
            // chasing and adds one pixel to the walk speed.
            if((flags & 0x80) != 0 && (flags & 0x20) == 0){
                flags |= 0x20;
                updateAnimation();
            }
            if(cooldown < 0){
                cooldown = 0;
            }
            // Idle counts down both timers. When actionTimer runs out it re-chooses, and it
            // attacks earlier only when the cooldown is spent and the player is in the zone.
            if(action == 1){
                cooldown--;
                actionTimer--;
                if(actionTimer <= 0){
                    if((flags & 0x400000) == 0){
                        flags |= 0x4000;
                    }
                    chooseAction();
                } else
                if(cooldown <= 0 && (flags & 0x100) != 0){
                    tryAttack(roll);
                }
            } else
            if(action == 2 && (flags & 0x10) == 0){
                int moveY = 0;
                int moveX = 0;
                // While stateTimer is positive the walker stands still, and because speedX is zero
                // its travelLeft does not shrink.
                if(stateTimer > 0){
                    speedY = 0;
                    speedX = 0;
                } else {
                    speedX = speedY = World.enemyData[typeIndex * 16 + 4] << 8;
                }
                // moveMask holds 1 << direction: 1 up, 2 right, 4 down, 8 left.
                if((moveMask & 1) != 0){
                    moveY = -speedY;
                } else
                if((moveMask & 4) != 0){
                    moveY = speedY;
                }
                if((moveMask & 8) != 0){
                    moveX = -speedX;
                } else
                if((moveMask & 2) != 0){
                    moveX = speedX;
                }
                // travelLeft starts at one tile height in chooseDirection. With 16-pixel tiles
                // (4096 units) and speed 512, the walk lasts eight ticks; the step that would
                // overshoot snaps instead.
                travelLeft -= speedX;
                if(travelLeft >= 0){
                    posX += moveX;
                    posY += moveY;
                    // Positions are kept within the layer's pixel size, layerInfo[4] by
                    // layerInfo[5].
                    if(posX < 0){
                        posX = 0;
                    } else
                    if(posX > TileMap.layerInfo[22 * TileMap.current + 4] << 8){
                        posX = TileMap.layerInfo[22 * TileMap.current + 4] << 8;
                    }
                    if(posY < 0){
                        posY = 0;
                    } else
                    if(posY > TileMap.layerInfo[22 * TileMap.current + 5] << 8){
                        posY = TileMap.layerInfo[22 * TileMap.current + 5] << 8;
                    }
                } else {
                    posX = TileMap.snapX(TileMap.current, posX);
                    posY = TileMap.snapY(TileMap.current, posY);
                    travelLeft = 0;
                    if((flags & 0x100) != 0 && tryAttack(roll)){
                        chooseAction();
                    }
                    // stepCount counts the steps down; once they run out the actor idles.
                    if((flags & 0x20) == 0){
                        stepCount--;
                        if(stepCount <= 0){
                            stepCount = TileMap.random(2, 6);
                            actionTimer = TileMap.random(0, 16);
                            action = 1;
                        }
                    }
                    // Only an actor still walking after the attack and step checks picks its next
                    // tile, starting the direction list from its current facing.
                    if(action == 2){
                        chooseDirection(facing * 4, roll, facing);
                    }
                }
                updateAnimation();
            }
            // Called for its side effect: standing on tile type 3 or 4 sets flags 0x4100000, which
            // applyFall treats as a pit.
            checkGround(posX, posY);
        }
        layer = TileMap.projectY(TileMap.current, posY >> 8);
        return 0;
    }

    /**
     * Collects each attack kind the actor can use as one byte code in mask: 2 spawns minions
     * (action 6), 1 plays the slot 5 attack (action 4), 3 scatters (action 5). roll picks one
     * code. Returns whether an action started.
     */
    public boolean tryAttack(int roll)
    {
        boolean started = false;
        boolean canSpawn = false;
        int mask = 0;
        int shift = 0;
        int count = 0;
        int limit = 6;
        // Summoning is capped at 6 minions, or 2 when gameFlags 0x400 is set and flags3 has
        // 0x20000000.
        if((World.gameFlags & 0x400) != 0 && (flags3 & 0x20000000) != 0){
            limit = 2;
        }
        // No attack starts while applyGravity reports the actor above its resting height.
        if((flags & 0x8000000) != 0){
            return false;
        }
        if(World.hasFreeSlot()){
            canSpawn = true;
        }
        // The minion count plus 1 (or 6 when flags3 0x20 is set) must stay below the cap, a free
        // slot must exist, and flag 0x10000 must be clear.
        if((flags3 & 0x30) != 0 && World.countMinions() + ((flags3 & 0x20) == 0 ? 1 : 6) < limit && canSpawn && (flags & 0x10000) == 0){
            mask = 2 << shift;
            shift += 8;
            count++;
        }
        if((flags3 & 0x400) != 0){
            // Code 1 takes the next byte, like the other kinds.
            mask |= 1 << shift;
            shift += 8;
            count++;
        }
        if((flags2 & 0x4000000) != 0 && (flags & 0x400) == 0){
            mask |= 3 << shift;
            shift += 8;
            count++;
        }
        // With codes 2 and 3 available, mask is 0x0302 and count 2; a roll of 7 gives 7 % 2 = 1,
        // byte 1, code 3, action 5.
        if(count > 0){
            // one byte per available attack kind, picked by the roll
            switch((mask >> (roll % count) * 8) & 0xff){
            case 1:
                if(World.animTable[animBase + 5] != -1){
                    action = 4;
                    started = true;
                }
                break;

            case 2:
                if(World.animTable[animBase + 6] != -1 && ((World.gameFlags & 0x400) == 0 || (World.gameFlags & 0x400) != 0 && World.countMinions() < 2)){
                    action = 6;
                    started = true;
                }
                break;

            case 3:
                if(World.animTable[animBase + 5] != -1){
                    action = 5;
                    started = true;
                }
                break;
            }
        }
        if(started){
            // Flag 0x800000 forces updateAnimation to restart the animation even if it is
            // unchanged; updateAnimation clears the flag again.
            flags |= 0x800000;
            updateAnimation();
            cooldown = 16 * World.enemyData[typeIndex * 16 + 7];
        }
        return started;
    }

    /**
     * Frame point 1 packs the X offset in its high 16 bits and the Y offset in its low 16 bits,
     * both in pixels. The point is converted to the fixed-point spawn position of a category 11
     * actor, clamped just inside the layer.
     */
    public void scatter(int roll)
    {
        int point = getFramePoint(1);
        int offX = (point >> 16) << 8;
        int offY = (short)getFramePoint(1) << 8;
        int targetX = offX + posX;
        int targetY = offY + posY;
        if(targetX < 0){
            targetX = 0;
        } else
        if(targetX >= TileMap.layerInfo[22 * TileMap.current + 4] << 8){
            targetX = TileMap.layerInfo[22 * TileMap.current + 4] - 1 << 8;
        }
        if(targetY < 0){
            targetY = 0;
        } else
        if(targetY >= TileMap.layerInfo[22 * TileMap.current + 5] << 8){
            targetY = TileMap.layerInfo[22 * TileMap.current + 5] - 1 << 8;
        }
        World.spawnActor(targetX, targetY, 11, -1, World.enemyData[typeIndex * 16 + 13], 0, false);
        // Only the low byte of column 7 sets the cooldown here, while dropBombs and tryAttack use
        // the whole value.
        cooldown = 16 * (World.enemyData[typeIndex * 16 + 7] & 0xff);
    }

    public void dropBombs(int roll)
    {
        // Spawns category 1 actors of the type in column 9 at frame point 1, or at bounds[12..13]
        // when the frame point is zero, clamped to the layer.
        short spawnType = World.enemyData[typeIndex * 16 + 9];
        if(World.countMinions() < 6){
            int point = getFramePoint(1);
            int offX = (point >> 16) << 8;
            int offY = (short)point << 8;
            if(offX == offY && offX == 0){
                offX = bounds[12];
                offY = bounds[13];
            }
            int dropX = offX + posX;
            int dropY = offY + posY;
            if(dropX < 0){
                dropX = 0;
            } else
            if(dropX >= TileMap.layerInfo[22 * TileMap.current + 4] << 8){
                dropX = TileMap.layerInfo[22 * TileMap.current + 4] - 1 << 8;
            }
            if(dropY < 0){
                dropY = 0;
            } else
            if(dropY >= TileMap.layerInfo[22 * TileMap.current + 5] << 8){
                dropY = TileMap.layerInfo[22 * TileMap.current + 5] - 1 << 8;
            }
            // Up to six spawns are tried, stopping at the first failure. flags3 bit 0x10 limits it
            // to a single spawn.
            for(int n = 0; n < 6; n++){
                if(World.spawnActor(dropX, dropY, 1, -1, spawnType, -1, false) != -1 && (flags3 & 0x10) == 0){
                    continue;
                }
                break;
            }

        }
        cooldown = 16 * World.enemyData[typeIndex * 16 + 7];
    }

    /**
     * Returns the facing, or 1 when flags3 0x10000000 is set. It faces the player only while
     * chasing (flag 0x20), without flags3 0x1000 or 0x10000000 and outside the dying action.
     */
    public int currentDirection()
    {
        if((flags & 0x20) == 0 || (flags3 & 0x1000) != 0 || (flags3 & 0x10000000) != 0 || action == 20){
            if((flags3 & 0x10000000) != 0){
                return 1;
            } else {
                return facing;
            }
        } else {
            return directionTo(World.player.posX, World.player.posY);
        }
    }

    /**
     * Picks the dominant axis toward the point, and ties go horizontal. With dx = posX - x = -300
     * and dy = 200, the result is 1, because the point is to the right.
     */
    public int directionTo(int x, int y)
    {
        int dx = posX - x;
        int dy = posY - y;
        if(Math.abs(dx) < Math.abs(dy)){
            if(dy > 0){
                return 0;
            } else {
                return 2;
            }
        }
        if(dx > 0){
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Maps the action to one of the 16 animTable entries at animBase (0 idle, 1 walk, 2 hurt or
     * air, 4 stun, 5 and 6 attacks) and falls back to entry 0 when the slot holds -1. It only
     * replays when the animation changes or a restart is forced.
     */
    public void updateAnimation()
    {
        int slot = 0;
        if((flags2 & 1) != 0){
            slot = World.getSaveValue(28) - World.tileInfo[8];
        } else{
            switch(action)
            {
            case 11:
                slot = 4;
                break;

            case 19:
            case 23:
            case 24:
                slot = 1;
                break;

            case 2:
                slot = 1;
                break;

            case 3:
            case 12:
                slot = 2;
                break;

            case 14:
                slot = 2;
                break;

            case 4:
                slot = 5;
                break;

            case 5:
            case 6:
                slot = 6;
                break;

            case 20:
                slot = 2;
                break;

            default:
                slot = 0;
                break;
            }
        }
        int dir = currentDirection();
        short anim = World.animTable[animBase + slot];
        if(anim == -1){
            anim = World.animTable[animBase + 0];
        }
        if(getAnimation(this) != anim || (flags & 0x800000) != 0){
            flags &= 0xff7fffff;
            setDirection(moveMask, (byte)World.animTable[animOffset + dir]);
            playAnimation(anim);
        }
    }

    /**
     * Tile types 3 and 4 count as ground only for flags2 0x8000 actors. Other actors get flags
     * 0x4000000 and 0x100000, so they fall and may die in applyFall.
     */
    public boolean checkGround(int x, int y)
    {
        int tile = TileMap.tileTypeAt(TileMap.current, x, y, false);
        if(tile == 3 || tile == 4){
            if((flags2 & 0x8000) != 0){
                return true;
            } else {
                flags |= 0x4100000;
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns a mask that starts with every bit set. Bit 16 is cleared for an open centre tile,
     * and bits 1, 4, 2 and 8 for open tiles up, down, right and left. The side bits match 1 <<
     * direction as tested by chooseDirection.
     */
    public int findBlockedSides(int mapLayer, int x, int y)
    {
        int blocked = -1;
        int base = 22 * mapLayer;
        int pixelX = x >> 8;
        int pixelY = y >> 8;
        int tileX = pixelX / TileMap.layerInfo[base + 6];
        int tileY = pixelY / TileMap.layerInfo[base + 7];
        if(tileX < TileMap.layerInfo[base + 1] && tileY < TileMap.layerInfo[base + 2]){
            int cell = tileY * TileMap.layerInfo[base + 1] + tileX;
            // A tile is open when its low two attribute bits are clear and its type is 4 or
            // higher; flag2 0x8000 accepts any type.
            if((TileMap.tileAttrs[cell] & 3) == 0 && (TileMap.tileTypeAt(TileMap.current, tileX, tileY, true) >= 4 || (flags2 & 0x8000) != 0)){
                blocked &= -17;
            }
        }
        tileY--;
        if(tileY >= 0){
            int cell = tileY * TileMap.layerInfo[base + 1] + tileX;
            if((TileMap.tileAttrs[cell] & 3) == 0 && (TileMap.tileTypeAt(TileMap.current, tileX, tileY, true) >= 4 || (flags2 & 0x8000) != 0)){
                blocked &= -2;
            }
        }
        tileY += 2;
        if(tileY < TileMap.layerInfo[base + 2]){
            int cell = tileY * TileMap.layerInfo[base + 1] + tileX;
            if((TileMap.tileAttrs[cell] & 3) == 0 && (TileMap.tileTypeAt(TileMap.current, tileX, tileY, true) >= 4 || (flags2 & 0x8000) != 0)){
                blocked &= -5;
            }
        }
        tileY--;
        tileX++;
        if(tileY >= 0 && tileX < TileMap.layerInfo[base + 1]){
            int cell = tileY * TileMap.layerInfo[base + 1] + tileX;
            if((TileMap.tileAttrs[cell] & 3) == 0 && (TileMap.tileTypeAt(TileMap.current, tileX, tileY, true) >= 4 || (flags2 & 0x8000) != 0)){
                blocked &= -3;
            }
        }
        tileX -= 2;
        if(tileY >= 0 && tileX >= 0 && tileX < TileMap.layerInfo[base + 1]){
            int cell = tileY * TileMap.layerInfo[base + 1] + tileX;
            if((TileMap.tileAttrs[cell] & 3) == 0 && (TileMap.tileTypeAt(TileMap.current, tileX, tileY, true) >= 4 || (flags2 & 0x8000) != 0)){
                blocked &= -9;
            }
        }
        return blocked;
    }

    /**
     * Sets terrainFlags and a fresh one-tile travelLeft, then chooses the next step: from a
     * directionOrder row while wandering, or toward the player's tile centre while chasing. If no
     * open side exists, it falls back to idling.
     */
    public void chooseDirection(int base, int seed, int fallbackDir)
    {
        terrainFlags = findBlockedSides(TileMap.current, posX, posY);
        flags &= 0xffffffbf;
        travelLeft = TileMap.layerInfo[22 * TileMap.current + 7] << 8;
        byte dir;
        if((flags & 0x20) == 0){
            int rotate = 0;
            // A seed divisible by 6 starts one entry later in the directionOrder row, wrapping
            // within its four entries.
            if(seed % 6 == 0){
                rotate = 1;
            }
            byte first = World.directionOrder[base + (rotate + 0) % 4];
            byte second = World.directionOrder[base + (rotate + 1) % 4];
            byte third = World.directionOrder[base + (rotate + 2) % 4];
            byte fourth = World.directionOrder[base + (rotate + 3) % 4];
            if((terrainFlags & 1 << first) == 0){
                dir = first;
            } else
            if((terrainFlags & 1 << second) == 0){
                dir = second;
            } else
            if((terrainFlags & 1 << third) == 0){
                dir = third;
            } else
            if((terrainFlags & 1 << fourth) == 0){
                dir = fourth;
            } else {
                dir = -1;
            }
        } else {
            int playerX = World.player.posX >> 8;
            int playerY = World.player.posY >> 8;
            // The target is the centre of the tile under the player, in fixed-point units.
            int targetX = playerX / TileMap.layerInfo[22 * TileMap.current + 6] * TileMap.layerInfo[22 * TileMap.current + 6] + (TileMap.layerInfo[22 * TileMap.current + 6] >> 1) << 8;
            int targetY = playerY / TileMap.layerInfo[22 * TileMap.current + 7] * TileMap.layerInfo[22 * TileMap.current + 7] + (TileMap.layerInfo[22 * TileMap.current + 7] >> 1) << 8;
            int distX = Math.abs(posX - targetX);
            int distY = Math.abs(posY - targetY);
            // Within one tile height of that centre on both axes, the chaser does not move.
            if(distX < travelLeft && distY < travelLeft){
                dir = -1;
            } else {
                int altDir;
                int altBack;
                int mainDir;
                int mainBack;
                // The axis with the larger gap is tried first only when the seed is even;
                // otherwise vertical leads. The fallback order is main, other axis, other axis
                // reversed, main reversed.
                if(distX > distY && (seed & 1) == 0){
                    if(posY < World.player.posY){
                        altDir = 2;
                        altBack = 0;
                    } else {
                        altDir = 0;
                        altBack = 2;
                    }
                    if(posX < World.player.posX){
                        mainDir = 1;
                        mainBack = 3;
                    } else {
                        mainDir = 3;
                        mainBack = 1;
                    }
                } else {
                    if(posX < World.player.posX){
                        altDir = 1;
                        altBack = 3;
                    } else {
                        altDir = 3;
                        altBack = 1;
                    }
                    if(posY < World.player.posY){
                        mainDir = 2;
                        mainBack = 0;
                    } else {
                        mainDir = 0;
                        mainBack = 2;
                    }
                }
                if((terrainFlags & 1 << mainDir) == 0){
                    dir = (byte)mainDir;
                } else
                if((terrainFlags & 1 << altDir) == 0){
                    dir = (byte)altDir;
                } else
                if((terrainFlags & 1 << altBack) == 0){
                    dir = (byte)altBack;
                } else
                if((terrainFlags & 1 << mainBack) == 0){
                    dir = (byte)mainBack;
                } else {
                    dir = -1;
                }
            }
        }
        // With no usable side, flag 0x40 is set and the actor idles for 10, 15 or 20 ticks (seed %
        // 3 of a seed in 0..255).
        if(dir == -1){
            flags |= 0x40;
            travelLeft = 0;
            direction = fallbackDir;
            action = 1;
            actionTimer = 10 + 5 * (seed % 3);
            return;
        } else {
            facing = dir;
            moveMask = (byte)(1 << dir);
            return;
        }
    }

    /**
     * Moves by velX with a cap of 5888 (23 pixels) and bounces off collisions and off the band
     * layerInfo[10]..[10]+[12], unless flags3 0x8000000 is set. It then applies friction. Returns
     * true only on the call where a small remaining speed is zeroed.
     */
    public boolean moveHorizontal()
    {
        boolean stopped = false;
        if(velX >= 5888){
            velX = 5888;
        } else
        if(velX <= -5888){
            velX = -5888;
        }
        int nextX = posX + velX;
        if(TileMap.collisionAt(TileMap.current, nextX, posY) != 0 || (nextX >> 8 <= TileMap.layerInfo[22 * TileMap.current + 10] && (flags3 & 0x8000000) == 0) || (nextX >> 8 >= TileMap.layerInfo[22 * TileMap.current + 10] + TileMap.layerInfo[22 * TileMap.current + 12] && (flags3 & 0x8000000) == 0)){
            nextX = posX;
            velX = -velX;
        }
        if(nextX < 0){
            nextX = 0;
        } else
        if(nextX >= TileMap.layerInfo[22 * TileMap.current + 4] << 8){
            nextX = TileMap.layerInfo[22 * TileMap.current + 4] - 1 << 8;
        }
        posX = nextX;
        if(!checkGround(posX, posY)){
            velX = 0;
            velY = 0;
        }
        // Each moving call hurts the player on contact and takes 512 off the speed, down to a
        // floor of 64, and the next call stops it. From 5888, eleven calls leave 256, then 64,
        // then the stop.
        if(velX != 0){
            if(Math.abs(velX) <= 64){
                velX = 0;
                stopped = true;
            } else{
                hitPlayer(6);
                if(Math.abs(velX) - 512 < 64){
                    velX = velX <= 0 ? -64 : 64;
                } else{
                    velX -= velX <= 0 ? -512 : 512;
                }
            }
        }
        dispX = velX;
        return stopped;
    }

    /**
     * Moves toward the target by up to speed >> 8 one-pixel steps, with each diagonal step costing
     * two. Returns true on arrival or when the position reaches a layer edge, so callers also end
     * on the border.
     */
    public boolean moveToward(int targetX, int targetY, int speed)
    {
        boolean arrived = false;
        int newX = posX;
        int newY = posY;
        int diffX = targetX - newX;
        int diffY = targetY - newY;
        int signX = diffX >= 0 ? 1 : -1;
        int signY = diffY >= 0 ? 1 : -1;
        int distX = Math.abs(diffX);
        int distY = Math.abs(diffY);
        if(distX == 0 && distY == 0){
            arrived = true;
        } else
        if(distX < 8){
            int step = Math.min(distY, speed >> 1);
            if(distY != 0){
                newY += step * signY;
            }
            dispY = step * signY;
        } else
        if(distY < 8){
            int step = Math.min(distX, speed >> 1);
            if(distX != 0){
                newX += step * signX;
            }
            dispX = step * signX;
        } else
        {
            // walk along the line toward the target, spending one budget unit per axis step
            int curX = posX;
            int curY = posY;
            int stepX = newX <= targetX ? 256 : -256;
            int stepY = newY <= targetY ? 256 : -256;
            int budget = speed >> 8;
            if(distX >= distY){
                int errInc = distY << 1;
                int errDec = errInc - (distX << 1);
                int err = errInc - distX;
                // newX and newY trail one step behind curX and curY, so the position kept is the
                // one before the last step the budget paid for. For example, speed 2048 gives a
                // budget of 8, or four diagonal pixels.
                for(; distX >= 0 && budget > 0; distX--){
                    newX = curX;
                    newY = curY;
                    curX += stepX;
                    budget--;
                    if(err > 0){
                        curY += stepY;
                        budget--;
                        err += errDec;
                    } else {
                        err += errInc;
                    }
                }

                // Passing the target on the major axis snaps the minor axis to the target and
                // reports arrival.
                if(stepX > 0){
                    if(newX >= targetX){
                        newY = targetY;
                        arrived = true;
                    }
                } else
                if(newX <= targetX){
                    newY = targetY;
                    arrived = true;
                }
            } else
            {
                int errInc = distX << 1;
                int errDec = errInc - (distY << 1);
                int err = errInc - distY;
                for(; distY >= 0 && budget > 0; distY--){
                    newX = curX;
                    newY = curY;
                    curY += stepY;
                    budget--;
                    if(err > 0){
                        curX += stepX;
                        budget--;
                        err += errDec;
                    } else {
                        err += errInc;
                    }
                }

                if(stepY > 0){
                    if(newY >= targetY){
                        arrived = true;
                        newX = targetX;
                    }
                } else
                if(newY <= targetY){
                    arrived = true;
                    newX = targetX;
                }
            }
        }
        if(newX <= 0){
            arrived = true;
        } else
        if(newX >= TileMap.layerInfo[22 * TileMap.current + 4] << 8){
            arrived = true;
        }
        if(newY <= 0){
            arrived = true;
        } else
        if(newY >= TileMap.layerInfo[22 * TileMap.current + 5] << 8){
            arrived = true;
        }
        posX = newX;
        posY = newY;
        layer = TileMap.projectY(TileMap.current, posY >> 8);
        return arrived;
    }

    /**
     * Draws the ground shadow 16 pixels left of and 5 above the screen position, with anchor 20,
     * which is Graphics.TOP | LEFT. It is drawn only for category 2, or for flags3 0x20000 actors
     * while their blink bit is set, and never over a pit (flag 0x4000000).
     */
    public void paintShadow(Graphics graphics)
    {
        if((flags & 8) == 0){
            return;
        }
        boolean blinking = false;
        if((flags3 & 0x20000) != 0 && (flags & 1) != 0){
            blinking = true;
        }
        screenX = TileMap.toViewX(TileMap.current, posX);
        screenY = TileMap.toViewY(TileMap.current, posY);
        if((flags & 0x4000000) == 0 && (category == 2 || blinking)){
            int drawX = TileMap.originX + (screenX >> 8) - 16;
            int drawY = TileMap.originY + (screenY >> 8) - 5;
            graphics.drawImage(World.sheets[1].frames[0], drawX + TileMap.shakeX, drawY + TileMap.shakeY, 20);
        }
    }

    /**
     * Draws the Sprite first, then overlays for category 1: a two-frame marker above the actor in
     * action 14, and for flags2 0x400 a filled bar from the view's left edge to the actor's
     * projected X.
     */
    public void paint(Graphics graphics)
    {
        if((flags & 8) == 0){
            return;
        }
        screenX = TileMap.toViewX(TileMap.current, posX);
        screenY = TileMap.toViewY(TileMap.current, posY);
        int midX = bounds[8] + bounds[10] >> 1;
        int midY = bounds[9] + bounds[11] >> 1;
        super.paint(graphics);
        if(category == 1){
            if(action == 14 && (flags2 & 0x80000) == 0){
                TileMap.drawSprite(graphics, TileMap.projectX(TileMap.current, posX >> 8), TileMap.projectY(TileMap.current, posY + altitude >> 8) - height, 89, World.frameCount & 1, -1, true, 0, (byte[])TileMap.spriteData[World.spriteSets[1]]);
            }
            if((flags2 & 0x400) != 0){
                int barHeight = height;
                int rowY = TileMap.projectY(TileMap.current, posY >> 8);
                int top = rowY - barHeight + TileMap.originY + 1;
                int barWidth = TileMap.projectX(TileMap.current, posX >> 8) + 1;
                if(barWidth > 0){
                    graphics.setColor(0x4ac5);
                    graphics.fillRect(TileMap.originX, top, barWidth, barHeight);
                }
            }
        }
    }

    /**
     * Returns word 0 of the type's four enemyFlags words; only meaningful for categories 1 and 2.
     */
    public int getKind()
    {
        return World.enemyFlags[typeIndex * 4 + 0];
    }

    /**
     * Computes a value through World.computeDamage from column 6 and enemyFlags word 1. Unless
     * flags3 0x80 or flag 0x400 is set, it is capped at a quarter of the player's maxPower.
     */
    public int getSpeedFor(int amount)
    {
        int damage = World.computeDamage(World.enemyData[typeIndex * 16 + 6], World.enemyFlags[typeIndex * 4 + 1], amount, -1, (flags3 & 2) != 0, 1);
        if((flags3 & 0x80) == 0 && damage > World.player.maxPower >> 2 && (flags & 0x400) == 0){
            damage = World.player.maxPower >> 2;
        }
        return damage;
    }

    /**
     * Each call flips bit 0x8000 and moves sway by 1536 (six pixels) in alternating directions,
     * giving a shake; updateAi resets sway to 0 when the hit timer ends.
     */
    public void toggleFacing()
    {
        flags ^= 0x8000;
        if((flags & 0x8000) != 0){
            sway += 1536;
            return;
        } else {
            sway -= 1536;
            return;
        }
    }

    /**
     * Tests the second hitbox bounds[8..11] when it is non-empty, else the first. For flags2
     * 0x1000000 actors a hit pauses them for 6 ticks through stateTimer.
     */
    public void hitPlayer(int strength)
    {
        int box = 0;
        if(bounds[8] != bounds[10]){
            box = 8;
        }
        if(World.player.checkHits(posX + bounds[0 + box], posY + bounds[1 + box], posX + bounds[2 + box], posY + bounds[3 + box], this, strength) && (flags2 & 0x1000000) != 0){
            stateTimer = 6;
        }
    }

    /**
     * Applies 256 units of gravity per call; negative altitude is above the ground. Returns true
     * while the actor is on the ground, and false while airborne or after a pit kill.
     */
    public boolean applyFall()
    {
        fallSpeed -= 256;
        // Motion is frozen while the player carries both flags 0x80 and 0x1000000, unless this
        // actor is dying.
        if((World.player.flags & 0x80) == 0 || (World.player.flags & 0x1000000) == 0 || (flags & 0x20000) != 0)
        {
            int top = (altitude - fallSpeed - (height << 8)) + posY;
            int viewY = TileMap.toViewY(TileMap.current, top) >> 8;
            // During a stun or a bounce, an actor that would leave the top of the view is held at
            // viewTop instead.
            if(viewY < TileMap.viewTop && (action == 11 || (flags & 0x100000) != 0)){
                altitude -= viewY - TileMap.viewTop;
            } else {
                altitude -= fallSpeed;
            }
        }
        if(altitude >= 0){
            // On a pit (flag 0x4000000, without flags2 0x8000) the actor keeps sinking. Once it is
            // deeper than its height it dies and leaves the pit state.
            if((flags & 0x4000000) == 0 || (flags2 & 0x8000) != 0){
                altitude = 0;
            } else
            if(altitude > height && (flags & 0x20000) == 0){
                die();
                flags &= 0xfbffffff;
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Index into World.spriteSets for this actor's graphics, read from column 0 of its type row.
     */
    public int kind;
    public int typeIndex;
    public int variant;
    public int animBase;
    public int animOffset;
    public int facing;
    /**
     * Per-type flag words copied from the type tables by loadState; most behaviour branches test
     * their bits.
     */
    public int flags3;
    public int flags2;
    /**
     * Number of ticks the fade actions 13 and 18 run before removal, counted by idleTicks.
     */
    public int waitLimit;
    public int stepCount;
    public int maxHp;
    public int idleTicks;
    public int cooldown;
    /**
     * Knockback and death velocity; action 26 reuses the pair as its fixed target point.
     */
    public int velX;
    public int velY;
    public int dispX;
    public int dispY;
    public int spawnX;
    public int spawnY;
    /**
     * Fixed-point distance left in the current one-tile walk.
     */
    public int travelLeft;
    /**
     * Draw order value: usually the projected screen row of posY, or 1028 to draw on top.
     */
    public int layer;
    public int terrainFlags;
    public int fallSpeed;
    /**
     * Shared countdown: hit shake, stun length, pause after hitting the player, and the scroller's
     * start delay.
     */
    public int stateTimer;
    public int moveBudget;
    /**
     * Number of charge levels already applied, and how many switch bits they have used, for the
     * category 3 type 29 puzzle actor.
     */
    public int chargeLevel;
    public int chargeBits;
    public byte category;
    public int action;
    public int actionTimer;
    public int hp;
    public int direction;
    public int speedX;
    public int speedY;
    public int offsetX;
    public int offsetY;
    /**
     * Index into World.slotFlags; -1 together with flag 0x200 means the actor has no slot.
     */
    public int slotIndex;
    public Sprite target;
}
