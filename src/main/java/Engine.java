import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's state machine: start-up (0), menus (1), title (2), playing (3), the transition
 * into a chapter (4), new game (9), game completed (15), after an exitPending menu (20) and
 * after loading the saved game (22). The gameplay itself is a stand-in play screen.
 */
public final class Engine {
    public static int state;
    public static int nextState;
    public static int transitionTime;
    public static int chapter;
    public static int checkpoint;
    public static boolean levelLoaded;
    public static boolean trialMode;
    public static boolean trialOver;
    /**
     * Indices 2 and 3 hold the screen width and height, set in startUp.
     */
    public static final int[] viewport = new int[4];
    public static final int[] viewOrigin = new int[2];
    public static final int[] screenRect = new int[4];
    public static int centerX;
    public static int textWidth;
    public static int wideTextWidth;
    public static final int[] cursorWobble = {0, 1, 2, 1};
    public static Image iconImage;
    /**
     * Bit 0x1 marks unsaved options. update saves them, and saveOptions clears the bit only when
     * the write succeeds.
     */
    public static int dirtyFlags;
    public static int messageX;
    public static int detailLevel = 8;
    public static boolean godMode;
    public static boolean showFrameRate;
    public static boolean showSpawns;
    /**
     * Three characters per place for five places: place p uses indices p*3 to p*3+2.
     */
    public static final char[] highScoreNames = "---------------".toCharArray();
    /**
     * Highest first: index 0 is the top score.
     */
    public static final int[] highScores = new int[5];
    public static final int messageBank = 1;
    // Bank 1: the first chapter's start message; the others follow it.
    static final int chapterMessage = 100;
    /**
     * Index by index, this must match the flags array in paintPlay.
     */
    private static final String[] flagNames = {"GOD", "AMMO", "CLIP", "1HIT", "MAP", "HITBOX", "COLL", "PATH", "FREEZE", "FAST", "TRIG"};
    private static int messageId = -1;
    private static int messageTime;
    private static int noticeId = -1;
    private static int noticeIcon;
    private static int noticeTime;
    static boolean redraw;

    /**
     * Entering play always unpauses the world, and every state change redraws the whole screen.
     */
    public static final void setState(final int s) {
        if (s == 3) {
            World.setPaused(false);
        }
        Engine.state = s;
        Engine.refresh();
    }

    public static final void update() {
        // The run loop sets both times before calling update, so this is the time spent on the
        // last frame.
        final int delta = App.frameTime - App.lastFrameTime;
        switch (Engine.state) {
            case 0: {
                startUp();
                break;
            }
            case 2: {
                MenuScreen.setMenu(3);
                break;
            }
            case 3: {
                // A world event started from the inventory is announced, and logged.
                if (World.pendingEvent != 0) {
                    // Event 2 shows text 112 of bank 1. Cleared, so it is shown only once.
                    showMessage(Engine.messageBank, 110 + World.pendingEvent);
                    World.pendingEvent = 0;
                }
                break;
            }
            case 4: {
                if ((Engine.transitionTime -= delta) <= 0) {
                    // Clamped to 0, because GameLoader.load enters state 4 instead of 3 whenever
                    // transitionTime is above 0.
                    Engine.transitionTime = 0;
                    // nextState 0 means play. It is reset so the next transition defaults to play
                    // again.
                    setState(Engine.nextState != 0 ? Engine.nextState : 3);
                    Engine.nextState = 0;
                }
                break;
            }
            case 9: {
                showBriefing(1);
                break;
            }
            case 15: {
                enterHighScore(Player.score());
                // Saved after the score is entered, so the new entry is written.
                App.game.saveOptions();
                MenuScreen.exitPending = true;
                MenuScreen.setMenu(55);
                break;
            }
            case 20: {
                // After the last chapter there is no next briefing, so the game returns to the
                // menu without saving.
                if (World.isFinalLevel()) {
                    quitToMenu(false);
                    break;
                }
                showBriefing(Engine.chapter + 1);
                break;
            }
            case 22: {
                startLevel(Engine.chapter, false);
                break;
            }
            default: {
                break;
            }
        }
        // The log's lines count as seen once it has been shown.
        if (Engine.state == 1 && MenuScreen.currentMenu == 45) {
            Player.messagesSeen = Player.messageCount;
        }
        // A cleared message has messageTime 0, so it does not trigger a redraw on every frame.
        if (Engine.messageTime > 0 && (Engine.messageTime -= delta) <= 0) {
            Engine.messageId = -1;
            refresh();
        }
        if (Engine.noticeTime > 0) {
            Engine.noticeTime -= delta;
        }
        Hud.update(delta);
        if ((Engine.dirtyFlags & 0x1) != 0x0) {
            App.game.saveOptions();
        }
    }

