import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start on a first run, and moving through the menus. */
public class StartTest {
    @Test
    public void startAndNavigation() throws Exception {
        Phone.start("game.jad");
        // The language list opens over the sound prompt, with no back row.
        assertEquals(19, MenuScreen.currentMenu);
        assertEquals(20, MenuScreen.peekMenu());
        assertEquals("English", Phone.label(0));
        Phone.press(Phone.FIRE);
        assertEquals(20, MenuScreen.currentMenu);
        assertEquals("Yes", Phone.label(MenuScreen.selectedItem));
        Phone.press(Phone.FIRE);
        assertEquals(3, MenuScreen.currentMenu);
        assertTrue(Sound.isSoundEnabled());
        // Row 0 is blank without a saved game, and Load game is hidden.
        assertEquals("New game", Phone.label(MenuScreen.selectedItem));
        // Up from New game wraps to the last row.
        Phone.press(Phone.UP);
        assertEquals("Exit", Phone.label(MenuScreen.selectedItem));
        // Two Downs from Exit wrap past the blank row 0 to New game, then Options.
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals("Options", Phone.label(MenuScreen.selectedItem));
        // Select opens the submenu; Back returns to the parent with its cursor.
        Phone.press(Phone.FIRE);
        assertEquals(17, MenuScreen.currentMenu);
        Phone.press(Phone.BACK);
        assertEquals(3, MenuScreen.currentMenu);
        assertEquals("Options", Phone.label(MenuScreen.selectedItem));
        // Clear on the main menu asks whether to quit.
        Phone.press(Phone.CLEAR);
        assertEquals(13, MenuScreen.currentMenu);
        assertEquals("Exit the game?", Phone.label(0));
        assertEquals("No", Phone.label(MenuScreen.selectedItem));
        Phone.press(Phone.FIRE);
        assertEquals(3, MenuScreen.currentMenu);
        // Right pages down a long menu, left pages back up.
        Phone.type("3666");
        assertEquals(63, MenuScreen.currentMenu);
        // Kept to show that Right moves the view, not only the cursor.
        final int rows = MenuScreen.scrollOffset;
        Phone.press(Phone.RIGHT);
        assertTrue(MenuScreen.selectedItem > 10);
        assertTrue(MenuScreen.scrollOffset > rows);
        // Two Lefts bring the cursor back to row 0 from past row 10.
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(0, MenuScreen.selectedItem);
    }
}
