/*
 * Checks the lower-level rules the gameplay rests on: filling actor slots, animation frames and
 * hit boxes, tile snapping and collision, hit tests of room objects, packed save values, damage
 * limits, switch gates, the actor freeze and view scrolling. Most tests call World, Stage, TileMap
 * and Sprite methods directly on the state that start leaves. Tests that change a shared static
 * table put it back in a finally block.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The rules the jobs rest on: spawning, animation frames, tiles, entities, save data, damage. */
public class RulesTest extends Play
{
    @Test
    public void spawnActorConfiguresTheFirstFreeSlotFromTheTables()
    {
        start(211);
        int slot = World.spawnActor(40 << 8, 40 << 8, 1, -1, 3, -1, false);
        // Slots 1 to 5 are in use in room 211, so slot 6 is the first free one.
        assertEquals(6, slot);
        Actor thrower = (Actor)World.actors[6];
        assertEquals(1, thrower.category);
        assertEquals(30, thrower.hp);
        assertEquals(0x0a, thrower.collFlags);
        assertEquals(0x4000000, thrower.flags2);
        assertEquals(0x200, thrower.flags & 0x200);
        assertEquals(1, World.countMinions());
        // Filling slots 7 to 16 with items leaves no free slot, so the next spawn returns -1.
        for(int i = 7; i <= 16; i++){
            World.spawnActor(40 << 8, 40 << 8, 3, -1, 1, -1, false);
        }
        assertFalse(World.hasFreeSlot());
        assertEquals(-1, World.spawnActor(40 << 8, 40 << 8, 1, -1, 3, -1, false));
    }

    @Test
    public void otherCategoriesPlayAnEffect()
    {
        start(211);
        int slot = World.spawnActor(40 << 8, 40 << 8, 4, 0x404, 2, 0, false);
        Actor effect = (Actor)World.actors[slot];
        // A category 4 actor gets action 7 and the animation at animTable[61].
        assertEquals(7, effect.action);
        assertEquals(World.animTable[59 + 2], effect.anim);
        for(int i = 0; i < 4; i++){
            effect.updateAi();
            effect.update();
        }
        // After four rounds of updates the effect is still live, and the fifth ends it.
        assertEquals(8, effect.flags & 8);
        effect.updateAi();
        assertEquals(0, effect.flags & 8);
    }

    @Test
    public void anAnimationReachesItsActionFrameWithItsHitBoxThenEnds()
    {
        Sprite sprite = new Sprite();
        sprite.playAnimation((short)10);
        assertFalse(Sprite.isActionFrame(sprite));
        // Before the action frame the hit box has zero width.
        assertEquals(0, sprite.bounds[10] - sprite.bounds[8]);
        Sprite.advanceFrame(sprite);
        Sprite.advanceFrame(sprite);
        assertTrue(Sprite.isActionFrame(sprite));
        // On the third frame the hit box spans x 2 to 22 px.
        assertEquals(2 << 8, sprite.bounds[8]);
        assertEquals(22 << 8, sprite.bounds[10]);
        assertEquals(-6 << 8, sprite.bounds[0]);
        // facing left mirrors the boxes
        sprite.setDirection((byte)8, (byte)2);
        // Facing left mirrors the box: 2 to 22 becomes -22 to -2.
        assertEquals(-22 << 8, sprite.bounds[8]);
        assertEquals(-2 << 8, sprite.bounds[10]);
        for(int i = 0; i < 6; i++){
            assertFalse(Sprite.isAnimationDone(sprite));
            Sprite.advanceFrame(sprite);
        }
        // Eight frames in all end the animation, and the frame goes back to 0.
        assertTrue(Sprite.isAnimationDone(sprite));
        assertEquals(0, sprite.frame);
    }

    @Test
    public void aFramePointPacksXAndY()
    {
        Sprite sprite = new Sprite();
        sprite.playAnimation((short)105);
        Sprite.advanceFrame(sprite);
        Sprite.advanceFrame(sprite);
        Sprite.advanceFrame(sprite);
        Sprite.advanceFrame(sprite);
        int point = sprite.getFramePoint(1);
        // The point packs x into the high 16 bits and a signed y into the low 16 bits.
        assertEquals(8, point >> 16);
        assertEquals(-2, (short)point);
    }

