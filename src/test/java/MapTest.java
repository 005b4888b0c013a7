/*
 * Checks the new game on the world map, which is room 210, and entering stages from its nodes.
 * start(210) does not enter a room, so each test begins at the map's starting point, 24, 24.
 * Standing on a node sets Game.pendingA when FIRE may enter it, or pendingB when the node is
 * locked, and the tests check which room FIRE then leads to.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Jobs 1 and 2: the start and the world map. */
public class MapTest extends Play
{
    @Test
    public void startShowsTheWorldMapWithThePlayer()
    {
        start(210);
        Game.step();
        // Game mode 0x17 is the map; entering a stage sets it to 0.
        assertEquals(0x17, World.gameMode);
        assertEquals(210, room());
        assertEquals(24, player.posX >> 8);
        assertEquals(24, player.posY >> 8);
        assertEquals(14, player.state);
        // Bit 8 is the live bit, the same one Play.actor checks.
        assertTrue((player.flags & 8) != 0);
    }

    @Test
    public void gridStepsReachANodeAndFireEntersItsStage()
    {
        start(210);
        steps(1, RIGHT);
        // One press is enough, and 12 frames let the slide run from x 24 to the node at 88.
        steps(12, 0);
        // one press slides cell by cell to the next stop: the node of stage 1
        assertEquals(88, player.posX >> 8);
        assertEquals(24, player.posY >> 8);
        assertTrue(Game.pendingA);
        steps(1, FIRE);
        assertEquals(211, room());
        assertEquals(0, World.gameMode);
        // Save value 1 holds the stage just entered, here stage 1.
        assertEquals(1, World.getSaveValue(1));
    }

    @Test
    public void fireHeldIntoAStageStartsNoAttackUntilPressedAgain()
    {
        start(210);
        place(player, 88, 24);
        // One idle frame on the node lets it be recognised before FIRE is held.
        steps(1, 0);
        steps(6, FIRE);
        assertEquals(211, room());
        // Flag 0x800 stays clear: the FIRE that entered the stage does not start an attack.
        assertEquals(0, player.flags & 0x800);
        // FIRE has to be released for a frame before a new press can attack.
        steps(1, 0);
        steps(2, FIRE);
        assertTrue((player.flags & 0x800) != 0);
    }

    @Test
    public void aWallStopsTheStep()
    {
        start(210);
        steps(4, UP);
        assertEquals(24, player.posY >> 8);
        assertEquals(24, player.posX >> 8);
    }

    @Test
    public void aNodeThatNeedsAStarIsLocked()
    {
        start(210);
        // The node at 88, 120 leads to room 214.
        place(player, 88, 120);
        steps(1, 0);
        // A locked node sets pendingB instead of pendingA, and FIRE does nothing there.
        assertTrue(Game.pendingB);
        assertFalse(Game.pendingA);
        steps(2, FIRE);
        assertEquals(210, room());
        // Value 5 is the value that beating the boss sets.
        Stage.writeValue(World.saveData, 5, (short)1);
        // An idle frame lets the node be checked again with the new value.
        steps(1, 0);
        steps(1, FIRE);
        assertEquals(214, room());
    }

    @Test
    public void aClearedType16StageIsNotEnteredAgain()
    {
        start(210);
        // Byte 75 is the byte that clearing the puzzle room sets in RoomTest; the node at 56, 88
        // leads to that room.
        World.saveData[75] = 1;
        place(player, 56, 88);
        steps(1, 0);
        assertFalse(Game.pendingA);
        steps(2, FIRE);
        assertEquals(210, room());
    }
}
