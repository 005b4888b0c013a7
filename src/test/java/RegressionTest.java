/*
 * Calls single Actor and Player methods directly on a prepared state, so that each rule is checked
 * on its own, without whole frames. walkerEndingAStep sets up a walker whose grid step has just
 * finished; the other tests build their own state, and they restore any shared static table they
 * change in a finally block.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Faults mended in Actor and Player; each test fails on the line that was replaced. */
public class RegressionTest extends Play
{
    /** A walker of room 211 at the end of a grid step, the player far away. */
    static Actor walkerEndingAStep()
    {
        start(211);
        Actor walker = alone(actor(1, 1));
        // The player is sent far off, so the walker is not alerted.
        place(player, 40, 220);
        walker.action = 2;
        // Zero travel left means the current grid step has ended.
        walker.travelLeft = 0;
        // Three steps remain, so the walker keeps stepping instead of going idle.
        walker.stepCount = 3;
        walker.moveMask = 4;
        return walker;
    }

    @Test
    public void aGridStepSnapsYToTheTileHeight()
    {
        Actor walker = walkerEndingAStep();
        Stage.layerInfo[6] = 32;
        walker.updateAi();
        // With 32 written to layerInfo[6], the walker's Y ends at 40.
        assertEquals(40, walker.posY >> 8);
    }

    @Test
    public void theStepsCountDownToIdle()
    {
        Actor walker = walkerEndingAStep();
        // With one step left, the end of this step is the last, and action 1 is idle.
        walker.stepCount = 1;
        walker.updateAi();
        assertEquals(1, walker.action);
    }

    @Test
    public void meleeTakesItsOwnByteBesideTheThrow()
    {
        start(212);
        Actor thrower = alone(actor(1, 3));
        // Flag 0x400 in flags3 lets the thrower use both attacks.
        thrower.flags3 |= 0x400;
        // Argument 1 chooses action 5 and argument 0 chooses action 4.
        assertTrue(thrower.tryAttack(1));
        assertEquals(5, thrower.action);
        assertTrue(thrower.tryAttack(0));
        assertEquals(4, thrower.action);
    }

    @Test
    public void aFlyerSeesAPitOnItsLeftAsOpen()
    {
        start(211);
        Actor walker = alone(actor(1, 1));
        // the tile left of (200, 168) is a pit
        assertEquals(8, walker.findBlockedSides(0, 200 << 8, 168 << 8) & 8);
        // Flag 0x8000 in flags2 is what makes the pit count as open.
        walker.flags2 |= 0x8000;
        assertEquals(0, walker.findBlockedSides(0, 200 << 8, 168 << 8) & 8);
    }

    @Test
    public void aBouncedEnemyPlaysItsStunFromItsOwnRow()
    {
        start(211);
        Actor walker = alone(actor(1, 1));
        short kept = World.animTable[65 + 2 + 9];
        // The shared table entry is overwritten, and the finally block puts it back so that later
        // tests see the table unchanged.
        World.animTable[65 + 2 + 9] = -1;
        try {
            // Flag 0x100000 marks the bounce, and the timer of 10 keeps the stun running.
            walker.flags |= 0x100000;
            walker.stateTimer = 10;
            walker.updateAi();
            assertEquals(3, walker.action);
        } finally {
            World.animTable[65 + 2 + 9] = kept;
        }
    }

    @Test
    public void aBlastHasItsCategoryAndKillsWhatItTouches()
    {
        start(211);
        Actor walker = alone(actor(1, 1));
        // Spawning a category 14 actor on the walker gives a blast that overlaps it.
        int slot = World.spawnActor(walker.posX, walker.posY, 14, -1, 0, 0, false);
        Actor blast = (Actor)World.actors[slot];
        assertEquals(14, blast.category);
        // Four rounds of updateAi followed by update let the blast reach its hit.
        for(int i = 0; i < 4; i++){
            blast.updateAi();
            blast.update();
        }
        assertEquals(20, walker.action);
    }

    @Test
    public void theReachBoxLeavingTheLevelClearsItsFlag()
    {
        start(211);
        alone(null);
        // At x 5 the player is near the left edge of the level.
        place(player, 5, 100);
        player.flags |= 0x800000;
        player.update();
        assertEquals(0, player.flags & 0x800000);
    }

    @Test
    public void landingOutsideARunResetsTheCameraSpeed()
    {
        start(211);
        // A speed of 0 shows the reset plainly: updateFacing sets it back to 4096.
        player.camSpeed = 0;
        player.updateFacing();
        assertEquals(4096, player.camSpeed);
    }

    @Test
    public void knockbackGoesOppositeTheAim()
    {
        start(211);
        player.aimDir = 1;
        player.consumeEnergy(1, true, 0, 0);
        // Aim 1 pushes X back by 1024, 4 px in 8.8 units; aim 2 pushes Y back in the same way.
        assertEquals(-1024, player.velX);
        player.aimDir = 2;
        player.consumeEnergy(1, true, 0, 0);
        assertEquals(-1024, player.velY);
    }
}
