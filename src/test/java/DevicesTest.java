/*
 * Drives the devices room of level 0 through Host, reloading the level before each test so lever,
 * bridge, quest and script state start fresh. Each test places the hero with Host.put, runs 40 ms
 * frames with held or latched game keys, and checks actor states, pixel positions, health, quest
 * values or the script id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lever and its timed bridge, the quest, and a cutscene trigger, in the devices room.
 */
public class DevicesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
    }

    @Before
    public void reload() {
        Game.loadLevel(0, -1, -1, -1);
        Host.frames(2);
    }

    static int y(Actor a) {
        return Engine.fromFixed(a.posY);
    }

    @Test
    public void leverOpensTheBridgeUntilItsTimeRunsOut() {
        PlayerCharacter hero = Game.hero;
        Actor lever = Game.findActor(701);
        Actor bridge = Game.findActor(703);
        // the bridge fills the gap x 60-120 of the wall whose top is 15 px above it
        int wallTop = y(bridge) - 15;
        Host.put(hero, 90, wallTop + 45, 270);
        Host.hold(1, 15);
        // y - 10 >= wallTop + 20 means the hero stayed at least 30 px below the wall's top.
        assertTrue("the closed bridge blocks", y(hero) - 10 >= wallTop + 20);

        // key 5 under the lever, once its 800 ms have passed
        Host.put(hero, Engine.fromFixed(lever.posX), y(lever) + 21, 270);
        Host.frames(20);
        // Latched, not held; one frame later the lever is at 162, and 20 more frames bring the
        // bridge to 102.
        Engine.keysLatched[5] = true;
        Host.frames(1);
        assertEquals(162, lever.state);
        Host.frames(20);
        assertEquals(102, bridge.state);

        Host.put(hero, 90, wallTop + 45, 270);
        Host.hold(1, 15);
        assertTrue("walked through the open bridge", y(hero) < wallTop);

        // 3 s open from when it opened, then 600 ms closing
        Host.frames(80);
        // Since the press, 20 + 15 + 80 = 115 frames, 4600 ms, have run, enough for 3 s open plus
        // 600 ms closing however early in the first 20 frames the bridge opened.
        assertEquals(101, bridge.state);
        assertEquals(161, lever.state);
        Host.put(hero, 90, wallTop + 45, 270);
        Host.hold(1, 15);
        assertTrue("closed again", y(hero) - 10 >= wallTop + 20);
    }

    @Test
    public void aLeverWithNoTargetSwitchesOnlyItself() {
        Actor lever = Game.findActor(701);
        Actor bridge = Game.findActor(703);
        int closed = bridge.state;
        // With attribute 7 at -1 the press still turns the lever to 162 while the bridge keeps the
        // state read before it.
        lever.attributes[7] = -1;
        Host.put(Game.hero, Engine.fromFixed(lever.posX), y(lever) + 21, 270);
        Host.frames(20);
        Engine.keysLatched[5] = true;
        Host.frames(20);
        assertEquals(162, lever.state);
        assertEquals(closed, bridge.state);
    }

    @Test
    public void collectingTheQuestPickUpsRunsTheQuestScript() {
        PlayerCharacter hero = Game.hero;
        Actor giver = Game.findActor(711);
        Actor reward = Game.findActor(715);
        Host.put(hero, Engine.fromFixed(giver.posX) + 40, y(giver) + 20, 90);
        Host.frames(2);
        assertEquals(0, Game.activeQuest);
        for (int id = 712; id <= 714; id++) {
            Actor p = Game.findActor(id);
            // Three pickups, each shown from the quest's start and collected by 10 frames standing
            // on it, leave quest value 3.
            assertTrue("shown by the quest's start", (p.flags & 0x10000) != 0);
            Host.put(hero, Engine.fromFixed(p.posX), y(p), 90);
            Host.frames(10);
            // the pointer, which leads to 712, removes itself there while the frame is drawn
            GloftNATM.engine.paint(Image.createImage(240, 320).getGraphics());
        }
        assertTrue("pointer gone", Game.pointerTarget == null);
        assertEquals(3, Game.questValue(0, 3));
        // The reward appears only once the hero is back at the giver, whose two frames end quest
        // 0.
        assertTrue((reward.flags & 0x10000) == 0);
        Host.put(hero, Engine.fromFixed(giver.posX) + 40, y(giver) + 20, 90);
        Host.frames(2);
        assertEquals(-1, Game.activeQuest);
        assertEquals(1, Game.questValue(0, 0));
        assertTrue("the done script showed the reward", (reward.flags & 0x10000) != 0);
    }

    @Test
    public void theBladeStrikesTheHeroWhoWalksIntoItsReach() {
        PlayerCharacter hero = Game.hero;
        Actor blade = Game.findActor(728);
        Host.put(hero, Engine.fromFixed(blade.posX) + 35, y(blade) - 40, 90);
        Host.hold(2, 6);
        int full = hero.health;
        // Waits at most 100 frames, 4 s, ending at the first frame that lowers health.
        for (int i = 0; i < 100 && hero.health == full; i++) {
            Host.frames(1);
        }
        assertTrue("struck", hero.health < full);
    }

    @Test
    public void cutsceneTriggerHoldsPlayThenGoesOn() {
        PlayerCharacter hero = Game.hero;
        Actor trigger = Game.findActor(729);
        Host.put(hero, Engine.fromFixed(trigger.posX) + 40, y(trigger) + 20, 90);
        Host.frames(1);
        assertEquals(15, Game.scriptId);
        int y0 = hero.posY;
        // Thirty frames of key 2 leave posY fixed while script 15 runs; ten more end it and the
        // hero then moves down.
        Host.hold(2, 30);
        assertEquals("play waits", y0, hero.posY);
        Host.hold(2, 10);
        assertEquals(-1, Game.scriptId);
        assertTrue("play goes on", hero.posY > y0);
    }

}
