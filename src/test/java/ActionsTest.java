/*
 * Drives the game through Host with no reload between tests, so every test sees the world left by
 * the one before: Host.put places the hero at pixel coordinates with a facing, Host.frames
 * advances whole frames and Host.hold keeps a key down for a count of frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pick-ups, lifting and throwing a pot, weapons and key 6, in the actions room.
 */
public class ActionsTest {

    /**
     * Boots once for the whole class.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
    }

    @Test
    public void walkingOverACollectibleRaisesTheCount() {
        Actor coin = Game.findActor(402);
        int count = Game.collectibleCount;
        assertTrue("the pot's hidden one counts too", Game.collectibleTotal >= 2);
        // Starts the hero 30 px right of the coin; the 12 frames of key 3 plus 12 more must carry
        // him onto it.
        Host.put(Game.hero, Engine.fromFixed(coin.posX) + 30, Engine.fromFixed(coin.posY), 180);
        Host.frames(1);
        Host.hold(3, 12);
        Host.frames(12);
        assertEquals(count + 1, Game.collectibleCount);
        assertFalse("taken and removed", Game.activeActors.contains(coin));
    }

    @Test
    public void liftedPotIsThrownBreaksAndShowsItsPickUp() {
        Actor pot = Game.findActor(400);
        Actor hidden = Game.findActor(401);
        assertFalse("hidden until the pot breaks", Game.activeActors.contains(hidden));
        PlayerCharacter hero = Game.hero;
        Host.put(hero, Engine.fromFixed(pot.posX) - 16, Engine.fromFixed(pot.posY), 0);
        Host.frames(1);
        Host.hold(5, 1);
        // One frame of key 5 beside the pot gives state 110, and ten frames later 111.
        assertEquals(110, hero.state);
        assertTrue(hero.liftedActor == pot);
        Host.frames(10);
        assertEquals("carrying", 111, hero.state);
        int[] box = hero.computeBounds();
        // Bounds are in fixed point, so the right edge must reach 11 px past the hero's x and the
        // pot's own right edge.
        assertTrue("the pot widens the box", box[2] >= hero.posX + Engine.toFixed(11) && box[2] >= pot.bounds[2]);
        Host.hold(5, 1);
        assertEquals(113, hero.state);
        Host.frames(6);
        assertTrue("let go", hero.liftedActor == null);
        // Thirty frames let the thrown pot land and break.
        Host.frames(30);
        assertTrue("broken and removed", !Game.activeActors.contains(pot) && !Game.solidActors.contains(pot));
        assertTrue("pick-up shown", (hidden.flags & 0x10000) != 0 && (hidden.flags & 8) == 0);
        // the removed pot can no longer be lifted where it broke
        Host.put(hero, Engine.fromFixed(pot.posX), Engine.fromFixed(pot.posY), 0);
        Host.frames(1);
        Host.hold(5, 1);
        assertTrue(hero.liftedActor == null);
    }

    @Test
    public void weaponPickUpsAreCycledWithKey6() {
        Actor combo = Game.findActor(404);
        // Starts 30 px above each pick-up; ten frames of key 2 and 25 more must reach it.
        Host.put(Game.hero, Engine.fromFixed(combo.posX), Engine.fromFixed(combo.posY) - 30, 90);
        Host.frames(1);
        Host.hold(2, 10);
        Host.frames(25);
        assertEquals("combo", 0, PlayerCharacter.weaponIndex);
        Actor gun = Game.findActor(405);
        Host.put(Game.hero, Engine.fromFixed(gun.posX), Engine.fromFixed(gun.posY) - 30, 90);
        Host.frames(1);
        Host.hold(2, 10);
        Host.frames(25);
        assertEquals("gun", 1, PlayerCharacter.weaponIndex);
        // With both weapons held, one press of key 6 moves index 1 back to 0.
        Host.hold(6, 1);
        assertEquals(0, PlayerCharacter.weaponIndex);
    }

}
