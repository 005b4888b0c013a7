/*
 * Checks the player's attacks, harm from enemies, and death with the restart, by running frames
 * through the Play helpers. swing and modeAfterFollowUp wrap the key timing that several tests
 * share. The tests read enemy hp and action, player mode, state and flags, power(), and save
 * values written through Stage.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Jobs 4 and 6: the player's attacks, getting hurt, death and starting again. */
public class FightTest extends Play
{
    /** Taps FIRE once and lets the swing play out. */
    static void swing()
    {
        // FIRE is held for two frames and then released, so the next swing begins with a fresh
        // press.
        steps(2, FIRE);
        // Ten idle frames let the swing end before the next one starts.
        steps(10, 0);
    }

    @Test
    public void theFourthGroundAttackKillsAWalker()
    {
        start(211);
        Actor walker = alone(actor(1, 1));
        place(walker, 120, 40);
        place(player, 106, 40);
        swing();
        // Each swing takes 10 hp: 30 after the first, and 10 after the third.
        assertEquals(30, walker.hp);
        swing();
        swing();
        assertEquals(10, walker.hp);
        assertNotEquals(20, walker.action);
        swing();
        assertEquals(20, walker.action);
        // the combo count shows as a spark
        boolean spark = false;
        // Particles are stored seven ints apiece: the kind is at offset 0 and the count at offset
        // 6.
        for(int i = 0; i < World.particles.length; i += 7){
            spark |= World.particles[i] == 5 && World.particles[i + 6] >= 1;
        }
        assertTrue(spark);
    }

    @Test
    public void aHitStunsTheEnemy()
    {
        start(211);
        Actor walker = alone(actor(1, 1));
        place(walker, 120, 40);
        place(player, 106, 40);
        steps(4, FIRE);
        // Action 3 is the stun, with at least 14 frames still on its timer.
        assertEquals(3, walker.action);
        assertTrue(walker.stateTimer >= 14);
    }

    @Test
    public void holdingFireChargesTheAttack()
    {
        start(211);
        alone(null);
        // Holding FIRE for 12 frames charges the attack instead of swinging.
        steps(12, FIRE);
        assertEquals(1, player.mode);
        assertTrue((player.flags & 0x200) != 0);
    }

    /** Lands a ground attack on a walker, then holds up through the swing. */
    static int modeAfterFollowUp(int unlocked)
    {
        start(211);
        Actor walker = alone(actor(1, 1));
        place(walker, 120, 40);
        place(player, 106, 40);
        // Byte 66 holds the unlocks: 4 lets the follow-up chain and 0 does not.
        World.saveData[66] = (byte)unlocked;
        steps(2, FIRE);
        steps(3, 0);
        // UP is held in the frames right after the hit lands, while the swing is still playing.
        steps(4, UP);
        return player.mode;
    }

    @Test
    public void anUnlockedFollowUpChainsAfterAHit()
    {
        // Mode 6 is the chained follow-up.
        assertEquals(6, modeAfterFollowUp(4));
    }

    @Test
    public void aLockedFollowUpEndsTheCombo()
    {
        assertNotEquals(6, modeAfterFollowUp(0));
    }

    @Test
    public void touchingAnEnemyWhileMovingHurtsWithKnockbackAndBlink()
    {
        start(212);
        Actor thrower = alone(actor(1, 3));
        place(thrower, 100, 40);
        place(player, 80, 40);
        // The player walks right into a thrower 20 px away.
        steps(4, RIGHT);
        assertTrue(power() < 40);
        assertTrue(player.cooldown > 0);
        int hidden = 0;
        for(int i = 0; i < 4; i++){
            steps(1, 0);
            // Bit 2 of flags is read here as hidden; each frame adds 1 when shown and 2 when
            // hidden, so 3 means both were seen.
            hidden |= 1 << (player.flags >> 2 & 1);
        }
        // the player blinks: hidden and shown in turn
        assertEquals(3, hidden);
        // The knockback leaves the player at least 10 px short of the thrower.
        assertTrue(player.posX >> 8 < 100 - 10);
    }

    @Test
    public void standingStillParriesTheTouch()
    {
        start(212);
        Actor thrower = alone(actor(1, 3));
        place(thrower, 96, 40);
        place(player, 84, 40);
        // The player is 12 px from the thrower and presses nothing, which counts as standing
        // still.
        steps(1, 0);
        // Power stays at the full 40, state 16 is the parry, and the thrower is thrown into action
        // 0x16.
        assertEquals(40, power());
        assertEquals(16, player.state);
        assertEquals(0x16, thrower.action);
    }

    @Test
    public void deathCostsAQuarterOfTheCoinsAndStartsAgainWithFullPower()
    {
        start(212);
        Actor thrower = alone(actor(1, 3));
        // Power is set to 1, so the first touch kills.
        World.saveData[1] = 1;
        Stage.writeValue(World.saveData, 2, (short)1);
        Stage.writeCount(World.saveData, 22, 10);
        place(thrower, 100, 40);
        place(player, 80, 40);
        steps(4, RIGHT);
        assertEquals(7, player.state);
        // Ten coins lose 10 >> 2 = 2, which leaves 8.
        assertEquals(8, Stage.readCount(World.saveData, 22));
        steps(70, 0);
        // After 70 frames the game restarts in room 211, the first room of stage 1.
        assertEquals(211, room());
        // The restart brings power back to the full maxPower of 48.
        assertEquals(48, player.maxPower);
        assertEquals(48, power());
        assertEquals(0, player.state);
    }
}
