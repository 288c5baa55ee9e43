/*
 * Keeps one message as a String with a countdown in milliseconds, which Engine.update shortens by
 * each frame's delta. While the message is set, paint wraps it to wideTextWidth and centres it at
 * y 56. icons is set by GameLoader.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The message line over the play screen, and the HUD icon strip. */
public final class Hud {
    public static Image icons;
    private static String message;
    private static int time;

    public static final void showMessage(final Text text, final int seconds) {
        Hud.message = text.toString();
        // A 2-second message gets 2000 ms; 0 seconds leaves it up until it is replaced.
        Hud.time = seconds * 1000;
    }

    public static final void showMessage(final short bank, final short id) {
        final Text text = Text.obtain();
        Text.load(bank, id, text);
        showMessage(text, 3);
        text.release();
    }

    static final void update(final int delta) {
        // Only a running countdown can expire the message, and it is cleared on the frame its time
        // reaches zero or below.
        if (Hud.time > 0 && (Hud.time -= delta) <= 0) {
            Hud.message = null;
        }
    }

    static final void paint(final Painter painter) {
        if (Hud.message != null) {
            final Text text = Text.obtain();
            text.append(Hud.message);
            text.wrap(Engine.wideTextWidth);
            painter.drawTextRange(text, Engine.centerX, 56, 12, Graphics.HCENTER, 0, text.length);
            text.release();
        }
    }
}
