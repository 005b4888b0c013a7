/*
 * Runs one player-controlled actor each frame. update() picks a state from the flags word, probes
 * the body box against the actors in Game.actors slots 1 to 16, runs the state's handler, picks an
 * animation, checks the attack box, then moves with tile collision and resolves landing. The
 * default handler, updateStateLoop, either accelerates from Stage.inputBits through applyInput or
 * advances the attack chain in stepPhysics and updateMode. The mode value indexes six-entry rows
 * of Game.actorTable starting at 132. Riding another actor works through the mirror actor mount,
 * which mountOn fills and dismount writes back. Positions, velocities and altitude are in
 * 1/256-pixel units, and most coordination between methods goes through single bits of the
 * inherited flags field.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Uses inherited posX, posY, altitude, bounds and flags. bounds[0..3] is the movement box,
 * bounds[4..7] the body probe and bounds[8..11] the attack box.
 */
public class Player extends Sprite {

    /**
     * Set to 0x20 by spawn and startRoll and to 16 by startIdle. updateStateLoop drops it to -5
     * when input stops and counts it up each pass, clearing the stored direction when it reaches
     * 0. While it is negative, applyInput uses a fixed step of 768 instead of the speed-dependent
     * one.
     */
    public int accelTimer;
    /**
     * Attack mode, 0 to 10. checkHits, updateEffects and the animation lookup read row 132 + mode
     * * 6 of Game.actorTable, so every mode value needs a row there.
     */
    public int mode;
    /**
     * Upper clamp for the energy value stored at saveData offset 2. spawn writes it there as the
     * starting amount, and consumeEnergy never lets the value exceed it.
     */
    public int maxPower;
    /**
     * Both come from loadLayout as an enemyFlags entry plus a saveData byte. offsetX is the power
     * given to calcDamage (doubled for the player's own hits), and offsetY selects the recoil
     * taken on contact through getSpeedFor.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Frames with any input while flag 0x200 is clear. It goes back to 0 when input stops and when
     * an attack commits, and it scales the calcDamage bonus as holdFrames * 4 * mode.
     */
    public int holdFrames;
    /**
     * applyGravity first lowers it by 450 and then subtracts it from altitude. A positive value
     * therefore drives altitude negative (up on screen), and landing needs it at 0 or below.
     */
    public int verticalSpeed;
    public int animIndex;
    public int pushX;
    public int pushY;
    /**
     * The larger of |velX| and |velY| after movement, capped at 0xb00. It picks the moving states
     * in updateAnimState and the mode 4 attack in stepPhysics.
     */
    public int speed;
    /**
     * Per-axis velocity cap applied in moveWithCollision; only updateViewRange sets it.
     */
    public int speedLimit;
    public int prevAnim;
    /**
     * Positive values count down once per update; while they do, animations do not advance and
     * flag 4 changes every frame. Negative values, left by the counter path in checkHits, count
     * back up to 0.
     */
    public int cooldown;
    /**
     * Direction index 0 up, 1 right, 2 down, 3 left, as used by applyInput, setDirectionVelocity
     * and isPassable. setDirection receives 1 << facing.
     */
    public int facing;
    /**
     * Fraction along the last crossed door segment, 0 to 255 in 1/256 steps. handleTouch stores
     * it, and spawn uses it to place the player at the same fraction of the entry door.
     */
    public int slopeX;
    public int slopeY;
    /**
     * Grid-mode state for snapToGrid. sliding stays true while moving between cell centres.
     * slideFrames is the number of whole steps to the centre, and 0 ends the slide.
     */
    public boolean sliding;
    public int slideFrames;
    /**
     * Hits since the last resetState, passed to spawnParticle. maxHits keeps the highest count
     * reached.
     */
    public int hitCount;
    public int maxHits;
    /**
     * Reset by spawn. It counts actors left with flag 0x20000 after an attacker hit or a mounted
     * player hit, and item breaks by an attacker or while riding.
     */
    public int kills;
    public int baseDamage;
    /**
     * Direction bits: 1 up, 2 right, 4 down, 8 left. clampCameraSpeed reads 2 and 8 to move the
     * lead, and updateCamera only eases the camera while any bit is set.
     */
    public int dirFlags;
    /**
     * Horizontal camera lead. clampCameraSpeed keeps it within plus or minus its first argument,
     * 0x2000 in both cameras here. camOffsetY is the fixed -4096 set by spawn.
     */
    public int camOffsetX;
    public int camOffsetY;
    /**
     * Camera x in 1/256 pixels. updateCamera eases it toward the target; moveCamera advances it by
     * camSpeed.
     */
    public int camX;
    public int savedY;
    /**
     * Used by both camera modes and by hit code. Follow mode uses it as the step for camOffsetX;
     * auto-scroll mode uses it as the per-frame advance of camX and the player.
     */
    public int camSpeed;
    /**
     * 1 while update keeps flag 0x80000000 set, that is, while the projected y is at or past
     * Stage.viewTop + scrollOffset + Game.horizon. It is passed as the last argument of
     * spawnParticle.
     */
    public int alerted;
    /**
     * Mirror copy of the ridden actor, allocated once and refilled by mountOn. The real actor
     * stays in Game.actors at index mount.id, and dismount copies the mirror back to it. Its
     * stateTimer is the riding time, at most 160 frames.
     */
    public Actor mount;
    /**
     * Per-frame state, also part of the animation index. 0 to 4 come from updateAnimState, 5
     * follows damage, 6 freezes, 7 is dying and 8 counts timer down to 0. 11 is riding, 12 and 13
     * are mounting, 14 is grid mode, 15 a clash and 16 follows startRoll.
     */
    public int state;
    /**
     * Copy of facing taken by the default handler; consumeEnergy knocks the player opposite to it.
     */
    public int aimDir;
    /**
     * Velocity in 1/256 pixels per frame. moveWithCollision rewrites it after push, friction and
     * speedLimit.
     */
    public int velX;
    public int velY;
    /**
     * Frame countdown. In state 7 it starts at 64 from die and then sets gameMode 5; in state 8 it
     * then returns to state 0.
     */
    public int timer;

    /**
     * mount is allocated here once. mountOn refills that object instead of replacing it, and
     * dispose is the only method that clears the reference. aimDir starts pointing down (2).
     */
    public Player() {
        slopeX = 0;
        slopeY = 0;
        id = 0;
        mount = new Actor(-1);
        aimDir = 2;
    }

    /**
     * Returns Game.computeDamage for the low byte of saveData[1], the given power, the target's
     * kind, 0, byAttacker and bonus. checkHits passes offsetX, offsetX * 2 or the mount type's
     * enemyFlags power, with a bonus of holdFrames * 4 * mode.
     */
    public int calcDamage(Actor target, int power, int base, int hitType, int bonus, boolean byAttacker) {
        return Game.computeDamage(Game.saveData[1] & 0xff, power, target.getKind(), 0, byAttacker, bonus);
    }

    /**
     * A null pos keeps the current position. flags becomes exactly 9, which drops every other bit,
     * and the player faces right.
     */
    public void setSpawn(int[] pos) {
        if (pos != null) {
            posX = pos[0];
            posY = pos[1];
        }
        flags = 9;
        facing = 1;
    }

    /**
     * Deactivates the player and the mirror, then drops the mirror reference.
     */
    public void dispose() {
        deactivate();
        if (mount != null) {
            mount.deactivate();
            mount = null;
        }
    }

    /**
     * Reactivates the player and, while it is still allocated, the mirror.
     */
    public void setActive(boolean flag) {
        activate();
        if (mount != null) {
            mount.activate();
        }
    }

    /**
     * Copies the ridden actor into the mirror. Game.params is filled as x, y, 1, typeIndex, -1 and
     * passed to loadState, then sheet, id, altitude and layer are copied. The mirror gets flag
     * 0x400, action 1 and a riding timer of 160 frames. healthBar[3] is cleared when the actor's
     * maxHp is at least its value. The caller sets the riding flag 0x4000 afterwards.
     */
    public void mountOn(Actor actor) {
        posX = actor.posX;
        posY = actor.posY;
        Game.params[0] = posX;
        Game.params[1] = posY;
        Game.params[2] = 1;
        Game.params[3] = actor.typeIndex;
        Game.params[4] = -1;
        if (actor.maxHp >= Game.healthBar[3]) {
            Game.healthBar[3] = 0;
        }
        mount.loadState(Game.params);
        mount.sheet = actor.sheet;
        mount.setOverlay(0xffff0000);
        mount.id = actor.id;
        mount.flags |= 0x400;
        mount.action = 1;
        mount.altitude = actor.altitude;
        mount.updateAnimation();
        mount.layer = actor.layer;
        mount.stateTimer = 160;
        updateViewRange();
    }

    /**
     * Recomputes maxPower and Game.spawnIndex from the low byte of saveData[1] and sets gameFlags
     * 2. offsetX and offsetY become an enemyFlags entry plus saveData bytes 0x1f and 0x20.
     */
    public void loadLayout() {
        int i = Game.saveData[1] & 0xff;
        maxPower = Game.computeMaxPower();
        Game.spawnIndex = Game.lookupSpawn(i);
        Game.gameFlags |= 2;
        offsetX = Game.enemyFlags[1] + Game.saveData[0x1f];
        offsetY = Game.enemyFlags[0] + Game.saveData[0x20];
    }

    /**
     * Prepares the player for a room. It resets motion and attack state, refills energy to
     * maxPower and finds an entry record in Stage.entityData. It then places the player on that
     * record, converts the position to 1/256 units and starts one of the two camera modes. Each
     * record is five shorts: a header, then x0, y0, x1 and y1 in pixels.
     */
    public void spawn() {
        // Bits 9 and 10 of Game.entryFlags give the entry side; each door header holds the same
        // two-bit field.
        int entryDir = (Game.entryFlags >> 9) & 3;
        int targetId = Game.getSaveValue(0x1d);
        int roomId = Game.getSaveValue(0x1c);
        // Room type 15 sets 0x40000000, which elsewhere forces facing right and state 4. Type 20,
        // or bit 0x1000 in the room's eight-entry tileInfo row, sets 0x100. Any other room clears
        // both.
        int roomType = Game.getTileInfo(roomId);
        int roomRow = roomId - Game.tileInfo[0];
        if (roomType == 15)
            flags |= 0x40000000;
        else if (roomType == 20 || (Game.tileInfo[(roomRow << 3) + 5] & 0x1000) != 0) {
            flags |= 0x100;
        } else {
            flags &= 0xbffffeff;
        }
        // One mask drops bits left over from before, then flag 1 is set; paintShadow requires that
        // flag, and checkHits tests it on other actors.
        flags &= 0x7ec3830d;
        flags |= 1;
        timer = 0;
        sway = 0;
        altitude = 0;
        tileOffsetX = 0;
        tileOffsetY = 0;
        state = 0;
        accelTimer = 0x20;
        holdFrames = 0;
        sway = 0;
        altitude = 0;
        prevAnim = -1;
        kills = 0;
        sliding = false;
        slideFrames = 0;
        resetState();
        loadLayout();
        // Full energy on entry: consumeEnergy reduces this two-byte value at saveData offset 2.
        Stage.writeValue(Game.saveData, 2, (short) maxPower);
        int entry = 0;
        int offset = 0;
        int fallback = 0;
        int found = -1;
        // Scans every record. Kind 0x4000 with id bit 0x1000 and the low nine id bits equal to
        // targetId is an exact door, and it ends the scan. Kind 0x8000 with id bits 5 to 12 all
        // zero is a fallback, and a later fallback replaces an earlier one. If neither is found,
        // found stays -1 and the position set by setSpawn is kept.
        for (; entry < Stage.entityCount; offset += 5) {
            int id = Stage.entityData[offset] & 0x1fff;
            int kind = Stage.entityData[offset] & 0xe000;
            if (kind == 0x4000 && (id & 0x1000) != 0) {
                if ((id & 0x1ff) == targetId) {
                    fallback = 0;
                    found = entry;
                    break;
                }
            } else if (kind == 0x8000 && ((id & 0x1fe0) >> 5) == 0) {
                fallback = 1;
                found = entry;
            }
            entry++;
        }

        if (found != -1) {
            // Places the player at fraction t/256 along the segment. t is 128 (the midpoint) for a
            // fallback or a side mismatch; otherwise it is the saved slopeX for sides 0 and 2, or
            // slopeY for sides 1 and 3. Example: x0 100, x1 164, slopeX 64 gives 100 + ((64 * 64)
            // >> 8) = 116.
            int l2 = found * 5;
            int doorDir = (Stage.entityData[l2++] >> 9) & 3;
            int x0 = Stage.entityData[l2++];
            int y0 = Stage.entityData[l2++];
            int x1 = Stage.entityData[l2++];
            int y1 = Stage.entityData[l2++];
            if (fallback != 0) {
                posX = x0 + (((x1 - x0) * 128) >> 8);
                posY = y0 + (((y1 - y0) * 128) >> 8);
            } else if (doorDir != entryDir) {
                posX = x0 + (((x1 - x0) * 128) >> 8);
                posY = y0 + (((y1 - y0) * 128) >> 8);
            } else if (entryDir == 0 || entryDir == 2) {
                posX = x0 + (((x1 - x0) * slopeX) >> 8);
                posY = y0 + (((y1 - y0) * 128) >> 8);
            } else {
                posX = x0 + (((x1 - x0) * 128) >> 8);
                posY = y0 + (((y1 - y0) * slopeY) >> 8);
            }
            facing = 1;
            aimDir = 1;
            // Faces right and plays animTable[21], the entry update() picks for state 0 with mode
            // and animIndex 0.
            setDirection((byte) (1 << aimDir),
                    (byte) Game.animTable[0 + aimDir]);
            playAnimation(Game.animTable[21]);
        }
        // From here on, positions are in 1/256 pixels.
        posX <<= 8;
        posY <<= 8;
        velY = 0;
        velX = 0;
        dirFlags = 1 << facing;
        camOffsetY = -4096;
        savedY = posY;
        // frameFlags 0x1000 selects the auto-scroll camera, started with moveCamera's initial
        // parameters. Otherwise the follow camera starts 0x2000 (32 pixels) ahead of the player.
        if ((Game.frameFlags & 0x1000) != 0) {
            camOffsetX = 0;
            camSpeed = 0;
            flags |= 0x100;
            camX = 0;
            moveCamera(true, true);
        } else {
            camOffsetX = 0x2000;
            camSpeed = 0;
            camX = posX + camOffsetX;
            updateCamera(true);
        }
        updateViewRange();
    }

