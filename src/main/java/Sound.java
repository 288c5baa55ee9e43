/*
 * Holds the sound and vibration switches and plays sound effects from the wav byte arrays in data.
 * play returns early when sound is off or the effect is not loaded. Otherwise it closes any player
 * still running and builds a new MMAPI player from the bytes.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

/** Sound and vibration settings, and sound effects played through MMAPI. */
public final class Sound {
    // Loaded by GameLoader for the part in play.
    public static final byte[][] data = new byte[9][];
    /**
     * Both switches start on.
     */
    private static boolean soundOn = true;
    private static boolean vibrationOn = true;
    private static javax.microedition.media.Player player;

    public static final boolean isSoundEnabled() {
        return Sound.soundOn;
    }

    public static final void setSoundEnabled(final boolean on) {
        Sound.soundOn = on;
    }

    public static final boolean isVibrationEnabled() {
        return Sound.vibrationOn;
    }

    public static final void setVibrationEnabled(final boolean on) {
        Sound.vibrationOn = on;
    }

    public static final void play(final int id) {
        play(id, 1);
    }

    public static final void play(final int id, final int loops) {
        // An effect that is not loaded is skipped without error.
        if (!Sound.soundOn || Sound.data[id] == null) {
            return;
        }
        // Only one player exists at a time, so the previous effect is cut off before the next one
        // starts.
        stop();
        try {
            Sound.player = Manager.createPlayer(new ByteArrayInputStream(Sound.data[id]), "audio/x-wav");
            // A count of 1 plays the effect once, which is what play(id) passes; MMAPI takes -1 as
            // looping forever.
            Sound.player.setLoopCount(loops);
            Sound.player.start();
        }
        catch (Exception e) {
            App.reportError(e, 40);
        }
    }

    public static final void stop() {
        if (Sound.player != null) {
            // The field is cleared so that stop can safely be called again.
            Sound.player.close();
            Sound.player = null;
        }
    }
}
