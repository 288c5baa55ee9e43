import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots the game in MicroEmulator's headless host, as the emulator starts it, and presses keys. */
final class Phone {
    /**
     * Negative codes keep these keys apart from the positive character codes that type sends.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int BACK = -7;
    static final int CLEAR = -8;

    /** Starts the MIDlet with the attributes of the test jad; returns once a menu shows. */
    static void start(final String jad) throws Exception {
        // Tests share the JVM, so only the first call boots the emulator. Later calls ignore their
        // jad, reuse the running game and only wait for state 1.
        if (App.game == null) {
            final String path = Phone.class.getResource("/" + jad).getFile();
            Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--propertiesjad", path, "App"});
        }
        waitForState(1);
    }

    /** The first run: English, sound on, then the main menu. */
    static void toMainMenu() throws Exception {
        start("game.jad");
        press(FIRE, FIRE);
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, and returns even if the state never comes. It
     * then sleeps another 200 ms.
     */
    static void waitForState(final int state) throws InterruptedException {
        for (int i = 0; i < 100 && (App.game == null || Engine.state != state); ++i) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
    }

    /** Each key goes through the emulator's event queue, then three frames run. */
    static void press(final int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; ++i) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keys[i]);
            for (int frame = 0; frame < 3; ++frame) {
                final int time = App.frameTime;
                // Each frame waits for App.frameTime to change, at most 400 × 5 ms = 2 s, so a
                // stalled game slows the test instead of hanging it.
                for (int wait = 0; wait < 400 && App.frameTime == time; ++wait) {
                    Thread.sleep(5);
                }
            }
        }
    }

    /**
     * Digits go as character codes: '3' is sent as 51.
     */
    static void type(final String digits) throws InterruptedException {
        for (int i = 0; i < digits.length(); ++i) {
            press(digits.charAt(i));
        }
    }

    static String label(final int row) {
        return text(MenuScreen.items[row].label);
    }

    static String value(final int row) {
        return text(MenuScreen.items[row].value);
    }

    static String text(final int id) {
        // Throws NullPointerException before start has run. The Text goes back to the pool before
        // returning, under the same lock the tests hold.
        synchronized (App.game) {
            final Text text = Text.obtain();
            Text.appendById(id, text);
            final String s = text.toString();
            text.release();
            return s;
        }
    }

    /** The rows of the current menu, one a line. */
    static String rows() {
        final StringBuffer b = new StringBuffer();
        for (int i = 0; i < MenuScreen.itemCount; ++i) {
            b.append(label(i)).append(' ').append(value(i)).append('\n');
        }
        return b.toString();
    }
}
