import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheats and every row of the debug menu. */
public class DebugTest {
    @Test
    public void cheatsAndDebugMenu() throws Exception {
        Phone.toMainMenu();
        // Typing 3666 in the main menu opens the debug menu, 63.
        Phone.type("3666");
        assertEquals(63, MenuScreen.currentMenu);
        // Each toggle flips its flag and shows it at once; detail and trace cycle.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // Rows 6 to 22 must each show a changed value right after FIRE.
        for (int row = 6; row <= 22; ++row) {
            assertEquals(row, MenuScreen.selectedItem);
            final String before = Phone.value(row);
            Phone.press(Phone.FIRE);
            assertFalse(before.equals(Phone.value(row)));
            Phone.press(Phone.DOWN);
        }
        assertTrue(Player.infiniteAmmo && ItemData.showHitboxes && World.showMap && Player.noClip && Player.oneHitKill);
        assertTrue(Engine.showFrameRate && Engine.godMode && Config.showFps && Config.showMemory && Config.showCollisions);
        assertTrue(Config.showPaths && Config.freezeEnemies && Engine.showSpawns && Config.fastForward && Config.showTriggers);
        assertEquals(9, Engine.detailLevel);
        assertEquals("All", Phone.value(22));
        // The loop ends on row 23, so UP returns to row 22; three presses cycle its value from
        // "All" to "TCP".
        Phone.press(Phone.UP, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals("TCP", Phone.value(22));
        // Memory figures are measured.
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(65, MenuScreen.currentMenu);
        for (int row = 1; row <= 12; ++row) {
            // The row label is the failure message, so a failure names the row that read zero.
            assertFalse(Phone.label(row), Phone.value(row).startsWith("0"));
        }
        // Give all and spawn.
        Phone.press(Phone.BACK, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(500, Player.gold);
        assertEquals(1, World.spawned);
        // A crash test thread dies on its own; the game goes on.
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        assertEquals(27, MenuScreen.selectedItem);
        Phone.press(Phone.FIRE);
        assertEquals(63, MenuScreen.currentMenu);
        // The notice shows over the play screen.
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(3, Engine.state);
        // In a chapter: 1666 restarts it from a new checkpoint.
        Phone.press(Phone.SOFT_LEFT);
        Phone.type("3666");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, Engine.chapter);
        World.enemiesKilled = 5;
        Phone.press(Phone.SOFT_LEFT);
        // 1666 resets the chapter's counts, raises the save count to 1 and writes the checkpoint.
        Phone.type("1666");
        assertEquals(0, World.enemiesKilled);
        assertEquals(1, Player.saves);
        assertTrue(App.game.savedGame.exists());
    }
}
