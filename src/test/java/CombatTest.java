import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The combo beats a soldier, the grace period after a hit, the boss's phase at 70 % and the kill
 * lock, in the combat room (room 3).
 */
public class CombatTest {

    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
    }

    @Before
    public void reload() {
        Game.loadLevel(0, -1, -1, -1);
    }

    @Test
    public void comboBeatsTheSoldier() {
        CombatUnit soldier = (CombatUnit) Game.findActor(501);
        PlayerCharacter.grantWeapon(0);
        // just below the soldier, facing up
        Host.put(Game.hero, Engine.fromFixed(soldier.posX), Engine.fromFixed(soldier.posY) + 16, 270);
        Game.hero.health = Game.hero.maxHealth;
        Host.frames(2);
        int kills = Game.killCount;
        int full = soldier.health;
        Engine.keysLatched[5] = true;
        Host.frames(3);
        assertTrue("combo state", Game.hero.state == 200 || Game.hero.state == 201);
        assertTrue("soldier hurt", soldier.health < full);
        for (int i = 0; i < 150 && soldier.state != 20; i++) {
            if (i % 8 == 0) {
                Engine.keysLatched[5] = true;
                Game.hero.health = Game.hero.maxHealth;
            }
            Host.frames(1);
        }
        assertEquals("soldier dying", 20, soldier.state);
        Host.frames(10);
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
    public void bossChangesPhaseAt70Percent() {
        CombatUnit boss = (CombatUnit) Game.findActor(504);
        assertTrue(Game.leader == boss);
        assertEquals("asleep", -1, boss.stage);
        Host.put(Game.hero, Engine.fromFixed(boss.posX), Engine.fromFixed(boss.posY), 180);
        Host.frames(5);
        assertEquals("awake in phase 1", 1, boss.stage);
        Host.frames(20);
        boss.onMessage(Game.hero, 0, 0, 0, boss.maxHealth * 31 / 100);
        assertEquals(5, boss.state);
        int i = 0;
        while (boss.stage == 1 && i++ < 100) {
            Host.frames(1);
        }
        assertEquals("phase 2", 2, boss.stage);
    }

    @Test
    public void killLockFiresWhenItsEnemiesAreGone() {
        Actor lock = Game.findActor(508);
        Host.frames(2);
        assertTrue("closed", (lock.flags & 0x10000) != 0);
        for (int id = 501; id <= 503; id++) {
            CombatUnit e = (CombatUnit) Game.findActor(id);
            e.actionDelay = -1;
            e.onMessage(Game.hero, 0, 0, 0, 1000);
        }
        Host.frames(40);
        assertTrue("open", (lock.flags & 0x10000) == 0);
        assertTrue("gate removed", (Game.findActor(507).flags & 0x10000) == 0);
    }

}
