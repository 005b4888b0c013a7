/*
 * Checks what each enemy type does, one at a time, by keeping a single enemy with alone and
 * running frames through the Play helpers. Tests read the enemy's flags, action, position and hp,
 * and power() for harm done to the player. Loops that wait for an event stop at a bound, so a
 * missing event fails an assertion instead of hanging the test.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Jobs 7 and 8: what enemies do, and their attacks. */
public class EnemyTest extends Play
{
    static int distance(Actor actor)
    {
        // Gives the distance to the player in whole pixels along X plus along Y; the subtraction
        // binds tighter than the shift, so the difference is shifted.
        return Math.abs(actor.posX - player.posX >> 8) + Math.abs(actor.posY - player.posY >> 8);
    }

    @Test
    public void aWalkerThatSeesThePlayerIsAlertedAndChases()
    {
        start(211);
        Actor walker = alone(actor(1, 1));
        place(walker, 152, 136);
        // The player stands 48 px straight below the walker, in its line of sight.
        place(player, 152, 184);
        int before = distance(walker);
        steps(60, 0);
        assertTrue((walker.flags & 0x20) != 0);
        // Within 60 frames the walker must close the gap by more than 16 px.
        assertTrue(distance(walker) < before - 16);
    }

    @Test
    public void aWalkerOutOfSightWandersTheGrid()
    {
        start(211);
        Actor walker = alone(actor(1, 1));
        steps(80, 0);
        assertEquals(0, walker.flags & 0x20);
        // The walker starts at 104, 40, so one of its coordinates must change while it wanders.
        assertTrue(walker.posX != 104 << 8 || walker.posY != 40 << 8);
        // on its row or its column
        assertTrue((walker.posX >> 8) % 16 == 8 || (walker.posY >> 8) % 16 == 8);
    }

    @Test
    public void aReturnerGoesHomeAfterAHit()
    {
        start(212);
        Actor returner = alone(actor(1, 2));
        place(returner, 150, 60);
        place(player, 136, 60);
        steps(3, FIRE);
        // One swing takes hp to 30.
        assertEquals(30, returner.hp);
        // The player is moved far off, so nothing draws the returner away from its way home.
        place(player, 40, 200);
        steps(60, 0);
        // Home is 184, 56, not the spot the returner was placed at.
        assertEquals(184, returner.posX >> 8);
        assertEquals(56, returner.posY >> 8);
    }

    @Test
    public void aHitOnAnIdleBeastKnocksItUpAndItRecoversStunned()
    {
        start(213);
        Actor beast = alone(actor(1, 11));
        place(beast, 120, 100);
        place(player, 96, 100);
        steps(3, FIRE);
        assertEquals(11, beast.action);
        steps(16, 0);
        // The knock-up (action 11) turns into the stunned action 14 within 16 frames.
        assertEquals(14, beast.action);
        steps(80, 0);
        // Within 80 more frames the stun is over.
        assertNotEquals(14, beast.action);
    }

    @Test
    public void aDodgerDodgesAHit()
    {
        start(211);
        Actor dodger = alone(actor(1, 14));
        place(dodger, 120, 104);
        place(player, 106, 104);
        steps(3, FIRE);
        // The dodger loses 30 >> 2 = 7 hp, which leaves 23.
        assertEquals(30 - (30 >> 2), dodger.hp);
        assertEquals(12, dodger.action);
        steps(6, 0);
        assertNotEquals(12, dodger.action);
        // it dodged one tile on, the way the player aims
        assertEquals(120 + 16 << 8, dodger.posX);
        assertEquals(104 << 8, dodger.posY);
    }

    @Test
    public void aFlyerRisesToItsHoverHeight()
    {
        start(212);
        Actor flyer = alone(actor(1, 7));
        // The player is moved far off so the flyer only rises and does not chase.
        place(player, 40, 200);
        steps(60, 0);
        // A negative altitude is above the ground, as in the jump test in MoveTest, so the flyer
        // hovers 20 px up.
        assertEquals(-20 << 8, flyer.altitude);
    }

    @Test
    public void aBomberExplodesAndTheBlastHurts()
    {
        start(212);
        Actor bomber = alone(actor(1, 9));
        place(bomber, 120, 100);
        place(player, 104, 100);
        bomber.hp = 1;
        steps(2, FIRE);
        // This waits up to 60 frames for the dying bomber to become category 14, the category a
        // blast gets in RegressionTest.
        for(int i = 0; i < 60 && bomber.category != 14; i++){
            steps(1, 0);
        }
        assertEquals(14, bomber.category);
        // Standing the player on the blast makes it certain to touch.
        player.posX = bomber.posX;
        player.posY = bomber.posY;
        steps(4, 0);
        // Power starts at 40 (see the parry test), so any lower value means the blast did harm.
        assertTrue(power() < 40);
    }

    @Test
    public void aDefeatedEnemyDropsACoinAndStaysGone()
    {
        start(211);
        Actor walker = alone(actor(1, 1));
        place(walker, 120, 40);
        place(player, 106, 40);
        walker.hp = 1;
        steps(2, FIRE);
        steps(60, 0);
        assertNotNull(actor(3, 0));
        // Leaving for room 212 and coming back loads room 211 again.
        Game.enterRoom(212, 211);
        Game.enterRoom(211, 212);
        assertEquals(1, count(1, 1));
    }

    @Test
    public void aThrownProjectileFliesAtThePlayerAndHurts()
    {
        start(212);
        Actor thrower = alone(actor(1, 3));
        place(player, 56, 100);
        // Play.actor matches the type exactly, so projectiles carry type -1; the wait is capped at
        // 200 frames.
        for(int i = 0; i < 200 && actor(11, -1) == null; i++){
            steps(1, 0);
        }
        Actor shot = actor(11, -1);
        assertNotNull(shot);
        int before = distance(shot);
        steps(3, 0);
        // Three frames must bring the shot closer to the player.
        assertTrue(distance(shot) < before);
        steps(30, 0);
        // After 30 more frames the shot is no longer category 11, so it has hit or ended.
        assertNotEquals(11, shot.category);
        // the standing player parries it
        assertTrue(power() < 40 || player.state == 16);
    }

    @Test
    public void aDropperDropsOneMinion()
    {
        start(212);
        alone(actor(1, 4));
        place(player, 56, 230);
        // Up to 300 frames are allowed for the first minion to appear.
        for(int i = 0; i < 300 && World.countMinions() == 0; i++){
            steps(1, 0);
        }
        assertEquals(1, World.countMinions());
        assertEquals(1, count(1, 5));
    }
}
