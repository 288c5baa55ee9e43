/*
 * Provides pooled, growable char buffers for building display strings, along with the game's
 * numbered string banks loaded from a text file for each language. Callers take a buffer with
 * obtain or obtainSmall and hand it back with release, while Config.cacheSize and Config.cacheUsed
 * track the pool's bytes. A string is addressed by bank and index, which id packs into one int.
 * load expands its {n} placeholders from the argument stack that pushArg fills and clearArgs
 * empties, so arguments must be pushed before the load that reads them. setLanguage reads the
 * resident banks, and loadBank and unloadBank bring other banks in and out on demand.
 */
import java.io.IOException;
import java.util.Vector;

/**
 * A pooled mutable string, plus the game's text banks and the argument stack that their
 * placeholders {0} ... {56} read. Each language is one UTF-8 file, "/lang<n>.txt", with a
 * "[bank]" line before each bank and one "index=text" line a string.
 */
public final class Text {
    public static int language;
    /**
     * Number of arguments pushed so far; a placeholder at or above this number expands to nothing.
     */
    public static int argCount;
    /**
     * pushArg does not check this bound, so at most 57 arguments may be pending at once.
     */
    private static final String[] args = new String[57];
    /**
     * Indexed by bank number 0 to 16. A null entry is a bank that is not loaded, and load then
     * appends nothing.
     */
    private static final String[][] banks = new String[17][];
    // Bank 3, the long help texts, is loaded only while it is read.
    private static final int[] residentBanks = {0, 1, 2, 4, 5, 16};
    /**
     * Every Text ever created stays in this pool, and a free one is reused before a new one is
     * allocated.
     */
    private static final Vector pool = new Vector();
    /**
     * While banks are being read, this holds the whole decoded language file, and fileLanguage
     * holds its language, or -1 when none is held.
     */
    private static String file;
    private static int fileLanguage = -1;

    public int length;
    char[] chars;
    /**
     * Small and large buffers are kept apart, so a request only ever gets a Text of its own size
     * class.
     */
    private final boolean small;
    private boolean inUse;

    private Text(final int capacity, final boolean small) {
        this.chars = new char[capacity];
        this.small = small;
    }

    /**
     * A large buffer starts at 512 chars and a small one at 64; both grow as text is appended.
     */
    public static final Text obtain() {
        return take(512, false);
    }

    public static final Text obtainSmall() {
        return take(64, true);
    }

    // A Text handed back twice stays free once, and counts once in cacheUsed.
    // The game thread and the event thread (paint, keys) share the pool.
    private static Text take(final int capacity, final boolean small) {
        synchronized (Text.pool) {
            Text text = null;
            // The search runs from the newest entry down and takes the first free Text of the
            // requested class.
            for (int i = Text.pool.size() - 1; i >= 0 && text == null; --i) {
                final Text t = (Text)Text.pool.elementAt(i);
                if (!t.inUse && t.small == small) {
                    text = t;
                }
            }
            if (text == null) {
                text = new Text(capacity, small);
                Text.pool.addElement(text);
                // cacheSize counts 2 bytes for every char of every buffer ever made.
                Config.cacheSize += capacity * 2;
            }
            text.inUse = true;
            text.length = 0;
            // Adds the buffer's current size, which can exceed its starting capacity if it grew
            // earlier; release subtracts the same amount.
            Config.cacheUsed += text.chars.length * 2;
            return text;
        }
    }

    public final void release() {
        synchronized (Text.pool) {
            if (this.inUse) {
                this.inUse = false;
                Config.cacheUsed -= this.chars.length * 2;
            }
        }
    }

    private void ensure(final int capacity) {
        if (capacity > this.chars.length) {
            // Growth at least doubles the buffer. For example, a 64-char Text that must hold 70
            // chars grows to max(70, 128) = 128 chars, so repeated appends rarely copy.
            final char[] grown = new char[Math.max(capacity, this.chars.length * 2)];
            Config.cacheSize += (grown.length - this.chars.length) * 2;
            Config.cacheUsed += (grown.length - this.chars.length) * 2;
            // Only the chars in use are copied across.
            System.arraycopy(this.chars, 0, grown, 0, this.length);
            this.chars = grown;
        }
    }

