import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Wraps the frame's Graphics. Coordinates are relative to Engine.viewOrigin; clip rectangles are
 * screen coordinates. Text is drawn with the device font.
 */
public final class Painter {
    /**
     * Text.getWidth measures with this same font, so measured widths match drawn ones.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Shared by every call: the returned array holds its characters only until the next glyphs
     * call.
     */
    private static char[] glyphBuffer = new char[256];
    public Graphics g;

    /**
     * The game font's own symbols are drawn as stand-ins that the device font has: fill bar,
     * ellipsis, marker, strike-through, armour and health icons.
     */
    static final char[] glyphs(final char[] chars, final int start, final int end) {
        // Grows to twice end, so end 300 gives 600. Old contents are not copied, because only
        // start to end is written.
        if (Painter.glyphBuffer.length < end) {
            Painter.glyphBuffer = new char[end * 2];
        }
        final char[] out = Painter.glyphBuffer;
        for (int i = start; i < end; ++i) {
            char c = chars[i];
            switch (c) {
                case '\u0080': c = '-'; break;
                case '\u0085': c = '\u2026'; break;
                case '\u0087': c = '>'; break;
                case '\u0089': c = '-'; break;
                case '\u008b': c = '#'; break;
                case '\u008d': c = '+'; break;
                default: break;
            }
            // Positions are kept: out[i] matches chars[i], so the caller draws from the same start
            // offset.
            out[i] = c;
        }
        return out;
    }

    public final void setClip(final int x, final int y, final int w, final int h) {
        // A refreshed frame is drawn whole.
        if (!Engine.redraw) {
            this.g.setClip(x, y, w, h);
        }
    }

    public final void resetClip() {
        // Clip coordinates are screen coordinates, not offset by viewOrigin.
        this.g.setClip(0, 0, Engine.screenRect[2], Engine.screenRect[3]);
    }

    public final void fillBackground(final int[] viewport) {
        this.g.setColor(0x102030);
        this.g.fillRect(viewport[0], viewport[1], viewport[2], viewport[3]);
    }

    public final void setColor(final int argb) {
        // MIDP colours are 0xRRGGBB; the alpha byte is dropped.
        this.g.setColor(argb & 0xFFFFFF);
    }

    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        final int[] o = Engine.viewOrigin;
        this.g.drawLine(o[0] + x1, o[1] + y1, o[0] + x2, o[1] + y2);
    }

    public final void drawImage(final Image img, final int x, final int y, final int anchor) {
        // A null image draws nothing.
        if (img != null) {
            this.g.drawImage(img, Engine.viewOrigin[0] + x, Engine.viewOrigin[1] + y, anchor);
        }
    }

    public final void drawText(final Text text, final int x, final int y, final int anchor) {
        this.drawChars(text, 0, text.length, x, y, anchor);
    }

    private void drawChars(final Text text, final int start, final int end, final int x, final int y, int anchor) {
        // MIDP needs both a horizontal and a vertical bit: 0 or a missing one means left or top.
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
            anchor |= Graphics.TOP;
        }
        // Text is always white in the device font, whatever setColor set before.
        this.g.setColor(0xFFFFFF);
        this.g.setFont(Painter.font);
        this.g.drawChars(glyphs(text.chars, start, end), start, end - start, Engine.viewOrigin[0] + x, Engine.viewOrigin[1] + y, anchor);
    }

    /** Draws length characters from start, one row of rowHeight pixels for each '|'-line. */
    public final void drawTextRange(final Text text, final int x, int y, final int rowHeight, final int anchor, final int start, final int length) {
        // A length running past the text stops at its end.
        final int end = Math.min(start + length, text.length);
        int lineStart = start;
        // The test uses <= so a final empty line is still drawn: a range ending in '|' takes one
        // more blank row, and an empty range takes one row.
        while (lineStart <= end) {
            int lineEnd = text.indexOf('|', lineStart);
            if (lineEnd < 0 || lineEnd > end) {
                lineEnd = end;
            }
            this.drawChars(text, lineStart, lineEnd, x, y, anchor);
            y += rowHeight;
            lineStart = lineEnd + 1;
        }
    }

    public final void drawCursor(final int x, final int y, final int size) {
        // The cursor is drawn left of x and points right. With size 8 it spans x-8 to x-2,
        // starting 2 pixels below y.
        final int cx = Engine.viewOrigin[0] + x - size;
        final int cy = Engine.viewOrigin[1] + y + 2;
        this.g.setColor(0xFFC020);
        this.g.fillTriangle(cx, cy, cx, cy + size, cx + size - 2, cy + size / 2);
    }

    public final void drawRegion(final Image img, final int sx, final int sy, final int w, final int h, final int x, final int y) {
        this.drawRegion(img, sx, sy, w, h, x, y, Sprite.TRANS_NONE, 0);
    }

    /** frame picks the frame-th w-wide cell to the right of sx. */
    public final void drawRegion(final Image img, final int sx, final int sy, final int w, final int h, final int x, final int y, final int transform, final int frame) {
        if (img != null) {
            // frame steps right in whole cells: frame 3 with w 16 reads from sx+48. The anchor is
            // always top-left.
            this.g.drawRegion(img, sx + frame * w, sy, w, h, transform, Engine.viewOrigin[0] + x, Engine.viewOrigin[1] + y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
