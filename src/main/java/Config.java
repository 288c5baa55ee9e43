/** Debug switches and the loader's memory figures. */
public final class Config {
    /**
     * The text id of the chapter title drawn on the play screen. Set by Engine.startLevel.
     */
    public static int logTitleId;
    // Bits T, C, P, S, R: which subsystems trace.
    public static int traceMask;
    public static boolean showFps;
    public static boolean showMemory;
    public static boolean showCollisions;
    public static boolean showPaths;
    public static boolean freezeEnemies;
    public static boolean fastForward;
    public static boolean showTriggers;
    // Measured by GameLoader and Text: bytes of the part, its sprites, its sounds, the text.
    public static int levelMemory;
    /**
     * Estimated at 4 bytes a pixel, and reset to 0 by App.unloadImages.
     */
    public static int spriteMemory;
    public static int audioMemory;
    public static int scriptMemory;
    // Bytes of the Text buffers handed out and of all the pooled ones.
    public static int cacheUsed;
    public static int cacheSize;
}
