/*
 * Runs the MIDlet lifecycle around one Game canvas, which is created on the first start and reused
 * after a pause. Each start shows the canvas and starts its frame thread, and a pause or destroy
 * stops it. The static fields hold the frame clock, memory figures and load counters, which the
 * loaders, Engine and the frame loop read and write. A fatal error records its code so the next
 * paint shows it and the frame loop stops.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game canvas and runs its frame loop on one thread. */
public final class App extends MIDlet {
    public static App instance;
    public static Game game;
    public static int frameTime;
    public static int lastFrameTime;
    public static int playTime;
    public static long startFreeMemory;
    public static long heapSize;
    public static int imageCount;
    // Kept by the image and sound loaders.
    public static int imageBytes;
    public static int soundBytes;
    public static int fatalCode;
    public static int progress;
    /**
     * Fixed once when the class loads; currentTime counts milliseconds from here.
     */
    private static final long startTime = System.currentTimeMillis();

    protected final void startApp() {
        // A second start after a pause only resumes the loop.
        if (App.game == null) {
            App.instance = this;
            // Collecting first means startFreeMemory measures the heap before any game data is
            // loaded.
            System.gc();
            App.startFreeMemory = Runtime.getRuntime().freeMemory();
            App.heapSize = Runtime.getRuntime().totalMemory();
            App.game = new Game();
        }
        Display.getDisplay(this).setCurrent(App.game);
        // Safe to call on every resume, because Game.start only makes a thread when none is
        // running.
        App.game.start();
    }

    protected final void pauseApp() {
        // Clears the thread reference, so the loop ends after its current frame.
        App.game.stop();
    }

    protected final void destroyApp(final boolean unconditional) {
        App.game.stop();
    }

    public final void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    public static final InputStream openResource(final String name) throws IOException {
        final InputStream in = App.class.getResourceAsStream(name);
        // getResourceAsStream gives null for a missing name; turning it into IOException lets
        // callers handle one kind of failure.
        if (in == null) {
            throw new IOException("Missing resource " + name);
        }
        return in;
    }

    /** Paints the loading screen once more, a step further. */
    public static final void showProgress() {
        ++App.progress;
        App.game.repaint();
        // Paints immediately even while the caller is busy loading on the game thread; each call
        // widens Engine's loading bar by 8 pixels.
        App.game.serviceRepaints();
    }

    public static final void reportError(final Throwable cause, final int code) {
        System.out.println("Error " + code + ": " + cause);
    }

    /** Shows the code on screen and stops the game: it does not return. */
    public static final void fatalError(final int code) {
        App.fatalCode = code;
        // With fatalCode set, Engine.paint draws only the error, and the run loop stops at its
        // next check.
        App.game.repaint();
        // The run loop catches this but skips reportError because fatalCode is already nonzero.
        throw new Error("Fatal error " + code);
    }

    public static final int currentTime() {
        return (int)(System.currentTimeMillis() - App.startTime);
    }

    public static final int freeMemory() {
        return (int)Runtime.getRuntime().freeMemory();
    }

    public static final int totalMemory() {
        return (int)Runtime.getRuntime().totalMemory();
    }

    public static final int imageMemory() {
        return App.imageBytes;
    }

    public static final int soundMemory() {
        return App.soundBytes;
    }

    public static final void unloadImages() {
        MenuScreen.iconSheet = null;
        Hud.icons = null;
        Engine.iconImage = null;
        // Zeroing the counters lets GameLoader's sums start again from nothing.
        App.imageCount = 0;
        App.imageBytes = 0;
        Config.spriteMemory = 0;
    }

    public static final void unloadSounds() {
        // Playback stops before its data is dropped.
        Sound.stop();
        for (int i = 0; i < Sound.data.length; ++i) {
            Sound.data[i] = null;
        }
        App.soundBytes = 0;
        Config.audioMemory = 0;
    }
}