    @Test
    public void tilesSnapCollideAndAreMarked()
    {
        start(211);
        // Snapping centres on the 16 px grid: 37 lies in tile 32 to 48, centre 40, and 31 lies in
        // tile 16 to 32, centre 24.
        assertEquals(40 << 8, TileMap.snapX(0, 37 << 8));
        assertEquals(24 << 8, TileMap.snapY(0, 31 << 8));
        assertEquals(1, TileMap.collisionAt(0, 8 << 8, 40 << 8));
        assertEquals(0, TileMap.collisionAt(0, 24 << 8, 40 << 8));
        // A point left of the map counts as solid.
        assertEquals(1, TileMap.collisionAt(0, -1 << 8, 40 << 8));
        // Type 3 at 168, 168 is the tile the pit test in MoveTest drops into.
        assertEquals(3, TileMap.tileTypeAt(0, 168 << 8, 168 << 8, false));
        assertEquals(0, TileMap.tileTypeAt(0, 6, 9, true));
        // Marking 16 to 48 by 16 to 32 makes both 20 and 40 solid along x, while 56 along x and 40
        // along y stay outside it.
        TileMap.markArea(0, 16 << 8, 16 << 8, 48 << 8, 32 << 8, (byte)1);
        assertEquals(1, TileMap.collisionAt(0, 20 << 8, 20 << 8));
        assertEquals(1, TileMap.collisionAt(0, 40 << 8, 20 << 8));
        assertEquals(0, TileMap.collisionAt(0, 56 << 8, 20 << 8));
        assertEquals(0, TileMap.collisionAt(0, 20 << 8, 40 << 8));
        assertEquals(5, TileMap.tileTypeAt(0, 20 << 8, 20 << 8, false));
        TileMap.markArea(0, 16 << 8, 16 << 8, 48 << 8, 32 << 8, (byte)0);
        assertEquals(0, TileMap.collisionAt(0, 20 << 8, 20 << 8));
    }

    @Test
    public void hitTestFindsDoorsZonesAndTriggers()
    {
        start(212);
        // Giving the same start and end tests a single point.
        assertEquals(1, Stage.hitTest(4 << 8, 70 << 8, 4 << 8, 70 << 8));
        // hitId puts 211 in the low 16 bits.
        assertEquals(0 << 16 | 211, Stage.hitId);
        assertEquals(-1, Stage.event);
        assertEquals(1, Stage.hitTest(40 << 8, 120 << 8, 40 << 8, 120 << 8));
        assertEquals(2, Stage.pendingTrigger);
        assertEquals(-1, Stage.hitId);
        assertEquals(1, Stage.hitTest(184 << 8, 120 << 8, 184 << 8, 120 << 8));
        assertEquals(0x1003, Stage.pendingTrigger);
        // arrival points, actors and gates are not touched
        assertEquals(0, Stage.hitTest(24 << 8, 70 << 8, 24 << 8, 70 << 8));
        assertEquals(0, Stage.hitTest(120 << 8, 136 << 8, 120 << 8, 136 << 8));
        start(211);
        assertEquals(1, Stage.hitTest(96 << 8, 200 << 8, 96 << 8, 200 << 8));
        assertEquals(2, Stage.event);
    }