    /**
     * Sets flag 0x10 and state 16, clears 0x80 and reloads accelTimer. State 16 has no case in
     * update's switch, so it takes the default handler; with 0x10 set, stepPhysics does not call
     * this again.
     */
    public void startRoll() {
        flags |= 0x10;
        accelTimer = 0x20;
        flags &= 0xffffff7f;
        state = 16;
    }

    /**
     * Clears the hit count, mode, animIndex and flags 0x10, 0x40 and 0x200. If a direction is held
     * and either velocity is exactly 0x900, startIdle runs. Otherwise, unless the mounting flag
     * 0x200000 is set, the stored direction and 0x2000 are cleared. The state then becomes 4
     * facing right when 0x40000000 is set, else 0.
     */
    public void resetState() {
        hitCount = 0;
        mode = 0;
        animIndex = 0;
        flags &= 0xfffffdaf;
        if (((Stage.inputBits & 2) != 0 || (Stage.inputBits & 4) != 0
                || (Stage.inputBits & 8) != 0 || (Stage.inputBits & 0x10) != 0)
                && (velX == 0x900 || velY == 0x900)) {
            startIdle();
        } else if ((flags & 0x200000) == 0) {
            resetFlags();
            if ((flags & 0x40000000) != 0) {
                facing = 1;
                state = 4;
            } else {
                state = 0;
            }
        }
    }