    public final void setLength(final int length) {
        this.ensure(length);
        // Lengthening pads with spaces, while shortening only moves the end and leaves the old
        // chars in the array.
        for (int i = this.length; i < length; ++i) {
            this.chars[i] = ' ';
        }
        this.length = length;
    }

    public final char charAt(final int index) {
        return this.chars[index];
    }

    public final Text append(final char c) {
        this.ensure(this.length + 1);
        this.chars[this.length++] = c;
        return this;
    }

    public final Text append(final String s) {
        this.ensure(this.length + s.length());
        s.getChars(0, s.length(), this.chars, this.length);
        this.length += s.length();
        return this;
    }

    public final Text append(final Text t) {
        return this.append(t, 0, t.length);
    }

    private Text append(final Text t, final int start, final int end) {
        this.ensure(this.length + end - start);
        System.arraycopy(t.chars, start, this.chars, this.length, end - start);
        this.length += end - start;
        return this;
    }

    // Digits of the magnitude only: callers that show a sign add it themselves.
    public final Text appendNumber(final int n) {
        // Widening to long first keeps Integer.MIN_VALUE positive: -2147483648 gives "2147483648".
        return this.append(Long.toString(Math.abs((long)n)));
    }

    public final void insert(final char c, final int index) {
        this.ensure(this.length + 1);
        // Shifts the tail right by one place; index must lie between 0 and length.
        System.arraycopy(this.chars, index, this.chars, index + 1, this.length - index);
        this.chars[index] = c;
        ++this.length;
    }

    public final void insert(final String s, final int index) {
        // Inserting from the last char backwards at the same index keeps s in order. For example,
        // "ab" at 0 of "xy" gives "bxy" and then "abxy".
        for (int i = s.length() - 1; i >= 0; --i) {
            this.insert(s.charAt(i), index);
        }
    }