    @Test
    public void saveValuesCountsSlotsAndTriggers()
    {
        byte save[] = new byte[256];
        Stage.writeValue(save, 2, (short)300);
        assertEquals(300, Stage.readValue(save, 2));
        // A count of 70000 does not fit in 16 bits, and writing it leaves value 2 as it was.
        Stage.writeCount(save, 22, 70000);
        assertEquals(70000, Stage.readCount(save, 22));
        assertEquals(300, Stage.readValue(save, 2));
        Stage.addToSlot(save, 3, 0, 2, 132);
        Stage.addToSlot(save, 3, 0, 1, 132);
        // Adding 2 and then 1 to slot 3 from base 132 gives 3 in byte 135.
        assertEquals(3, save[135]);
        assertFalse(Stage.pollTrigger(save, 9, 0, 1, 0));
        // The first poll sets bit 9 and returns false, and the second returns true; bit 8 is
        // unaffected.
        assertTrue(Stage.pollTrigger(save, 9, 0, 1, 0));
        assertFalse(Stage.pollTrigger(save, 8, 0, 1, 0));
    }

    @Test
    public void damageIsAtLeastOneAndAHitTakesAtMostAQuarter()
    {
        // The result is never below 1.
        assertEquals(1, World.computeDamage(0, 1, 9, 0, false, 0));
        assertEquals(7, World.computeDamage(2, 6, 1, 0, false, 0));
        start(211);
        Actor walker = actor(1, 1);
        walker.takeDamage(100, false, 0);
        // A hit of 100 leaves 30 hp, the same as one 10 hp swing in FightTest, so the loss from a
        // single hit is capped.
        assertEquals(30, walker.hp);
        // an enemy's hit on the player is capped at a quarter of its power
        World.enemyFlags[1 * 4 + 1] = 99;
        try {
            assertEquals(player.maxPower >> 2, walker.getSpeedFor(0));
        } finally {
            World.enemyFlags[1 * 4 + 1] = 4;
        }
    }

    @Test
    public void gatesOpenBySwitchBitsUntilThePuzzleIsSolved()
    {
        start(210);
        Game.enterRoom(221, 0);
        alone(null);
        // Mask 2 opens the gate at 136, 104 but leaves the one at 104, 72 shut and the puzzle
        // unsolved.
        TileMap.switchMask = 2;
        World.triggerEvent(5);
        assertEquals(0, TileMap.collisionAt(0, 136 << 8, 104 << 8));
        assertEquals(1, TileMap.collisionAt(0, 104 << 8, 72 << 8));
        assertEquals(0, World.eventFlags & 0x2000);
        TileMap.switchMask = 5;
        // Mask 5 sets event flag 0x2000.
        World.triggerEvent(5);
        assertEquals(0x2000, World.eventFlags & 0x2000);
    }

    @Test
    public void aFreezeOfTheActorsAlwaysEnds()
    {
        start(211);
        Actor walker = actor(1, 1);
        // The freeze stops actors, so the walker's timer is unchanged after five frames.
        Game.requestState(true, 0xffffff, false);
        int x = walker.posX;
        int timer = walker.actionTimer;
        steps(5, 0);
        assertEquals(timer, walker.actionTimer);
        steps(30, 0);
        // By 35 frames the freeze bit has been cleared, and the walker moves again.
        assertEquals(0, World.gameFlags & 0x4000000);
        assertTrue(walker.actionTimer != timer || walker.posX != x);
    }

    @Test
    public void theViewIsClampedToTheLayerAndAutoscrollWraps()
    {
        start(211);
        // At 0, 0 the result has both bits 4 and 8 set, with the left edge 0.
        assertEquals(4 | 8, Stage.scrollLayer(0, 0, 0, false, true));
        assertEquals(0, Stage.layerInfo[10]);
        assertEquals(4, Stage.scrollLayer(0, 500, 128, false, true));
        // A target of 500 is clamped to 224 - 176 = 48, and a target of 128 for y gives 128 - 102
        // = 26.
        assertEquals(224 - 176, Stage.layerInfo[10]);
        assertEquals(128 - 102, Stage.layerInfo[11]);
        Stage.layerInfo[10] = 250;
        // With the left edge at 250, the first call returns 0, and the second returns 8 with the
        // edge wrapped to 0.
        assertEquals(0, Stage.scrollLevel(0, 8, 0, 264, 0));
        assertEquals(8, Stage.scrollLevel(0, 8, 0, 264, 0));
        assertEquals(0, Stage.layerInfo[10]);
    }
}