    /** The chapter's briefing shows its objectives against its totals. */
    private static void showBriefing(final int chapter) {
        Engine.chapter = chapter;
        MenuScreen.briefingChapter = (short)chapter;
        // finishLevel does nothing until startLevel sets this flag again.
        Engine.levelLoaded = false;
        World.reset(false);
        MenuScreen.setMenu(1);
    }

    private static void startUp() {
        final int w = App.game.getWidth();
        final int h = App.game.getHeight();
        Engine.viewport[2] = Engine.screenRect[2] = w;
        Engine.viewport[3] = Engine.screenRect[3] = h;
        Engine.centerX = w / 2;
        // The 150-pixel message box is centred, so its left edge is centerX - 75 and the text
        // starts 9 px inside. Width 240 puts the box at 45 and the text at 54.
        Engine.messageX = Engine.centerX - 75 + 9;
        // Characters of the 7-pixel game font a row, for the narrow and the wide menus.
        Engine.textWidth = (w - 24) / 7;
        Engine.wideTextWidth = (w - 12) / 7;
        // Only the exact value "true" turns trial mode on. A missing property gives null, which
        // equals nothing.
        Engine.trialMode = "true".equals(App.instance.getAppProperty("Trial-Mode"));
        // Read before setLanguage, because the options record holds the language.
        final boolean firstRun = !App.game.loadOptions();
        Text.setLanguage(Text.language);
        App.showProgress();
        MenuScreen.loadMenuData();
        GameLoader.load(0, null, false);
        MenuScreen.setMenu(20);
        // The language list opens over the sound prompt on the first run only.
        if (firstRun) {
            MenuScreen.enterMenu(19);
        }
    }

    private static void enterHighScore(final int score) {
        int place = 5;
        // Ties rank below existing scores. With {500, 400, 300, 200, 100}, a score of 350 takes
        // place 2, and a score of 100 gives place 5, which is not entered.
        while (place > 0 && score > Engine.highScores[place - 1]) {
            --place;
        }
        if (place == 5) {
            return;
        }
        // The shift runs from the bottom up, so each entry is copied before it is overwritten. The
        // fifth entry drops off.
        for (int i = 4; i > place; --i) {
            Engine.highScores[i] = Engine.highScores[i - 1];
            System.arraycopy(Engine.highScoreNames, (i - 1) * 3, Engine.highScoreNames, i * 3, 3);
        }
        Engine.highScores[place] = score;
        // There is no name entry: the tag comes from the text.
        final Text tag = Text.obtainSmall();
        Text.load(5, 207, tag);
        for (int i = 0; i < 3; ++i) {
            // A tag shorter than three characters is padded with spaces.
            Engine.highScoreNames[place * 3 + i] = i < tag.length ? tag.charAt(i) : ' ';
        }
        tag.release();
    }

    public static final void keyPressed(final int keyCode) {
        int action = 0;
        // These raw key codes are checked before any game action is looked up.
        if (keyCode == -6) {
            action = 7;
        }
        else if (keyCode == -7) {
            action = 5;
        }
        else if (keyCode == -8) {
            action = 15;
        }
        else {
            int gameAction = 0;
            try {
                gameAction = App.game.getGameAction(keyCode);
            }
            catch (IllegalArgumentException e) {
                // not a game key
            }
            if (gameAction == Canvas.UP) {
                action = 1;
            }
            else if (gameAction == Canvas.DOWN) {
                action = 2;
            }
            else if (gameAction == Canvas.LEFT) {
                action = 3;
            }
            else if (gameAction == Canvas.RIGHT) {
                action = 4;
            }
            else if (gameAction == Canvas.FIRE) {
                action = 6;
            }
        }
        if (Engine.state == 1) {
            MenuScreen.onKeyPressed(keyCode, action);
        }
        else if (Engine.state == 3 && (action == 7 || action == 6)) {
            MenuScreen.setMenu(28);
        }
    }

