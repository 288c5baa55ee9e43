import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/** Missing menu data, an unknown menu, a full item pool, an unhandled action, the menu stack. */
public class ErrorTest {
    @Test
    public void errorPaths() throws Exception {
        // The resource must be a plain file, not a jar entry, so that it can be renamed.
        final File data = new File(ErrorTest.class.getResource("/menus.bin").toURI());
        final File away = new File(data.getPath() + ".away");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        // Auto-flush makes each report appear in out as soon as it is printed.
        System.setOut(new PrintStream(out, true));
        // The finally block restores the file and stdout even when an assertion fails.
        assertTrue(data.renameTo(away));
        try {
            // Without menu data the error is reported and the game still starts.
            Phone.start("game.jad");
            assertTrue(out.toString().contains("Error 21: java.io.IOException"));
            Phone.press(Phone.FIRE);
            assertEquals(20, MenuScreen.currentMenu);
            // Holding the game's lock keeps the game thread away while the test works on the menu
            // stack.
            synchronized (App.game) {
                // Ten pushes are enough to overflow the stack.
                for (int i = 0; i < 10; ++i) {
                    MenuScreen.pushMenu(20, 0);
                }
                assertTrue(out.toString().contains("Menu stack is full."));
                MenuScreen.clearMenuStack();
                try {
                    MenuScreen.popMenu(new int[1]);
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    // reported first
                }
                assertTrue(out.toString().contains("Menu stack is empty"));
                MenuScreen.clearMenuStack();
                // No handler exists for action 99.
                MenuScreen.items[MenuScreen.selectedItem].action = 99;
                MenuScreen.selectCurrent();
                assertTrue(out.toString().contains("Error 99: java.lang.Exception: Unhandled Menu Action"));
            }
            // The main menu is not in the data: fatal error 29 stops the game.
            Phone.press(Phone.DOWN, Phone.FIRE);
            // The fatal error is set on the game thread, so the test gives that thread time to
            // reach it.
            Thread.sleep(300);
            assertEquals(29, App.fatalCode);
            App.fatalCode = 0;
            // A fifty-first item is fatal error 100.
            MenuScreen.itemCount = 48;
            try {
                MenuScreen.openTextPage((short)1);
                fail();
            }
            catch (Error e) {
                assertEquals(100, App.fatalCode);
            }
        }
        finally {
            away.renameTo(data);
            System.setOut(stdout);
        }
    }
}
