/** The chapter table and the state of the chapter in play. */
public final class World {
    /** Bank-5 names of the five chapters; the last is the final level. */
    public static final short[] chapterNames = {140, 141, 142, 143, 144};
    /** A chapter's totals: enemies, secrets, items, counter, progress steps. */
    private static final byte[] totals = {
        20, 3, 6, 4, 5,
        30, 4, 8, 5, 6,
        40, 5, 10, 6, 8,
        50, 6, 12, 8, 8,
        25, 2, 4, 1, 4,
    };
    public static byte difficulty = 2;
    public static int deathCount;
    public static int elapsed;
    public static int startTime;
    public static int chapterProgress;
    public static int progressTotal;
    public static int enemiesKilled;
    public static int enemyCount;
    public static int secretsFound;
    public static int secretCount;
    public static int itemsFound;
    public static int itemCount;
    // Counter 9 counts the chapter's switches, 10 holds their total.
    public static final int[] counters = new int[11];
    public static int pendingEvent;
    public static boolean showMap;
    public static boolean paused;
    public static int target = -1;
    public static int spawned;

    public static final boolean hasSaveGame() {
        return App.game.savedGame.exists();
    }

    public static final void invalidate() {
        Engine.refresh();
    }

    public static final boolean isFinalLevel() {
        // Chapters count from 1, so chapter 5 of the five names is the final level.
        return Engine.chapter == World.chapterNames.length;
    }

    /** Clears the chapter's counts and loads the totals of Engine.chapter; newGame also forgets deaths. */
    public static final void reset(final boolean newGame) {
        World.enemiesKilled = World.secretsFound = World.itemsFound = World.chapterProgress = 0;
        // Only the switch count restarts here; its total, counter 10, is loaded from the table
        // below.
        World.counters[9] = 0;
        World.elapsed = 0;
        World.startTime = App.playTime;
        World.pendingEvent = 0;
        World.spawned = 0;
        World.target = -1;
        // Each chapter takes five bytes: chapter 2 reads totals[5..9], giving 30 enemies, 4
        // secrets, 8 items, counter 5 and 6 steps.
        final int base = (Engine.chapter - 1) * 5;
        // A chapter outside 1..5, such as 0 before any game, gets all-zero totals instead of
        // reading outside the table.
        final boolean known = Engine.chapter >= 1 && Engine.chapter <= World.chapterNames.length;
        World.enemyCount = known ? World.totals[base] : 0;
        World.secretCount = known ? World.totals[base + 1] : 0;
        World.itemCount = known ? World.totals[base + 2] : 0;
        World.counters[10] = known ? World.totals[base + 3] : 0;
        World.progressTotal = known ? World.totals[base + 4] : 0;
        if (newGame) {
            World.deathCount = 0;
        }
    }

    public static final void selectTarget(final int t) {
        World.target = t;
    }

    public static final void setPaused(final boolean p) {
        World.paused = p;
    }

    /** Spawns an enemy in the rectangle: one more for the chapter's count. */
    public static final void spawn(final int x, final int y, final int w, final int h) {
        ++World.spawned;
        // Spawned enemies raise the chapter's enemy total, so after a spawn enemyCount exceeds the
        // table value.
        ++World.enemyCount;
    }
}