    public static final void paint(final Painter painter) {
        final Graphics g = painter.g;
        // The error screen replaces everything, including the message box.
        if (App.fatalCode != 0) {
            g.setColor(0);
            g.fillRect(0, 0, Engine.screenRect[2], Engine.screenRect[3]);
            drawString(painter, "Error " + App.fatalCode, Engine.centerX, Engine.viewport[3] / 2, Graphics.HCENTER);
            return;
        }
        switch (Engine.state) {
            case 1: {
                MenuScreen.paintMenu(painter);
                break;
            }
            case 3:
            case 4: {
                paintPlay(painter);
                break;
            }
            default: {
                // Loading: a bar that grows a step with each App.showProgress.
                painter.fillBackground(Engine.viewport);
                g.setColor(0xFFC020);
                // The bar grows 8 px a step and is capped to keep 20 px free at each side. Width
                // 240 reaches its 200 px after 25 steps.
                g.fillRect(20, Engine.viewport[3] / 2, Math.min(App.progress * 8, Engine.viewport[2] - 40), 6);
                break;
            }
        }
        if (Engine.messageId >= 0) {
            // A 150-pixel box at the bottom, messageX inside its left edge.
            final Text text = Text.obtain();
            Text.appendById(Engine.messageId, text);
            text.wrap(18);
            // Rows are 12 px with 6 px of padding. Three rows give a 42-pixel box whose top is 44
            // px above the bottom, with the text starting 3 px below the top.
            final int height = text.lineCount() * 12 + 6;
            drawPanel(painter, Engine.messageX - 9, Engine.viewport[3] - 2 - height, 150, height, 1);
            painter.drawTextRange(text, Engine.messageX, Engine.viewport[3] + 1 - height, 12, 0, 0, text.length);
            text.release();
        }
        Engine.redraw = false;
    }

    private static void drawString(final Painter painter, final String s, final int x, final int y, final int anchor) {
        final Text text = Text.obtain();
        text.append(s);
        painter.drawText(text, x, y, anchor);
        text.release();
    }

    /** The stand-in play screen: chapter name, HUD and the read-outs the debug flags switch on. */
    private static void paintPlay(final Painter painter) {
        final int[] v = Engine.viewport;
        painter.g.setColor(0);
        painter.g.fillRect(0, 0, v[2], v[3]);
        final Text text = Text.obtain();
        Text.appendById(Config.logTitleId, text);
        painter.drawText(text, Engine.centerX, 4, Graphics.HCENTER);
        int y = 24;
        if (Engine.state == 3) {
            text.setLength(0);
            text.append('\u008d').appendNumber(Player.stats.get(0)).append("  ").append('\u008b').appendNumber(Player.stats.get(2));
            painter.drawText(text, 4, y, 0);
            y += 14;
        }
        if (Engine.showFrameRate || Config.showFps) {
            // At least 1, so two frames in the same millisecond do not divide by zero.
            final int frame = Math.max(1, App.frameTime - App.lastFrameTime);
            drawString(painter, "FPS " + 1000 / frame, 4, y += 14, 0);
        }
        if (Config.showMemory) {
            drawString(painter, "MEM " + App.freeMemory() / 1024 + "/" + App.totalMemory() / 1024, 4, y += 14, 0);
        }
        if (Engine.showSpawns) {
            drawString(painter, "SPAWN " + World.spawned + " ENEMY " + World.enemiesKilled + "/" + World.enemyCount, 4, y += 14, 0);
        }
        // Must keep the order of flagNames.
        final boolean[] flags = {Engine.godMode, Player.infiniteAmmo, Player.noClip, Player.oneHitKill, World.showMap, ItemData.showHitboxes, Config.showCollisions, Config.showPaths, Config.freezeEnemies, Config.fastForward, Config.showTriggers};
        text.setLength(0);
        for (int i = 0; i < flags.length; ++i) {
            if (flags[i]) {
                text.append(Engine.flagNames[i]).append(' ');
            }
        }
        if (Config.traceMask != 0) {
            text.append("TRACE ").appendNumber(Config.traceMask);
        }
        if (text.length > 0) {
            text.wrap(Engine.wideTextWidth);
            painter.drawTextRange(text, 4, y += 14, 12, 0, 0, text.length);
        }
        text.setLength(0);
        Text.load(5, 45, text);
        painter.drawText(text, 2, v[3] - 2, Graphics.BOTTOM);
        text.release();
        if (Engine.noticeTime > 0) {
            drawPanel(painter, 10, v[3] / 2 - 12, v[2] - 20, 24, 1);
            if (Engine.noticeIcon >= 0) {
                painter.drawRegion(Hud.icons, 0, 0, 12, 12, 14, v[3] / 2 - 6, 0, Engine.noticeIcon);
            }
            final Text notice = Text.obtain();
            Text.appendById(Engine.noticeId, notice);
            painter.drawText(notice, 30, v[3] / 2 - 6, 0);
            notice.release();
        }
        Hud.paint(painter);
    }

