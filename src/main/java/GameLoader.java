/*
 * Swaps one part's resources in. It frees the previous images and sounds, collects garbage, and
 * notes free memory. It then loads three image sheets, plus the title image for part 0, and three
 * sounds into fixed Sound.data slots. It records the memory figures in Config and finally moves
 * Engine to state 2 for the title, or state 4 when a transition is pending, otherwise 3.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/** Loads a part's images and sounds and enters it: part 0 is the title, parts 1-5 the chapters. */
public final class GameLoader {
    /**
     * Each entry is both the Sound.data slot and the file number, so 5 loads "/s5.wav".
     */
    private static final int[] sounds = {5, 6, 8};

    /** showLoading paints the loading screen between the steps. */
    public static final void load(final int part, final Text message, final boolean showLoading) {
        App.unloadImages();
        App.unloadSounds();
        System.gc();
        final int free = App.freeMemory();
        App.progress = 0;
        if (message != null) {
            Hud.showMessage(message, 2);
        }
        MenuScreen.iconSheet = image("/icons.png");
        Hud.icons = image("/hud.png");
        Engine.iconImage = image("/items.png");
        // Taken before the title image, so it covers only the three shared sheets.
        Config.spriteMemory = App.imageBytes;
        if (part == 0) {
            MenuScreen.titleImage = image("/title.png");
        }
        if (showLoading) {
            App.showProgress();
        }
        for (int i = 0; i < GameLoader.sounds.length; ++i) {
            try {
                final byte[] bytes = DataReader.readAll("/s" + GameLoader.sounds[i] + ".wav");
                Sound.data[GameLoader.sounds[i]] = bytes;
                App.soundBytes += bytes.length;
            }
            catch (IOException e) {
                // A missing sound is logged and its slot stays null; loading continues.
                App.reportError(e, 41);
            }
        }
        Config.audioMemory = App.soundBytes;
        // Clamped because free memory can rise during loading, which would otherwise give a
        // negative figure.
        Config.levelMemory = Math.max(0, free - App.freeMemory());
        if (part == 0) {
            Engine.setState(2);
        }
        else {
            Engine.setState(Engine.transitionTime > 0 ? 4 : 3);
        }
    }

    private static Image image(final String name) {
        try {
            final Image img = Image.createImage(name);
            ++App.imageCount;
            // Estimates 4 bytes a pixel, so a 32x32 sheet counts as 4096.
            App.imageBytes += img.getWidth() * img.getHeight() * 4;
            return img;
        }
        catch (IOException e) {
            // The image is logged and returned as null instead of stopping the load.
            App.reportError(e, 42);
            return null;
        }
    }
}
