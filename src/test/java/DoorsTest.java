import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Doors: a pair between camera zones, a level door, and the game state that refuses area doors.
 */
public class DoorsTest {

    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
    }

    @Before
    public void firstLevel() {
        Game.loadLevel(0, -1, -1, -1);
    }

    @Test
    public void doorPairCrossesTheWallAndSwapsTheCameraZone() {
        Actor a = Game.findActor(903);
        Actor b = Game.findActor(904);
        Actor upper = Game.findActor(901);
        Actor lower = Game.findActor(902);
        // in the middle of door A, above it, inside the upper zone
        Host.put(Game.hero, Engine.fromFixed(a.posX) + 20, Engine.fromFixed(a.posY) - 20, 0);
        Host.frames(1);
        assertSame(upper, Game.activeCameraZone);
        Engine.keysDown[2] = true;
        // At most 20 frames; the loop stops early once the hero's posY passes 40 px below door
        // A's.
        for (int i = 0; i < 20 && Game.hero.posY < a.posY + Engine.toFixed(40); i++) {
            Host.frames(1);
        }
        Engine.keysDown[2] = false;
        // lands on door B's lower edge, at the same offset across it, beyond the wall
        assertEquals(b.posX + Engine.toFixed(20), Game.hero.posX);
        assertEquals(b.posY + Engine.toFixed(30), Game.hero.posY);
        assertSame(lower, Game.activeCameraZone);
        // Leaving the upper zone clears its 0x10000 flag.
        assertEquals(0, upper.flags & 0x10000);
        // B does not send the hero straight back
        Host.hold(2, 4);
        assertTrue(Game.hero.posY > b.posY + Engine.toFixed(30));
    }

    @Test
    public void levelDoorLoadsTheSecondLevel() {
        Actor door = Game.findActor(905);
        Host.put(Game.hero, Engine.fromFixed(door.posX) + 20, Engine.fromFixed(door.posY) + 20, 0);
        Host.frames(1);
        assertEquals(1, Game.currentLevel);
        assertEquals(GameData.roomLevel2.length, Game.mapHeight);
        // assertSame shows the map rows are the level's own arrays.
        assertSame(GameData.roomLevel2[3], Game.map[3]);
        assertEquals(Engine.toFixed(100), Game.hero.posX);
        assertEquals(Engine.toFixed(60), Game.hero.posY);
        assertEquals(90, Game.hero.facing);
        assertEquals(5, Game.gameState);
    }

    @Test
    public void areaDoorIsRefusedInStateZeroAndOpensInStateFive() {
        Actor refused = Game.findActor(906);
        int x = Engine.fromFixed(refused.posX) + 20;
        int y = Engine.fromFixed(refused.posY) + 20;
        Host.put(Game.hero, x, y, 0);
        Host.frames(1);
        // Message 4 with the door's id as its parameter reports the refusal, and the hero keeps
        // the same x.
        assertEquals(4, Game.messageCode);
        assertEquals(906, Game.messageParam);
        assertEquals(Engine.toFixed(x), Game.hero.posX);
        // the second level runs in game state 5: its mode-1 door pair moves the hero
        Game.loadLevel(1, 170, 160, 0);
        Host.hold(4, 3);
        // Three frames into key 4 the pair has put the hero at x 300.
        assertEquals(Engine.toFixed(300), Game.hero.posX);
        assertTrue(Game.transitioning);
        int held = Game.hero.posX;
        // Five more frames inside the transition must leave posX unchanged.
        Host.hold(4, 5);
        assertEquals("play waits during the transition", held, Game.hero.posX);
        Host.hold(4, 10);
        assertFalse(Game.transitioning);
        assertTrue(Game.hero.posX > held);
    }

}
