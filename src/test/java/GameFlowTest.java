import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** New game, play, level end, the saved game, game end, high scores and quitting. */
public class GameFlowTest {
    /**
     * The timeout ends the run if a waitForState never returns.
     */
    @Test(timeout = 90000)
    public void newGameToTheEnd() throws Exception {
        Phone.toMainMenu();
        assertFalse(App.game.savedGame.exists());
        // New game, then Normal: the first chapter's briefing with its objectives.
        Phone.press(Phone.FIRE);
        assertEquals(16, MenuScreen.currentMenu);
        Phone.press(Phone.DOWN, Phone.FIRE);
        // The DOWN press chose difficulty 2, Normal.
        assertEquals(2, World.difficulty);
        assertEquals(100, Player.stats.get(1));
        assertEquals(1, MenuScreen.currentMenu);
        assertEquals("The Harbour", Phone.label(0));
        assertEquals("Defeat the dock gangs", Phone.label(1) + " " + Phone.label(2));
        assertEquals(0x1001, MenuScreen.items[1].flags);
        assertTrue(Phone.rows().contains("Done: 0/20"));
        // Select starts the chapter and writes the checkpoint.
        Phone.press(Phone.FIRE);
        assertEquals(3, Engine.state);
        assertTrue(App.game.savedGame.exists());
        // Finishing it (cheat 3366 in the pause menu) shows the level stats, then chapter 2.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(28, MenuScreen.currentMenu);
        // In the pause menu, 3366 finishes the chapter and opens the stats menu, 31.
        Phone.type("3366");
        assertEquals(31, MenuScreen.currentMenu);
        assertEquals("The Harbour", Phone.label(3));
        Phone.press(Phone.BACK);
        assertEquals(2, Engine.chapter);
        assertEquals(1, MenuScreen.currentMenu);
        assertEquals("The Old Town", Phone.label(0));
        Phone.press(Phone.FIRE);
        // Skip chapter in the debug menu counts all its objectives as done.
        Phone.press(Phone.SOFT_LEFT);
        Phone.type("3666");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(31, MenuScreen.currentMenu);
        // Chapter 2 is skipped, so its score counts all 5 of its objectives.
        assertEquals(5, Player.chapterScores()[2]);
        Phone.press(Phone.BACK);
        assertEquals(3, Engine.chapter);
        // A new start finds the checkpoint of chapter 2: Continue and Load game resume it.
        synchronized (App.game) {
            // Chapter 0 and state 0 restart the game as a fresh start would; the lock keeps the
            // game thread out while both are set.
            Engine.chapter = 0;
            Engine.setState(0);
        }
        Phone.waitForState(1);
        Phone.press(Phone.FIRE);
        assertEquals(3, MenuScreen.currentMenu);
        assertEquals("Continue", Phone.label(MenuScreen.selectedItem));
        // Bit 0x8000 is clear on Continue's row once a checkpoint exists.
        assertEquals(0, MenuScreen.items[2].flags & 0x8000);
        // A key pressed while Continue loads, as the game thread runs it: the loader waits for a
        // paint, which must not wait for the key.
        synchronized (App.game) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.UP);
            // The sleep gives the key event time to be queued before Continue runs on this thread.
            Thread.sleep(200);
            MenuScreen.selectCurrent();
            Engine.update();
        }
        Phone.waitForState(3);
        assertEquals(2, Engine.chapter);
        assertTrue(Engine.levelLoaded);
        quitToMainMenu();
        // Two DOWN presses move to Load game.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForState(3);
        assertEquals(2, Engine.chapter);
        // Restart from the checkpoint in the pause menu.
        synchronized (App.game) {
            // Kills are set under the lock so the game thread cannot change them first; the
            // restart must zero them.
            World.enemiesKilled = 7;
        }
        // Row 3 of the pause menu opens the restart prompt, 48.
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(48, MenuScreen.currentMenu);
        Phone.press(Phone.FIRE);
        Phone.waitForState(3);
        assertEquals(0, World.enemiesKilled);
        // The last chapter: final objectives, rank, high score, then the title and main menu.
        Phone.press(Phone.SOFT_LEFT);
        Phone.type("3666");
        // In the chapter list, UP wraps from the first chapter to the last, chapter 5.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
        Phone.waitForState(3);
        assertEquals(5, Engine.chapter);
        assertTrue(World.isFinalLevel());
        // The level select gave a fresh kit; the stand-in play screen kills nobody.
        Player.enemiesKilled = 120;
        Phone.press(Phone.SOFT_LEFT);
        Phone.type("3366");
        assertEquals(1, MenuScreen.currentMenu);
        assertEquals("The Summit", Phone.label(0));
        Phone.press(Phone.FIRE);
        assertEquals(18, MenuScreen.currentMenu);
        Phone.press(Phone.FIRE);
        assertEquals(55, MenuScreen.currentMenu);
        // This score is the top entry, filed under the name "YOU".
        assertEquals(Player.score(), Engine.highScores[0]);
        assertEquals("YOU", new String(Engine.highScoreNames, 0, 3));
        Phone.press(Phone.FIRE);
        assertEquals(3, MenuScreen.currentMenu);
        assertFalse(Engine.levelLoaded);
        assertNotNull(MenuScreen.titleImage);
        // The debug menu's chapter 4, after a transition, writes its checkpoint.
        Phone.type("3666");
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(4, Engine.state);
        Phone.waitForState(3);
        assertEquals(4, Engine.chapter);
        // Game over: loading the last save brings the checkpoint back.
        final int gold = Player.gold;
        Player.gold = gold + 1;
        gameOver(1);
        assertEquals(51, MenuScreen.currentMenu);
        Phone.press(Phone.FIRE);
        Phone.waitForState(3);
        assertEquals(gold, Player.gold);
        // Exiting without saving leaves the checkpoint as it was for Continue.
        Player.gold = gold + 1;
        gameOver(3);
        assertEquals(52, MenuScreen.currentMenu);
        Phone.press(Phone.FIRE);
        Phone.waitForState(1);
        assertEquals(3, MenuScreen.currentMenu);
        Phone.press(Phone.FIRE);
        Phone.waitForState(3);
        assertEquals(gold, Player.gold);
        // Starting over goes through the new-game prompt to chapter 1.
        gameOver(2);
        assertEquals(15, MenuScreen.currentMenu);
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(14, MenuScreen.currentMenu);
        Phone.press(Phone.UP, Phone.FIRE, Phone.FIRE);
        assertEquals(1, MenuScreen.currentMenu);
        assertEquals(1, Engine.chapter);
    }

    /** Opens the game-over menu from the debug menu's last row and selects row. */
    private static void gameOver(final int row) throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.type("3666");
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(50, MenuScreen.currentMenu);
        for (int i = 1; i < row; ++i) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    private static void quitToMainMenu() throws Exception {
        // From the pause menu's row 1, two UP presses wrap to its quit row.
        Phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(49, MenuScreen.currentMenu);
        assertEquals("Quit to main menu", Phone.label(MenuScreen.selectedItem));
        Phone.press(Phone.FIRE);
        Phone.waitForState(1);
        assertEquals(3, MenuScreen.currentMenu);
    }
}
