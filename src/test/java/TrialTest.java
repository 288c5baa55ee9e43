import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A jad with Trial-Mode: true. */
public class TrialTest {
    @Test
    public void trialEndsAtTheFirstChaptersEnd() throws Exception {
        // A running game ignores the jad, so trial mode holds only if this jad booted it.
        Phone.start("trial.jad");
        assertTrue(Engine.trialMode);
        // Five Fires take the game from the first menu into state 3.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(3, Engine.state);
        // The restricted pause menu: rows disabled, Quit asks about the trial.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(28, MenuScreen.currentMenu);
        final int[] disabled = {1, 3, 4, 5, 9, 10};
        for (int i = 0; i < disabled.length; ++i) {
            assertEquals(4, MenuScreen.items[disabled[i]].flags);
        }
        // Row 11's param 57 makes Quit open menu 57, the trial question.
        assertEquals(57, MenuScreen.items[11].param);
        // Finishing the first chapter ends the trial.
        Phone.type("3366");
        assertTrue(Engine.trialOver);
        assertEquals(24, MenuScreen.currentMenu);
        Phone.press(Phone.FIRE);
        assertEquals(3, MenuScreen.currentMenu);
        // From then on the pause menu is 56.
        Phone.press(Phone.FIRE);
        // Play may take longer than three frames to start, so wait for state 3 before pausing.
        Phone.waitForState(3);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(56, MenuScreen.currentMenu);
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(57, MenuScreen.currentMenu);
        // Quit, Yes: the trial is over, and OK leads to the main menu.
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(24, MenuScreen.currentMenu);
        Phone.press(Phone.FIRE);
        assertEquals(3, MenuScreen.currentMenu);
    }
}
