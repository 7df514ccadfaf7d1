/*
 * Checks the hero's walking in level 0's start room, then resume, pause and destroy, all on the
 * one MIDlet started for the class. NAME_ASCENDING runs tests in method-name order, and nothing
 * reloads the level between them, so a test that does not place the hero starts where the previous
 * one left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Start, walk, the wall, pause, resume and quit; quitting runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {

    /**
     * Kept so the lifecycle test can call the MIDlet's own startApp, pauseApp and destroyApp.
     */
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
        // the wall block starts at x 280; the hero's box reaches 11 px to its right. Held against
        // it, the hero stays on the ground: no climb or hop at the block
        Engine.keysDown[4] = true;
        // 120 frames, 4.8 s, of pushing right, checking every frame that posZ stays 0.
        for (int i = 0; i < 120; i++) {
            Host.frames(1);
            assertEquals("on the ground, frame " + i, 0, hero.posZ);
        }
        Engine.keysDown[4] = false;
        // Hero x plus its 11 px reach must end between 270 and 280, at the block but not inside
        // it.
        assertTrue("stopped at the wall", Engine.fromFixed(hero.posX) + 11 <= 280);
        assertTrue("reached the wall", Engine.fromFixed(hero.posX) + 11 >= 270);
    }

    @Test
    public void aKeyPressedRightAfterAWalkAnswersAtOnce() {
        PlayerCharacter hero = Game.hero;
        Host.put(hero, 130, 110, 0);
        Host.hold(4, 10);
        Host.frames(1);
        // Ten frames right and one free frame leave the hero in stopping state 104, where a new
        // key must still act within two frames.
        assertEquals("stopping", 104, hero.state);
        int y = hero.posY;
        Host.hold(2, 2);
        assertTrue("walks down within two frames", hero.posY > y);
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

    /**
     * Distance walked down in n frames from (x, y) pixels.
     */
    static int walkDown(int x, int y, int n) {
        // Returns the fixed-point distance moved down; both slope calls use 8 frames from a reset
        // state, so only the ground differs.
        PlayerCharacter hero = Game.hero;
        hero.setPosition(Engine.toFixed(x), Engine.toFixed(y), 0);
        hero.resetTo(0);
        hero.facing = 90;
        Host.hold(2, n);
        return hero.posY - Engine.toFixed(y);
    }

    @Test
    public void slopeSlowsTheWalkDown() {
        // tiles 20 cover columns 3..7, rows 10..12 of the start room
        int onSlope = walkDown(110, 205, 8);
        int onFloor = walkDown(190, 25, 8);
        assertTrue(onSlope > 0);
        assertTrue("slower on the slope", onSlope < onFloor);
    }

    @Test
    public void lifecycleResumePauseAndQuit() throws Exception {
        PlayerCharacter hero = Game.hero;
        int frames = Engine.frameCounter;
        // startApp lets frames run again, counted during the 300 ms sleep; after pauseApp the
        // counter and hero stay put for 200 ms.
        midlet.startApp();
        Thread.sleep(300);
        assertTrue("frames run after resume", Engine.frameCounter > frames);
        midlet.pauseApp();
        frames = Engine.frameCounter;
        int x = hero.posX;
        Thread.sleep(200);
        assertEquals("no frames while paused", frames, Engine.frameCounter);
        assertTrue(Game.hero == hero);
        assertEquals(x, hero.posX);
        // destroyApp(true) ends the MIDlet, so the bridge no longer returns it as current.
        midlet.destroyApp(true);
        assertTrue("the MIDlet has ended", MIDletBridge.getCurrentMIDlet() != midlet);
    }

}
