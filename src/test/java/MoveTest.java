/*
 * Checks walking, friction, walls, corners, ledges and pits in room 211 by placing the player in
 * pixels and holding keys through Play.steps. The expected coordinates depend on the shape of room
 * 211, given in the comments on the tests.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Jobs 3 and 5: walking, ledges and pits. */
public class MoveTest extends Play
{
    @Test
    public void holdingRightAcceleratesTheWalkRight()
    {
        start(211);
        steps(2, RIGHT);
        // The speed after two frames is kept, so the test can show that it keeps rising.
        int early = player.velX;
        int x = player.posX;
        steps(4, RIGHT);
        assertTrue(player.velX > early);
        assertTrue(player.posX > x);
        // Walking right does not change Y from the starting row of 32.
        assertEquals(32, player.posY >> 8);
    }

    @Test
    public void frictionStopsTheWalkOnRelease()
    {
        start(211);
        steps(6, RIGHT);
        // Thirty frames after release are enough for friction to bring the speed to exactly 0.
        steps(30, 0);
        assertEquals(0, player.velX);
    }

    @Test
    public void aWallStopsTheWalk()
    {
        start(211);
        // the wall block covers x 48..80, y 48..80
        place(player, 36, 72);
        steps(20, RIGHT);
        // The player stays more than 5 px left of the wall's left edge at 48.
        assertTrue(player.posX >> 8 < 48 - 5);
        assertEquals(72, player.posY >> 8);
    }

    @Test
    public void aCornerSlidesThePlayerAlongIt()
    {
        start(211);
        // the body's top edge overlaps the block's bottom row by 2 px
        place(player, 36, 84);
        steps(20, RIGHT);
        assertTrue(player.posX >> 8 > 80);
        // The player ends past the block's right edge and is pushed down to at least 86.
        assertTrue(player.posY >> 8 >= 86);
    }

    @Test
    public void theRoomEdgeHoldsTheBody()
    {
        start(211);
        Stage.tileAttrs[1] = Stage.F;
        place(player, 24, 24);
        // Thirty frames holding UP are more than enough to reach the top edge of the room.
        steps(30, UP);
        // The body stops 6 px from the top.
        assertEquals(6, player.posY >> 8);
    }

    @Test
    public void movingRightOffALedgeJumps()
    {
        start(211);
        alone(null);
        // the ledge column is x 96..112 from row 8 down
        place(player, 84, 168);
        steps(4, RIGHT);
        // Flag 0x1000000 marks the jump, and a negative altitude means the player is in the air.
        assertTrue((player.flags & 0x1000000) != 0);
        assertTrue(player.altitude < 0);
        steps(40, 0);
        // The player has landed within 40 frames.
        assertEquals(0, player.altitude);
    }

    @Test
    public void movingLeftOverTheSameLedgeDoesNotJump()
    {
        start(211);
        alone(null);
        place(player, 124, 168);
        steps(4, LEFT);
        assertTrue(player.posX >> 8 < 112);
        // Crossing the same ledge from its right side does not set the jump flag.
        assertEquals(0, player.flags & 0x1000000);
    }

    @Test
    public void aPitDropsThePlayerToDeath()
    {
        start(211);
        alone(null);
        place(player, 168, 168);
        steps(1, 0);
        // State 6 is the fall, set on the first frame over the pit.
        assertEquals(6, player.state);
        steps(20, 0);
        // Twenty frames later the fall ends in state 7, the same state the death test in FightTest
        // reaches.
        assertEquals(7, player.state);
    }
}