    /**
     * Picks the next attack mode and returns true when the chain should end. While 0x2000000
     * (input bit 1) is stored, the combo steps 2, 3, 4 on each finished animation (or on the
     * action frame in mode 2), and 5 holds. The stored directions 0x4000000, 0x8000000, 0x10000000
     * and 0x20000000 select special modes when the matching bit of saveData[0x42] is set. Flag
     * 0x20000 turns any of this into mode 10 with verticalSpeed 0x1600. Setting 0x40000 makes
     * update() restart the animation.
     */
    public boolean updateMode() {
        boolean flag = false;
        // Only acts in mode 2 or 5, after a landed hit (0x80), while charged (0x200), airborne
        // (0x1000000), with 0x20000, or in clash state 15. Everything else ends the chain.
        if ((mode == 2 && (flags & 0x80) == 0) || ((flags & 0x80) != 0)
                || mode == 5 || (flags & 0x200) != 0
                || (flags & 0x1000000) != 0 || (flags & 0x20000) != 0 || state == 15) {
            if ((flags & 0x2000000) != 0) {
                flags |= 0x40000;
                if ((flags & 0x20000) != 0) {
                    flags |= 0x1000000;
                    flags &= 0xfffdffff;
                    verticalSpeed = 0x1600;
                    mode = 0xa;
                } else if ((flags & 0x1000000) != 0) {
                    mode = 5;
                } else if (mode < 5 && mode >= 2 && (flags & 0x80) != 0
                        && (isAnimationDone(this) || (isActionFrame(this) && mode == 2))) {
                    // Example: mode 3 after a hit with its animation finished becomes 4. Mode 5
                    // only comes from the airborne branch above.
                    mode++;
                } else if (mode != 5) {
                    // Any other mode with the combo input stops here: it clears the restart flag
                    // and ends the chain.
                    flags &= 0xfffbffff;
                    return true;
                }
            } else if ((isAnimationDone(this) && (flags & 0x80) != 0)
                    || (flags & 0x200) != 0
                    || state == 15
                    || ((flags & 0x1000000) != 0 && (flags & 0x10000) != 0)) {
                if ((flags & 0x4000000) != 0) {
                    if ((flags & 0x20000) == 0) {
                        // Mode 6 is entered once per chain: if the mode is already 6, or bit 4 of
                        // saveData[0x42] is clear, the chain ends instead.
                        if (mode != 6 && (Game.saveData[0x42] & 4) != 0) {
                            mode = 6;
                        } else {
                            flag = true;
                        }
                    } else {
                        verticalSpeed = 0x1600;
                        flags |= 0x1040000;
                        flags &= 0xfffdffff;
                        mode = 0xa;
                    }
                } else if ((flags & 0x8000000) != 0) {
                    // Mode 9 needs bit 8 of saveData[0x42]. It can be re-entered while airborne;
                    // on the ground, a chain already in mode 9 ends.
                    if (mode == 9 && (flags & 0x1000000) == 0
                            || (Game.saveData[0x42] & 8) == 0) {
                        flag = true;
                    } else {
                        if ((flags & 0x1000000) != 0) {
                            flags |= 0x40000;
                        }
                        mode = 9;
                    }
                } else if ((flags & 0x10000000) != 0) {
                    // 0x10000000 (left input) gives mode 7 when not facing right and mode 8 when
                    // facing right, each gated by its saveData[0x42] bit.
                    if (facing != 1 && mode != 7 && (Game.saveData[0x42] & 2) != 0) {
                        mode = 7;
                    } else if (facing == 1 && mode != 8
                            && (Game.saveData[0x42] & 1) != 0) {
                        mode = 8;
                    } else {
                        flag = true;
                    }
                } else if ((flags & 0x20000000) != 0) {
                    // 0x20000000 (right input) gives mode 8 unless aimDir is right; otherwise it
                    // gives mode 7 when neither 7 nor 8 is active.
                    if (aimDir != 1 && mode != 8 && (Game.saveData[0x42] & 1) != 0) {
                        mode = 8;
                    } else if (mode != 7 && mode != 8
                            && (Game.saveData[0x42] & 2) != 0) {
                        mode = 7;
                    } else {
                        flag = true;
                    }
                } else {
                    flag = true;
                }
            } else {
                flag = true;
            }
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * stepPhysics needs 8 counted frames before it charges.
     */
    public void updateHold() {
        if (Stage.inputBits != 0 && (flags & 0x200) == 0) {
            holdFrames++;
        }
        if (Stage.inputBits == 0) {
            holdFrames = 0;
        }
    }

    /**
     * Advances an attack by one frame and returns true when the attack ended and the flags and
     * state were reset. Flag 0x800 marks a committed attack. On a frame without it, a starting
     * mode is chosen from the input and speed.
     */
    public boolean stepPhysics() {
        boolean flag = false;
        // Mode 5 homes on the nearest actor in range: flag 8 set, 0x20000 clear, flags2 0x20000000
        // clear, category 1, action not 0x18, within 128 pixels (squared distance under 16384).
        // The velocity becomes a quarter of the remaining offset. Example: a target 40 pixels
        // right is an offset of -10240, so velX becomes 10240 >> 2 = 2560. With no target the
        // player stops.
        if (mode == 5) {
            Actor nearest = null;
            int k = 128;
            int i1 = 128;
            int k1 = i1 * i1;
            for (int l = 0; l < 16; l++) {
                Actor other = (Actor) Game.actors[l + 1];
                if ((other.flags & 8) != 0
                        && (other.flags & 0x20000) == 0
                        && (other.flags2 & 0x20000000) == 0
                        && other.category == 1 && other.action != 0x18) {
                    int k2 = Math.abs((posX >> 8) - (other.posX >> 8));
                    int j3 = Math.abs((posY >> 8) - (other.posY >> 8));
                    int i4 = k2 * k2 + j3 * j3;
                    if (i4 < k * k && i4 < k1) {
                        k1 = i4;
                        nearest = other;
                    }
                }
            }

            if (nearest != null) {
                velX = -(posX - nearest.posX) >> 2;
                velY = -(posY - nearest.posY) >> 2;
            } else {
                velY = 0;
                velX = 0;
            }
        }
        // Without 0x10 and 0x800, startRoll sets 0x10 and state 16.
        if ((flags & 0x10) == 0 && (flags & 0x800) == 0) {
            startRoll();
        }
        // The direction is re-read only after an idle frame (0x10000), or when none is stored and
        // input bit 1 is not held. A direction pressed during the attack therefore stays stored
        // for updateMode.
        if ((flags & 0x10000) != 0
                || ((flags & 0x3c000000) == 0 && (Stage.inputBits & 1) == 0)) {
            updateInputState();
        }
        updateHold();
        // A committed attack moves on when its animation finishes, on the mode 2 action frame with
        // input bit 1 held, or while charged (0x200).
        if ((flags & 0x800) != 0
                && (isAnimationDone(this)
                || (isActionFrame(this) && mode == 2 && (Stage.inputBits & 1) != 0) || (flags & 0x200) != 0)) {
            if ((flags & 0x200) == 0 || ((flags & 0x200) != 0 && (flags & 0x400) == 0)) {
                // Clears 0x2000 unless both 0x200 and 0x400 are set.
                flags &= 0xffffdfff;
            }
            if (isAnimationDone(this) || (flags & 0x10000) != 0
                    || (flags & 0x200) != 0) {
                flag = updateMode();
                // When updateMode ends the chain: airborne switches to mode 10. A finished charged
                // animation with input bit 1 restarts mode 1. Only a finished animation or mode 0
                // truly ends the attack. When updateMode continues instead, the new mode restarts
                // its animation.
                if (flag) {
                    flag = false;
                    if ((flags & 0x1000000) != 0) {
                        flags |= 0x40000;
                        mode = 0xa;
                    } else if (isAnimationDone(this) && (Stage.inputBits & 1) != 0
                            && (flags & 0x200) != 0) {
                        mode = 1;
                        flags |= 0x40000;
                    } else if (isAnimationDone(this) || mode == 0) {
                        flag = true;
                    }
                } else {
                    flags |= 0x40000;
                }
            }
        }
        // Once the animation finishes, 0x80 is cleared so the next hit can land.
        if (isAnimationDone(this)) {
            flags &= 0xffffff7f;
        }
        // Starting an attack: 0x20000 with input bit 1 goes through updateMode, and a charge gives
        // mode 1. Input bit 1 alone gives mode 4 above speed 0x300 (clearing 0x2000 and 0x40), or
        // mode 2. Being airborne overrides all of these with mode 10 and a fresh verticalSpeed of
        // 0x1600.
        if ((flags & 0x800) == 0) {
            if ((flags & 0x20000) != 0 && (Stage.inputBits & 1) != 0) {
                flag = updateMode();
            } else if ((flags & 0x200) != 0) {
                mode = 1;
            } else if ((Stage.inputBits & 1) != 0
                    && (flags & 0x1000000) == 0) {
                if (speed > 0x300) {
                    mode = 4;
                    flags &= 0xffffdfbf;
                } else {
                    mode = 2;
                }
            }
            if ((flags & 0x1000000) != 0) {
                mode = 0xa;
                flags &= 0xfffffdff;
                verticalSpeed = 0x1600;
            }
        } else if ((Stage.inputBits & 1) != 0 && (flags & 0x10000) == 0
                && isAnimationDone(this) && (flags & 0x1000000) == 0) {
            flag = false;
            // Holding input bit 1 for 8 frames after the animation finished charges: flags 0x40000
            // and 0x200 and mode 1. This does not happen in state 4 or with 0x40000000.
            if (holdFrames >= 8 && state != 4 && (flags & 0x40000000) == 0) {
                flags |= 0x40200;
                mode = 1;
            }
        }
        // Commits a start or restart. The mask clears 0x40, 0x80 and all five stored directions.
        // animIndex 11 is used at top speed 0xb00 or with 0x40000000. holdFrames restarts, and
        // 0x800 marks the attack.
        if ((flags & 0x800) == 0 || (!flag && (flags & 0x40000) != 0)) {
            flags &= 0xc1ffff3f;
            if ((flags & 0x40000000) != 0 || speed >= 0xb00) {
                animIndex = 11;
            } else {
                animIndex = 0;
            }
            if (mode != 1) {
                flags &= 0xfffffdff;
            }
            holdFrames = 0;
            flags |= 0x800;
        }
        // Attack effects run on the ground, and in the air only in mode 8.
        if ((flags & 0x1000000) == 0 || mode == 8) {
            updateEffects();
        }
        if (flag) {
            // Ending clears 0x10 and 0x200, so a later frame can start a new attack.
            flags &= 0xfffffdef;
            resetFlags();
            resetState();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests one box, in 1/256 pixels, against actor slots 1 to 16 and returns true when any actor
     * was struck. hitType 3 is update's body probe and only sets flags 0x400000 and 0x20000. A
     * non-null attacker means that actor's hit on others, where hitTypes 5 and 4 kill. With no
     * attacker the box is the player's attack, and the player's movement box is also checked for
     * contact damage and pickups.
     */
    public boolean checkHits(int left, int top, int right, int bottom, Actor attacker, int hitType) {
        boolean flag = false;
        boolean selfCheck = true;
        // After a landed hit (0x80), the attack box matches no one for the rest of that call,
        // except in the body probe. animIndex 11, mode 5 and riding clear 0x80 here, so the next
        // call can hit again.
        if ((flags & 0x80) != 0 && hitType != 3) {
            selfCheck = false;
            if (animIndex == 11 || mode == 5 || (flags & 0x4000) != 0) {
                flags &= 0xffffff7f;
            }
        }
        for (int slot = 0; slot < 16; slot++) {
            boolean touched = false;
            boolean inBox = false;
            Actor other = (Actor) Game.actors[slot + 1];
            // Skips the attacker, actions 0x14 and 11, actors without flag 1, and actors flagged
            // 0x400, which include the ridden actor and the mirror.
            if (attacker == other || other.action == 0x14 || other.action == 11
                    || (other.flags & 1) == 0 || (other.flags & 0x400) != 0) {
                continue;
            }
            // Heights overlap when the spans from altitude - height * 256 to altitude intersect;
            // example altitude 0 with height 16 spans -4096 to 0. An attacker with flags2 0x8000
            // instead needs its altitude below the other's altitude - height * 256. The box also
            // needs nonzero width, and the other actor needs collFlags 8, or 0x20 with attribute
            // 4.
            if ((other.flags & 8) != 0 && (other.category == 1 || other.category == 3)
                    && (hitType == 3
                    || attacker != null
                    && ((attacker.flags2 & 0x8000) == 0
                    && attacker.altitude - (attacker.height << 8) <= other.altitude
                    && attacker.altitude >= other.altitude - (other.height << 8)
                    || (attacker.flags2 & 0x8000) != 0
                    && attacker.altitude < other.altitude - (other.height << 8))
                    || selfCheck && state != 15
                    && (altitude - (height << 8) <= other.altitude
                    && altitude >= other.altitude - (other.height << 8)
                    || (mount.flags2 & 0x2000) != 0 && (flags & 0x4000) != 0))
                    && left != right
                    && ((other.collFlags & 8) != 0
                    || (other.collFlags & 0x20) != 0 && (other.attributes & 4) != 0)) {
                // collFlags 0x20 switches the other actor's box from bounds[0..3] to
                // bounds[8..11].
                int boxOffset = 0;
                if ((other.collFlags & 0x20) != 0) {
                    boxOffset = 8;
                }
                // A zero-width box on the other actor never overlaps, except in the body probe.
                if (hitType != 3
                        && other.posX + other.bounds[2 + boxOffset] == other.posX + other.bounds[0 + boxOffset]) {
                    inBox = false;
                } else if (other.posX + other.bounds[2 + boxOffset] >= left
                        && other.posY + other.bounds[3 + boxOffset] >= top
                        && other.posX + other.bounds[0 + boxOffset] <= right
                        && other.posY + other.bounds[1 + boxOffset] <= bottom) {
                    inBox = true;
                }
                // Category 3 actors without collFlags 4 go to applyItemEffects instead of taking
                // damage.
                if (inBox && hitType != 3 && other.category == 3
                        && (other.collFlags & 4) == 0) {
                    applyItemEffects(other, attacker);
                    continue;
                }
                // Body probe: a height overlap sets 0x400000, which makes updateMount choose mount
                // action 4 or 6.
                if (hitType == 3 && inBox) {
                    if ((flags & 0x4000) != 0
                            && altitude - (height << 8) <= other.altitude
                            && altitude >= other.altitude - (other.height << 8)
                            && (mount.flags2 & 0x8000) != 0
                            || altitude - (height << 8) <= other.altitude
                            && altitude >= other.altitude - (other.height << 8)) {
                        flags |= 0x400000;
                    }
                    // Outside modes 7 and 8, touching anything in the probe clears 0x800000, the
                    // in-bounds flag update set just before.
                    if (mode != 8 && mode != 7) {
                        flags &= 0xff7fffff;
                    }
                    // On foot, 0x20000 (read by updateMode) is set when the actor is flagged
                    // 0x100000 and altitude - height * 256 is at least its altitude, or when it
                    // has flags2 0x100.
                    if ((flags & 0x1000000) == 0
                            && ((other.flags & 0x100000) != 0 && altitude - (height << 8) >= other.altitude
                            || (other.flags2 & 0x100) != 0)) {
                        flags |= 0x20000;
                    }
                    continue;
                }
                if (hitType == 3) {
                    continue;
                }
            }
            if (hitType == 3) {
                continue;
            }
            // Contact with the player's movement box requires no attacker and a height overlap (or
            // flags2 0x2000 on the actor). A flags2 0x80000000 actor additionally requires the
            // player at altitude 0.
            if ((altitude - (height << 8) <= other.altitude && altitude >= other.altitude - (other.height << 8)
                    || (other.flags2 & 0x2000) != 0)
                    && attacker == null
                    && ((other.flags2 & 0x80000000) == 0 || altitude == 0)) {
                int boxLeft = posX + bounds[0];
                int boxTop = posY + bounds[1];
                int boxRight = posX + bounds[2];
                int boxBottom = posY + bounds[3];
                // Only categories 1, 11, 3 and 14 take part: those whose bounds[8..11] box has
                // width, or flags3 0x400 actors in action 4.
                if ((other.category == 1 || other.category == 0xb || other.category == 3 || other.category == 14)
                        && ((other.flags3 & 0x400) == 0 && other.bounds[10] != other.bounds[8]
                        || (other.flags3 & 0x400) != 0 && other.action == 4)) {
                    // While riding (state 11), the mount's movement box is used instead.
                    if (state == 0xb) {
                        boxLeft = mount.posX + mount.bounds[0];
                        boxTop = mount.posY + mount.bounds[1];
                        boxRight = mount.posX + mount.bounds[2];
                        boxBottom = mount.posY + mount.bounds[3];
                    }
                    if (other.posX + other.bounds[10] >= boxLeft
                            && other.posY + other.bounds[11] >= boxTop
                            && other.posX + other.bounds[8] <= boxRight
                            && other.posY + other.bounds[9] <= boxBottom
                            && (other.flags & 0x100000) == 0) {
                        // Overlapping a collFlags 4 actor collects it unless gameFlags 0x900 is
                        // set. Otherwise, collFlags 2 or category 14 counts as contact: it sets
                        // 0x400 and calls Game.spawnActor, unless the player already took damage
                        // (0x20).
                        if ((other.collFlags & 4) != 0
                                && (Game.gameFlags & 0x900) == 0) {
                            collectItem(other);
                        } else if ((flags & 0x20) == 0
                                && ((other.collFlags & 2) != 0 || other.category == 14)) {
                            flags |= 0x400;
                            touched = true;
                            Game.spawnActor(posX, posY + altitude, 4, 0x403, 0, 0, false);
                        }
                    }
                }
            }
            // Only box overlap or contact gets past here.
            if (!inBox && !touched) {
                continue;
            }
            // Attacker hits: actors with flags2 4 or 8 are never struck, and actors flagged
            // 0x100000 are skipped.
            if (attacker != null) {
                if ((other.flags2 & 4) != 0 || (other.flags2 & 8) != 0) {
                    continue;
                }
                if ((other.flags & 0x100000) == 0) {
                    flag = true;
                    // hitType 5 kills, except actors with flags3 0x400000 and the mirror, which
                    // take getSpeedFor(1) damage instead. hitType 4 always kills.
                    if (hitType == 5) {
                        if ((other.flags3 & 0x400000) == 0 && other != mount) {
                            other.die();
                        } else {
                            other.takeDamage(other.getSpeedFor(1), true, 1536);
                        }
                    } else if (hitType == 4) {
                        other.die();
                    } else {
                        // Other hit types use calcDamage with offsetX. flags3 0x400000 zeroes the
                        // damage, but the hit is still counted.
                        int damage = calcDamage(other, offsetX, baseDamage, hitType,
                                holdFrames * 4 * mode, attacker != null);
                        if ((other.flags3 & 0x400000) != 0) {
                            damage = 0;
                        }
                        other.stepCount++;
                        hitCount++;
                        if (hitCount > maxHits) {
                            maxHits = hitCount;
                        }
                        Game.spawnParticle(hitCount,
                                other.posX + other.sway >> 8,
                                other.posY + other.altitude - 0x2000 >> 8,
                                0, other.width >> 1, other.height >> 1, 5);
                        if ((other.flags3 & 0x10000) == 0 && other.action != 0x19) {
                            other.takeDamage(damage, true, 1536);
                            other.stateTimer += 2;
                            // Attackers with flags2 0x80 launch the target on even frames: they
                            // set 0x100000, clear 0x200000 and set fallSpeed 0x1600.
                            if ((attacker.flags2 & 0x80) != 0
                                    && (other.flags & 0x100000) == 0
                                    && (Game.frameCount & 1) == 0
                                    && (other.flags & 0x100000) == 0) {
                                other.flags |= 0x100000;
                                other.flags &= 0xffdfffff;
                                other.fallSpeed = 0x1600;
                            }
                            // Hits by the mount refill the riding timer by 32, up to 160; example
                            // 140 becomes 160.
                            if (attacker == mount) {
                                if (mount.stateTimer + 32 <= 160) {
                                    mount.stateTimer += 32;
                                } else {
                                    mount.stateTimer = 160;
                                }
                            }
                            Game.spawnActor(other.posX, other.posY + attacker.altitude,
                                    4, 0x404, 2, 0, false);
                        }
                    }
                }
                // Counts a kill for every attacker-hit actor left with 0x20000.
                if ((other.flags & 0x20000) != 0) {
                    kills++;
                }
                continue;
            }
            // Player hits skip categories 14 and 11. Attack-box overlap without contact always
            // counts; with contact it counts only while cooldown is at most the actor's
            // stateTimer.
            if (other.category != 14 && other.category != 0xb
                    && (inBox && touched && cooldown <= other.stateTimer || inBox && !touched)) {
                // A clash happens when cooldown equals the stateTimer of a flags3 0x400 actor
                // while the player is on foot. Both add actorTable[row] + 16 frames, and the actor
                // takes action 0x16. The player enters state 15 unless in mode 7 or 8.
                if (inBox && touched
                        && cooldown == other.stateTimer
                        && (other.flags3 & 0x400) != 0
                        && other.action != 0x16
                        && (flags & 0x4000) == 0) {
                    int extra = Game.actorTable[132 + mode * 6 + 0] + 16;
                    other.stateTimer += extra;
                    other.action = 0x16;
                    if (mode != 8 && mode != 7) {
                        cooldown += extra;
                        state = 0xf;
                    }
                } else {
                    flag = true;
                    // The first hit of an attack (0x80 still clear) calls Game.requestState,
                    // except in mode 9 or while gameFlags 0x4000000 is set.
                    if ((flags & 0x80) == 0 && (Game.gameFlags & 0x4000000) == 0
                            && mode != 9) {
                        Game.requestState(true, 1, true);
                    }
                    int damage;
                    // Damage is 0 for flags2 8 on foot, flags2 4, flags3 0x400000, or flags2
                    // 0x4000 while riding. Riding hits use the mount type's enemyFlags power, and
                    // 0x40000000 deals the actor's full maxHp. Any other hit uses offsetX * 2.
                    if ((other.flags2 & 8) != 0 && (flags & 0x4000) == 0
                            || (other.flags2 & 4) != 0
                            || (other.flags3 & 0x400000) != 0
                            || (other.flags2 & 0x4000) != 0 && (flags & 0x4000) != 0) {
                        damage = 0;
                    } else if ((flags & 0x4000) != 0) {
                        damage = calcDamage(other, Game.enemyFlags[mount.typeIndex * 4 + 1], baseDamage,
                                hitType, holdFrames * 4 * mode, attacker != null);
                    } else if ((flags & 0x40000000) != 0) {
                        damage = other.maxHp;
                    } else {
                        damage = calcDamage(other, offsetX * 2, baseDamage, hitType,
                                holdFrames * 4 * mode, attacker != null);
                    }
                    hitCount++;
                    if (hitCount > maxHits) {
                        maxHits = hitCount;
                    }
                    Game.spawnParticle(hitCount,
                            other.posX + other.sway >> 8,
                            other.posY + other.altitude - 0x2000 >> 8,
                            0, other.width >> 1, other.height >> 1, 5);
                    // With 0x40000000, each hit raises camSpeed. Damage 0 adds 288, but damage 1
                    // already adds 288 * 257 = 74016, so any nonzero damage reaches the 3328 cap.
                    if ((flags & 0x40000000) != 0 && (flags & 0x1000) == 0) {
                        camSpeed += 288 * ((damage << 8) + 1);
                        if (camSpeed > 3328) {
                            camSpeed = 3328;
                        }
                    }
                    other.stepCount++;
                    // Action 14 actors choose a new action. Others are stunned for actorTable[row]
                    // more frames, at least 20 in total.
                    if (other.action == 14) {
                        other.chooseAction();
                    } else {
                        other.stateTimer += Game.actorTable[132 + mode * 6 + 0];
                        if (other.stateTimer < 20) {
                            other.stateTimer = 20;
                        }
                    }
                    // Row 132 + mode * 6 of actorTable: entry 0 is the stun and entries 2, 4 and 5
                    // go to Game.signal. Entry 3 holds the effect bits for updateEffects. Entries
                    // 4 and 5 are also the push in updateEffects, and entry 4 is the strength
                    // given to takeDamage.
                    Game.signal(Game.actorTable[132 + 6 * mode + 4] != 0,
                            Game.actorTable[132 + 6 * mode + 5] != 0,
                            Game.actorTable[132 + 6 * mode + 2]);
                    // Mode 6 launches the actor with fallSpeed = (5632 * saveData[31] << 8) / 1280
                    // + 2816, capped at 5632. Example: saveData[31] 1 gives 1441792 / 1280 = 1126,
                    // plus 2816 = 3942.
                    if ((other.flags2 & 0x200) == 0 && mode == 6
                            && (other.flags & 0x100000) == 0) {
                        other.flags |= 0x100000;
                        other.flags &= 0xffdfffff;
                        other.fallSpeed = (5632 * Game.saveData[31] << 8) / 1280 + 2816;
                        if (other.fallSpeed > 5632) {
                            other.fallSpeed = 5632;
                        }
                    } else if ((other.flags2 & 0x200) == 0
                            && (mode == 9 || (mount.flags2 & 0x8000) != 0 && (flags & 0x4000) != 0)
                            && (other.flags & 0x200000) == 0) {
                        // Mode 9, or a riding hit on a flags2 0x8000 mount, lifts the actor by
                        // 0x1600 and swaps its 0x100000 for 0x200000. This applies only while
                        // 0x200000 is clear.
                        other.altitude -= 0x1600;
                        other.fallSpeed -= 0x1600;
                        other.flags &= 0xffefffff;
                        other.flags |= 0x200000;
                    }
                    // While airborne, the player takes over the target's fallSpeed.
                    if ((flags & 0x1000000) != 0) {
                        verticalSpeed = other.fallSpeed;
                    }
                    // A flags3 0x800 mount kills outright. Otherwise takeDamage gets true for
                    // modes 3, 4, 5 and 7, and a strength of row entry 4 << 8.
                    if ((mount.flags3 & 0x800) != 0 && (flags & 0x4000) != 0) {
                        other.die();
                    } else {
                        other.takeDamage(damage, mode == 3 || mode == 4 || mode == 5 || mode == 7,
                                Game.actorTable[132 + mode * 6 + 4] << 8);
                    }
                    if ((flags & 0x4000) != 0 && (other.flags & 0x20000) != 0) {
                        kills++;
                    }
                    // Every landed player hit refills the riding timer by 32, capped at 160.
                    if (mount.stateTimer + 32 <= 160) {
                        mount.stateTimer += 32;
                    } else {
                        mount.stateTimer = 160;
                    }
                    // 0x80 blocks further hits until it is cleared, and the player stops.
                    flags |= 0x80;
                    velY = 0;
                    velX = 0;
                }
                // An attack-box overlap spawns an actor at the target's x and the player's height.
                if (inBox) {
                    Game.spawnActor(other.posX, posY + altitude, 4, 0x404, 0, other.tag, false);
                }
            } else if (touched) {
                // Contact without an attack: the recoil is getSpeedFor(offsetY) for ordinary
                // actors, 1 for category 11 and 2 for category 14.
                int recoil;
                if (other.category != 14 && other.category != 0xb) {
                    recoil = other.getSpeedFor(offsetY);
                } else {
                    recoil = other.category != 14 ? 1 : 2;
                }
                // The player takes the recoil when in a state other than 0 without a charge,
                // against the same tag, with 0x40000000 or while riding, or against flags3
                // 0x80000000 or category 14. State 0, or a charge, against anything else becomes a
                // counter.
                if (state != 0 && (flags & 0x200) == 0
                        || tag == other.tag
                        || (flags & 0x40000000) != 0 || (flags & 0x4000) != 0
                        || (other.flags3 & 0x80000000) != 0
                        || other.category == 14) {
                    if ((flags & 0x200) != 0) {
                        flags &= 0xfffffdff;
                    }
                    // Any contact damage gives six frames of cooldown and uses up a charge.
                    cooldown = 6;
                    if ((flags & 0x4000) != 0) {
                        // While riding, the mount takes recoil << 2 (getSpeedFor(1) for ordinary
                        // actors) and the player jumps off. The exception is category 14 with
                        // mount type 0x1d.
                        int mountDamage = recoil << 2;
                        if (other.category != 14 && other.category != 0xb) {
                            mountDamage = other.getSpeedFor(1);
                        }
                        if (other.category != 14 || mount.typeIndex != 0x1d) {
                            mount.takeDamage(mountDamage, true, 1536);
                            dismount(true);
                        }
                    } else {
                        // On foot, the push passed is 1024 against the facing. Auto-scroll
                        // camSpeed stops when 0x40000100 is set.
                        consumeEnergy(recoil, true, facing == 1 ? -1024 : 1024, 0);
                        if ((flags & 0x40000100) != 0) {
                            camSpeed = 0;
                        }
                    }
                } else {
                    // Counter: sets gameFlags 0x4000000 and timeLeft and starts an attack with
                    // 0x200. The actor gets six stun frames and action 0x16, and cooldown drops by
                    // six so it counts back up.
                    Game.gameFlags |= 0x4000000;
                    Game.timeLeft = 0xffffff;
                    startRoll();
                    flags |= 0x200;
                    cooldown -= 6;
                    other.stateTimer += 6;
                    other.action = 0x16;
                    Game.spawnActor(posX, posY, 4, 0x404, 5, other.tag, false);
                }
                // Category 11 actors are rendered with (true, false) after contact.
                if (other.category == 0xb) {
                    other.render(true, false);
                }
            }
            // gameFlags 2 is set for each actor hit or touched.
            Game.gameFlags |= 2;
        }

        return flag;
    }

    /**
     * Subtracts amount from the energy at saveData offset 2, clamped to 0..maxPower, so a negative
     * amount heals. Example: energy 10 with amount 3 gives 7; with amount -5 and maxPower 12 it
     * gives 12. A positive amount sets 0x20, which update turns into state 5. Returns true after
     * calling die when energy is 0 or less, even for amount 0.
     */
    public boolean consumeEnergy(int amount, boolean knockback, int knockX, int knockY) {
        if (amount != 0) {
            if (amount > 0) {
                flags |= 0x20;
            }
            resetState();
            int l = Stage.readValue(Game.saveData, 2) - amount;
            if (l < 0) {
                l = 0;
            } else if (l > maxPower) {
                l = maxPower;
            }
            Stage.writeValue(Game.saveData, 2, (short) l);
            Game.gameFlags |= 2;
        }
        if (Stage.readValue(Game.saveData, 2) <= 0) {
            die();
            return true;
        } else {
            // Knockback: without 0x10 (set by startRoll), velocity is set to 1024 opposite aimDir.
            // With it, the given push is stored for moveWithCollision.
            if (knockback) {
                flags |= 0x40;
                if ((flags & 0x10) == 0) {
                    if (aimDir == 0) {
                        velY = 1024;
                    } else if (aimDir == 2) {
                        velY = -1024;
                    } else if (aimDir == 3) {
                        velX = 1024;
                    } else if (aimDir == 1) {
                        velX = -1024;
                    }
                } else {
                    pushX = knockX;
                    pushY = knockY;
                }
            }
            return false;
        }
    }

    /**
     * Handles contact with an item: actor is the item, and actor1 is the hitting actor, or null
     * for the player. i is 0 when the item lies above the player and 2 otherwise.
     */
    public void applyItemEffects(Actor actor, Actor actor1) {
        int i = 2;
        if (actor.posY < posY) {
            i = 0;
        }
        // flags3 0x100 sets camSpeed 3328. 0x200 sets camSpeed 768 and a 12-frame cooldown, and
        // the consumeEnergy call with amount 0 only resets state and checks energy. Both are
        // skipped on 0x1000 tiles.
        if ((actor.flags3 & 0x100) != 0 && (flags & 0x1000) == 0) {
            camSpeed = 3328;
        }
        if ((actor.flags3 & 0x200) != 0 && (flags & 0x1000) == 0) {
            camSpeed = 768;
            cooldown = 12;
            consumeEnergy(0, false, facing == 1 ? -1024 : 1024, 0);
        }
        // flags3 0x2000000 items break. Unkeyed items (flags2 0x10000 clear) break on any hit.
        // Keyed ones need the hitter's type (or the mount's, while riding) to equal itemData[type
        // * 5 + 3], or flags2 0x400000. Player contact counts a kill only while riding.
        if ((actor.flags3 & 0x2000000) != 0) {
            if (actor1 != null) {
                if ((actor.flags2 & 0x10000) == 0
                        || (actor.flags2 & 0x10000) != 0
                        && (Game.itemData[actor.typeIndex * 5 + 3] == actor1.typeIndex || (actor1.flags2 & 0x400000) != 0)) {
                    actor.render(true, true);
                    kills++;
                }
            } else if ((actor.flags2 & 0x10000) == 0
                    || (actor.flags2 & 0x10000) != 0
                    && (Game.itemData[actor.typeIndex * 5 + 3] == mount.typeIndex || (mount.flags2 & 0x400000) != 0)
                    && (flags & 0x4000) != 0) {
                actor.render(true, true);
                if ((flags & 0x4000) != 0) {
                    kills++;
                }
            }
        }
        // Pressing up into an item above, or down into one below, spends one of saveData[0x82]
        // (flags3 0x4000) or saveData[0x83] (0x8000). It removes the item and adds its variant to
        // a save slot. With none left, grid sliding stops once slideFrames is 0.
        if ((i == 0 && (Stage.inputBits & 2) != 0)
                || (i == 2 && (Stage.inputBits & 4) != 0)) {
            if ((actor.flags3 & 0x4000) != 0) {
                if (Game.saveData[0x82] > 0) {
                    Game.saveData[0x82]--;
                    actor.render(true, false);
                    Stage.addToSlot(Game.saveData, actor.variant, 0, 1, 132);
                } else if (slideFrames == 0) {
                    sliding = false;
                }
            }
            if ((actor.flags3 & 0x8000) != 0) {
                if (Game.saveData[0x83] > 0) {
                    Game.saveData[0x83]--;
                    actor.render(true, false);
                    Stage.addToSlot(Game.saveData, actor.variant, 0, 1, 132);
                } else if (slideFrames == 0) {
                    sliding = false;
                }
            }
        }
    }

    /**
     * Records a pickup and always returns 0. flags3 0x4000000 items add 1 to the count at 22, and
     * also to Game.collectedCount in rooms of type 15. Other items add their variant to a save
     * slot unless it is -1. Type 6 raises saveData[0x82]; flags3 0x40000000 raises saveData[0x83]
     * unless gameFlags 0x400 is set. The item is then marked cleared.
     */
    public int collectItem(Actor actor) {
        int i = 0;
        if ((actor.flags3 & 0x4000000) != 0) {
            int j = Stage.readCount(Game.saveData, 22);
            Stage.writeCount(Game.saveData, 22, j + 1);
            if (Game.getTileInfo(Game.getSaveValue(0x1c)) == 15) {
                Game.collectedCount++;
            }
        } else if (actor.variant != -1) {
            Stage.addToSlot(Game.saveData, actor.variant, 0, 1, 132);
        }
        if (actor.typeIndex == 6) {
            Game.saveData[0x82]++;
        }
        if ((actor.flags3 & 0x40000000) != 0
                && (Game.gameFlags & 0x400) == 0) {
            Game.saveData[0x83]++;
        }
        Game.markCleared(actor);
        actor.prepareJump();
        return 0;
    }

    /**
     * Tile types 3 and 4 set 0x1000 and return, unless riding mount type 29; other types clear it.
     * Types 2 or less at altitude 0 call tryStartJump with true for tile flag 0 or 1, except while
     * riding (state 11) a mount with flags3 2.
     */
    public void checkTileCollision(int x, int y) {
        int k = Stage.tileTypeAt(Stage.current, x, y, false);
        if (k <= 4 && k >= 3) {
            if ((flags & 0x4000) == 0
                    || (flags & 0x4000) != 0 && mount.typeIndex != 29) {
                flags |= 0x1000;
                return;
            }
        } else {
            flags &= 0xffffefff;
        }
        int l = Stage.tileFlag(Stage.current, x, y);
        if (k <= 2 && altitude == 0
                && (state != 0xb || (mount.flags3 & 2) == 0)) {
            tryStartJump(l == 0 || l == 1);
        }
    }

    /**
     * Probes the stage with a box (a single point in every call here). It returns true only when a
     * stage event other than 2 is present. pendingA and pendingB are cleared first, so they
     * reflect only this call.
     */
    public boolean handleTouch(int left, int top, int right, int bottom) {
        Game.pendingA = false;
        Game.pendingB = false;
        boolean flag = false;
        if ((Stage.hitTest(left, top, right, bottom) != 0)) {
            // A pending trigger without bit 0x1000 needs input bit 1, and without it sets
            // inputLocks 0x100. Otherwise pendingFx becomes 0xef plus the low 12 bits, and it is
            // reset to -1 when pollTrigger succeeds.
            if (Stage.pendingTrigger != -1
                    && (Game.gameFlags & 0x80) == 0) {
                if ((Stage.pendingTrigger & 0x1000) == 0
                        && (Stage.inputBits & 1) == 0) {
                    Game.inputLocks |= 0x100;
                } else {
                    Game.eventStep = 0;
                    Game.pendingFx = 0xef + (Stage.pendingTrigger & 0xfff);
                    if (Stage.pollTrigger(Game.saveData, Game.pendingFx - 0xef,
                            0, 1, Game.triggerState)) {
                        Game.pendingFx = -1;
                        flag = false;
                    }
                }
            }
            // The low 16 bits of Stage.hitId name the target room, or -1 for none.
            short targetRoom = (short) Stage.hitId;
            if (targetRoom != -1) {
                // Active room: in gameMode 0x17, pendingA is set unless sliding. It is cleared for
                // a tileInfo row with field 1 equal to 16, its saveData entry nonzero and bit 1 of
                // saveData[74] clear. It is replaced by pendingB when freeAccess is off and the
                // value at saveData offset 5 is below field 2. All of this is skipped while
                // gameFlags 8 is set.
                if (Game.isActive(targetRoom)) {
                    if ((Game.gameFlags & 8) == 0) {
                        if (Game.gameMode == 0x17 && !sliding) {
                            Game.pendingA = true;
                        }
                        if (Game.focusIndex >= 0) {
                            if (Game.tileInfo[(Game.focusIndex << 3) + 1] == 16
                                    && Game.saveData[(Game.focusIndex - 11)
                                    + 75] != 0 && (Game.saveData[74] & 1) == 0) {
                                Game.pendingA = false;
                            }

                            if (!Game.freeAccess
                                    && Stage.readValue(Game.saveData, 5) < Game.tileInfo[(Game.focusIndex << 3) + 2]) {
                                Game.pendingA = false;
                                Game.pendingB = true;
                            }
                        }
                    }
                    if (Game.gameMode == 0x17) {
                        sliding = false;
                        velX = 0;
                        velY = 0;
                    }
                    flag = false;
                } else {
                    // Otherwise riding ends, and the crossing point along the record indexed by
                    // the upper 16 bits of hitId is stored as 0..255. Example: x0 100, x1 164,
                    // player at 116 pixels gives (16 << 8) / 64 = 64.
                    if ((flags & 0x4000) != 0) {
                        dismount(false);
                    }
                    int l1 = (short) ((Stage.hitId >> 16 & 0xffff)) * 5;
                    l1++;
                    short word3 = Stage.entityData[l1++];
                    short word4 = Stage.entityData[l1++];
                    short word5 = Stage.entityData[l1++];
                    short word6 = Stage.entityData[l1++];
                    slopeX = (((posX >> 8) - word3) << 8) / (word5 - word3);
                    slopeY = (((posY >> 8) - word4) << 8) / (word6 - word4);
                    if (slopeY > 255) {
                        slopeY = 255;
                    }
                    if (slopeY < 0) {
                        slopeY = 0;
                    }
                    if (slopeX > 255) {
                        slopeX = 255;
                    }
                    if (slopeX < 0) {
                        slopeX = 0;
                    }
                }
            }
            if (Stage.event != -1) {
                // Event 2 sets gameFlags 0x4000 and 0x10000 once, until a probe misses, and
                // returns false. Event 10 stops grid sliding.
                switch (Stage.event) {
                    case 2:
                        if ((Game.gameFlags & 0x4000) == 0) {
                            Game.gameFlags |= 0x4000;
                            Game.gameFlags |= 0x10000;
                        }
                        return false;

                    case 10:
                        sliding = false;
                        velX = 0;
                        velY = 0;
                        break;

                    default:
                        break;
                }
                flag = true;
            }
        } else {
            // On a miss, movement keeps grid sliding on, and gameFlags 0x4000 is cleared so event
            // 2 can fire again.
            if (velX != 0 || velY != 0) {
                sliding = true;
            }
            Game.gameFlags &= 0xffffbfff;
            flag = false;
        }
        return flag;
    }

    /**
     * Acts only when the player is on foot or riding, not airborne, not mounting (0x200000) and
     * moving the right way. flag true needs velX > 0 (or 0x40000100); flag false needs velX < 0.
     * Clears 0x1000 and 0x2000. On foot it sets 0x1000000 with verticalSpeed 0x1600, and outside
     * state 16 and without 0x20 it runs stepPhysics in the same frame. Riding only gets 0x1800.
     */
    public void tryStartJump(boolean flag) {
        if ((flags & 0x1000000) == 0 && (flags & 0x200000) == 0
                && (!flag || velX > 0 || (flags & 0x40000100) != 0)
                && (flag || velX < 0)
                && (velX != 0 || (flags & 0x40000000 | 0x100) != 0)) {
            flags &= 0xffffcfff;
            if ((flags & 0x4000) == 0) {
                flags |= 0x1000000;
                if (state != 0x10 && (flags & 0x20) == 0) {
                    verticalSpeed = 0x1600;
                    stepPhysics();
                } else {
                    verticalSpeed = 0x1600;
                }
            } else {
                verticalSpeed = 0x1800;
            }
        }
    }

    /**
     * Sets 0x10000 and returns true when none of the five input bits is held; otherwise clears it.
     */
    public boolean isIdle() {
        if ((Stage.inputBits & 0x1f) == 0) {
            flags |= 0x10000;
            return true;
        } else {
            flags &= 0xfffeffff;
            return false;
        }
    }

    /**
     * Clears the five stored input flags, 0x2000000 to 0x20000000.
     */
    public void clearStateFlags() {
        flags &= 0xc1ffffff;
    }

    /**
     * Stores one input as a flag in the priority bit 1, up, down, left, right (0x2000000 up to
     * 0x20000000), each mask clearing the other four. With no input, the stored flag stays.
     */
    public void updateInputState() {
        if ((Stage.inputBits & 1) != 0) {
            flags |= 0x2000000;
            flags &= 0xc3ffffff;
        } else if ((Stage.inputBits & 2) != 0) {
            flags |= 0x4000000;
            flags &= 0xc5ffffff;
        } else if ((Stage.inputBits & 4) != 0) {
            flags |= 0x8000000;
            flags &= 0xc9ffffff;
        } else if ((Stage.inputBits & 8) != 0) {
            flags |= 0x10000000;
            flags &= 0xd1ffffff;
        } else if ((Stage.inputBits & 0x10) != 0) {
            flags |= 0x20000000;
            flags &= 0xe1ffffff;
        }
    }

    /**
     * Outside gameMode 0x17 and without 0x40000000 or 0x100, reloads accelTimer to 16 and clears
     * the stored direction.
     */
    public void startIdle() {
        if (Game.gameMode != 0x17 && (flags & 0x40000100) == 0) {
            accelTimer = 16;
            clearStateFlags();
        }
    }

    /**
     * Adds one acceleration step per held direction and returns the last direction handled, or -1.
     * Vertical runs first, so horizontal wins on diagonals. The step is 768 while that axis is
     * within 0x300 either way and 250 beyond it. A negative accelTimer forces 768 except when
     * riding. Pressing against the stored opposite direction clears stored flags first. flag true
     * (grid mode) lets vertical input change facing.
     */
    public int applyInput(boolean flag) {
        int i = -1;
        int j, k;
        if (velX < 0x300 && velX > -768) {
            j = 768;
        } else {
            j = 250;
        }
        if (velY < 0x300 && velY > -768) {
            k = 768;
        } else {
            k = 250;
        }
        if ((Stage.inputBits & 2) != 0) {
            // Keeps only bit 4, then records bit 1 when no horizontal input is held. A newly
            // recorded bit sets camSpeed 4096 unless 0x40000100 is set.
            dirFlags &= 4;
            if ((Stage.inputBits & 0x18) == 0) {
                if ((flags & 0x40000100) == 0 && (dirFlags & 1) == 0) {
                    camSpeed = 4096;
                }
                dirFlags &= 0xfffffff5;
                dirFlags |= 1;
            }
            if (!flag) {
                i = facing;
            } else {
                facing = 0;
                i = 0;
            }
            if ((flags & 0x8000000) != 0) {
                resetFlags();
                velY -= k;
            } else if (accelTimer < 0 && state != 0xb) {
                velY -= 768;
            } else {
                velY -= k;
            }
        } else if ((Stage.inputBits & 4) != 0) {
            dirFlags &= 1;
            if ((Stage.inputBits & 0x18) == 0) {
                if ((flags & 0x40000100) == 0 && (dirFlags & 4) == 0) {
                    camSpeed = 4096;
                }
                dirFlags &= 0xfffffff5;
                dirFlags |= 4;
            }
            if (!flag) {
                i = facing;
            } else {
                facing = 2;
                i = 2;
            }
            if ((flags & 0x4000000) != 0) {
                resetFlags();
                velY += k;
            } else if (accelTimer < 0 && state != 0xb) {
                velY += 768;
            } else {
                velY += k;
            }
        }
        // Left sets dirFlags 8 and clears 2; right does the reverse. Both update facing.
        if ((Stage.inputBits & 8) != 0) {
            if ((flags & 0x40000100) == 0 && (dirFlags & 8) == 0) {
                camSpeed = 4096;
            }
            dirFlags |= 8;
            dirFlags &= 0xfffffffd;
            facing = 3;
            i = 3;
            if ((flags & 0x20000000) != 0) {
                resetFlags();
                velX -= j;
            } else if (accelTimer < 0 && state != 0xb) {
                velX -= 768;
            } else {
                velX -= j;
            }
        } else if ((Stage.inputBits & 0x10) != 0) {
            if ((flags & 0x40000100) == 0 && (dirFlags & 2) == 0) {
                camSpeed = 4096;
            }
            dirFlags |= 2;
            dirFlags &= 0xfffffff7;
            facing = 1;
            i = 1;
            if ((flags & 0x10000000) != 0) {
                resetFlags();
                velX += j;
            } else if (accelTimer < 0 && state != 0xb) {
                velX += 768;
            } else {
                velX += j;
            }
        }
        return i;
    }

    /**
     * Clears the stored direction flags and 0x2000.
     */
    public void resetFlags() {
        clearStateFlags();
        flags &= 0xffffdfff;
    }

    /**
     * Runs one frame and always returns 0; nothing happens while flag 2 is set. Order: the state
     * is forced from flags by priority, then the body probe and cooldown, the state handler and
     * the animation choice. The attack probe and touch check come next, then movement, landing and
     * the horizon test.
     */
    public int update() {
        boolean checkAttack = true;
        boolean canMove = true;
        if ((flags & 2) != 0) {
            return 0;
        }
        // 0x80000 is set only by applyGravity's landing on a 0x1000 tile, and it freezes the
        // player in state 6.
        if ((flags & 0x80000) != 0) {
            state = 6;
        } else if (Game.gameMode == 0x17 || Game.gameMode == 3) {
            mode = 0;
            animIndex = 0;
            state = 14;
        } else if ((flags & 0x100000) != 0) {
            resetState();
            state = 7;
        } else {
            // Mounting (0x200000, set with 0x4000 by collidesWithEnemy) enters state 12. On its
            // first frame the attack flags are cleared and verticalSpeed comes from the mount's
            // bounds[13]; example 4096 (16 pixels) gives ((24 - 16) << 8) >> 2 = 512.
            if ((flags & 0x200000) != 0) {
                if (state != 0xc) {
                    resetState();
                    flags &= 0xfffff71f;
                    verticalSpeed = -(mount.bounds[13] >> 8) + 24 << 8 >> 2;
                    velY = 0;
                    velX = 0;
                }
                state = 12;
            } else if (state != 13 && (flags & 0x4000) != 0) {
                state = 11;
                mode = 0;
                animIndex = 0;
            } else if ((flags & 0x20) != 0) {
                state = 5;
            }
        }
        if (state != 7) {
            int i1;
            int j1;
            int k1;
            int l1;
            // Body probe box from bounds[4..7], taken from the mount while riding.
            if (state != 11) {
                i1 = posX + bounds[4];
                j1 = posY + bounds[5];
                k1 = posX + bounds[6];
                l1 = posY + bounds[7];
            } else {
                i1 = mount.posX + mount.bounds[4];
                j1 = mount.posY + mount.bounds[5];
                k1 = mount.posX + mount.bounds[6];
                l1 = mount.posY + mount.bounds[7];
            }
            // 0x800000 marks the box as within the layer width (field 4, in pixels); the probe may
            // clear it again.
            if (i1 > 0
                    && k1 <= Stage.layerInfo[22 * Stage.current + 4] << 8) {
                flags |= 0x800000;
            } else {
                flags &= 0xff7fffff;
            }
            // Clears 0x400000 and 0x20000 so the probe sets them fresh each frame.
            flags &= 0xffbdffff;
            checkHits(i1, j1, k1, l1, null, 3);
            // With cooldown spent, animations advance. During cooldown they hold, flag 4 changes
            // every frame (it stays set in state 15), and states 15 and 5 sway.
            if (cooldown <= 0 || state == 7) {
                refreshView();
                if (cooldown == 0) {
                    sway = 0;
                }
            } else {
                setCloaked(state == 15);
                cooldown--;
                if (state == 15 || state == 5) {
                    toggleBob();
                }
            }
            // A negative cooldown from a counter climbs back to 0 by one per frame.
            if (cooldown < 0) {
                cooldown++;
            }
        } else if ((Game.gameFlags & 0x800) != 0) {
            Game.gameFlags &= 0xfffff7ff;
        }
        switch (state) {
            // After damage the player is airborne until landing. Once cooldown is over and the
            // player is not dying, 0x20 and 0x400 are cleared and the state is recomputed.
            case 5:
                updateFacing();
                updateEffects();
                flags &= 0xffffff7f;
                flags |= 0x1000000;
                if (applyGravity(0) && cooldown <= 0 && (flags & 0x100000) == 0) {
                    flags &= 0xfffffbdf;
                    updateAnimState();
                }
                checkAttack = false;
                break;

            case 6:
                checkAttack = false;
                canMove = false;
                break;

            // Clash: a mode of 6 or higher chosen by updateMode starts at once. Otherwise the
            // player waits to land with cooldown 0.
            case 15:
                updateInputState();
                if (!updateMode() && mode >= 6) {
                    startRoll();
                    cooldown = 0;
                    flags &= 0xfffff7ff;
                    aimDir = facing;
                    updateStateLoop();
                    break;
                }
                if (applyGravity(0) && cooldown == 0) {
                    resetState();
                }
                break;

            // Dying: clears 0x10 and 0x80 and rises 3 pixels a frame with a sine sway. gameMode
            // becomes 5 when timer runs out.
            case 7:
                flags &= 0xffffff6f;
                altitude -= 768;
                sway = (Engine.sine(Game.frameCount * 8) * 6144) >> 16;
                timer--;
                if (timer <= 0) {
                    Game.gameMode = 5;
                }
                checkAttack = false;
                break;

            case 8:
                timer--;
                if (timer <= 0) {
                    timer = 6;
                    state = 0;
                }
                break;

            case 14:
                snapToGrid();
                break;

            // Falls toward the mount's top (its altitude plus bounds[13]). Meanwhile timeLeft
            // stays 0, gameFlags 0x4000000 stays set and requestState is called each frame until
            // landing.
            case 12:
                checkAttack = false;
                canMove = false;
                Game.timeLeft = 0;
                Game.gameFlags |= 0x4000000;
                if (!applyGravity(mount.altitude + mount.bounds[13])) {
                    Game.requestState(true, 1, false);
                    break;
                }
                state = 13;
                // landed on the mount: continue with the mounting step

            case 13:
                // tileOffsetY is the mount's height plus its altitude, in pixels. The first frame
                // here drops the mounting flag; riding (state 11) starts once the animation has
                // finished.
                tileOffsetY = mount.bounds[13] >> 8;
                checkAttack = false;
                tileOffsetY += mount.altitude >> 8;
                Game.timeLeft = 0;
                Game.gameFlags |= 0x4000000;
                if (!isAnimationDone(this) || (flags & 0x200000) != 0) {
                    canMove = false;
                    flags &= 0xffdfffff;
                    Game.requestState(true, 1, false);
                    break;
                }
                state = 11;

            case 11:
                updateMount();
                break;

            default:
                // Default handler; aimDir follows facing.
                aimDir = facing;
                updateStateLoop();
                break;
        }
        // The animation is animTable[21 + state + mode + animIndex]; example state 2, mode 0,
        // animIndex 0 gives entry 23. -1 keeps the current animation, and 0x40000 restarts the
        // same one.
        short anim = Game.animTable[12 + state + mode + animIndex + 9];
        setDirection((byte) (1 << facing),
                (byte) Game.animTable[0 + facing]);
        if (anim != -1 && (getAnimation(this) != anim || (flags & 0x40000) != 0)) {
            playAnimation(anim);
        }
        flags &= 0xfffbffff;
        if (checkAttack) {
            int l1;
            int j2;
            int k2;
            int l2;
            // Attack box from bounds[8..11]. While riding, the mount's offsets are added to the
            // player's position, which the mount copies every frame.
            if (state == 11) {
                l1 = posX + mount.bounds[8];
                j2 = posY + mount.bounds[9];
                k2 = posX + mount.bounds[10];
                l2 = posY + mount.bounds[11];
            } else {
                l1 = posX + bounds[8];
                j2 = posY + bounds[9];
                k2 = posX + bounds[10];
                l2 = posY + bounds[11];
            }
            checkHits(l1, j2, k2, l2, null, 0);
            if (state != 14) {
                // Stage events are checked at the player's position, except in grid mode, where
                // snapToGrid checks them.
                handleTouch(posX, posY, posX, posY);
            }
        }
        // States 6 and 12 (and 13 while waiting), dying and grid mode do not move here; snapToGrid
        // moves grid mode itself.
        if (canMove && state != 14 && state != 7) {
            moveWithCollision(velX, velY, facing, true);
        }
        // Landing applies when airborne without damage, or on a 0x1000 tile, and applyGravity
        // reports a landing. The airborne flag is then cleared and the tile is checked.
        if (state != 12 && state != 13 && state != 11 && state != 7
                && ((flags & 0x1000000) != 0 && (flags & 0x20) == 0 || (flags & 0x1000) != 0)
                && applyGravity(0)) {
            flags &= 0xfeffffff;
            checkTileCollision(posX, posY);
        }
        // The mirror follows the player even on foot.
        mount.posX = posX;
        mount.posY = posY;
        // With frameFlags 0x200, being projected at or past the horizon line while on the ground
        // sets 0x80000000 and alerted, with a particle every fourth frame.
        if ((Game.frameFlags & 0x200) != 0) {
            if (Stage.projectY(Stage.current, posY >> 8) >= Stage.viewTop
                    + Stage.scrollOffset + Game.horizon
                    && (flags & 0x1000000) == 0) {
                flags |= 0x80000000;
                alerted = 1;
                if ((Game.frameCount & 3) == 0) {
                    Game.spawnParticle(0, posX >> 8, posY >> 8, 0, 0, 0, 2);
                }
            } else {
                flags &= 0x7fffffff;
                alerted = 0;
            }
        } else {
            alerted = 0;
        }
        return 0;
    }

    /**
     * Riding handler for state 11; input bit 1 dismounts. Mounts with flags2 0x200 carry the
     * player right, gaining 300 a frame up to 0x1000, while no direction is pressed and the next
     * cell right is open. Anything else drops the player off.
     */
    public void updateMount() {
        if ((Stage.inputBits & 1) != 0) {
            dismount(false);
        } else if ((mount.flags2 & 0x200) != 0) {
            mount.hitPlayer(6);
            if (velX < 0x1000) {
                velX += 300;
            }
            if (applyInput(false) == -1 && isPassable(1, posX + velX, posY)) {
                facing = 1;
                dirFlags = 2;
            } else {
                dismount(false);
            }
        } else {
            // Mounts without flags2 0x8000 share the player's gravity and altitude. If the player
            // is dying (0x100000), nothing else runs.
            if ((mount.flags2 & 0x8000) == 0) {
                applyGravity(0);
                if ((flags & 0x100000) != 0) {
                    return;
                }
                mount.altitude = altitude;
            }
            // Mounts with flags2 0x40000 end the ride when their animation 5 or 6 finishes.
            if ((mount.flags2 & 0x40000) != 0
                    && (getAnimation(mount) == Game.animTable[mount.animBase + 5] || getAnimation(mount) == Game.animTable[mount.animBase + 6])
                    && isAnimationDone(mount)) {
                dismount(true);
                return;
            }
            // Mount action 6 or 4 while the probe set 0x400000 or an action 4 or 6 animation is
            // still playing. It is 6 with flags2 0x20000, or after a landed player hit when entry
            // 6 exists. Otherwise the action is 1 when still and 2 when moving.
            if ((mount.flags2 & 0x2000000) == 0
                    && ((flags & 0x400000) != 0 || ((mount.action == 4 || mount.action == 6) && !isAnimationDone(mount)))) {
                if ((mount.flags2 & 0x20000) != 0 || ((flags & 0x80) != 0
                        && Game.animTable[mount.animBase + 6] != -1)) {
                    mount.action = 6;
                } else {
                    mount.action = 4;
                }
            } else if (speed <= 0 && (flags & 0x100) == 0) {
                mount.action = 1;
            } else {
                mount.action = 2;
            }
            mount.updateAnimation();
            // Mounts with flags3 4 or flags2 0x40000000 and without flags2 0x8000 call
            // hitPlayer(6) while in action 2 under direction input.
            if (((mount.flags3 & 4) != 0 || (mount.flags2 & 0x40000000) != 0)
                    && applyInput(false) != -1 && (mount.flags2 & 0x8000) == 0
                    && mount.action == 2) {
                mount.hitPlayer(6);
            }
            // A finished animation sets mount flag 0x800000. So does a facing that differs from
            // the mount's moveMask, except for flags2 0x100000 mounts, which are always turned
            // right.
            if (isAnimationDone(mount)
                    || 1 << facing != mount.moveMask
                    && (mount.flags2 & 0x100000) == 0) {
                mount.flags |= 0x800000;
            }
            // flags2 0x8000 mounts run their own gravity and set the player's altitude.
            if ((mount.flags2 & 0x8000) != 0) {
                mount.applyGravity();
                altitude = mount.altitude;
            }
            // The riding time drops one per frame and is shown in healthBar[4]; at 0 the player
            // jumps off. tileOffsetX and tileOffsetY become the mount's bounds[12] and [13] in
            // pixels, used by paint and dismount.
            if (mount.stateTimer <= 0) {
                dismount(true);
                return;
            } else {
                mount.stateTimer--;
                Game.gameFlags |= 0x1000000;
                Game.healthBar[4] = (short) mount.stateTimer;
                if ((mount.flags2 & 0x100000) != 0) {
                    facing = 1;
                }
                mount.setDirection((byte) (1 << facing),
                        (byte) Game.animTable[0 + facing]);
                tileOffsetX = mount.bounds[12] >> 8;
                tileOffsetY = mount.bounds[13] >> 8;
                return;
            }
        }
    }

    /**
     * Default movement path. It runs after damage, with no input bit 1, charge or 0x10, or when
     * stepPhysics ends an attack that frame. isIdle runs in every case.
     */
    public void updateStateLoop() {
        if (state == 5
                || ((Stage.inputBits & 1) == 0 && (flags & 0x200) == 0 && (flags & 0x10) == 0)
                || stepPhysics()) {
            flags &= 0xfffffdef;
            updateInputState();
            // Releasing input sets accelTimer to -5. It counts -4 this frame, then -3, -2, -1 and
            // 0 on the fifth frame, which clears the stored direction.
            if (Stage.inputBits == 0 && (flags & 0x10000) == 0 && accelTimer >= 0) {
                accelTimer = -5;
            }
            accelTimer++;
            if (accelTimer == 0) {
                clearStateFlags();
            }
            applyInput(false);
            // Without input bit 1, the committed attack flag and the hold count are dropped.
            if (Stage.inputBits != 1 && (Stage.inputBits & 1) == 0) {
                flags &= 0xfffff7ff;
                holdFrames = 0;
            }
            // 0x400 lasts only while 0x40, set by knockback, is set.
            if ((flags & 0x40) == 0) {
                flags &= 0xfffffbff;
            }
            updateAnimState();
        }
        isIdle();
    }

    /**
     * Picks state 4 facing right with 0x40000000, and state 3 facing right with 0x100. With a
     * direction held it is 2 + speed * 2 / 0xb00: speed 0 gives 2, 0x580 gives 3 and 0xb00 gives
     * 4. Without input it is 1 above 0x900, else 0.
     */
    public void updateAnimState() {
        if ((flags & 0x40000000) != 0) {
            facing = 1;
            state = 4;
        } else if ((flags & 0x100) != 0) {
            facing = 1;
            state = 3;
        } else if ((Stage.inputBits & 0x1e) != 0) {
            state = 2 + (speed << 1) / 0xb00;
        } else if (speed > 0x900) {
            state = 1;
        } else {
            state = 0;
        }
    }

    /**
     * speedLimit is 3072 (12 pixels a frame) on foot. While riding it is (enemyData[type * 16 + 4]
     * + 1) << 8; for example 3 gives 1024.
     */
    public void updateViewRange() {
        speedLimit = (flags & 0x4000) != 0 ? Game.enemyData[mount.typeIndex * 16 + 4] + 1 << 8
                : 3072;
    }

    /**
     * Grid movement in state 14 snaps to cell centres and slides one cell per input at 1536 a
     * frame. Cell sizes are layerInfo fields 6 and 7; example cell 16 and x 37 pixels snaps to 32
     * + 8 = 40.
     */
    public void snapToGrid() {
        int cellW = Stage.layerInfo[22 * Stage.current + 6];
        int snapX = ((((posX >> 8) / cellW) * cellW) + (cellW >> 1)) << 8;
        int cellH = Stage.layerInfo[22 * Stage.current + 7];
        int snapY = ((((posY >> 8) / cellH) * cellH) + (cellH >> 1)) << 8;
        // While stopped, input toward an open cell starts a slide and clears pendingA, and input
        // toward a wall stands still. Without input, or with gameFlags 0x100000, the current cell
        // is checked for events.
        if (!sliding) {
            posX = snapX;
            posY = snapY;
            if ((Game.gameFlags & 0x100000) == 0 && applyInput(true) != -1) {
                if (isPassable(facing, posX, posY)) {
                    setDirectionVelocity(facing);
                    sliding = true;
                    Game.pendingA = false;
                } else {
                    velY = 0;
                    velX = 0;
                }
            } else {
                handleTouch(posX, posY, posX, posY);
            }
        }
        if (sliding) {
            moveWithCollision(velX, velY, facing, true);
            slideFrames = 0;
            if (facing != 0 && facing != 2) {
                if (velX != 0) {
                    // slideFrames counts whole steps from the new position to the centre of the
                    // cell occupied before the move. Example: centre 72 pixels (18432), position
                    // 17920, velX 1536 gives 0. The player then snaps to 72 pixels, stops if the
                    // next cell is blocked, and checks events.
                    slideFrames = (snapX - posX) / velX;
                }
            } else if (velY != 0) {
                slideFrames = (snapY - posY) / velY;
            }
            boolean blocked = !isPassable(facing, posX, posY);
            if (slideFrames == 0) {
                sliding = false;
                posX = snapX;
                posY = snapY;
                if (blocked) {
                    setDirectionVelocity(-1);
                }
                handleTouch(posX, posY, posX, posY);
            }
        }
    }

    /**
     * Sets a grid velocity of 6 pixels a frame in direction i (0 up to 3 left); any other value
     * stops.
     */
    public void setDirectionVelocity(int i) {
        velX = 0;
        velY = 0;
        switch (i) {
            case 0:
                velY = -1536;
                break;

            case 1:
                velX = 1536;
                break;

            case 2:
                velY = 1536;
                break;

            case 3:
                velX = -1536;
                break;

            default:
                break;
        }
    }

    /**
     * Returns true, cancelling this frame's move, when the box overlaps a blocking actor
     * (collFlags 1) or the player mounts one. Skipped: actors without height overlap, attribute 2
     * or flag 8, in action 3 or 0x18, flagged 0x20400, or with flags2 0x80000.
     */
    public boolean collidesWithEnemy(int left, int top, int right, int bottom) {
        for (int slot = 0; slot < 16; slot++) {
            Actor other = (Actor) Game.actors[slot + 1];
            if (altitude - (height << 8) > other.altitude
                    || altitude < other.altitude - (other.height << 8)
                    || (other.flags2 & 0x80000) != 0
                    || (other.attributes & 2) == 0
                    || (other.flags & 8) == 0
                    || other.action == 3
                    || (other.flags & 0x20400) != 0
                    || other.action == 0x18) {
                continue;
            }
            if (other.posX + other.bounds[2] >= left
                    && other.posY + other.bounds[3] >= top
                    && other.posX + other.bounds[0] <= right
                    && other.posY + other.bounds[1] <= bottom) {
                // Mounting needs the player on foot, not in state 7 or 5 and without 0x40000000.
                // It also needs either pressing into an action 14 actor in states 0 to 4, or
                // falling (verticalSpeed below 0) in mode 10 onto one not in action 0xb. The actor
                // must be category 1 without 0x1120000.
                if ((flags & 0x4000) == 0
                        && state != 7
                        && (flags & 0x40000000) == 0
                        && state != 5
                        && ((other.action == 14
                        && state < 5
                        && Stage.inputBits != 0 || (flags & 0x1000000) != 0
                        && verticalSpeed < 0
                        && mode == 10 && other.action != 0xb))
                        && (other.flags & 0x1120000) == 0
                        && other.category == 1) {
                    resetState();
                    mountOn(other);
                    // 0x4000 marks riding, and 0x200000 starts the mounting fall in state 12. The
                    // actor's 0x400 hides it from checkHits, its slot gets bit 1, and the health
                    // bar shows the full timer.
                    flags |= 0x204000;
                    other.flags |= 0x400;
                    if (other.slotIndex != -1) {
                        Game.slotFlags[other.slotIndex] |= 1;
                    }
                    Game.healthBar[4] = (short) mount.stateTimer;
                    Game.healthBar[5] = (short) mount.stateTimer;
                    return true;
                }
                if ((other.collFlags & 1) != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the effect bits in entry 3 of the current actorTable row. A trail particle is spawned
     * on the ground in states 3, 4 or 5, or during 0x10 with: bit 4 on the action frame, bit 2, or
     * bit 8 with 0x40 and 0x800000.
     */
    public void updateEffects() {
        int i = 132 + mode * 6;
        if ((flags & 0x1000000) == 0
                && (state == 5 || state == 3 || state == 4 || ((flags & 0x10) != 0 && (
                (isActionFrame(this) && (Game.actorTable[i + 3] & 4) != 0)
                        || (Game.actorTable[i + 3] & 2) != 0
                        || (Game.actorTable[i + 3] & 8) != 0
                        && (flags & 0x40) != 0
                        && (flags & 0x800000) != 0)))) {
            Game.spawnParticle(0, posX >> 8, posY >> 8,
                    Game.player.aimDir == 3 ? 1 : 0, 0, 0, alerted);
        }
        // With 0x10 set and 0x40 clear, the push comes from entries 4 and 5 in pixels, mirrored
        // unless facing right, and 0x400 is cleared. This needs bit 0x80; bit 0x10 on the action
        // frame; bit 0x40 with 0x400; or bit 0x20 after a landed hit.
        if ((flags & 0x40) == 0
                && (flags & 0x10) != 0
                && ((Game.actorTable[i + 3] & 0x80) != 0
                || (isActionFrame(this) && (Game.actorTable[i + 3] & 0x10) != 0)
                || (flags & 0x400) != 0
                && (Game.actorTable[i + 3] & 0x40) != 0 || (flags & 0x80) != 0
                && (Game.actorTable[i + 3] & 0x20) != 0)) {
            flags &= 0xfffffbff;
            pushX = Game.actorTable[i + 4] << 8;
            pushY = Game.actorTable[i + 5] << 8;
            if (facing != 1) {
                pushX = -pushX;
            }
        }
    }

    /**
     * Applies one frame of vertical motion and returns true on landing at initialPush. Example: a
     * jump at 0x1600 rises 5632 - 450 = 5182 in the first frame, and verticalSpeed stops being
     * positive after 13 frames.
     */
    public boolean applyGravity(int initialPush) {
        // The test point lies 0x4000 (64 pixels) above the player. Only while it is at or below
        // Stage.viewTop is the speed clamped to plus or minus 0x1800 and altitude changed.
        int i = (altitude - verticalSpeed) - 0x4000 + posY;
        int j = Stage.toViewY(Stage.current, i) >> 8;
        int k = 0x1800;
        if (j >= Stage.viewTop) {
            if (verticalSpeed > k) {
                verticalSpeed = k;
            } else if (verticalSpeed < -k) {
                verticalSpeed = -k;
            }
        }
        // A landed hit (0x80) suspends gravity.
        if ((flags & 0x80) == 0) {
            verticalSpeed -= 450;
            if (j >= Stage.viewTop) {
                altitude -= verticalSpeed;
            }
        }
        if (altitude >= initialPush && verticalSpeed <= 0) {
            updateFacing();
            if (state == 7) {
                return true;
            }
            // On a 0x1000 tile, unless mounting, landing stops all motion and returns false.
            // Between 0 and 0x4000 the player leaves any mount and freezes in state 6 via 0x80000;
            // above 0x4000 the player dies.
            if ((flags & 0x1000) != 0 && (flags & 0x200000) == 0) {
                velY = 0;
                velX = 0;
                if (altitude > 0 && altitude < 0x4000) {
                    velY = 0;
                    velX = 0;
                    if ((flags & 0x4000) != 0) {
                        dismount(false);
                    }
                    resetState();
                    mode = 0;
                    animIndex = 0;
                    flags |= 0x80000;
                    state = 6;
                } else if (altitude > 0x4000 && state != 7) {
                    die();
                }
                return false;
            } else {
                // A normal landing puts altitude at 0, clears the airborne flag and recomputes
                // speedLimit.
                altitude = 0;
                flags &= 0xfeffffff;
                verticalSpeed = 0;
                updateViewRange();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Starts dying: leaves any mount and cuts the count at 22 by a quarter, rounded down (10
     * becomes 8), except in rooms of type 21. It clears flags 0x10 to 0x40, 0x200 to 0x800 and
     * 0x80000, sets gameFlags 0x10 and 0x10000 and calls setRespawn(false). It then enters state 7
     * with 0x100000 for 64 frames.
     */
    public void die() {
        if ((flags & 0x4000) != 0) {
            dismount(false);
        }
        if (Game.getTileInfo(Game.getSaveValue(0x1c)) != 21) {
            int i = Stage.readCount(Game.saveData, 22);
            Stage.writeCount(Game.saveData, 22, i - (i >> 2));
        }
        updateFacing();
        mode = 0;
        animIndex = 0;
        flags &= 0xfff7f18f;
        tileOffsetX = 0;
        if ((Game.gameFlags & 0x800) != 0) {
            Game.gameFlags &= 0xfffff7ff;
        }
        Game.gameFlags |= 0x10;
        Game.gameFlags |= 0x10000;
        Game.setRespawn(false);
        timer = 64;
        flags |= 0x100000;
        state = 7;
    }

    /**
     * Static, so it depends only on Stage's current layer. Cell sizes are shifted into 1/256 units
     * before the offset is added.
     */
    public static boolean isPassable(int dir, int x, int y) {
        int offsetX = 0;
        int offsetY = 0;
        if (dir == 0) {
            // This offsets one cell in the given direction (0 up, 1 right, 2 down, 3 left). The
            // result is true when that cell's tile is 0.
            offsetY = -(Stage.layerInfo[22 * Stage.current + 7] << 8);
        } else if (dir == 2) {
            offsetY = Stage.layerInfo[22 * Stage.current + 7] << 8;
        } else if (dir == 3) {
            offsetX = -(Stage.layerInfo[22 * Stage.current + 6] << 8);
        } else if (dir == 1) {
            offsetX = Stage.layerInfo[22 * Stage.current + 6] << 8;
        }
        if (Stage.collisionAt(Stage.current, x + offsetX, y + offsetY) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Moves by (moveX, moveY) plus any push, applying friction, speedLimit, level bounds, tile
     * corners and actor blocking. Returns false only when tiles cancel the move.
     */
    public boolean moveWithCollision(int moveX, int moveY, int dir, boolean flag) {
        int minSpeed = 0;
        int oldLeft = posX + bounds[0];
        int oldRight = posX + bounds[2];
        // At speed 0x900 or more on the ground, a particle is spawned on the action frame.
        if (isActionFrame(this) && speed >= 0x900 && (flags & 0x1000000) == 0) {
            Game.spawnParticle(0, posX >> 8, posY >> 8,
                    facing == 1 ? 0 : 1, 0, 0, alerted);
        }
        // Push is kept only while some axis exceeds 256 and one of 0x800000, state 5, mode 8,
        // 0x400 or 0x200 holds. It decays by 1536 a frame down to 0x600, then to 256, then to 0;
        // example 4000, 2464, 928, 256, 0.
        if (Math.abs(pushY) <= 256 && Math.abs(pushX) <= 256
                || (flags & 0x800000) == 0 && state != 5 && mode != 8
                && (flags & 0x400) == 0 && (flags & 0x200) == 0) {
            pushY = 0;
            pushX = 0;
            flags &= 0xfffffbbf;
        } else {
            moveX += pushX;
            moveY += pushY;
            if (Math.abs(pushX) > 0x600) {
                pushX -= pushX > 0 ? 1536 : -1536;
            } else if (pushX != 0) {
                pushX = pushX > 0 ? 256 : -256;
            }
            if (Math.abs(pushY) > 0x600) {
                pushY -= pushY > 0 ? 1536 : -1536;
            } else if (pushY != 0) {
                pushY = pushY > 0 ? 256 : -256;
            }
        }
        // The stored velocity includes the push before friction.
        velX = moveX;
        velY = moveY;
        int friction;
        // Friction is 0xbe (190) a frame on the ground; in the air it is 0, or 25 in mode 5. In
        // the air a nonzero velocity is held at 0x400 or more. Example: ground velX 300 becomes
        // 110, then 0.
        if ((flags & 0x1000000) != 0) {
            minSpeed = 0x400;
            if (mode == 5) {
                friction = 25;
            } else {
                friction = 0;
            }
        } else {
            friction = 0xbe;
        }
        // Grid mode skips friction unless 0x40000000 is set.
        if (state != 14 || (flags & 0x40000000) != 0) {
            if (velX - friction > minSpeed) {
                velX -= friction;
            } else if (velX + friction < -minSpeed) {
                velX += friction;
            } else if (velX > 0) {
                velX = minSpeed;
            } else if (velX < 0) {
                velX = -minSpeed;
            }
            if (velY - friction > minSpeed) {
                velY -= friction;
            } else if (velY + friction < -minSpeed) {
                velY += friction;
            } else if (velY > 0) {
                velY = minSpeed;
            } else if (velY < 0) {
                velY = -minSpeed;
            }
        }
        if (velX > speedLimit) {
            velX = speedLimit;
        } else if (velX < -speedLimit) {
            velX = -speedLimit;
        }
        if (velY > speedLimit) {
            velY = speedLimit;
        } else if (velY < -speedLimit) {
            velY = -speedLimit;
        }
        // speed is capped at 0xb00; 0x2000 is set above 0x900.
        int absX = Math.abs(velX);
        int absY = Math.abs(velY);
        if (absX >= absY) {
            speed = absX;
        } else {
            speed = absY;
        }
        if (speed > 0xb00) {
            speed = 0xb00;
        }
        if (speed > 0x900) {
            flags |= 0x2000;
        } else {
            flags &= 0xffffdfff;
        }
        int newX = posX + velX;
        int newY = posY + velY;
        int left = newX + bounds[0];
        int top = newY + bounds[1];
        int right = newX + bounds[2];
        int bottom = newY + bounds[3];
        int cols = Stage.layerInfo[22 * Stage.current + 1];
        int rows = Stage.layerInfo[22 * Stage.current + 2];
        int tileW = Stage.layerInfo[22 * Stage.current + 6];
        int tileH = Stage.layerInfo[22 * Stage.current + 7];
        int minX = 0;
        int minY = 0;
        // The level extent is columns times tile width (layer fields 1 and 6) and rows times tile
        // height (fields 2 and 7). A box crossing an edge is shifted back inside, and at the right
        // and bottom it ends one unit short.
        int maxX = cols * tileW << 8;
        int maxY = rows * tileH << 8;
        if (left < minX) {
            int d = left - minX;
            newX -= d;
            left -= d;
            right -= d;
        } else if (right >= maxX) {
            int d = right - maxX + 1;
            newX -= d;
            left -= d;
            right -= d;
        }
        if (top < minY) {
            int d = top - minY;
            newY -= d;
            top -= d;
            bottom -= d;
        } else if (bottom >= maxY) {
            int d = bottom - maxY + 1;
            newY -= d;
            top -= d;
            bottom -= d;
        }
        // Tiles are tested only when this call asked for movement; tileAttrs low bits 1 or 2
        // block.
        if (moveX != 0 || moveY != 0) {
            int col0 = (left >> 8) / tileW;
            int row0 = (top >> 8) / tileH;
            int col1 = (right >> 8) / tileW;
            int row1 = (bottom >> 8) / tileH;
            // bit per blocked corner: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right
            int mask = 0;
            int tile = Stage.tileAttrs[row0 * cols + col0] & 3;
            if (tile == 1 || tile == 2) {
                mask |= 1;
            }
            tile = Stage.tileAttrs[row0 * cols + col1] & 3;
            if (tile == 1 || tile == 2) {
                mask |= 2;
            }
            tile = Stage.tileAttrs[row1 * cols + col0] & 3;
            if (tile == 1 || tile == 2) {
                mask |= 4;
            }
            tile = Stage.tileAttrs[row1 * cols + col1] & 3;
            if (tile == 1 || tile == 2) {
                mask |= 8;
            }
            int backY = 0;
            int backX = 0;
            if (mask != 0) {
                // One blocked corner: if the box already reached that tile's column before the
                // move, it is pushed out vertically, and with at most 12 pixels of horizontal
                // overlap it is also moved 4 pixels sideways. Otherwise the axes swap.
                if (mask == 8) {
                    int edge = col1 * tileW << 8;
                    if (oldRight > edge) {
                        int depth = right - edge;
                        backY = bottom - (row1 * tileH - 1 << 8);
                        if (depth >> 8 <= 12) {
                            backX = 1024;
                        }
                    } else {
                        int depth = bottom - (row1 * tileH << 8);
                        backX = right - (col1 * tileW - 1 << 8);
                        if (depth >> 8 <= 12) {
                            backY = 1024;
                        }
                    }
                } else if (mask == 4) {
                    int edge = col0 * tileW + tileW - 1 << 8;
                    if (oldLeft < edge) {
                        int depth = edge - left;
                        backY = bottom - (row1 * tileH - 1 << 8);
                        if (depth >> 8 <= 12) {
                            backX = -1024;
                        }
                    } else {
                        int depth = top - (row1 * tileH << 8);
                        backX = left - (col0 * tileW + tileW << 8);
                        if (depth >> 8 <= 12) {
                            backY = 1024;
                        }
                    }
                } else if (mask == 2) {
                    int edge = col1 * tileW << 8;
                    if (oldRight > edge) {
                        int depth = right - edge;
                        backY = top - (row0 * tileH + tileH << 8);
                        if (depth >> 8 <= 12) {
                            backX = 1024;
                        }
                    } else {
                        int depth = (row0 * tileH + tileH - 1 << 8) - bottom;
                        backX = right - (col1 * tileW - 1 << 8);
                        if (depth >> 8 <= 12) {
                            backY = -1024;
                        }
                    }
                } else if (mask == 1) {
                    int edge = col0 * tileW + tileW - 1 << 8;
                    if (oldLeft < edge) {
                        int depth = edge - left;
                        backY = top - (row0 * tileH + tileH << 8);
                        if (depth >> 8 <= 12) {
                            backX = -1024;
                        }
                    } else {
                        int depth = (row0 * tileH + tileH - 1 << 8) - top;
                        backX = left - (col0 * tileW + tileW << 8);
                        if (depth >> 8 <= 12) {
                            backY = -1024;
                        }
                    }
                } else if (mask == 12) {
                    // Two corners on one side push out on that axis only, and three corners push
                    // out on both. Masks 6, 9 and 15 cancel the move and return false after the
                    // tile check.
                    backY = bottom - (row1 * tileH - 1 << 8);
                } else if (mask == 10) {
                    backX = right - (col1 * tileW - 1 << 8);
                } else if (mask == 5) {
                    backX = left - (col0 * tileW + tileW << 8);
                } else if (mask == 3) {
                    backY = top - (row0 * tileH + tileH << 8);
                } else if (mask == 11) {
                    backY = top - (row0 * tileH + tileH << 8);
                    backX = right - (col1 * tileW - 1 << 8);
                } else if (mask == 14) {
                    backY = bottom - (row1 * tileH - 1 << 8);
                    backX = right - (col1 * tileW - 1 << 8);
                } else if (mask == 13) {
                    backY = bottom - (row1 * tileH - 1 << 8);
                    backX = left - (col0 * tileW + tileW << 8);
                } else {
                    if (mask != 7) {
                        if (state != 14
                                && ((flags & 0x4000) != 0 && (mount.flags2 & 0x8000) == 0
                                || (flags & 0x4000) == 0)) {
                            checkTileCollision(posX, posY);
                        }
                        return false;
                    }
                    backY = top - (row0 * tileH + tileH << 8);
                    backX = left - (col0 * tileW + tileW << 8);
                }
            }
            // backX and backY are subtracted to put the box just outside the blocking tiles.
            newY -= backY;
            top -= backY;
            bottom -= backY;
            newX -= backX;
            left -= backX;
            right -= backX;
        }
        // A blocking actor keeps the old position, though velX, velY and speed already hold the
        // new values.
        if (!collidesWithEnemy(newX + bounds[0], newY + bounds[1], newX + bounds[2], newY + bounds[3])) {
            posX = newX;
            posY = newY;
        }
        // Tile effects are checked except in grid mode and while riding a flags2 0x8000 mount.
        if (state != 14
                && ((flags & 0x4000) != 0 && (mount.flags2 & 0x8000) == 0
                || (flags & 0x4000) == 0)) {
            checkTileCollision(posX, posY);
        }
        return true;
    }

    /**
     * Sets dirFlags right (2) or left (8) from facing, and camSpeed 4096 unless 0x40000100 is set.
     */
    public void updateFacing() {
        if (facing == 1) {
            dirFlags |= 2;
            dirFlags &= 0xfffffff7;
        } else {
            dirFlags |= 8;
            dirFlags &= 0xfffffffd;
        }
        if ((flags & 0x40000100) == 0) {
            camSpeed = 4096;
        }
    }

    /**
     * Follow camera: eases camX halfway to its target each frame and snaps once the gap's
     * magnitude is at most 896. Example: a gap of 4096 becomes 2048, then 1024, then 512, which
     * snaps. The target leads by camOffsetX and includes altitude, except in gameModes 0x17 and 3,
     * where it is the player.
     */
    public void updateCamera(boolean flag) {
        int i;
        int j;
        if (Game.gameMode != 0x17 && Game.gameMode != 3) {
            i = posX + camOffsetX;
            j = posY + camOffsetY + altitude;
        } else {
            i = camX = posX;
            j = posY;
        }
        if (dirFlags != 0) {
            int i2;
            if (camX != i) {
                camX -= (camX - i) >> 1;
                if (Engine.magnitude(camX - i) <= 896) {
                    camX = i;
                }
                i2 = camX >> 8;
            } else {
                i2 = i >> 8;
            }
            int l1 = Stage.layerInfo[22 * Stage.current + 10];
            // Scrolls the current layer to the camera. With several scroll layers, when the result
            // has no 0xc bits or flag is set, the camIndex layer scrolls too; under frameFlags
            // 0x4000 only when forced, and then to x 0.
            int l = Stage.scrollLayer(Stage.current, i2, j >> 8, false, true);
            if (Stage.scrollCount > 1 && ((l & 0xc) == 0 || flag)) {
                int k1 = Stage.layerInfo[22 * Stage.camIndex + 5] - (Stage.scrollBase - Stage.layerInfo[22 * Stage.current + 13]);
                if ((Game.frameFlags & 0x4000) == 0 || flag) {
                    if ((Game.frameFlags & 0x4000) != 0) {
                        Stage.scrollLayer(Stage.camIndex, 0, k1, true, true);
                    } else {
                        Stage.scrollLayer(Stage.camIndex, Stage.layerInfo[22 * Stage.current + 10] >> 1, k1, true, true);
                    }
                }
            }

            // The lead then moves by camSpeed within 0x2000, and camSpeed falls by 288 a frame
            // within 896 to 6144.
            clampCameraSpeed(0x2000, -288, 896, 6144);
        }
        Game.refreshCamera();
    }

    /**
     * Auto-scroll camera. The initial call (flag1) uses acceleration 896 and a camSpeed range of
     * 896 to 2048. Later calls use 0 (76 or -256 with 0x40000000 on the ground) and a range of 896
     * to 4096. camX advances only while not dying and at altitude 0 or above the floor.
     */
    public void moveCamera(boolean flag, boolean flag1) {
        int i = 0;
        int j = 22 * Stage.current;
        int k;
        int l;
        int i1;
        if (flag1) {
            i = 896;
            k = 0;
            l = 896;
            i1 = 2048;
        } else {
            if ((flags & 0x40000000) != 0
                    && (flags & 0x1000000) == 0) {
                if ((flags & 0x80000000) != 0) {
                    i = 76;
                } else {
                    i = -256;
                }
            }
            k = 24;
            l = 896;
            i1 = 4096;
        }
        camSpeed += i;
        if (camSpeed > i1) {
            camSpeed = i1;
        } else if (camSpeed < l) {
            camSpeed = l;
        }
        if ((flags & 0x100000) == 0 && altitude <= 0) {
            camX += camSpeed;
        } else {
            camSpeed = 0;
        }
        // The player is pushed by camSpeed and kept between the layer's scroll position (field 10)
        // plus a margin and that plus field 12 minus the margin. The margin is 0 initially and 24
        // pixels later.
        int j1 = Stage.layerInfo[j + 10] + k << 8;
        int k1 = (Stage.layerInfo[j + 10] + Stage.layerInfo[j + 12]) - k << 8;
        posX += camSpeed;
        if (posX < j1) {
            posX = j1;
        } else if (posX >= k1) {
            posX = k1;
        }
        int l1 = camX;
        int i2 = posY;
        // Initial call: scrollLevel at camSpeed. When its result has bit 8, the player and each
        // active actor with flags2 0x1000 move back by the previous camX.
        if (flag1) {
            if (i2 >> 8 > Stage.layerInfo[j + 9]) {
                Stage.layerInfo[j + 11] = Stage.layerInfo[j + 9];
            }
            int j2 = Stage.scrollLevel(Stage.current, camSpeed >> 8, 0,
                    264, 0);
            camX = Stage.layerInfo[j + 10] << 8;
            if ((j2 & 8) != 0) {
                posX -= l1;
                for (int k2 = 0; k2 < 16; k2++) {
                    Actor obj = (Actor) Game.actors[k2 + 1];
                    if ((obj.flags & 8) != 0
                            && (obj.flags2 & 0x1000) != 0) {
                        obj.posX -= l1;
                    }
                }

            }
        } else {
            // Later calls scroll the current layer to camX and, with several layers, the camIndex
            // layer to half of it.
            int l2 = Stage.scrollLayer(Stage.current, l1 >> 8, i2 >> 8, flag1, !flag1);
            if (Stage.scrollCount > 1 && ((l2 & 0xc) == 0 || flag)) {
                int i3 = Stage.layerInfo[22 * Stage.camIndex + 5] - (Stage.scrollBase - Stage.layerInfo[22 * Stage.current + 13]);
                Stage.scrollLayer(Stage.camIndex, l1 >> 1, i3, true, true);
            }
        }
        if ((flags & 0x40000000 | 0x100) == 0) {
            clampCameraSpeed(0x2000, -i, l, i1);
        }
        Game.refreshCamera();
    }

    /**
     * Moves camOffsetX by camSpeed toward -i when dirFlags has 8, toward +i when it has 2, or
     * otherwise back toward 0. It then adds j to camSpeed and clamps it between k and l, with l
     * capped at 0x1800. Example: the follow camera's 4096 falls by 288 a frame to 896.
     */
    public void clampCameraSpeed(int i, int j, int k, int l) {
        if ((dirFlags & 8) != 0) {
            camOffsetX -= camSpeed;
            if (camOffsetX < -i) {
                camOffsetX = -i;
            }
        } else if ((dirFlags & 2) != 0) {
            camOffsetX += camSpeed;
            if (camOffsetX > i) {
                camOffsetX = i;
            }
        } else if (camOffsetX > 0) {
            if (camOffsetX - camSpeed > 0) {
                camOffsetX -= camSpeed;
            } else {
                camOffsetX = 0;
            }
        } else if (camOffsetX < 0) {
            if (camOffsetX + camSpeed < 0) {
                camOffsetX += camSpeed;
            } else {
                camOffsetX = 0;
            }
        }
        camSpeed += j;
        if (camSpeed < k) {
            camSpeed = k;
        } else {
            if (l > 0x1800) {
                l = 0x1800;
            }
            if (camSpeed >= l) {
                camSpeed = l;
            }
        }
    }

    /**
     * Draws frame 0 of sheet 1, 16 pixels left and 5 up of the player's screen point, anchored TOP
     * | LEFT (20). Skipped in gameModes 0x17, 3 and 12, without flag 1, or on 0x1000 tiles.
     */
    public void paintShadow(Graphics g) {
        int i = 0;
        int j = 0;
        screenX = Stage.toViewX(Stage.current, posX);
        screenY = Stage.toViewY(Stage.current, posY);
        if (Game.gameMode != 0x17 && Game.gameMode != 3 && Game.gameMode != 12
                && (flags & 1) != 0 && (flags & 0x1000) == 0) {
            i = (Stage.originX + Stage.shakeX) + (screenX >> 8) - 16;
            j = (Stage.originY + Stage.shakeY) + (screenY >> 8) - 5;
            g.drawImage(Game.sheets[1].frames[0], i, j, 20);
        }
    }

    /**
     * Draws the mount first so the player is on top. In the last 32 frames of riding, a sprite
     * above the head is drawn with frameCount & 1.
     */
    public void paint(Graphics g) {
        int i = 0;
        int j = 0;
        screenX = Stage.toViewX(Stage.current, posX);
        screenY = Stage.toViewY(Stage.current, posY);
        if ((flags & 0x4000) != 0) {
            mount.screenX = Stage.toViewX(Stage.current, mount.posX);
            mount.screenY = Stage.toViewY(Stage.current, mount.posY);
            mount.paint(g);
        }
        super.paint(g);
        if (mount.stateTimer < 32 && (flags & 0x4000) != 0) {
            i = Stage.projectX(Stage.current, tileOffsetX + (posX >> 8));
            j = Stage.projectY(Stage.current, tileOffsetY + ((posY + altitude) >> 8)) - height;
            Stage.drawSprite(g, i, j, 129, Game.frameCount & 1, -1, true, 0,
                    (byte[]) Stage.spriteData[Game.spriteSets[2]]);
        }
    }

    /**
     * Mode 5 clears bit 4 on both player and mirror, true sets it and false toggles it. The two
     * therefore change together each frame of cooldown outside state 15.
     */
    public void setCloaked(boolean flag) {
        if (mode == 5) {
            mount.flags &= 0xfffffffb;
            flags &= 0xfffffffb;
        } else if (flag) {
            mount.flags |= 4;
            flags |= 4;
        } else {
            mount.flags ^= 4;
            flags ^= 4;
        }
    }

    /**
     * Advances the animation frames of the mirror and the player; update calls it only when
     * cooldown is over.
     */
    public void refreshView() {
        advanceFrame(mount);
        advanceFrame(this);
    }

    /**
     * Moves sway by 1536 one way and then back on alternate calls.
     */
    public void toggleBob() {
        flags ^= 0x8000;
        if ((flags & 0x8000) != 0) {
            sway -= 1536;
        } else {
            sway += 1536;
        }
    }

    /**
     * Writes the mirror back to Game.actors[mount.id]: clears its 0x2000000, 0x400 and 4, sets
     * 0x100000, action 3 and a 4-frame timer, and marks its slot with bits 4 and 8 at the new
     * pixel position. The player stops riding and gets the on-foot speedLimit. Setting 0x800 makes
     * stepPhysics treat the player as already attacking.
     */
    public void dismount(boolean jumpOff) {
        Actor ridden = (Actor) Game.actors[mount.id];
        ridden.altitude = mount.altitude;
        ridden.posX = mount.posX;
        ridden.posY = mount.posY;
        ridden.layer = mount.layer;
        ridden.flags &= 0xfdfffbfb;
        ridden.flags |= 0x100000;
        ridden.action = 3;
        ridden.setPos(ridden.posX, ridden.posY);
        ridden.stateTimer = 4;
        if (ridden.slotIndex != -1) {
            Game.slotFlags[ridden.slotIndex] &= 0xfffffffe;
            Game.slotFlags[ridden.slotIndex] |= 0xc;
            Game.slotX[ridden.slotIndex] = (short) (ridden.posX >> 8);
            Game.slotY[ridden.slotIndex] = (short) (ridden.posY >> 8);
        }
        flags &= 0xffffbfff;
        updateViewRange();
        startRoll();
        flags |= 0x800;
        // A jump-off (asked for, or a mount with flags2 0x200) launches the player in mode 10 with a
        // knock back to the left. A plain dismount drops the player in mode 7 with a small hop.
        if ((mount.flags2 & 0x200) != 0 || jumpOff) {
            mode = 0xa;
            verticalSpeed = 0x1600;
            if ((mount.flags2 & 0x200) == 0) {
                velX = -1792;
                if (ridden.typeIndex == 29) {
                    velY = 0x700;
                }
            }
        } else {
            mode = 7;
            verticalSpeed = 512;
        }
        // An actor on layer 0 or below is killed after dismount.
        if (ridden.layer <= 0) {
            ridden.die();
        }
        // Restarts the animation for the new mode and goes airborne from the seat: altitude
        // becomes the mount's plus tileOffsetY pixels.
        playAnimation(Game.animTable[12 + state + mode + animIndex + 9]);
        flags |= 0x1000000;
        altitude = mount.altitude + (tileOffsetY << 8);
        tileOffsetX = 0;
        tileOffsetY = 0;
    }

}
