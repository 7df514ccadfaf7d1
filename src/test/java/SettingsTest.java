/*
 * Starts the MIDlet with difficulty 1 and edit mode set in the application properties, then checks
 * the scaled health values and the 20 px step per key press.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings in the application properties: difficulty 1 and the grid edit mode.
 */
public class SettingsTest {

    @BeforeClass
    public static void boot() throws Exception {
        Host.start("NATM-Difficulty: 1\nNATM-Edit: true\n");
    }

    /**
     * The row of EntryTable whose first column is kind gives its second column; no match gives -1.
     */
    static int tableHealth(int kind) {
        for (int i = 0; i < EntryTable.entries.length; i++) {
            if (EntryTable.entries[i][0] == kind) {
                return EntryTable.entries[i][1];
            }
        }
        return -1;
    }

    @Test
    public void difficultyOneScalesHealth() {
        // Integer maths: a table value of 100 gives the hero 60 and a kind-16 enemy 150.
        assertEquals(tableHealth(1) * 3 / 5, Game.hero.health);
        Actor enemy = Game.create(16);
        enemy.kind = 16;
        enemy.attributes = new short[12];
        enemy.sprite = Game.sprites[2];
        enemy.initState();
        assertEquals(tableHealth(16) * 3 / 2, ((CombatUnit) enemy).health);
    }

    @Test
    public void editModeMovesTwentyPixelsAPress() {
        int x = Game.hero.posX;
        Host.hold(4, 1);
        assertEquals(x + Engine.toFixed(20), Game.hero.posX);
    }

}
