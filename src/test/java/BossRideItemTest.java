/*
 * Checks the boss fight, riding a stunned beast and picking up items by running whole frames
 * through the Play helpers. Each test calls start for a room, picks live actors with actor or
 * alone, places them in pixels, runs frames with keys held through steps, and then reads fields of
 * Actor, Player, World and Stage. killTheBoss needs room 213 to be entered already, because
 * actor(1, 10) returns null when no boss is live. climbABeast calls start itself and returns once
 * the player has climbed on.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Jobs 9 to 11: the boss, riding an enemy, items. */
public class BossRideItemTest extends Play
{
    /** Kills the boss of room 213 with one hit. */
    static Actor killTheBoss()
    {
        // Any earlier position of the boss is overwritten here, so callers may have moved it.
        Actor boss = actor(1, 10);
        place(boss, 120, 100);
        place(player, 100, 100);
        // With one hit point left, the first hit that lands kills the boss.
        boss.hp = 1;
        // The player stands 20 px left of the boss, so three frames with FIRE held are enough for
        // the swing to reach it.
        steps(3, FIRE);
        return boss;
    }

    @Test
    public void theBossShowsItsBarAndBeamAndItsDeathEndsTheOthersAndLeavesItsReward()
    {
        // a beam left from before is not drawn in the room just entered by its door
        start(212);
        // A nonzero beam value is set in room 212, so the test can show it is cleared when the
        // player walks through the door into 213.
        World.beamParams[2] = 0x100;
        // The player starts at the right edge of 212, where one frame holding RIGHT crosses the
        // door.
        place(player, 216, 208);
        steps(1, RIGHT);
        assertEquals(213, room());
        assertEquals(0, World.beamParams[2]);
        Actor boss = actor(1, 10);
        // One idle frame lets the boss set up its health bar and its beam.
        steps(1, 0);
        assertEquals(boss.id, World.healthBar[0]);
        assertEquals(120, World.healthBar[3]);
        assertNotEquals(0, World.beamParams[2]);
        killTheBoss();
        // Action 20 is the same value a walker killed by four swings reaches in FightTest.
        assertEquals(20, boss.action);
        assertEquals(0, World.beamParams[2]);
        // The reward byte is already set on the frame the boss dies, before the pause that
        // follows.
        assertEquals(1, World.saveData[131]);
        steps(60, 0);
        // After 60 frames no type 11 actor is live, so the boss's death has ended the others in
        // the room.
        assertEquals(0, count(1, 11));
        // The dead boss is not removed: it turns into category 3, the category the item tests use,
        // with type 7.
        assertEquals(3, boss.category);
        assertEquals(7, boss.typeIndex);
        assertEquals(1, World.saveData[131]);
        assertEquals(0, World.beamParams[2]);
    }

    @Test
    public void beatingTheBossClearsTheStageAfterAPause()
    {
        start(213);
        killTheBoss();
        // At 70 frames after the kill the game is still in room 213, so the stage is not cleared
        // at once.
        steps(70, 0);
        assertEquals(213, room());
        steps(10, 0);
        // Between 70 and 80 frames the game goes back to 210, the world map room that start(210)
        // opens on.
        assertEquals(210, room());
        // Value 5 is the value that MapTest writes to unlock the node that needs a star.
        assertEquals(1, Stage.readValue(World.saveData, 5));
    }

    @Test
    public void aDeathInThePauseClearsNothing()
    {
        start(213);
        killTheBoss();
        steps(60, 0);
        // The player dies 60 frames after the kill, inside the pause before the return to the map.
        player.die();
        steps(80, 0);
        assertEquals(0, Stage.readValue(World.saveData, 5));
    }

    /** Knocks a beast of room 213 up, and climbs it once it lies stunned. */
    static Actor climbABeast()
    {
        start(213);
        // alone removes every other actor, so nothing else can hit the player or get in the way.
        Actor beast = alone(actor(1, 11));
        place(beast, 120, 100);
        place(player, 96, 100);
        // The hit knocks the beast up (action 11 in EnemyTest), and 20 idle frames later it lies
        // stunned as action 14.
        steps(3, FIRE);
        steps(20, 0);
        assertEquals(14, beast.action);
        // Walking right for six frames into the stunned beast climbs it.
        steps(6, RIGHT);
        return beast;
    }

