import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start, walk, the wall, the slope pace, pause and resume.
 */
public class WalkTest {

    static GloftNATM midlet;

    @BeforeClass
    public static void boot() throws Exception {
        midlet = Host.start();
    }

    @Test
    public void heroWalksUntilTheWallStopsIt() {
        PlayerCharacter hero = Game.hero;
        assertTrue(Game.controlled == hero);
        int x0 = hero.posX;
        int y0 = hero.posY;
        Host.hold(4, 10);
        assertTrue("moved right", hero.posX > x0);
        assertEquals(y0, hero.posY);
        // the wall block starts at x 280; the hero's box reaches 11 px to its right
        Host.hold(4, 60);
        assertTrue("stopped at the wall", Engine.fromFixed(hero.posX) + 11 <= 280);
        assertTrue("reached the wall", Engine.fromFixed(hero.posX) + 11 >= 270);
    }

    @Test
    public void keypadDiagonalWalksBothWays() {
        PlayerCharacter hero = Game.hero;
        hero.setPosition(Engine.toFixed(130), Engine.toFixed(110), 0);
        hero.resetTo(0);
        Host.frames(2);
        int x0 = hero.posX;
        int y0 = hero.posY;
        // game key 15 is keypad 9: down-right
        Host.hold(15, 10);
        assertTrue(hero.posX > x0);
        assertTrue(hero.posY > y0);
    }

    @Test
    public void pauseAndResumeKeepTheHero() throws Exception {
        PlayerCharacter hero = Game.hero;
        int x = hero.posX;
        midlet.startApp();
        midlet.pauseApp();
        assertTrue(Game.hero == hero);
        assertEquals(x, hero.posX);
    }

}
