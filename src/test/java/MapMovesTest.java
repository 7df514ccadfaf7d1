import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hero over roomTiers: climbing a tier, a pit, the camera zone limits, the wind.
 */
public class MapMovesTest {

    /** Top of roomTiers in level 0, below the 16-row start room. */
    static final int top = 320;

    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
    }

    /**
     * Frames of walking left from tier 0 beside the tier-1 block (cols 1-9, rows 3-7) until the
     * climb starts.
     */
    static int framesUntilTheClimb() {
        PlayerCharacter hero = Game.hero;
        Host.put(hero, 230, top + 130, 180);
        Host.frames(2);
        assertEquals(0, hero.layer);
        int i = 0;
        Engine.keysDown[3] = true;
        // Counts frames until the climb state 50, at most 30.
        while (hero.state != 50 && i++ < 30) {
            Host.frames(1);
        }
        // Twenty more frames to finish the climb onto tier 1.
        Host.hold(3, 20);
        return i;
    }

    @Test
    public void walkingIntoAHigherTierClimbsIt() {
        PlayerCharacter hero = Game.hero;
        int first = framesUntilTheClimb();
        assertEquals("climbed onto tier 1", 1, hero.layer);
        assertEquals(1, Game.tileAt(Engine.fromFixed(hero.posX), Engine.fromFixed(hero.posY)));
        // The second climb starts from the same spot and must take the same number of frames.
        assertEquals("the next climb waits for the push too", first, framesUntilTheClimb());
    }

    @Test
    public void pitCostsFiveHealthAndReturnsTheHero() {
        // tier 0 right of the pit (cols 2-6, rows 15-17)
        PlayerCharacter hero = Game.hero;
        Host.put(hero, 200, top + 330, 180);
        Host.frames(2);
        int health = hero.health;
        boolean fell = false;
        for (int i = 0; i < 60 && hero.health == health; i++) {
            // The key is pressed one frame at a time, and fell is sampled every frame, because
            // state 106 passes before the health drops.
            Engine.keysDown[3] = true;
            Host.frames(1);
            Engine.keysDown[3] = false;
            fell |= hero.state == 106;
        }
        assertTrue("fell in", fell);
        assertEquals(health - 5, hero.health);
        assertEquals(0, hero.state);
        // back where the jump started, on tier 0 beside the pit
        assertEquals(hero.returnX, hero.posX);
        assertEquals(hero.returnY, hero.posY);
        assertEquals(0, Game.tileAt(Engine.fromFixed(hero.posX), Engine.fromFixed(hero.posY)));
    }

    @Test
    public void limitBitsKeepTheCameraInsideTheZone() {
        // zone 301 (x 20..460, y -10..240 of the room) limits left, top and right
        Host.put(Game.hero, 40, top + 70, 0);
        Host.frames(2);
        // Two frames settle the zone, then 20 let the camera reach its limit.
        Host.frames(20);
        assertEquals(301, Game.activeCameraZone.actorId);
        assertEquals("left limit", 20, Game.cameraX);
        assertEquals("top limit", top - 10, Game.cameraY);
        Host.put(Game.hero, 440, top + 180, 180);
        Host.frames(2);
        Host.frames(20);
        // With a 240 px view, the right edge at 460 puts the camera at 460 - 240 = 220.
        assertEquals("right limit", 460 - 240, Game.cameraX);
    }

    @Test
    public void windPushesTheStandingHero() {
        // the kind-36 pusher at x 450 blows left over 120 px; its tick's push must reach the
        // hero's move in the same frame
        PlayerCharacter hero = Game.hero;
        Host.put(hero, 400, top + 215, 90);
        Host.frames(2);
        int x = hero.posX;
        Host.frames(10);
        // Ten frames with no key must move the hero more than 20 px left, while it stays in state
        // 0.
        assertTrue("pushed left", hero.posX < x - Engine.toFixed(20));
        assertEquals(0, hero.state);
    }
}
