import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plane stage: flying within the range, a walker's missile, the push band.
 */
public class PlaneTest {

    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
    }

    Plane plane;

    @Before
    public void load() {
        Game.loadLevel(2, -1, -1, -1);
        plane = (Plane) Game.controlled;
        assertTrue(Game.anchorActor == plane);
    }

    @Test
    public void flownRightItMovesThenStopsAtItsRange() {
        int x0 = plane.posX;
        int y0 = plane.posY;
        Host.hold(4, 5);
        assertTrue("moved right", plane.posX > x0);
        assertTrue("drifted up", plane.posY < y0);
        assertEquals(Engine.toFixed(100), plane.posZ);
        Host.hold(4, 40);
        assertEquals("held at x 360", Engine.toFixed(360), plane.posX);
        // keypad 7 is up-left
        Host.hold(7, 70);
        assertEquals("held at x 40", Engine.toFixed(40), plane.posX);
    }

    @Test
    public void aWalkersMissileLowersItsHealth() {
        int hp = plane.health;
        for (int f = 0; f < 150 && plane.health == hp; f++) {
            Host.frames(1);
        }
        // the ground walker's shots (94, damage 10) meet the plane at its flying height
        assertEquals(hp - 10, plane.health);
        assertEquals(5, plane.state);
    }

    @Test
    public void insideThePushBandItIsPushedLeft() {
        // the type-6 trigger at y 1150 sets the band 1000..1150 once it is in view
        plane.posY = Engine.toFixed(1140);
        Host.frames(2);
        assertEquals(1, Game.pushForce);
        int x0 = plane.posX;
        Host.frames(10);
        assertEquals(x0 - Engine.toFixed(20), plane.posX);
    }

}
