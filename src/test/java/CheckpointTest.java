import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The checkpoint room: the save at the trigger, death, and the respawn from the save.
 */
public class CheckpointTest {

    @BeforeClass
    public static void boot() throws Exception {
        Host.start();
    }

    @Test
    public void deathReturnsToTheSavedCheckpoint() {
        Actor trigger = Game.findActor(801);
        // Positions below are offsets from this room top, 100 px above the checkpoint trigger.
        int roomTop = Engine.fromFixed(trigger.posY) - 100;
        PlayerCharacter hero = Game.hero;
        // in cutscene trigger 805 (its script holds play 1500 ms), next to pick-up 802, then in
        // checkpoint trigger 801
        Host.put(hero, 250, roomTop + 75, 90);
        // 50 frames give the cutscene script its hold before the hero steps into the checkpoint.
        Host.frames(50);
        Host.put(hero, 250, roomTop + 110, 90);
        Host.frames(1);
        // Entering the checkpoint trigger saves the current checkpoint.
        assertEquals(Game.currentCheckpoint, Game.savedCheckpoint);
        int x = hero.posX;
        int y = hero.posY;
        int count = Game.collectibleCount;
        // The one collectible is pick-up 802, taken before the save.
        assertEquals(1, count);
        Actor after = Game.findActor(803);
        int ax = after.posX;
        int ay = after.posY;
        // after the save: pick-up 803 is collected
        Host.hold(2, 30);
        assertEquals(count + 1, Game.collectibleCount);

        // A 1000-point hit kills the hero; states 20 to 22 are dying.
        hero.onMessage(trigger, 0, hero.posX, hero.posY, 1000);
        Host.frames(10);
        assertTrue(hero.state >= 20 && hero.state <= 22);
        Host.frames(80);

        // Respawn builds a new hero, so older references go stale.
        PlayerCharacter back = Game.hero;
        assertTrue(back != hero);
        assertEquals(x, back.posX);
        assertEquals(y, back.posY);
        assertTrue(back.health > 0);
        // The count and pick-up 803, with its flag and position, go back to how they were at the
        // save.
        assertEquals(count, Game.collectibleCount);
        after = Game.findActor(803);
        assertTrue((after.flags & 0x10000) != 0);
        assertEquals(ax, after.posX);
        assertEquals(ay, after.posY);
        // pick-up 802 and the cutscene trigger, used before the save, stay used
        Host.frames(10);
        assertEquals(0, Game.findActor(802).flags & 0x10000);
        assertEquals(0, Game.findActor(805).flags & 0x10000);
        assertEquals(count, Game.collectibleCount);
        assertEquals(y, back.posY);
    }

}
