import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the combat room (room 3): the combo beats a soldier beside or below the hero, the flyer's
 * dive at a hero on its row, the grace period after a hit, a swing that breaks a caught sky-drop,
 * the gun's aim, the boss (its phase at 70 %, one add at a time, its teleports kept in the room)
 * and the kill locks.
 */
public class CombatTest {

    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
    }

    /**
     * Every test starts from a fresh level. The static weapon index is set by the tests that need
     * it.
     */
    @Before
    public void reload() {
        Game.loadLevel(0, -1, -1, -1);
    }

    /**
     * What one combo blow takes from the soldier of a fresh level, struck from dx, dy pixels off it.
     */
    static int blowAtTheSoldier(int dx, int dy, int facing) {
        // Reloads each time, so every call strikes a soldier at full health.
        Game.loadLevel(0, -1, -1, -1);
        CombatUnit soldier = (CombatUnit) Game.findActor(501);
        Host.put(Game.hero, Engine.fromFixed(soldier.posX) + dx, Engine.fromFixed(soldier.posY) + dy, facing);
        Game.hero.health = Game.hero.maxHealth;
        Host.frames(2);
        int full = soldier.health;
        // A latched key counts as one press; within 3 frames the hero is in combo state 200 or
        // 201.
        Engine.keysLatched[5] = true;
        Host.frames(3);
        assertTrue("combo state", Game.hero.state == 200 || Game.hero.state == 201);
        return full - soldier.health;
    }

    @Test
    public void comboBeatsTheSoldier() {
        PlayerCharacter.grantWeapon(0);
        assertTrue("a soldier beside the hero", blowAtTheSoldier(-24, 0, 0) > 0);
        // 15 px above the soldier, since smaller y is higher.
        assertTrue("a soldier below the hero", blowAtTheSoldier(0, -15, 90) > 0);
        CombatUnit soldier = (CombatUnit) Game.findActor(501);
        int kills = Game.killCount;
        // Presses again every 8 frames and refills health, for at most 150 frames.
        for (int i = 0; i < 150 && soldier.state != 20; i++) {
            if (i % 8 == 0) {
                Engine.keysLatched[5] = true;
                Game.hero.health = Game.hero.maxHealth;
            }
            Host.frames(1);
        }
        assertEquals("soldier dying", 20, soldier.state);
        Host.frames(10);
        // The kill counts when the soldier leaves state 20, not when it enters it; flag 0x20000
        // marks it removed.
        assertEquals("kill counted on leaving 20", kills + 1, Game.killCount);
        assertTrue("removed", (soldier.flags & 0x20000) != 0);
    }

    @Test
    public void graceHoldsOffTheGunnersNextShots() {
        Actor gunner = Game.findActor(503);
        PlayerCharacter hero = Game.hero;
        // inside the gunner's rect, 100 px to its left
        Host.put(Game.hero, Engine.fromFixed(gunner.posX) - 100, Engine.fromFixed(gunner.posY), 0);
        hero.health = hero.maxHealth;
        hero.actionDelay = -1;
        int full = hero.health;
        int i = 0;
        while (hero.health == full && i++ < 100) {
            Host.frames(1);
        }
        // 4 and 12 are the gunner's firing states.
        assertTrue("gunner firing", gunner.state == 4 || gunner.state == 12);
        int hurt = hero.health;
        assertTrue("hurt", hurt < full);
        // shots every 5th frame keep coming; none hurts for 1500 ms
        Host.frames(30);
        assertEquals("grace", hurt, hero.health);
        i = 0;
        while (hero.health == hurt && i++ < 150) {
            Host.frames(1);
        }
        assertTrue("hurt again after the grace period", hero.health < hurt);
    }

    @Test
    public void theFlyerDivesAtAHeroStandingOnItsRowAndLands() {
        CombatUnit flyer = (CombatUnit) Game.findActor(502);
        Host.put(Game.hero, Engine.fromFixed(flyer.posX) - 30, Engine.fromFixed(flyer.posY), 0);
        boolean dived = false;
        boolean landed = false;
        // its dive reaches the hero's spot exactly, 76 px on at 4 px a frame
        for (int i = 0; i < 300; i++) {
            // Health is refilled every frame so the hero lives through 300 frames of attacks.
            Game.hero.health = Game.hero.maxHealth;
            Host.frames(1);
            dived |= flyer.state == 4;
            // Counts 143 as a landing only after a dive has been seen.
            landed |= dived && flyer.state == 143;
        }
        assertTrue("dived and landed", landed);
    }

    /**
     * The soldier, the flyer and the gunner die, and the kill locks fire.
     */
    static void beatTheRoomsEnemies() {
        for (int id = 501; id <= 503; id++) {
            CombatUnit e = (CombatUnit) Game.findActor(id);
            // A 1000-point hit kills each enemy; 40 frames let them finish dying and let the kill
            // locks react.
            e.actionDelay = -1;
            e.onMessage(Game.hero, 0, 0, 0, 1000);
        }
        Host.frames(40);
    }

    @Test
    public void bossChangesPhaseAt70PercentCallsOneAddAtATimeAndStaysInItsRoom() {
        CombatUnit boss = (CombatUnit) Game.findActor(504);
        // Stage -1 is asleep, and the boss stays out of the active list until the room's enemies
        // are gone.
        assertEquals("asleep", -1, boss.stage);
        assertTrue("waits for the room's enemies", !Game.activeActors.contains(boss));
        beatTheRoomsEnemies();
        assertTrue("no leader before the fight", Game.leader == null);
        Host.put(Game.hero, Engine.fromFixed(boss.posX), Engine.fromFixed(boss.posY), 180);
        Host.frames(5);
        assertEquals("awake in phase 1", 1, boss.stage);
        assertTrue("the boss leads from its waking", Game.leader == boss);
        Host.frames(20);
        // Takes 31 % of maximum health, rounded down; for example 200 loses 62 and drops to 138,
        // 69 %.
        boss.onMessage(Game.hero, 0, 0, 0, boss.maxHealth * 31 / 100);
        assertEquals(5, boss.state);
        int i = 0;
        while (boss.stage == 1 && i++ < 100) {
            Host.frames(1);
        }
        assertEquals("phase 2", 2, boss.stage);
        // phase 2 teleports near the hero, who stands by the room's bottom wall
        int top = boss.attributes[3] - 240;
        Host.put(Game.hero, 240, top + 285, 0);
        for (i = 0; i < 600; i++) {
            Game.hero.health = Game.hero.maxHealth;
            Host.frames(1);
            int adds = 0;
            for (int j = 0; j < Game.activeActors.size(); j++) {
                Actor a = (Actor) Game.activeActors.elementAt(j);
                // An add is a kind 16 actor with both the 0x80000000 and 0x10000 bits set.
                if (a.kind == 16 && (a.flags & 0x80010000) == 0x80010000) {
                    adds++;
                }
            }
            assertTrue("one add at a time", adds <= 1);
            int y = Engine.fromFixed(boss.posY) - top;
            assertTrue("in its room: " + y, y >= 0 && y < 320);
        }
    }

    @Test
    public void aSwingThatBreaksACaughtSkyDropLetsTheFramesGoOn() {
        CombatUnit soldier = (CombatUnit) Game.findActor(501);
        PlayerCharacter hero = Game.hero;
        Host.put(hero, Engine.fromFixed(soldier.posX) - 30, Engine.fromFixed(soldier.posY), 0);
        hero.health = hero.maxHealth;
        Host.frames(2);
        // the hero catches a sky-drop (state 143 holds a run-time kind 61); the soldier swings at him
        hero.resetTo(143);
        Host.frames(1);
        Actor drop = hero.linked;
        assertEquals(61, drop.kind);
        soldier.resetTo(4);
        for (int i = 0; i < 8 && hero.state == 143; i++) {
            // Keeps the swinging soldier 8 px to the hero's right, for at most 8 frames.
            soldier.setPosition(hero.posX + Engine.toFixed(8), hero.posY, 0);
            Host.frames(1);
        }
        assertTrue("hit out of the catch", hero.state != 143 && hero.health < hero.maxHealth);
        // The drop is removed one frame after the hit.
        Host.frames(1);
        assertTrue("the drop is gone", !Game.activeActors.contains(drop));
    }

    @Test
    public void theGunAimsAtABossUpAndToTheRight() {
        CombatUnit boss = (CombatUnit) Game.findActor(504);
        PlayerCharacter.grantWeapon(1);
        beatTheRoomsEnemies();
        // the hero outside the sleeping boss's box, facing right; the boss 100 px right and 60 up
        int x = Engine.fromFixed(boss.posX) + 120;
        int y = Engine.fromFixed(boss.posY) - 120;
        Host.put(Game.hero, x, y, 0);
        // Puts the boss 100 px right of the hero and 60 px up.
        boss.setPosition(Engine.toFixed(x + 100), Engine.toFixed(y - 60), 0);
        Host.frames(2);
        int full = boss.health;
        Engine.keysLatched[5] = true;
        Host.frames(30);
        // A gun hit takes health without waking the boss.
        assertEquals("asleep", -1, boss.stage);
        assertTrue("hit", boss.health < full);
    }

    @Test
    public void killLockFiresWhenItsEnemiesAreGone() {
        Actor lock = Game.findActor(508);
        Host.frames(2);
        assertTrue("closed", (lock.flags & 0x10000) != 0);
        beatTheRoomsEnemies();
        assertTrue("open", (lock.flags & 0x10000) == 0);
        // When the lock opens, gate 507 loses its 0x10000 flag.
        assertTrue("gate removed", (Game.findActor(507).flags & 0x10000) == 0);
        assertTrue("the boss is there", Game.activeActors.contains(Game.findActor(504)));
    }

}
