/*
 * A full-screen canvas that runs its own frame thread. Each pass adds play time while state 3 is
 * unpaused. Then, holding the canvas lock, it feeds queued keys to Engine.keyPressed and runs
 * Engine.update. It then paints synchronously and sleeps out the rest of a 50 ms frame. Key events
 * arrive on the event thread and wait in a small queue guarded by its own lock. The options record
 * "options", record 1, is written by saveOptions in the exact order that loadOptions reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/** The game's canvas: runs Engine.update and a repaint about 20 times a second. */
public final class Game extends Canvas implements Runnable {
    public final SavedGame savedGame = new SavedGame();
    private final Painter painter = new Painter();
    private Thread thread;
    // Keys wait here for the game thread, so the event thread never waits for a frame.
    private final int[] keys = new int[8];
    private int keyCount;

    public Game() {
        this.setFullScreenMode(true);
    }

    /**
     * Starts a thread only when none is running, so repeated starts do not add loops.
     */
    final void start() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    final void stop() {
        // The loop compares this field with its own thread, so clearing it ends the loop; a later
        // start makes a new thread.
        this.thread = null;
    }

    public final void run() {
        final Thread self = Thread.currentThread();
        App.frameTime = App.currentTime();
        while (this.thread == self && App.fatalCode == 0) {
            App.lastFrameTime = App.frameTime;
            App.frameTime = App.currentTime();
            if (Engine.state == 3 && !World.paused) {
                App.playTime += App.frameTime - App.lastFrameTime;
            }
            try {
                // Tests change the game's state under the same lock.
                synchronized (this) {
                    for (int key = this.nextKey(); key != 0; key = this.nextKey()) {
                        Engine.keyPressed(key);
                    }
                    Engine.update();
                }
            }
            catch (Throwable e) {
                // Errors from fatalError already carry their code; any other error is logged as -2
                // and the loop goes on to the next frame.
                if (App.fatalCode == 0) {
                    App.reportError(e, -2);
                }
            }
            this.repaint();
            this.serviceRepaints();
            final int spent = App.currentTime() - App.frameTime;
            try {
                // A 30 ms frame sleeps 20 and a 45 ms frame sleeps the 10 minimum, which caps the
                // loop at about 20 frames a second.
                Thread.sleep(Math.max(10, 50 - spent));
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    protected final void paint(final Graphics g) {
        this.painter.g = g;
        Engine.paint(this.painter);
    }

    protected final void keyPressed(final int keyCode) {
        synchronized (this.keys) {
            // Holds at most 8 keys; further presses are dropped until the game thread drains the
            // queue.
            if (this.keyCount < this.keys.length) {
                this.keys[this.keyCount++] = keyCode;
            }
        }
    }

    /** The oldest key not yet handed to Engine, or 0 when there is none. */
    private int nextKey() {
        synchronized (this.keys) {
            if (this.keyCount == 0) {
                return 0;
            }
            final int key = this.keys[0];
            // Shifts the remaining keys down one place; with three queued, two are moved.
            System.arraycopy(this.keys, 1, this.keys, 0, --this.keyCount);
            return key;
        }
    }

    /** Writes sound, vibration, language and the high-score table to the options record. */
    public final void saveOptions() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(Sound.isSoundEnabled());
            out.writeBoolean(Sound.isVibrationEnabled());
            out.writeByte(Text.language);
            for (int i = 0; i < 5; ++i) {
                // writeChars writes 2 bytes per char, so each entry is 3 chars plus a 4-byte
                // score.
                out.writeChars(new String(Engine.highScoreNames, i * 3, 3));
                out.writeInt(Engine.highScores[i]);
            }
            SavedGame.write("options", 1, bytes.toByteArray());
            // The dirty bit is cleared only after the write succeeds, so Engine.update retries on
            // the next frame if it fails.
            Engine.dirtyFlags &= ~0x1;
        }
        catch (Exception e) {
            App.reportError(e, 31);
        }
    }

    /** Reads the options record back; false when there is none yet, on the first run. */
    final boolean loadOptions() {
        try {
            final RecordStore store = RecordStore.openRecordStore("options", false);
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            Sound.setSoundEnabled(in.readBoolean());
            Sound.setVibrationEnabled(in.readBoolean());
            Text.language = in.readByte();
            // Reads 15 chars, and after every third one (i % 3 == 2) reads that entry's score; i =
            // 2 fills highScores[0], matching the write order.
            for (int i = 0; i < 15; ++i) {
                Engine.highScoreNames[i] = in.readChar();
                if (i % 3 == 2) {
                    Engine.highScores[i / 3] = in.readInt();
                }
            }
            return true;
        }
        catch (Exception e) {
            // A missing store or record throws here, and the false result marks the first run.
            return false;
        }
    }
}
