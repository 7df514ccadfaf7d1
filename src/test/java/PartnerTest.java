/*
 * Tests handing control between hero and partner in the partner room, whose top comes from actor
 * 602's attribute 3. No level reload runs between tests, so the later ones take control directly
 * with Game.handOff(partner, true, 0).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The switch key hands control to the partner, whose own moves then run while the hero waits.
 */
public class PartnerTest {

    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
    }

    /**
     * The top of the partner room, from its type-12 trigger placed at y 20.
     */
    static int top() {
        // The trigger sits 20 px below the room's top, so an attribute of 500 gives a top of 480.
        return Game.findActor(602).attributes[3] - 20;
    }

    @Test
    public void switchKeyHandsControlToThePartnerAndBack() {
        PlayerCharacter hero = Game.hero;
        PlayerCharacter partner = Game.partner;
        Host.put(hero, 240, top() + 100, 90);
        Host.frames(2);
        Engine.keysLatched[16] = true;
        Host.frames(1);
        assertTrue("partner controlled", Game.controlled == partner);
        int hx = hero.posX;
        int hy = hero.posY;
        int py = partner.posY;
        // Ten frames of key 2 must move the partner down while the hero's position stays exactly
        // as before.
        Host.hold(2, 10);
        assertTrue("partner walked", partner.posY > py);
        assertEquals(hx, hero.posX);
        assertEquals(hy, hero.posY);
        Host.frames(10);
        Engine.keysLatched[16] = true;
        Host.frames(1);
        assertTrue("hero controlled again", Game.controlled == hero);
    }

    @Test
    public void partnerRidesTheElevatorToItsTopFloor() {
        PlayerCharacter partner = Game.partner;
        Actor lift = Game.findActor(608);
        Game.handOff(partner, true, 0);
        Host.put(partner, 300, top() + 290, 90);
        // boards while the elevator waits at the bottom
        for (int i = 0; i < 300 && !(lift.state == 103 && lift.posZ == 0); i++) {
            Host.frames(1);
        }
        Host.hold(1, 6);
        assertTrue("on the elevator", partner.linkedActor == lift);
        for (int i = 0; i < 100 && lift.posZ < Engine.toFixed(40); i++) {
            Host.frames(1);
        }
        // One frame after the lift reaches 40 px, the partner's height matches it.
        Host.frames(1);
        assertEquals(Engine.toFixed(40), partner.posZ);
        assertTrue(partner.linkedActor == lift);
    }

    @Test
    public void partnerJumpsOffThePoleWithKey5() {
        PlayerCharacter partner = Game.partner;
        Game.handOff(partner, true, 0);
        Host.put(partner, 60, top() + 40, 90);
        Engine.keysDown[2] = true;
        // Key 2 is held up to 20 frames until the partner is in pole state 101; key 5 must then
        // move it to state 51 or 52.
        for (int i = 0; i < 20 && partner.state != 101; i++) {
            Host.frames(1);
        }
        Engine.keysDown[2] = false;
        assertEquals(101, partner.state);
        Host.hold(5, 8);
        assertTrue("left the pole", partner.state == 51 || partner.state == 52);
    }
}