    /** Style 0 is the menu panel, 1 a message box. */
    public static final void drawPanel(final Painter painter, final int x, final int y, final int w, final int h, final int style) {
        final Graphics g = painter.g;
        final int left = Engine.viewOrigin[0] + x;
        final int top = Engine.viewOrigin[1] + y;
        g.setColor(style == 0 ? 0x203048 : 0x402010);
        g.fillRect(left, top, w, h);
        g.setColor(style == 0 ? 0x6080A0 : 0xC08040);
        g.drawRect(left, top, w - 1, h - 1);
    }

    /** A track at the right edge with a thumb for rows first to last of total. */
    public static final void drawScrollbar(final Painter painter, final int right, final int y, final int height, final int first, final int last, final int total, final int visible) {
        // Nothing is drawn when every row fits. The total <= 0 check also keeps the divisions
        // below from dividing by zero.
        if (total <= visible || total <= 0) {
            return;
        }
        final Graphics g = painter.g;
        final int x = Engine.viewOrigin[0] + right - 4;
        final int top = Engine.viewOrigin[1] + y;
        g.setColor(0x404040);
        g.fillRect(x, top, 3, height);
        g.setColor(0xFFC020);
        // Height 100 with rows 10 to 20 of 40 gives a thumb 25 px down and 25 px tall. The thumb
        // is never shorter than 2 px.
        g.fillRect(x, top + height * first / total, 3, Math.max(2, height * (Math.min(last, total) - first) / total));
    }

    /** The next frame is drawn whole, not only the cursor's area. */
    public static final void refresh() {
        Engine.redraw = true;
    }

    /** (-1, -1) clears the message. Messages of messageBank also go to the player's log. */
    public static final void showMessage(final int bank, final int id) {
        refresh();
        if (bank < 0) {
            Engine.messageId = -1;
            Engine.messageTime = 0;
            return;
        }
        Engine.messageId = Text.id(bank, id);
        // Shown for 3 seconds.
        Engine.messageTime = 3000;
        if (bank == Engine.messageBank) {
            Player.addMessage(id);
        }
    }

    public static final void showNotice(final int bank, final int id, final int icon) {
        Engine.noticeId = Text.id(bank, id);
        Engine.noticeIcon = icon;
        Engine.noticeTime = 3000;
    }

    /** Reloads every resident text bank, or only the menu texts. */
    public static final void reloadText(final boolean all) {
        if (all) {
            Text.setLanguage(Text.language);
        }
        else {
            Text.loadBank(5);
        }
    }

    /** Vibrates ms, and repeat times more after pause ms, when vibration is on. */
    public static final void vibrate(final int repeat, final int pause, final int ms) {
        if (Sound.isVibrationEnabled()) {
            // Display.vibrate takes one duration, so the whole pattern is a single call: repeat 2,
            // pause 100, ms 200 gives 800 ms.
            Display.getDisplay(App.instance).vibrate(ms + repeat * (pause + ms));
        }
    }

    /** Starts chapter (1-based), writing the checkpoint when asked. */
    public static final void startLevel(final int chapter, final boolean saveCheckpoint) {
        Engine.chapter = chapter;
        MenuScreen.briefingChapter = (short)chapter;
        World.reset(false);
        Engine.levelLoaded = true;
        // chapter is 1-based, so chapter 1 uses entry 0.
        Config.logTitleId = Text.id(5, World.chapterNames[chapter - 1]);
        if (saveCheckpoint) {
            // The checkpoint and the save count are set before save is called.
            Engine.checkpoint = chapter;
            ++Player.saves;
            App.game.savedGame.save();
        }
        // Chapter 3 shows message 102 of bank 1, which also goes to the log.
        showMessage(Engine.messageBank, Engine.chapterMessage + chapter - 1);
        final Text title = Text.obtain();
        Text.appendById(Config.logTitleId, title);
        GameLoader.load(chapter, title, true);
        // Hud.showMessage keeps a String copy, so the title can be released once load returns.
        title.release();
    }