    public final int indexOf(final char c, final int from) {
        // A from below 0 is treated as 0.
        for (int i = Math.max(from, 0); i < this.length; ++i) {
            if (this.chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public final int lastIndexOf(final char c, final int from) {
        // A from past the end starts the search at the last char.
        for (int i = Math.min(from, this.length - 1); i >= 0; --i) {
            if (this.chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public final void copyTo(final Text to, final int start) {
        this.copyTo(to, start, this.length);
    }

    public final void copyTo(final Text to, final int start, final int end) {
        to.append(this, start, end);
    }

    public final void capitalize() {
        for (int i = 0; i < this.length; ++i) {
            final char c = this.chars[i];
            // Only the first letter is changed; any digits, spaces or symbols before it are passed
            // over.
            if (Character.isUpperCase(c) || Character.isLowerCase(c)) {
                this.chars[i] = Character.toUpperCase(c);
                return;
            }
        }
    }

    public final void toUpperCase() {
        for (int i = 0; i < this.length; ++i) {
            this.chars[i] = Character.toUpperCase(this.chars[i]);
        }
    }

    public final void wrap(final int width) {
        // Uses a limit of 1000 breaks and '|' as the separator, which is what drawTextRange and
        // lineCount split on.
        this.wrap(width, 1000, '|');
    }

    public final void wrap(final int width, final char sep) {
        this.wrap(width, 1000, sep);
    }

    /**
     * Breaks lines longer than width at their last space, or inside a word that fills a whole
     * line. Breaks already in the text are kept; at most breaks new ones are made.
     */
    public final void wrap(final int width, final int breaks, final char sep) {
        int lineStart = 0;
        int space = -1;
        int made = 0;
        for (int i = 0; i < this.length && made < breaks; ++i) {
            final char c = this.chars[i];
            // A separator already in the text starts a new line, so the count begins again.
            if (c == sep) {
                lineStart = i + 1;
                space = -1;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            // Worked example with width 5 on "ab cdefgh". At i=5 ('e'), i-lineStart is 5, so the
            // space at 2 becomes '|' and the line restarts at 3. At i=8 ('h') the distance is 5
            // again with no space since, so '|' is inserted before 'h'. The result is
            // "ab|cdefg|h".
            if (i - lineStart >= width) {
                if (space > lineStart) {
                    this.chars[space] = sep;
                    lineStart = space + 1;
                }
                else {
                    // The insert moves the current char one place right, so the loop's next step
                    // examines it as the first char of the new line.
                    this.insert(sep, i);
                    lineStart = i + 1;
                }
                space = -1;
                ++made;
            }
        }
    }

    public final int lineCount() {
        int lines = 1;
        // Only '|' is counted, so an empty Text is still one line.
        for (int i = 0; i < this.length; ++i) {
            if (this.chars[i] == '|') {
                ++lines;
            }
        }
        return lines;
    }

    // Width in pixels in Painter's font; firstLine stops at the first '|'.
    public final int getWidth(final boolean firstLine) {
        int end = this.length;
        if (firstLine && this.indexOf('|', 0) >= 0) {
            end = this.indexOf('|', 0);
        }
        // Painter.glyphs maps the game's own symbols first, so the measured width matches what
        // Painter draws.
        return Painter.font.charsWidth(Painter.glyphs(this.chars, 0, end), 0, end);
    }

    public final String toString() {
        return new String(this.chars, 0, this.length);
    }

    public static final int id(final int bank, final int index) {
        // The bank goes in the bits above the low 10, and the index in those 10 bits. For example,
        // id(2, 110) is 2048 + 110 = 2158, which appendById splits back, so the index must stay
        // below 1024.
        return bank << 10 | index;
    }

    /** Appends string index of bank with its placeholders replaced by the pushed arguments. */
    public static final void load(final int bank, final int index, final Text to) {
        final String[] strings = Text.banks[bank];
        // An unloaded bank, an index out of range or a gap in the bank appends nothing, without
        // throwing.
        if (strings == null || index < 0 || index >= strings.length || strings[index] == null) {
            return;
        }
        final String s = strings[index];
        final int n = s.length();
        for (int i = 0; i < n; ++i) {
            final char c = s.charAt(i);
            final int close;
            // A '{' starts a placeholder only if a '}' follows with at least one char between
            // them, so "{}" or an unclosed "{" is copied as plain text.
            if (c == '{' && (close = s.indexOf('}', i)) > i + 1) {
                final int arg = Integer.parseInt(s.substring(i + 1, close));
                // For example, {2} with only two arguments pushed appends nothing, and the
                // placeholder vanishes.
                if (arg < Text.argCount) {
                    to.append(Text.args[arg]);
                }
                // Jumps to the '}', which the loop's increment then steps past.
                i = close;
            }
            else {
                to.append(c);
            }
        }
    }

    public static final void appendById(final int id, final Text to) {
        load(id >> 10, id & 0x3FF, to);
    }

    public static final void copyById(final int id, final Text to) {
        // Replaces the contents, unlike appendById, which adds to them.
        to.setLength(0);
        appendById(id, to);
    }

    // Arguments are copied, because menus are painted long after they were built.
    public static final void pushArg(final String s) {
        Text.args[Text.argCount++] = s;
    }

    public static final void pushArg(final Text t) {
        pushArg(t, 0, t.length);
    }

    public static final void pushArg(final Text t, final int start, final int end) {
        // A new String takes a snapshot of the chars, so the Text may be changed or released
        // straight away.
        pushArg(new String(t.chars, start, end - start));
    }

    public static final void pushArg(final int n) {
        // Follows the same magnitude-only rule as appendNumber.
        pushArg(Long.toString(Math.abs((long)n)));
    }

    public static final void pushStringArg(final int bank, final int index) {
        // Loads into a temporary pooled Text, copies it onto the stack and releases the buffer at
        // once.
        final Text t = obtain();
        load(bank, index, t);
        pushArg(t);
        t.release();
    }

    public static final void clearArgs() {
        while (Text.argCount > 0) {
            // Each slot is set to null so the strings it held can be collected.
            Text.args[--Text.argCount] = null;
        }
    }

    public static final void setLanguage(final int lang) {
        Text.language = lang;
        try {
            // All resident banks come from a single read of the file, because loadLanguage reads
            // again only when the language differs; closing then drops the decoded text.
            openLanguageFile();
            for (int i = 0; i < Text.residentBanks.length; ++i) {
                loadLanguage(lang, Text.residentBanks[i]);
            }
            closeLanguageFile();
        }
        catch (IOException e) {
            // A failure is reported with code 22, and the banks read before it stay loaded.
            App.reportError(e, 22);
        }
    }

    public static final void openLanguageFile() throws IOException {
        // Only resets the cached file; loadLanguage does the actual reading.
        Text.file = null;
        Text.fileLanguage = -1;
    }

    /** Reads bank of language lang, keeping the file open for the next bank of the same language. */
    public static final void loadLanguage(final int lang, final int bank) throws IOException {
        if (Text.fileLanguage != lang) {
            // Config.scriptMemory records the size of the file that was read.
            final byte[] data = DataReader.readAll("/lang" + lang + ".txt");
            Text.file = new String(data, "UTF-8");
            Text.fileLanguage = lang;
            Config.scriptMemory = data.length;
        }
        // Lines must end with a bare '\n' for the header to match, as in "[3]\n".
        final String header = "[" + bank + "]\n";
        int pos = Text.file.indexOf(header);
        if (pos < 0) {
            throw new IOException("no bank " + bank);
        }
        pos += header.length();
        // Searching from pos - 1, the header's own newline, lets a bank with no lines end at once
        // when the next header follows straight after it; the bank then gets an empty array.
        int end = Text.file.indexOf("\n[", pos - 1);
        if (end < 0) {
            end = Text.file.length();
        }
        final Vector lines = new Vector();
        int count = 0;
        while (pos < end) {
            int eol = Text.file.indexOf('\n', pos);
            // The bank's last line is cut at end and never runs past it.
            if (eol < 0 || eol > end) {
                eol = end;
            }
            final int eq = Text.file.indexOf('=', pos);
            // Lines with no '=' or nothing before it are skipped. The '=' must also fall before
            // eol, because the search can find one on a later line.
            if (eq > pos && eq < eol) {
                final int index = Integer.parseInt(Text.file.substring(pos, eq));
                lines.addElement(new Object[] {new Integer(index), unescape(Text.file.substring(eq + 1, eol))});
                // The array is sized by the highest index, so indices may be skipped or out of
                // order, and gaps stay null. For example, keys 0, 1 and 5 give an array of length
                // 6.
                count = Math.max(count, index + 1);
            }
            pos = eol + 1;
        }
        final String[] strings = new String[count];
        for (int i = 0; i < lines.size(); ++i) {
            final Object[] line = (Object[])lines.elementAt(i);
            // If an index is repeated, the later line wins.
            strings[((Integer)line[0]).intValue()] = (String)line[1];
        }
        Text.banks[bank] = strings;
    }

    // A written "\n" stands for a line break inside a string.
    private static String unescape(final String s) {
        final StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); ++i) {
            // Only a backslash followed by 'n' is an escape; any other backslash is kept as it is.
            if (s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                b.append('\n');
                ++i;
            }
            else {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    public static final void closeLanguageFile() throws IOException {
        // Drops the decoded file text so its memory can be reclaimed.
        Text.file = null;
        Text.fileLanguage = -1;
    }

    /**
     * Reads one bank in the current language, with a fresh read of the file.
     */
    public static final void loadBank(final int bank) {
        try {
            openLanguageFile();
            loadLanguage(Text.language, bank);
            closeLanguageFile();
        }
        catch (IOException e) {
            App.reportError(e, 23);
        }
    }

    public static final void unloadBank(final int bank) {
        // load appends nothing for this bank until loadBank reads it again.
        Text.banks[bank] = null;
    }
}
