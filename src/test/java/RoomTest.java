/*
 * Checks doors, triggers, event zones, the puzzle room 221 and the autoscroll runner room 214 with
 * the Play helpers. solid asks Stage for collision at a pixel point, which is how the tests see
 * gates open. Door tests step one frame at a time until the room changes, stopping after 10
 * frames.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Jobs 12 to 14: doors and triggers, the puzzle, the autoscroll runner room. */
public class RoomTest extends Play
{
    static boolean solid(int x, int y)
    {
        // Pixel coordinates are shifted into 8.8 units for Stage.collisionAt in the current stage.
        return Stage.collisionAt(Stage.current, x << 8, y << 8) != 0;
    }

    @Test
    public void aDoorLeadsToTheMatchingDoorAtTheSamePointAlongIt()
    {
        start(211);
        alone(null);
        // the right door spans y 64..96; leave a quarter of the way down it
        place(player, 200, 72);
        for(int i = 0; i < 10 && room() == 211; i++){
            steps(1, RIGHT);
        }
        assertEquals(212, room());
        assertEquals(24, player.posX >> 8);
        assertEquals(72, player.posY >> 8);
        // and back the other way
        place(player, 20, 88);
        for(int i = 0; i < 10 && room() == 212; i++){
            steps(1, LEFT);
        }
        assertEquals(211, room());
        assertEquals(192, player.posX >> 8);
        assertEquals(88, player.posY >> 8);
    }

    @Test
    public void aTriggerWithoutFireOpensItsGateOnce()
    {
        start(212);
        alone(null);
        assertTrue(solid(136, 136));
        // RulesTest finds trigger 0x1003 at 184, 120.
        place(player, 184, 120);
        steps(1, 0);
        assertFalse(solid(136, 136));
        assertEquals(-1, Game.pendingFx);
        // pollTrigger returns true once the trigger's bit is set (see the save test in RulesTest),
        // and here the game has already set it.
        assertTrue(Stage.pollTrigger(World.saveData, 3, 0, 1, 0));
        // entered again, the gate stays open
        Game.enterRoom(212, 211);
        assertFalse(solid(136, 136));
    }

    @Test
    public void aFireTriggerWaitsForFire()
    {
        start(212);
        alone(null);
        place(player, 40, 120);
        steps(2, 0);
        // While the game waits for FIRE, the lock is 0x100.
        assertEquals(0x100, Game.inputLocks);
        assertTrue(solid(120, 136));
        steps(1, FIRE);
        assertFalse(solid(120, 136));
    }

    @Test
    public void anEventZoneSetsItsFlagsOnEntering()
    {
        start(211);
        alone(null);
        place(player, 96, 208);
        steps(1, 0);
        // Entering the zone at 96, 208 sets both bits, 0x10000 and 0x4000.
        assertEquals(0x14000, World.gameFlags & 0x14000);
        place(player, 40, 100);
        steps(1, 0);
        // Leaving the zone clears 0x4000; only that bit is checked.
        assertEquals(0, World.gameFlags & 0x4000);
    }

    @Test
    public void chargingOpensTheGatesStepByStepAndClearsThePuzzleStage()
    {
        start(210);
        // The node at 56, 88 leads to the puzzle room 221.
        place(player, 56, 88);
        steps(1, 0);
        steps(1, FIRE);
        assertEquals(221, room());
        assertTrue(solid(104, 72));
        // After 25 frames the first gate is open and the next is still shut.
        steps(25, 0);
        assertFalse(solid(104, 72));
        assertTrue(solid(136, 104));
        steps(24, 0);
        assertFalse(solid(136, 104));
        assertTrue(solid(104, 40));
        // After 30 more frames the puzzle is solved and the game returns to the map.
        steps(30, 0);
        assertEquals(210, room());
        // Solving the puzzle sets byte 75 and also value 5.
        assertEquals(1, World.saveData[75]);
        assertEquals(1, Stage.readValue(World.saveData, 5));
    }

    @Test
    public void theRunnerViewRunsByItselfAndWraps()
    {
        start(214);
        alone(null);
        // layerInfo[10] is the view's left X; layerInfo[12] is its width, used in the checks
        // below.
        int left = Stage.layerInfo[10];
        steps(5, 0);
        assertTrue(Stage.layerInfo[10] > left);
        boolean wrapped = false;
        for(int i = 0; i < 60; i++){
            int before = Stage.layerInfo[10];
            steps(1, 0);
            // A left edge smaller than on the frame before shows that the view wrapped.
            wrapped |= Stage.layerInfo[10] < before;
            // the player is kept inside the view
            assertTrue(player.posX >> 8 >= Stage.layerInfo[10]);
            assertTrue(player.posX >> 8 <= Stage.layerInfo[10] + Stage.layerInfo[12]);
        }
        assertTrue(wrapped);
    }

    @Test
    public void theScrollingWallKillsAPlayerWhoStandsStill()
    {
        start(214);
        steps(60, 0);
        // Standing still, the player is caught by the wall within 60 frames and dies in state 7.
        assertEquals(7, player.state);
    }

    @Test
    public void runnerCoinsAreCounted()
    {
        start(214);
        Actor coin = actor(3, 1);
        touch(coin);
        // Coins in the runner room are counted in Game.collectedCount.
        assertEquals(1, Game.collectedCount);
    }
}
