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
        // Level 2 is the plane stage: the controlled actor is a Plane, and the camera anchors on
        // it.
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
        // The plane flies at height 100 whatever the keys.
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
        // Waits up to 150 frames (6 s) for the first hit.
        for (int f = 0; f < 150 && plane.health == hp; f++) {
            Host.frames(1);
        }
        // the first burst's shots (94, damage 10) meet the plane at its flying height
        assertEquals(hp - 10, plane.health);
        // State 5 follows a hit.
        assertEquals(5, plane.state);
    }

    @Test
    public void flownIntoTheShotsItCrashesAndTheStageRestarts() {
        // difficulty 0: 100 health, 10 a hit, and each hit starts 1500 ms of grace
        assertEquals(100, plane.health);
        // Ends on a crash, or at the top of the map, which fails the assertion below.
        while (plane.health > 0 && plane.posY > 0) {
            // steer toward the nearest shot above the plane, else the nearest flying walker
            Actor near = null;
            int best = Integer.MAX_VALUE;
            for (int i = 0; i < Game.activeActors.size(); i++) {
                Actor a = (Actor) Game.activeActors.elementAt(i);
                if ((a.kind == 94 || (a.kind == 62 && a.state != 0)) && a.state != -2 && a.posY <= plane.posY) {
                    // Walkers get 1000 px added, so any shot above the plane is chosen before a
                    // walker.
                    int d = plane.posY - a.posY + (a.kind == 94 ? 0 : Engine.toFixed(1000));
                    if (d < best) {
                        best = d;
                        near = a;
                    }
                }
            }
            // A 4 px dead band keeps the plane from swinging left and right across its target.
            if (near != null && near.posX > plane.posX + Engine.toFixed(4)) {
                Host.hold(4, 1);
            } else if (near != null && near.posX < plane.posX - Engine.toFixed(4)) {
                Host.hold(3, 1);
            } else {
                Host.frames(1);
            }
        }
        assertTrue("crashed before the top of the map", plane.health <= 0);
        // Up to 100 frames for the stage to restart with a new Plane.
        for (int f = 0; f < 100 && Game.controlled == plane; f++) {
            Host.frames(1);
        }
        Plane again = (Plane) Game.controlled;
        assertTrue("the stage restarted", again != plane);
        assertEquals(100, again.health);
        // the reload comes within a frame, which drifts the new plane 4 px up from y 2140
        assertTrue("back at the bottom of the map", again.posY >= Engine.toFixed(2130));
    }

    @Test
    public void insideThePushBandItIsPushedLeft() {
        // the type-6 trigger at y 1150 sets the band 1000..1150 once it is in view
        plane.posY = Engine.toFixed(1140);
        Host.frames(2);
        assertEquals(1, Game.pushForce);
        int x0 = plane.posX;
        Host.frames(10);
        // 10 frames and 20 px: the band at force 1 pushes 2 px a frame.
        assertEquals(x0 - Engine.toFixed(20), plane.posX);
    }

}