    @Test
    public void aStunnedBeastIsClimbedRiddenUntilItsTimeRunsOut()
    {
        Actor beast = climbABeast();
        // These tests read flag 0x4000 as riding, because it is set after the climb and clear once
        // the ride ends.
        assertTrue((player.flags & 0x4000) != 0);
        assertEquals(160, World.healthBar[5]);
        steps(20, 0);
        // State 11 is reached within 20 frames of the climb.
        assertEquals(11, player.state);
        // the arrows steer the ride, and the mount walks
        int x = player.posX;
        steps(5, LEFT);
        // Five frames holding LEFT move exactly 10 px, so the ride goes 2 px a frame, which is 512
        // in the 8.8 position units.
        assertEquals(x - (10 << 8), player.posX);
        assertEquals(2, player.mount.action);
        int time = World.healthBar[4];
        steps(10, 0);
        // The countdown in healthBar[4] drops by one each frame.
        assertEquals(time - 10, World.healthBar[4]);
        // By now 195 frames have run since the climb, which is more than the 160 held in
        // healthBar[5] at the start, so the ride is over.
        steps(160, 0);
        assertEquals(0, player.flags & 0x4000);
        // the beast stays where it was left
        assertEquals(0xc, World.slotFlags[beast.slotIndex] & 0xc);
        assertEquals(beast.posX >> 8, World.slotX[beast.slotIndex]);
    }

    @Test
    public void fireGetsOffTheRide()
    {
        climbABeast();
        // Twenty frames first let the ride settle into state 11, as in the test above.
        steps(20, 0);
        steps(1, FIRE);
        assertEquals(0, player.flags & 0x4000);
        // Dismounting leaves the player in mode 7.
        assertEquals(7, player.mode);
    }

    @Test
    public void aCoinIsCountedAndFliesOff()
    {
        start(211);
        Actor coin = alone(actor(3, 1));
        // touch runs one frame with the player on the coin.
        touch(coin);
        // Count 22 holds the coins; FightTest loses a quarter of this same count on death.
        assertEquals(1, Stage.readCount(World.saveData, 22));
        assertEquals(10, coin.action);
        // The coin's variant indexes slotFlags, and bit 0x10 there records that the coin was
        // taken.
        assertEquals(0x10, World.slotFlags[coin.variant] & 0x10);
        steps(60, 0);
        // Bit 8 is the live bit that Play.actor checks, so after 60 frames the flown-off coin is
        // gone.
        assertEquals(0, coin.flags & 8);
    }

    @Test
    public void consumablesAndInventoryItemsAreKept()
    {
        start(212);
        Actor consumable = actor(3, 6);
        Actor item = actor(3, 3);
        Actor other = actor(3, 2);
        touch(consumable);
        touch(item);
        touch(other);
        // The three pickups land in bytes 130, 131 and 132 plus the item's variant.
        assertEquals(1, World.saveData[130]);
        assertEquals(1, World.saveData[131]);
        assertEquals(1, World.saveData[132 + item.variant]);
    }

    @Test
    public void aCrateBreaksUnderAnAttackAndDropsACoin()
    {
        start(212);
        Actor crate = alone(actor(3, 4));
        place(crate, 100, 100);
        // The crate is 14 px to the right, within reach of a swing.
        place(player, 86, 100);
        steps(3, FIRE);
        // Once broken, the crate is no longer category 3.
        assertNotEquals(3, crate.category);
        steps(20, 0);
        // A type 0 item is the coin that the crate drops, found 20 frames after the break.
        assertNotNull(actor(3, 0));
    }

    @Test
    public void aBlockIsPushedUpWithAConsumableHeld()
    {
        start(212);
        Actor block = alone(actor(3, 5));
        place(block, 112, 98);
        place(player, 100, 104);
        // Byte 130 set to 1 means a consumable is held; the push uses it up.
        World.saveData[130] = 1;
        // FIRE and UP held together act on the block, which is up and to the right of the player.
        steps(3, FIRE | UP);
        assertEquals(0, World.saveData[130]);
        assertEquals(1, World.saveData[132 + block.variant]);
    }

    @Test
    public void aChestOpensOnlyWithAConsumableOfByte131Held()
    {
        start(212);
        Actor chest = alone(actor(3, 10));
        place(chest, 112, 98);
        place(player, 100, 104);
        // With byte 131 still at 0, the first try leaves the chest shut in category 3.
        steps(3, FIRE | UP);
        steps(20, 0);
        assertEquals(3, chest.category);
        World.saveData[131] = 1;
        // The player is placed again, because the first try and its 20 frames may have moved them.
        place(player, 100, 104);
        steps(3, FIRE | UP);
        assertEquals(0, World.saveData[131]);
        assertEquals(1, World.saveData[132 + chest.variant]);
        assertNotEquals(3, chest.category);
    }

    @Test
    public void aFastPadSpeedsTheAttack()
    {
        start(212);
        Actor pad = alone(actor(3, 8));
        place(pad, 100, 100);
        place(player, 86, 100);
        steps(3, FIRE);
        // The lowest speed accepted is 3328 - 288 = 3040.
        assertTrue(player.camSpeed >= 3328 - 288);
    }

    @Test
    public void aSolidBlockStopsTheWalk()
    {
        start(212);
        Actor block = alone(actor(3, 5));
        place(block, 100, 100);
        place(player, 80, 100);
        steps(20, RIGHT);
        // The player's X must stay below 92, 8 px short of the block's X of 100.
        assertTrue(player.posX >> 8 < 100 - 8);
    }
}