    /** allDone counts every objective of the chapter as done. */
    public static final void finishLevel(final boolean allDone) {
        // The debug menu is open on the main menu too, where no level is loaded to finish.
        if (!Engine.levelLoaded) {
            return;
        }
        final byte[] objectives = Player.objectives(Engine.chapter, allDone);
        int mask = 0;
        int done = 0;
        // The objectives come as (id, done) pairs ending in -1, and done is 1. {4,1, 7,0, 9,1, -1}
        // gives mask 0b101 and done 2.
        for (int i = 0; objectives[i] != -1; i += 2) {
            if (objectives[i + 1] == 1) {
                mask |= 1 << i / 2;
                ++done;
            }
        }
        // One bit per objective, so a byte holds at most eight.
        Player.chapterResults[Engine.chapter - 1] = (byte)mask;
        Player.totalTime += World.elapsed + (App.playTime - World.startTime);
        Player.enemiesKilled += World.enemiesKilled;
        Player.secretsFound += World.secretsFound;
        // 100 experience for each objective done.
        Player.experience += 100 * done;
        ++Player.counters[0];
        // The menus the level was left from are not gone back to.
        MenuScreen.clearMenuStack();
        if (Engine.trialMode) {
            // A trial stops after the level instead of going on.
            MenuScreen.enterMenu(41);
            return;
        }
        if (World.isFinalLevel()) {
            MenuScreen.setMenu(1);
            return;
        }
        MenuScreen.exitPending = true;
        MenuScreen.setMenu(31);
    }

    /** Ends the level and goes back to the main menu, saving the game first when asked. */
    public static final void quitToMenu(final boolean save) {
        if (save) {
            App.game.savedGame.save();
        }
        // The menus the level was left from are not gone back to.
        MenuScreen.clearMenuStack();
        Engine.levelLoaded = false;
        // The message is cleared and the sound stopped before the title is loaded.
        showMessage(-1, -1);
        Sound.stop();
        GameLoader.load(0, null, false);
    }

    /** The saved game's record, which the game-over menu's continueSavedGame(2, ...) loads. */
    public static final int saveSlot() {
        return 2;
    }

    /** Shows the text and continues the game saved in slot. */
    public static final void continueSavedGame(final int slot, final int bank, final int id) {
        Hud.showMessage((short)bank, (short)id);
        App.game.savedGame.slot = slot;
        // In state 22 the next update starts Engine.chapter, after load has run.
        setState(22);
        App.game.savedGame.load();
    }

    /**
     * Shows the text, then: 0x1 stops the sound, 0x2 closes the menus, 0x4 restarts the chapter,
     * 0x40 quits to the main menu, 0x80 saves the game first, 0x100 exits.
     */
    public static final void confirmAction(final int flags, final int bank, final int id) {
        showMessage(bank, id);
        if ((flags & 0x1) != 0x0) {
            Sound.stop();
        }
        if ((flags & 0x2) != 0x0) {
            MenuScreen.clearMenuStack();
        }
        if ((flags & 0x4) != 0x0) {
            startLevel(Engine.chapter, false);
        }
        // Either bit quits, so 0x80 alone quits and saves.
        if ((flags & 0xC0) != 0x0) {
            quitToMenu((flags & 0x80) != 0x0);
        }
        if ((flags & 0x100) != 0x0) {
            App.instance.exit();
        }
    }

    /** Applies World.difficulty to the player's starting stats: less health when harder. */
    public static final void resetDifficulty() {
        // Difficulty 0 gives 200 health, 1 gives 150 and 2 gives 100, in both index 0 and index 1.
        final int health = 200 - 50 * World.difficulty;
        Player.baseStats.values[0] = Player.baseStats.values[1] = health;
        Player.stats.values[0] = Player.stats.values[1] = health;
    }

    public static final void appendAbilityName(final int ability, final Text text) {
        // Ability names are bank 2 texts from id 100 on.
        Text.load(2, 100 + ability, text);
    }

    public static final void setDetailLevel(final int level) {
        Engine.detailLevel = level;
    }

    public static final void endTrial() {
        Engine.trialOver = true;
    }
}
