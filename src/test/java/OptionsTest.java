import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options, help pages, About and Exit from the main menu. */
public class OptionsTest {
    @Test
    public void optionsHelpAboutExit() throws Exception {
        Phone.toMainMenu();
        // Row 1 of the main menu opens Options, 17.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(17, MenuScreen.currentMenu);
        assertEquals("Vibration On", Phone.label(1) + " " + Phone.value(1));
        // Vibration and sound toggle, and show it at once.
        Phone.press(Phone.FIRE);
        assertEquals("Off", Phone.value(1));
        assertFalse(Sound.isVibrationEnabled());
        // FIRE turns vibration back on; DOWN and FIRE then turn sound off.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertTrue(Sound.isVibrationEnabled());
        assertFalse(Sound.isSoundEnabled());
        assertEquals("Off", Phone.value(2));
        Phone.press(Phone.FIRE);
        assertEquals("On", Phone.value(2));
        // The language list has a back row here; French is the third language.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(19, MenuScreen.currentMenu);
        assertEquals("Back", Phone.label(0).trim());
        assertEquals("Français", Phone.label(3));
        // Three DOWN presses from the back row reach row 3; because of that row, French is
        // language index 2.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, Text.language);
        assertEquals(17, MenuScreen.currentMenu);
        assertEquals("Français", Phone.value(3));
        // Labels are redrawn in the new language at once, and row 1 now matches text (5, 21).
        assertEquals(Phone.text(Text.id(5, 21)), Phone.label(1));
        assertEquals("Retour", Phone.label(4));
        // Leaving reports the change and saves it; the next start reads it back.
        Phone.press(Phone.BACK);
        assertEquals(3, MenuScreen.currentMenu);
        // Bit 0x1 of dirtyFlags is clear once leaving has saved the setting.
        assertEquals(0, Engine.dirtyFlags & 0x1);
        // Language is set to 0 before the restart, so reading back 2 proves the start loaded the
        // saved setting.
        Text.language = 0;
        synchronized (App.game) {
            Engine.setState(0);
        }
        Phone.waitForState(1);
        assertEquals(2, Text.language);
        assertEquals(20, MenuScreen.currentMenu);
        Phone.press(Phone.FIRE);
        // Help: the first topic's page, its heading centred, paged by the keys.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(4, MenuScreen.currentMenu);
        Phone.press(Phone.FIRE);
        assertEquals(9, MenuScreen.currentMenu);
        assertEquals(0x4A, MenuScreen.items[0].flags);
        for (int i = 1; i < MenuScreen.itemCount; ++i) {
            // Wrapped help lines never exceed Engine.textWidth.
            assertTrue(Phone.label(i).length() <= Engine.textWidth);
        }
        Phone.press(Phone.BACK, Phone.BACK);
        // About shows the version from the descriptor.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(8, MenuScreen.currentMenu);
        assertEquals("1.0.0", Phone.label(3));
        Phone.press(Phone.BACK, Phone.DOWN, Phone.FIRE);
        // Exit asks first; No returns, Yes ends the MIDlet and its loop.
        assertEquals(13, MenuScreen.currentMenu);
        Phone.press(Phone.FIRE);
        assertEquals(3, MenuScreen.currentMenu);
        // FIRE opens the exit prompt again, UP selects Yes and FIRE confirms it.
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        final int frame = App.frameTime;
        Thread.sleep(300);
        // An unchanged frameTime after 300 ms shows that the game loop has stopped.
        assertEquals(frame, App.frameTime);
    }
}
