/*
 * Builds, draws and drives the game's menus from static state shared by every method here. A table
 * read from /menus.bin describes the list menus, and other menus are put together in code from
 * text banks, inventory, notes and statistics. setMenu records the previous menu and calls
 * openMenu, which refills the fixed 50-row items pool along with itemCount, menuType, selectedItem
 * and scrollOffset. paintMenu reads that state each frame, while onKeyPressed moves the cursor or
 * calls executeAction, whose actions enter child menus through a stack of up to ten menu ids and
 * cursors, go back, or hand control to Engine. Many rows show text pushed with Text.pushArg and
 * name it through placeholder ids from currentTextId, so arguments must be pushed in the order
 * those rows expect.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen implements Runnable {
    public static int pendingCount = 0;
    /**
     * Per-menu index entries from /menus.bin, laid out as described in loadMenuItems. The array
     * starts empty, so loadMenuItems before loadMenuData finds no entry and raises fatal error 29.
     */
    private static int[] menuData = new int[0];
    /**
     * Item records, two ints per row, which menuData entries divide between menus by cumulative
     * end offsets.
     */
    private static int[] menuOffsets;
    /**
     * Chapter handed to Engine.startLevel when the briefing menu 1 is confirmed before a level has
     * been loaded.
     */
    public static short briefingChapter;
    /**
     * Entry index picked in a list: action 24 stores an inventory slot for the use dialog 75, and
     * action 29 stores a note number for the note page 54. The use actions 20 and 21 read it as
     * well.
     */
    public static byte chosenEntry;
    /**
     * Item whose detail page openItemDetail is preparing; menu 69 reads it to decide whether
     * weapon or item details are added.
     */
    private static ItemInfo currentItem;
    /**
     * Five slots of (selectedItem, scrollOffset) pairs, so inventory lists reopen where they were
     * left: slot 0 serves menu 72, 1 menu 71, 2 menu 73, 3 menu 74 and 4 menu 70.
     */
    public static int[] savedCursors = new int[10];
    /**
     * Text id treated as "nothing to show" in labels, values and descriptions. The cursor skips
     * rows labelled with it, and paintMenu draws no value or footer for it.
     */
    public static final int blankId = Text.id((short)5, (short)0);
    public static Image titleImage;
    public static Image backgroundImage;
    public static Image iconSheet;
    /**
     * Fixed pool reused by every menu; only the first itemCount rows are live, and addItem raises
     * a fatal error when a 51st row is added.
     */
    public static MenuItem[] items = new MenuItem[50];
    public static int itemCount;
    public static int currentMenu;
    /**
     * Set by setMenu just before openMenu. openMenu keeps the cursor when this equals the menu
     * being opened, which is how the debug menu 63 can be rebuilt after a toggle without losing
     * its place.
     */
    public static int previousMenu;
    public static int selectedItem;
    public static int scrollOffset;
    /**
     * Layout and navigation mode, taken from a table entry's top byte or set in openMenu. Types 5
     * and 7 scroll by whole pages and draw no cursor; type 6 centres the list vertically.
     */
    public static int menuType;
    /**
     * Rows that fit on screen, recomputed on every paint. Until the first paint it is 0, which
     * turns off scroll clamping in moveSelection and the row limit in paintMenu.
     */
    private static int visibleRows;
    /**
     * Digits typed so far, read by enterCheatDigit.
     */
    private static int keyBuffer;
    public static int lastSelected;
    /**
     * Two redraw modes: fullRedraw repaints the whole menu, cursorRedraw clips the next paint to
     * the cursor rectangle saved by the previous one. Input handlers set fullRedraw so any change
     * repaints everything.
     */
    private static int fullRedraw = 0;
    private static int cursorRedraw = 1;
    private static int redrawMode;
    /**
     * Number of entries on the back stack held in menuStack and menuStackCursors.
     */
    private static int menuDepth = 0;
    /**
     * Parent menus in the order they were entered, with the cursor row of each kept beside it as a
     * byte, which is enough for the 50-row pool.
     */
    private static int[] menuStack = new int[10];
    private static byte[] menuStackCursors = new byte[10];
    /**
     * One-element out parameter through which popMenu hands back the popped cursor.
     */
    private static int[] poppedCursor = new int[1];
    /**
     * Title and description text handed from openItemDetail to menu 69, which turns both into rows
     * and releases them. buildLogMenu also uses descBuffer as scratch space.
     */
    public static Text textBuffer;
    public static Text descBuffer;
    /**
     * Chapter shown by the objectives page 33, set by action 30 from the score list.
     */
    public static int chosenChapter;
    /**
     * When set, returnToPrevious moves the engine to state 20 instead of state 3 and clears the
     * flag; goBack at the root also returns through it.
     */
    public static boolean exitPending;
    /**
     * Cursor rectangle (x, y, width, height) in screen coordinates from the last paint, used as
     * the clip for cursor-only repaints.
     */
    private static int[] cursorRectBuffer = new int[4];
    /**
     * Snapshot of vibration, sound and language taken when a settings menu opens; refreshStatus
     * compares the live settings with it when the menu is left.
     */
    private static boolean cachedVibration;
    private static boolean cachedSound;
    private static int cachedLanguage;

    /**
     * Reads both menu tables, then resets the item pool and the menu state. The 4-byte header
     * holds the two table lengths as shorts, counted in ints. An IOException is passed to
     * App.reportError and the reset still runs, and the method returns true either way, so a
     * failed read leaves whatever was filled so far.
     */
    public static final boolean loadMenuData() {
        App.showProgress();
        try {
            final InputStream in = App.openResource("/menus.bin");
            DataReader.read(in, 4);
            final short dataCount = DataReader.getShort(0);
            final short offsetCount = DataReader.getShort(2);
            MenuScreen.menuData = new int[dataCount];
            MenuScreen.menuOffsets = new int[offsetCount];
            // both tables are read in chunks of at most 10240 bytes
            int offset = 0;
            // i counts bytes consumed. Each pass reads the smaller of the bytes left and 10240,
            // then unpacks chunk / 4 ints. For 3000 entries the 12000 bytes arrive as 10240 and
            // then 1760, giving 2560 and then 440 ints.
            int i = 0;
            int chunk;
            do {
                chunk = (dataCount << 2) - i > 10240 ? 10240 : (dataCount << 2) - i;
                DataReader.read(in, chunk);
                for (int i2 = 4; i2 <= chunk; i2 += 4) {
                    MenuScreen.menuData[offset++] = DataReader.nextInt();
                }
            } while ((i += chunk) < dataCount << 2);
            App.showProgress();
            offset = 0;
            i = 0;
            do {
                chunk = (offsetCount << 2) - i > 10240 ? 10240 : (offsetCount << 2) - i;
                DataReader.read(in, chunk);
                for (int i2 = 4; i2 <= chunk; i2 += 4) {
                    MenuScreen.menuOffsets[offset++] = DataReader.nextInt();
                }
            } while ((i += chunk) < offsetCount << 2);
            in.close();
        }
        catch (IOException e) {
            // Reported with code 21; execution carries on into the reset below.
            App.reportError(e, 21);
        }
        int i = 0;
        // Every slot gets a fresh MenuItem, so rows built before a reload are gone.
        while (i < MenuScreen.items.length) {
            MenuScreen.items[i] = new MenuItem();
            ++i;
        }
        MenuScreen.itemCount = 0;
        MenuScreen.backgroundImage = null;
        MenuScreen.currentMenu = 0;
        MenuScreen.selectedItem = 0;
        MenuScreen.scrollOffset = 0;
        MenuScreen.menuType = 0;
        MenuScreen.visibleRows = 0;
        MenuScreen.keyBuffer = 0;
        MenuScreen.exitPending = false;
        return true;
    }
    
    public static final void padTitle(final Text text, final int width) {
        final int padding = (width - (text.length + 2)) / 2;
        if (text.length > 0) {
            text.insert(' ', 0);
            text.append(' ');
        }
        else {
            text.append('\u0080');
            text.append('\u0080');
            text.append('\u0080');
        }
        int i = 0;
        while (i < padding) {
            text.insert('\u0080', 0);
            text.append('\u0080');
            ++i;
        }
    }
    
    /**
     * Digits build up as a decimal number, so the keys 3, 6, 6, 6 give 3666. Only the 3666 and
     * 3366 branches clear the buffer here. Otherwise it is cleared by setMenu, executeAction and
     * onSelectKey. Returning true tells onKeyPressed to swallow the key.
     */
    public static final boolean enterCheatDigit(final int digit) {
        // A code matches only when the buffer held nothing before its digits: after 2, 3, 6, 6, 6
        // the buffer is 23666 and nothing fires. Long digit runs overflow the int and wrap.
        MenuScreen.keyBuffer *= 10;
        MenuScreen.keyBuffer += digit;
        if (MenuScreen.keyBuffer == 3666) {
            MenuScreen.keyBuffer = 0;
            MenuScreen.selectedItem = 0;
            MenuScreen.scrollOffset = 0;
            enterMenu(63);
            return true;
        }
        if (MenuScreen.keyBuffer == 1666) {
            Engine.startLevel(Engine.chapter, true);
            return true;
        }
        if (MenuScreen.keyBuffer == 4332) {
            Player.giveAll();
        }
        else if (MenuScreen.keyBuffer == 3366) {
            MenuScreen.keyBuffer = 0;
            // 3366 ends the level only on menus numbered 28 and above; on lower menus it just
            // clears the buffer.
            if (MenuScreen.currentMenu >= 28) {
                Engine.finishLevel(false);
            }
        }
        return false;
    }
    
    /**
     * On a scrolling text item (flag 0x100) the arrow keys move the text window by one line
     * instead of moving the cursor.
     */
    public static final void selectNext() {
        if ((MenuScreen.items[MenuScreen.selectedItem].flags & 0x100) != 0x0) {
            shiftItemWindow(MenuScreen.selectedItem, 1, MenuScreen.visibleRows);
            return;
        }
        moveSelection(1);
    }
    
    public static final void selectPrevious() {
        if ((MenuScreen.items[MenuScreen.selectedItem].flags & 0x100) != 0x0) {
            shiftItemWindow(MenuScreen.selectedItem, -1, MenuScreen.visibleRows);
            return;
        }
        moveSelection(-1);
    }
    
    /**
     * Moves the cursor down up to visibleRows steps and reports whether it moved. If a step wraps
     * to a lower index, it steps back and stops, so paging does not wrap. Example: rows 0 to 9
     * with row 9 unselectable and the cursor on 8: the step wraps to 0, the step back lands on 8,
     * and false is returned. On a scrolling text item the window is shifted instead and its result
     * returned; executeAction uses false to close a note.
     */
    public static final boolean pageDown() {
        if ((MenuScreen.items[MenuScreen.selectedItem].flags & 0x100) != 0x0) {
            return shiftItemWindow(MenuScreen.selectedItem, MenuScreen.visibleRows, MenuScreen.visibleRows);
        }
        final int selectedItem = MenuScreen.selectedItem;
        int n = 0;
        while (n < MenuScreen.visibleRows && MenuScreen.selectedItem != MenuScreen.itemCount - 1) {
            moveSelection(1);
            if (MenuScreen.selectedItem < selectedItem) {
                moveSelection(-1);
                break;
            }
            ++n;
        }
        return selectedItem != MenuScreen.selectedItem;
    }
    
    /**
     * Mirror of pageDown without a result. It stops early if a step wraps to a higher index than
     * the starting row.
     */
    public static final void pageUp() {
        if ((MenuScreen.items[MenuScreen.selectedItem].flags & 0x100) != 0x0) {
            shiftItemWindow(MenuScreen.selectedItem, -MenuScreen.visibleRows, MenuScreen.visibleRows);
            return;
        }
        final int selectedItem = MenuScreen.selectedItem;
        for (int n = 0; n < MenuScreen.visibleRows && MenuScreen.selectedItem != 0; n++) {
            moveSelection(-1);
            if (MenuScreen.selectedItem >= selectedItem) {
                moveSelection(1);
                return;
            }
        }
    }
    
    // A scrolling text item packs its line count, first visible line, visible length and start offset into param.
    public static final boolean shiftItemWindow(final int index, final int delta, int rows) {
        // Only a row flagged 0x100 is shifted; for any other row nothing changes and false is
        // returned.
        if (index <= MenuScreen.itemCount && (MenuScreen.items[index].flags & 0x100) != 0x0) {
            final Text text = Text.obtain();
            Text.copyById(MenuScreen.items[index].label, text);
            // Bits 26 to 31 hold the line count, 20 to 25 the first visible line, 10 to 19 the
            // visible length and 0 to 9 the start offset, so the counts cap at 63 and the offsets
            // at 1023.
            final int lineCount = MenuScreen.items[index].param >> 26 & 0x3F;
            int firstLine = MenuScreen.items[index].param >> 20 & 0x3F;
            int start;
            final int oldStart = start = MenuScreen.items[index].param & 0x3FF;
            if (delta > 0) {
                for (int k = Math.min(delta, lineCount - (firstLine + rows)); k > 0; --k) {
                    start = text.indexOf('|', start) + 1;
                    ++firstLine;
                }
            }
            else {
                for (int k = Math.min(Math.abs(delta), firstLine); k > 0; --k) {
                    start = text.lastIndexOf('|', start - 1) + 1;
                    --firstLine;
                }
            }
            // Measures the new window: end advances past up to rows separators, and if the text
            // runs out first, end becomes the text length.
            int end = start;
            while (rows > 0) {
                if ((end = text.indexOf('|', end)) == -1) {
                    end = text.length;
                    break;
                }
                --rows;
                ++end;
            }
            // All four fields are repacked; end - start is the length paintMenu passes to
            // drawTextRange. Returning whether start moved lets pageDown tell that a note is at
            // its end.
            MenuScreen.items[index].param = (lineCount & 0x3F) << 26 | (firstLine & 0x3F) << 20 | (end - start & 0x3FF) << 10 | (start & 0x3FF);
            text.release();
            return start != oldStart;
        }
        return false;
    }
    
    /**
     * Handles the confirm key path. Page menus ignore it, rows flagged 0x20 open their detail
     * page, and other rows run their action unless it is 0. The code buffer is cleared either way.
     */
    public static final void onSelectKey() {
        if (MenuScreen.menuType == 5 || MenuScreen.menuType == 7) {
            return;
        }
        MenuScreen.keyBuffer = 0;
        if ((MenuScreen.items[MenuScreen.selectedItem].flags & 0x20) == 0x0) {
            if (MenuScreen.items[MenuScreen.selectedItem].action != 0) {
                selectCurrent();
            }
            return;
        }
        openItemDetail();
    }
    
    /**
     * Steps back one level. Leaving the settings menus 17 or 34 first applies any changed setting
     * through refreshStatus. With a parent on the stack, the parent is rebuilt and its saved
     * cursor restored.
     */
    public static final void goBack() {
        if (MenuScreen.currentMenu == 17 || MenuScreen.currentMenu == 34) {
            refreshStatus();
        }
        if (MenuScreen.menuDepth != 0) {
            final int menu = popMenu(MenuScreen.poppedCursor);
            setMenu(menu);
            // The cursor is set after setMenu and overrides openMenu's reset. A saved row beyond
            // the rebuilt list is pulled back by moveSelection(-1), which wraps to the last
            // selectable row.
            MenuScreen.selectedItem = MenuScreen.poppedCursor[0];
            if (MenuScreen.selectedItem >= MenuScreen.itemCount) {
                moveSelection(-1);
            }
            return;
        }
        // At the root, these in-game menus, or any menu while exitPending is set, return to play;
        // menu 24 goes to the title menu 3, and other root menus stay put.
        if (MenuScreen.currentMenu == 28 || MenuScreen.currentMenu == 56 || MenuScreen.currentMenu == 55 || MenuScreen.exitPending || MenuScreen.currentMenu == 54 || MenuScreen.currentMenu == 40) {
            returnToPrevious();
            return;
        }
        if (MenuScreen.currentMenu == 24) {
            setMenu(3);
        }
    }
    
    // Menus of type 5 and 7 scroll a whole page instead of moving a cursor.
    private static final void moveSelection(final int step) {
        MenuScreen.redrawMode = MenuScreen.fullRedraw;
        if (MenuScreen.menuType != 5 && MenuScreen.menuType != 7) {
            // Steps repeat while the row is blank-labelled or flagged 0x1 or 0x8000, so
            // separators, unselectable text and hidden rows are passed over.
            do {
                MenuScreen.selectedItem += step;
                // Running off either end wraps: moving down past the last row goes to 0 and moving
                // up past 0 goes to the last row. Unselectable rows are then skipped in the same
                // direction.
                if (MenuScreen.selectedItem >= MenuScreen.itemCount || MenuScreen.selectedItem < 0) {
                    if (step < 0) {
                        MenuScreen.selectedItem = MenuScreen.itemCount - 1;
                    }
                    else {
                        MenuScreen.selectedItem = 0;
                    }
                    while (MenuScreen.items[MenuScreen.selectedItem].label == MenuScreen.blankId || (MenuScreen.items[MenuScreen.selectedItem].flags & 0x8001) != 0x0) {
                        MenuScreen.selectedItem += step;
                    }
                    break;
                }
            } while (MenuScreen.items[MenuScreen.selectedItem].label == MenuScreen.blankId || (MenuScreen.items[MenuScreen.selectedItem].flags & 0x8001) != 0x0);
            // After an upward move the window is clamped around the cursor. Example: 12 rows, 5
            // visible, wrapping up from 0 to 11 gives 11 - 5 + 1 = 7 > 0, so the window shows rows
            // 7 to 11.
            if (MenuScreen.visibleRows != 0 && step < 0) {
                if (MenuScreen.selectedItem - MenuScreen.visibleRows + 1 > MenuScreen.scrollOffset) {
                    MenuScreen.scrollOffset = MenuScreen.selectedItem - MenuScreen.visibleRows + 1;
                    return;
                }
                if (MenuScreen.selectedItem < MenuScreen.scrollOffset) {
                    MenuScreen.scrollOffset = MenuScreen.selectedItem;
                    return;
                }
            }
            else if (MenuScreen.visibleRows != 0) {
                // Downward: a cursor at 5 with offset 0 and 5 visible rows is past row 4, so the
                // offset becomes 1. A wrap to 0 fails the first test and the second resets the
                // offset to 0.
                if (MenuScreen.selectedItem > MenuScreen.scrollOffset + MenuScreen.visibleRows - 1) {
                    MenuScreen.scrollOffset = MenuScreen.selectedItem - MenuScreen.visibleRows + 1;
                    return;
                }
                if (MenuScreen.scrollOffset > MenuScreen.selectedItem) {
                    MenuScreen.scrollOffset = MenuScreen.selectedItem;
                }
            }
            return;
        }
        // Page mode: the offset moves by step while staying within 0 and itemCount - visibleRows,
        // and the cursor follows the offset.
        if (step < 0 && MenuScreen.scrollOffset > 0) {
            MenuScreen.scrollOffset += step;
        }
        else if (step > 0 && MenuScreen.scrollOffset < MenuScreen.itemCount - MenuScreen.visibleRows) {
            MenuScreen.scrollOffset += step;
        }
        MenuScreen.selectedItem = MenuScreen.scrollOffset;
    }
    
    /**
     * Switches to menu and rebuilds it through openMenu; menu 0 leaves the menus through
     * returnToPrevious and then clears currentMenu. Clearing keyBuffer drops any half-typed code.
     */
    public static final void setMenu(int menu) {
        MenuScreen.keyBuffer = 0;
        MenuScreen.redrawMode = MenuScreen.fullRedraw;
        // In trial mode, once the trial is over, the pause menu 28 is swapped for menu 56.
        if (menu == 28 && Engine.trialMode && Engine.trialOver) {
            menu = 56;
        }
        // Menus 3, 28 and 56 are roots, so the back stack is emptied before they open.
        if (menu == 3 || menu == 28 || menu == 56) {
            clearMenuStack();
        }
        if (menu == 20) {
            MenuScreen.redrawMode = MenuScreen.fullRedraw;
        }
        MenuScreen.previousMenu = MenuScreen.currentMenu;
        MenuScreen.currentMenu = menu;
        if (MenuScreen.currentMenu != 0) {
            openMenu(MenuScreen.currentMenu);
            // After the rebuild the cursor may lie past a shorter list or on an unselectable row;
            // it is moved to the nearest selectable row upward in the first case and downward in
            // the second.
            if (MenuScreen.selectedItem >= MenuScreen.itemCount) {
                moveSelection(-1);
            }
            else if (MenuScreen.items[MenuScreen.selectedItem].label == MenuScreen.blankId || (MenuScreen.items[MenuScreen.selectedItem].flags & 0x8001) != 0x0) {
                moveSelection(1);
            }
            // Puts the engine into state 1 only when it is in another state.
            if (Engine.state != 1) {
                Engine.setState(1);
            }
            return;
        }
        returnToPrevious();
        MenuScreen.currentMenu = 0;
    }
    
    /**
     * Draws the current menu top to bottom: background or panel, the status header of menus 70 to
     * 78, scrollbar, the visible rows with cursor, icons and right-hand values, then the selected
     * row's description footer. It also recomputes visibleRows, which navigation relies on between
     * paints.
     */
    public static final void paintMenu(final Painter painter) {
        final int[] viewport = Engine.viewport;
        final int[] origin = Engine.viewOrigin;
        final int[] rect = MenuScreen.cursorRectBuffer;
        // Rows are 12 pixels high, or 14 on menus numbered 28 and above other than 33;
        // openNotePage sizes its first window with the same 14.
        int rowHeight = 12;
        final Text line = Text.obtain();
        final Text valueText = Text.obtain();
        // The clip uses the cursor rectangle stored during the previous paint, so only the cursor
        // area is redrawn while redrawMode equals cursorRedraw.
        if (MenuScreen.redrawMode == MenuScreen.cursorRedraw) {
            painter.setClip(rect[0], rect[1], rect[2], rect[3]);
        }
        final MenuItem selected = MenuScreen.items[MenuScreen.selectedItem];
        final boolean scrollText = (selected.flags & 0x100) != 0x0;
        int y = 1;
        // Menus from 28 on, except 33, are drawn on a panel. The rest clear the viewport and
        // centre backgroundImage; rows then start 4 below its middle relative to the view origin,
        // plus half of any spare height.
        if (MenuScreen.currentMenu >= 28 && MenuScreen.currentMenu != 33) {
            Engine.drawPanel(painter, 0, 0, viewport[2], viewport[3], 0);
            rowHeight += 2;
        }
        else {
            painter.fillBackground(viewport);
            if (MenuScreen.backgroundImage != null) {
                final int height = MenuScreen.backgroundImage.getHeight();
                painter.drawImage(MenuScreen.backgroundImage, viewport[2] / 2, viewport[3] / 2, Graphics.HCENTER | Graphics.VCENTER);
                // Example: a 100-pixel image in a 200-pixel viewport with origin y 0 gives y = 1 +
                // 54 = 55, then 55 + 50 = 105.
                y = 1 + (height / 2 + 4 - origin[1]);
                if (height < viewport[3]) {
                    y += (viewport[3] - height) / 2;
                }
            }
        }
        // Fixed offsets for the title menu 3 and for menu 25.
        if (MenuScreen.currentMenu == 3) {
            y -= 12;
        }
        else if (MenuScreen.currentMenu == 25) {
            y += 15;
        }
        int available = viewport[3];
        // Menus 70 to 78 get a header row with three stats, the second pair out of a fixed 200,
        // underlined by two lines; it takes one row from the available height.
        if (MenuScreen.currentMenu >= 70 && MenuScreen.currentMenu <= 78) {
            line.setLength(0);
            line.append('\u008d');
            line.appendNumber(Player.stats.get(0));
            line.append("/");
            line.appendNumber(Player.stats.get(1));
            line.append("   ");
            line.append('\u008b');
            line.appendNumber(Player.stats.get(2));
            line.append("/");
            line.appendNumber(200);
            painter.drawText(line, Engine.centerX, y, Graphics.HCENTER);
            painter.setColor(0xFF000000);
            painter.drawLine(0, y + (rowHeight - 3), viewport[2], y + (rowHeight - 3));
            painter.drawLine(0, y + (rowHeight - 2), viewport[2], y + (rowHeight - 2));
            available -= rowHeight;
            y += rowHeight;
        }
        int x;
        // Left edge of the text column by menuType, defaulting to the middle of the viewport. Type
        // 5 restarts rows at the top of the view, ignoring the background offset. Type 6 centres
        // the whole list: 6 rows of 12 in a 200-pixel view start at (200 - 72) / 2 = 64.
        if (MenuScreen.menuType == 2) {
            x = 90;
        }
        else if (MenuScreen.menuType == 1) {
            x = 16;
        }
        else if (MenuScreen.menuType == 5) {
            if (MenuScreen.currentMenu >= 28 && MenuScreen.currentMenu != 33) {
                x = 16;
            }
            else {
                x = 1;
            }
            y = -origin[1] + 1;
        }
        else if (MenuScreen.menuType == 7) {
            x = 16;
        }
        else if (MenuScreen.menuType == 6) {
            x = 0;
            y = (Engine.viewport[3] - MenuScreen.itemCount * rowHeight) / 2;
        }
        else if (MenuScreen.menuType == 8) {
            x = 13;
        }
        else if (MenuScreen.menuType == 4) {
            x = 0;
        }
        else {
            x = viewport[2] / 2;
        }
        boolean hasFooter = false;
        // A footer appears when the selected row has a description, except on menus 1 and 17, and
        // it takes two rows.
        if (MenuScreen.currentMenu != 1 && MenuScreen.currentMenu != 17 && MenuScreen.selectedItem < MenuScreen.itemCount && selected.description != MenuScreen.blankId) {
            hasFooter = true;
        }
        if (hasFooter) {
            // Example: 208 pixels of height with 14-pixel rows gives 14 rows, or 12 with a footer.
            MenuScreen.visibleRows = available / rowHeight;
            MenuScreen.visibleRows -= 2;
        }
        else {
            MenuScreen.visibleRows = available / rowHeight;
        }
        if (scrollText) {
            // Scrolling text is read from items[0]. This matches menu 54, where openNotePage adds
            // that item as the only one.
            final int param = MenuScreen.items[0].param;
            final int firstLine = param >> 20 & 0x3F;
            Engine.drawScrollbar(painter, viewport[2], y, MenuScreen.visibleRows * rowHeight, firstLine, firstLine + MenuScreen.visibleRows, param >> 26 & 0x3F, MenuScreen.visibleRows);
        }
        else if (MenuScreen.visibleRows > 0 && MenuScreen.itemCount > MenuScreen.visibleRows) {
            // A scrollbar is drawn only when the list has more rows than fit.
            Engine.drawScrollbar(painter, viewport[2], y, MenuScreen.visibleRows * rowHeight, MenuScreen.scrollOffset, MenuScreen.scrollOffset + MenuScreen.visibleRows, MenuScreen.itemCount, MenuScreen.visibleRows);
        }
        final MenuItem[] items = MenuScreen.items;
        // Rows flagged 0x8000 take no space at all. Blank-labelled rows are not drawn but still
        // take a row, unless flag 0x40 turns them into padded title lines.
        for (int i = MenuScreen.scrollOffset; i < MenuScreen.itemCount; ++i) {
            final MenuItem item = items[i];
            int right = viewport[2] - 2;
            if ((item.flags & 0x8000) == 0x0) {
                if (item.label != MenuScreen.blankId || (item.flags & 0x40) != 0x0) {
                    line.setLength(0);
                    if ((item.flags & 0x400) != 0x0) {
                        line.append('\u0087');
                        line.append(" ");
                    }
                    Text.appendById(item.label, line);
                    // Labels are capitalised unless the row has flag 0x2 or a scrolling text page
                    // is shown.
                    if ((item.flags & 0x2) == 0x0 && !scrollText) {
                        line.capitalize();
                    }
                    // Flag 0x40 pads the label to the column width in 7-pixel cells, one cell
                    // fewer when a scrollbar takes space.
                    if ((item.flags & 0x40) != 0x0) {
                        int width = (viewport[2] - x) / 7;
                        if (MenuScreen.visibleRows > 0 && MenuScreen.itemCount > MenuScreen.visibleRows) {
                            --width;
                        }
                        padTitle(line, width);
                    }
                    int textX;
                    // Flag 0x8 centres the label on the screen centre shifted right by half of x,
                    // moved 7 further left when a scrollbar is shown. Otherwise the label starts
                    // at x, and a value, if any, is drawn right-aligned near the right edge.
                    if ((item.flags & 0x8) != 0x0) {
                        final int halfWidth = line.getWidth(false) >> 1;
                        if (MenuScreen.visibleRows != 0 && MenuScreen.itemCount > MenuScreen.visibleRows) {
                            textX = Engine.centerX + (x >> 1) - 7 - halfWidth;
                        }
                        else {
                            textX = Engine.centerX + (x >> 1) - halfWidth;
                        }
                    }
                    else {
                        textX = x - origin[0];
                        if (item.value != MenuScreen.blankId) {
                            if (MenuScreen.visibleRows > 0 && MenuScreen.itemCount > MenuScreen.visibleRows) {
                                right -= 7;
                            }
                            valueText.setLength(0);
                            Text.appendById(item.value, valueText);
                            if ((item.flags & 0x2) == 0x0) {
                                valueText.capitalize();
                            }
                            painter.drawText(valueText, right - 2, y, Graphics.RIGHT | Graphics.TOP);
                        }
                    }
                    // In cursor menus the selected row gets the cursor, which wobbles by an offset
                    // chosen from frameTime / 100 mod 4. A 16 by 16 rectangle around it is stored
                    // and redrawMode becomes cursorRedraw, so the next paint clips to that area
                    // unless an input handler resets it first.
                    if (MenuScreen.menuType != 5 && MenuScreen.menuType != 7 && i == MenuScreen.selectedItem) {
                        final int cursorX = textX + Engine.cursorWobble[App.frameTime / 100 % 4];
                        MenuScreen.redrawMode = MenuScreen.cursorRedraw;
                        rect[0] = origin[0] + textX - 8;
                        rect[1] = origin[1] + y + rowHeight / 2 - 8;
                        rect[2] = 16;
                        rect[3] = 16;
                        painter.drawCursor(cursorX, y, 8);
                        textX += 4;
                    }
                    // Flags 0x800 and 0x1000 pick one of two icon sets; param 0 draws the upper
                    // part and param 1 the lower, which is how buildObjectiveMenu spreads one icon
                    // over two rows. Any other param draws nothing, yet the text still moves 20 to
                    // the right.
                    if ((item.flags & 0x800) != 0x0) {
                        if (item.param == 0) {
                            painter.drawRegion(MenuScreen.iconSheet, 0, 0, 11, 12, textX + 5, y);
                            painter.drawRegion(Engine.iconImage, 54, 72, 9, 12, textX + 5, y);
                        }
                        else if (item.param == 1) {
                            painter.drawRegion(MenuScreen.iconSheet, 0, 12, 11, 10, textX + 5, y);
                        }
                    }
                    else if ((item.flags & 0x1000) != 0x0) {
                        if (item.param == 0) {
                            painter.drawRegion(MenuScreen.iconSheet, 11, 0, 11, 12, textX + 5, y);
                        }
                        else if (item.param == 1) {
                            painter.drawRegion(MenuScreen.iconSheet, 11, 12, 11, 10, textX + 5, y);
                        }
                    }
                    if ((item.flags & 0x800) != 0x0 || (item.flags & 0x1000) != 0x0) {
                        textX += 20;
                    }
                    // A scrolling text row draws only the window packed in param: the start offset
                    // in bits 0 to 9 and the length in bits 10 to 19.
                    if (scrollText) {
                        painter.drawTextRange(line, textX, y, rowHeight, 0, item.param & 0x3FF, item.param >> 10 & 0x3FF);
                    }
                    else {
                        painter.drawText(line, textX, y, 0);
                    }
                    if ((item.flags & 0x4) != 0x0) {
                        final int length = line.length;
                        line.setLength(0);
                        for (int k = 0; k < length; ++k) {
                            line.append('\u0089');
                        }
                        painter.drawText(line, textX, y, 0);
                    }
                    // Flags 0x4000 and 0x2000 draw a Hud icon before or after the label.
                    if ((item.flags & 0x4000) != 0x0) {
                        painter.drawRegion(Hud.icons, 0, 0, 12, 12, textX - 17, y, Sprite.TRANS_NONE, 5);
                    }
                    if ((item.flags & 0x2000) != 0x0) {
                        final int endX = textX + line.getWidth(false);
                        painter.drawRegion(Hud.icons, 0, 0, 12, 12, endX + 5, y, Sprite.TRANS_NONE, 6);
                    }
                }
                y += rowHeight;
                // Drawing stops at index scrollOffset + visibleRows - 1; with visibleRows 0 every
                // remaining row is drawn.
                if (MenuScreen.visibleRows != 0 && i == MenuScreen.scrollOffset + MenuScreen.visibleRows - 1) {
                    break;
                }
            }
        }
        if (hasFooter) {
            // The footer position comes from the full viewport height rather than the height left
            // after the header, so it sits at the same place on every menu.
            final int footerRows = viewport[3] / rowHeight - 2;
            final int footerY = footerRows * rowHeight + 1;
            painter.setColor(0xFF000000);
            painter.drawLine(0, footerY - 1, viewport[2], footerY - 1);
            painter.drawLine(0, footerY, viewport[2], footerY);
            final Text description = Text.obtain();
            selected.getDescription(description);
            painter.drawText(description, x, footerY + 2, 0);
            description.release();
        }
        if (MenuScreen.redrawMode == MenuScreen.cursorRedraw) {
            painter.resetClip();
        }
        line.release();
        valueText.release();
    }
    
    /**
     * Adds wrapped text as rows from index first, with no extra flags and param 0.
     */
    public static final void appendTextItem(final int first, final Text text, final int width) {
        loadItemsFromText(first, text, width, 0, 0);
    }
    
    /**
     * Sets the item count to first, wraps text to width and adds one item per '|'-separated line,
     * starting at first. The last segment is always added, even when empty. The Text stays the
     * caller's, who releases it.
     */
    public static final void loadItemsFromText(int first, final Text text, final int width, final int flags, final int param) {
        MenuScreen.itemCount = first;
        text.wrap(width);
        int start = 0;
        int end;
        while ((end = text.indexOf('|', start)) >= 0) {
            // Each line is pushed as a new argument and the row is labelled with that argument's
            // placeholder, with flag 0x2 so paintMenu keeps its case.
            Text.pushArg(text, start, end);
            MenuScreen.items[first++].set(currentTextId(), MenuScreen.blankId, flags | 0x2, 0, param, MenuScreen.blankId);
            start = end + 1;
        }
        Text.pushArg(text, start, text.length);
        MenuScreen.items[first++].set(currentTextId(), MenuScreen.blankId, flags | 0x2, 0, param, MenuScreen.blankId);
        MenuScreen.itemCount = first;
    }
    
    /**
     * Leaves the menus: itemCount drops to 0, then the engine moves to state 20 if exitPending was
     * set, clearing it, or to state 3. Before state 3, frameTime and lastFrameTime are both set to
     * the current time, so the gap between them starts at zero.
     */
    public static final void returnToPrevious() {
        MenuScreen.itemCount = 0;
        if (MenuScreen.exitPending) {
            Engine.setState(20);
            MenuScreen.exitPending = false;
        }
        else {
            App.frameTime = App.currentTime();
            App.lastFrameTime = App.frameTime;
            Engine.setState(3);
        }
    }
    
    /**
     * Fills the items for menu. Table menus go through buildListMenu; many cases load the table
     * rows and then override values, flags or actions by fixed index, so those indexes must match
     * the table. Other cases add rows from game state. Cursor and scroll are reset only when menu
     * differs from previousMenu, and text arguments are cleared first, so placeholder ids below
     * count from the first push in this call.
     */
    public static final void openMenu(final int menu) {
        int extraFlags = 0;
        final MenuItem[] items = MenuScreen.items;
        if (menu != MenuScreen.previousMenu) {
            MenuScreen.scrollOffset = 0;
            MenuScreen.selectedItem = 0;
        }
        MenuScreen.itemCount = 0;
        final Text line = Text.obtain();
        Text.clearArgs();
        switch (menu) {
            // Briefing: table rows, then the current chapter's objectives with stats and buttons.
            case 1: {
                buildListMenu(menu);
                buildObjectiveMenu(Engine.chapter - 1, false, true, true);
                Sound.play(5);
                Engine.refresh();
                break;
            }
            // Title menu: row 0 is a centred continue row (action 22) when a save exists, or an
            // empty row flagged 0x4 otherwise. Table rows labelled with text 72 are hidden with
            // 0x8000 when savedGame does not exist.
            case 3: {
                if (World.hasSaveGame()) {
                    addItem(Text.id((short)5, (short)65), MenuScreen.blankId, 8, 22, 0, MenuScreen.blankId);
                }
                else {
                    addSimpleItem(MenuScreen.blankId, MenuScreen.blankId, 4);
                }
                MenuScreen.backgroundImage = MenuScreen.titleImage;
                buildListMenu(menu);
                if (!App.game.savedGame.exists()) {
                    final int hiddenId = Text.id((short)5, (short)72);
                    for (int i = 0; i < MenuScreen.itemCount; ++i) {
                        if (items[i].label == hiddenId) {
                            items[i].flags |= 0x8000;
                        }
                    }
                }
                break;
            }
            case 4:
            case 16: {
                MenuScreen.backgroundImage = null;
                buildListMenu(menu);
                break;
            }
            // Text pages: type 5 with no background, each showing one text from bank 3 by number.
            case 5: {
                MenuScreen.menuType = 5;
                MenuScreen.backgroundImage = null;
                openTextPage((short)6);
                break;
            }
            case 6: {
                MenuScreen.menuType = 5;
                MenuScreen.backgroundImage = null;
                openTextPage((short)7);
                break;
            }
            case 7: {
                MenuScreen.menuType = 5;
                MenuScreen.backgroundImage = null;
                openTextPage((short)8);
                break;
            }
            case 8: {
                MenuScreen.menuType = 5;
                MenuScreen.backgroundImage = null;
                showVersionInfo();
                break;
            }
            case 9: {
                MenuScreen.menuType = 5;
                MenuScreen.backgroundImage = null;
                openTextPage((short)1);
                break;
            }
            case 10: {
                MenuScreen.menuType = 5;
                MenuScreen.backgroundImage = null;
                openTextPage((short)3);
                break;
            }
            case 11: {
                MenuScreen.menuType = 5;
                MenuScreen.backgroundImage = null;
                openTextPage((short)5);
                break;
            }
            case 12: {
                MenuScreen.menuType = 5;
                MenuScreen.backgroundImage = null;
                openTextPage((short)9);
                break;
            }
            // Dialogs built by addMenuItem: bank 5 text, which button starts selected, and the
            // first button's action and param; the second button goes back.
            case 13: {
                MenuScreen.menuType = 4;
                MenuScreen.backgroundImage = MenuScreen.titleImage;
                addMenuItem((short)97, 0, 8, 0);
                break;
            }
            case 14: {
                MenuScreen.menuType = 6;
                MenuScreen.backgroundImage = null;
                addMenuItem((short)98, 0, 1, 16);
                break;
            }
            case 15: {
                MenuScreen.menuType = 6;
                MenuScreen.backgroundImage = null;
                addMenuItem((short)99, 0, 7, 0);
                break;
            }
            // Settings from the title (17) or the pause menu (34): rows 1 to 3 show vibration,
            // sound and the language name, and row 3 opens the matching language list, 19 or 35.
            case 17:
            case 34: {
                buildListMenu(menu);
                items[1].value = boolText(Sound.isVibrationEnabled());
                items[2].value = boolText(Sound.isSoundEnabled());
                items[3].value = Text.id((short)16, (short)0);
                if (menu == 17) {
                    items[3].param = 19;
                }
                else {
                    items[3].param = 35;
                }
                // Snapshots the settings that refreshStatus compares against when the menu is
                // left. Back from the language menu keeps the language it took on opening.
                MenuScreen.cachedVibration = Sound.isVibrationEnabled();
                MenuScreen.cachedSound = Sound.isSoundEnabled();
                if (MenuScreen.previousMenu != 19 && MenuScreen.previousMenu != 35) {
                    MenuScreen.cachedLanguage = Text.language;
                }
                break;
            }
            // Rank screen: the stack is emptied and the rows come from showRankScreen.
            case 18: {
                MenuScreen.menuType = 5;
                MenuScreen.backgroundImage = null;
                clearMenuStack();
                MenuScreen.scrollOffset = 0;
                MenuScreen.selectedItem = 0;
                showRankScreen();
                break;
            }
            // Language list. Menu 19 falls through to 35, adding the title background and centred
            // rows (flag 8).
            case 19: {
                MenuScreen.backgroundImage = MenuScreen.titleImage;
                extraFlags = 8;
            }
            case 35: {
                MenuScreen.cachedLanguage = Text.language;
                MenuScreen.menuType = ((menu == 35) ? 1 : 4);
                MenuScreen.scrollOffset = 0;
                // A back row is added unless the parent is menu 20; in layout type 4 its label is
                // padded with spaces to 8 characters.
                if (peekMenu() != 20) {
                    line.setLength(0);
                    Text.load((short)5, (short)75, line);
                    if (MenuScreen.menuType == 4) {
                        while (line.length < 8) {
                            line.append(' ');
                        }
                    }
                    Text.pushArg(line);
                    addItem(currentTextId(), MenuScreen.blankId, extraFlags, 2, 0, MenuScreen.blankId);
                }
                // Bank 16 of each of the five languages is loaded in turn to read its own name
                // (entry 0), giving one row whose action 19 selects that language by index. The
                // current language's bank 16 is reloaded afterwards. An IOException ends the list
                // and is reported.
                try {
                    Text.openLanguageFile();
                    for (int i = 0; i < 5; ++i) {
                        Text.loadLanguage(i, 16);
                        line.setLength(0);
                        Text.load((short)16, (short)0, line);
                        if (MenuScreen.menuType == 1) {
                            line.toUpperCase();
                        }
                        line.capitalize();
                        Text.pushArg(line);
                        addItem(currentTextId(), MenuScreen.blankId, extraFlags, 19, i, MenuScreen.blankId);
                    }
                    Text.closeLanguageFile();
                    Text.openLanguageFile();
                    Text.loadLanguage(Text.language, 16);
                    Text.closeLanguageFile();
                }
                catch (IOException cause) {
                    App.reportError(cause, -1);
                }
                break;
            }
            // First-run sound prompt: both buttons run action 6, param 1 turning sound on and 0
            // turning it off; the stack is emptied.
            case 20: {
                MenuScreen.menuType = 4;
                MenuScreen.backgroundImage = MenuScreen.titleImage;
                MenuScreen.scrollOffset = 0;
                addMenuItemFull((short)153, 1, 6, 1, 6, 0);
                clearMenuStack();
                break;
            }
            case 26: {
                MenuScreen.menuType = 5;
                MenuScreen.backgroundImage = null;
                openTextPage((short)11);
                break;
            }
            case 27: {
                MenuScreen.menuType = 5;
                MenuScreen.backgroundImage = null;
                openTextPage((short)12);
                break;
            }
            // Pause menu, opening on row 1. Flag 4 disables a row: row 2 when inventory slot 18 is
            // empty, and several rows on the final level and in trial mode, where row 11 enters
            // menu 57 instead.
            case 28: {
                MenuScreen.selectedItem = 1;
                buildListMenu(menu);
                if (Player.inventory[18] == 0) {
                    items[2].flags = 4;
                }
                if (World.isFinalLevel()) {
                    items[3].flags = 4;
                    items[4].flags = 4;
                    items[5].flags = 4;
                    items[10].flags = 4;
                    items[11].action = 1;
                    items[11].param = 57;
                }
                if (Engine.trialMode) {
                    items[1].flags = 4;
                    items[3].flags = 4;
                    items[4].flags = 4;
                    items[5].flags = 4;
                    items[9].flags = 4;
                    items[10].flags = 4;
                    items[11].action = 1;
                    items[11].param = 57;
                }
                break;
            }
            // Statistics: rows 4 to 21 show argument slots 210 to 227, which buildStatsMenu then
            // fills with nine player values and nine totals, in that order.
            case 30: {
                buildListMenu(menu);
                items[4].value = Text.id((short)5, (short)210);
                items[5].value = Text.id((short)5, (short)211);
                items[6].value = Text.id((short)5, (short)212);
                items[7].value = Text.id((short)5, (short)213);
                items[8].value = Text.id((short)5, (short)214);
                items[9].value = Text.id((short)5, (short)215);
                items[10].value = Text.id((short)5, (short)216);
                items[11].value = Text.id((short)5, (short)217);
                items[12].value = Text.id((short)5, (short)218);
                items[13].value = Text.id((short)5, (short)219);
                items[14].value = Text.id((short)5, (short)220);
                items[15].value = Text.id((short)5, (short)221);
                items[16].value = Text.id((short)5, (short)222);
                items[17].value = Text.id((short)5, (short)223);
                items[18].value = Text.id((short)5, (short)224);
                items[19].value = Text.id((short)5, (short)225);
                items[20].value = Text.id((short)5, (short)226);
                items[21].value = Text.id((short)5, (short)227);
                buildStatsMenu(false, true, true);
                break;
            }
            // Level statistics: row 3's label is slot 210, the chapter title pushed first by
            // buildStatsMenu(true, false, false), and rows 4 to 10 show slots 211 to 217: time,
            // five stats and experience.
            case 31: {
                buildListMenu(menu);
                items[3].label = Text.id((short)5, (short)210);
                items[4].value = Text.id((short)5, (short)211);
                items[5].value = Text.id((short)5, (short)212);
                items[6].value = Text.id((short)5, (short)213);
                items[7].value = Text.id((short)5, (short)214);
                items[8].value = Text.id((short)5, (short)215);
                items[9].value = Text.id((short)5, (short)216);
                items[10].value = Text.id((short)5, (short)217);
                buildStatsMenu(true, false, false);
                break;
            }
            // Per-chapter scores, skipping chapter 4, then a separator and a total row. scores
            // holds two bytes per chapter; each chapter row opens that chapter's objectives
            // through action 30.
            case 32: {
                buildListMenu(menu);
                final byte[] scores = Player.chapterScores();
                int totalFirst = 0;
                int totalSecond = 0;
                for (int j = 0; j < Player.chapterCount; ++j) {
                    if (j != 4) {
                        totalFirst += scores[j << 1];
                        totalSecond += scores[(j << 1) + 1];
                        formatPair(scores[j << 1], scores[(j << 1) + 1], line);
                        Text.pushArg(line);
                        addItem(Text.id((short)5, World.chapterNames[j]), currentTextId(), 0, 30, j, Text.id((short)5, (short)27));
                    }
                }
                addItem(MenuScreen.blankId, MenuScreen.blankId, 73, 0, 0, MenuScreen.blankId);
                formatPair(totalFirst, totalSecond, line);
                Text.pushArg(line);
                addItem(Text.id((short)5, (short)28), currentTextId(), 0, 0, 0, Text.id((short)5, (short)29));
                break;
            }
            // Objectives of chosenChapter as a page under a heading showing slot 210, which
            // buildObjectiveMenu fills with the chapter name.
            case 33: {
                MenuScreen.menuType = 5;
                MenuScreen.backgroundImage = null;
                MenuScreen.scrollOffset = 0;
                MenuScreen.selectedItem = 0;
                addItem(Text.id((short)5, (short)210), MenuScreen.blankId, 72, 0, 0, MenuScreen.blankId);
                buildObjectiveMenu(MenuScreen.chosenChapter, false, false, false);
                break;
            }
            // The same pages as menus 9 to 12 and 5 to 7, for use in game; backgroundImage is left
            // unchanged.
            case 37: {
                MenuScreen.menuType = 5;
                openTextPage((short)1);
                break;
            }
            case 38: {
                MenuScreen.menuType = 5;
                openTextPage((short)3);
                break;
            }
            case 39: {
                MenuScreen.menuType = 5;
                openTextPage((short)5);
                break;
            }
            case 40: {
                MenuScreen.menuType = 5;
                openTextPage((short)9);
                break;
            }
            case 42: {
                MenuScreen.menuType = 5;
                openTextPage((short)6);
                break;
            }
            case 43: {
                MenuScreen.menuType = 5;
                openTextPage((short)7);
                break;
            }
            case 44: {
                MenuScreen.menuType = 5;
                openTextPage((short)8);
                break;
            }
            case 45: {
                buildLogMenu();
                break;
            }
            case 46: {
                buildAbilityMenu();
                break;
            }
            case 48: {
                MenuScreen.menuType = 6;
                MenuScreen.scrollOffset = 0;
                addMenuItem((short)124, 1, 3, 0);
                break;
            }
            case 49: {
                MenuScreen.scrollOffset = 0;
                MenuScreen.selectedItem = 2;
                buildListMenu(menu);
                break;
            }
            case 51: {
                MenuScreen.menuType = 6;
                MenuScreen.scrollOffset = 0;
                addMenuItem((short)122, 1, 12, 0);
                break;
            }
            case 52: {
                MenuScreen.menuType = 6;
                MenuScreen.scrollOffset = 0;
                addMenuItemFull((short)123, 1, 13, 0, 2, 0);
                break;
            }
            case 53: {
                buildListMenu(menu);
                addNoteItems();
                break;
            }
            // Note page: one scrolling row from openNotePage, shown in page mode 7.
            case 54: {
                openNotePage(MenuScreen.chosenEntry);
                MenuScreen.menuType = 7;
                break;
            }
            // High scores: each of five rows pushes three highScoreNames entries as a name and
            // then the score, so row k shows slots 210 + 2k and 211 + 2k. executeAction treats any
            // select here as action 11.
            case 55: {
                buildListMenu(menu);
                items[3].value = Text.id((short)5, (short)206);
                for (int k = 0; k < 5; ++k) {
                    line.setLength(0);
                    line.append(Engine.highScoreNames[k * 3]);
                    line.append(Engine.highScoreNames[k * 3 + 1]);
                    line.append(Engine.highScoreNames[k * 3 + 2]);
                    Text.pushArg(line);
                    Text.pushArg(Engine.highScores[k]);
                    addItem(Text.id((short)5, (short)(210 + k * 2)), Text.id((short)5, (short)(210 + (k * 2 + 1))), 1, 11, 0, MenuScreen.blankId);
                }
                addSimpleItem(Text.id((short)5, (short)127), MenuScreen.blankId, 9);
                addSimpleItem(Text.id((short)1, (short)53), MenuScreen.blankId, 9);
                break;
            }
            case 57: {
                MenuScreen.menuType = 6;
                MenuScreen.scrollOffset = 0;
                addMenuItem((short)125, 0, 23, 0);
                break;
            }
            case 58: {
                MenuScreen.menuType = 5;
                openTextPage((short)11);
                break;
            }
            case 59: {
                MenuScreen.menuType = 5;
                openTextPage((short)12);
                break;
            }
            // Debug menu: row values mirror the current toggles. When opened from the title menu,
            // row 0 enters menu 3 instead of its table action.
            case 63: {
                buildListMenu(menu);
                if (peekMenu() == 3) {
                    items[0].action = 1;
                    items[0].param = 3;
                }
                items[6].value = boolText(Player.infiniteAmmo);
                items[7].value = boolText(ItemData.showHitboxes);
                items[8].value = boolText(World.showMap);
                items[9].value = boolText(Player.noClip);
                items[10].value = boolText(Player.oneHitKill);
                items[11].value = boolText(Engine.showFrameRate);
                // The detail level is the first push, so row 12 shows slot 210.
                Text.pushArg(Engine.detailLevel);
                items[12].value = Text.id((short)5, (short)210);
                items[13].value = boolText(Engine.godMode);
                items[14].value = boolText(Config.showFps);
                items[15].value = boolText(Config.showMemory);
                items[16].value = boolText(Config.showCollisions);
                items[17].value = boolText(Config.showPaths);
                items[18].value = boolText(Config.freezeEnemies);
                items[19].value = boolText(Engine.showSpawns);
                items[20].value = boolText(Config.fastForward);
                items[21].value = boolText(Config.showTriggers);
                // The trace row names three mask values directly; any other mask is spelled with
                // one letter per set bit 0 to 4. Action 121 steps the mask 0, 63, 31, 15, 7, 3, 1,
                // 0, so 15 shows TCPS.
                if (Config.traceMask == 0) {
                    items[22].value = Text.id((short)5, (short)267);
                    break;
                }
                if (Config.traceMask == 63) {
                    items[22].value = Text.id((short)5, (short)268);
                    break;
                }
                if (Config.traceMask == 31) {
                    items[22].value = Text.id((short)5, (short)269);
                    break;
                }
                final Text mask = Text.obtainSmall();
                mask.setLength(0);
                if ((Config.traceMask & 0x1) != 0x0) {
                    mask.append('T');
                }
                if ((Config.traceMask & 0x2) != 0x0) {
                    mask.append('C');
                }
                if ((Config.traceMask & 0x4) != 0x0) {
                    mask.append('P');
                }
                if ((Config.traceMask & 0x8) != 0x0) {
                    mask.append('S');
                }
                if ((Config.traceMask & 0x10) != 0x0) {
                    mask.append('R');
                }
                Text.pushArg(mask);
                mask.release();
                items[22].value = currentTextId();
                break;
            }
            // Chapter select: row 0 goes back, and when the parent is menu 75 its action 27 goes
            // back two levels. Each chapter row starts that chapter through action 17.
            case 64: {
                MenuScreen.menuType = 1;
                addItem(Text.id((short)5, (short)75), MenuScreen.blankId, 0, 2, 0, MenuScreen.blankId);
                if (peekMenu() == 75) {
                    items[0].action = 27;
                }
                for (int l = 0; l < World.chapterNames.length; ++l) {
                    addItem(Text.id((short)5, World.chapterNames[l]), MenuScreen.blankId, 0, 17, l, MenuScreen.blankId);
                }
                break;
            }
            // Memory report: twelve values, each rounded up in units of 1024 by (n + 1023) / 1024
            // so 1025 shows 2, are pushed before the rows, and rows 1 to 12 show slots 210 to 221.
            case 65: {
                System.gc();
                Text.clearArgs();
                Text.pushArg((App.freeMemory() + 1023) / 1024);
                Text.pushArg((int)(App.startFreeMemory + 1023L) / 1024);
                Text.pushArg((App.totalMemory() + 1023) / 1024);
                Text.pushArg((App.imageMemory() + 1023) / 1024);
                Text.pushArg((App.soundMemory() + 1023) / 1024);
                Text.pushArg(((int)App.heapSize + 1023) / 1024);
                Text.pushArg((Config.levelMemory + 1023) / 1024);
                Text.pushArg((Config.spriteMemory + 1023) / 1024);
                Text.pushArg((Config.audioMemory + 1023) / 1024);
                Text.pushArg((Config.scriptMemory + 1023) / 1024);
                line.setLength(0);
                line.appendNumber((Config.cacheUsed + 1023) / 1024);
                line.append('/');
                line.appendNumber((Config.cacheSize + 1023) / 1024);
                Text.pushArg(line);
                Text.pushArg(App.imageCount);
                buildListMenu(menu);
                items[1].value = Text.id((short)5, (short)210);
                items[2].value = Text.id((short)5, (short)211);
                items[3].value = Text.id((short)5, (short)212);
                items[4].value = Text.id((short)5, (short)213);
                items[5].value = Text.id((short)5, (short)214);
                items[6].value = Text.id((short)5, (short)215);
                items[7].value = Text.id((short)5, (short)216);
                items[8].value = Text.id((short)5, (short)217);
                items[9].value = Text.id((short)5, (short)218);
                items[10].value = Text.id((short)5, (short)219);
                items[11].value = Text.id((short)5, (short)220);
                items[12].value = Text.id((short)5, (short)221);
                break;
            }
            // Detail page from openItemDetail: centred title rows, a separator, the description,
            // and for category-6 weapons (kind 1) or items (kind 6) a second separator and details
            // text. Both buffers are released here, so every visit needs them obtained again.
            case 69: {
                Text details = null;
                if (MenuScreen.currentItem != null && MenuScreen.currentItem.category == 6) {
                    if (MenuScreen.currentItem.kind == 1) {
                        details = ItemData.weaponDetails(MenuScreen.currentItem.index);
                    }
                    else if (MenuScreen.currentItem.kind == 6) {
                        details = ItemData.itemDetails(MenuScreen.currentItem.index);
                    }
                }
                Text.clearArgs();
                MenuScreen.menuType = 7;
                appendTextItem(0, MenuScreen.textBuffer, Engine.wideTextWidth);
                for (int i = 0; i < MenuScreen.itemCount; ++i) {
                    items[i].flags |= 0x8;
                }
                addSimpleItem(MenuScreen.blankId, MenuScreen.blankId, 73);
                appendTextItem(MenuScreen.itemCount, MenuScreen.descBuffer, Engine.wideTextWidth);
                if (details != null) {
                    addSimpleItem(MenuScreen.blankId, MenuScreen.blankId, 73);
                    appendTextItem(MenuScreen.itemCount, details, Engine.wideTextWidth);
                    details.release();
                }
                MenuScreen.textBuffer.release();
                MenuScreen.descBuffer.release();
                break;
            }
            // Inventory overview: the first three table rows, then slots 16 and 17 under a heading
            // when either is held, then the remaining table rows; the cursor comes back from slot
            // 4.
            case 70: {
                loadMenuItems(menu, 0, 3);
                boolean first = true;
                for (int i = 16; i < 18; ++i) {
                    final short count;
                    if ((count = Player.inventory[i]) > 0) {
                        if (first) {
                            first = false;
                            addItem(Text.id((short)5, (short)103), MenuScreen.blankId, 73, 0, 0, MenuScreen.blankId);
                        }
                        line.setLength(0);
                        line.appendNumber(count);
                        final ItemInfo info = ItemInfo.get(6, 0, i);
                        Text.pushArg(line);
                        addItem(Text.id((short)2, info.nameId), currentTextId(), 32, 24, i, Text.id((short)2, info.descId));
                    }
                }
                loadMenuItems(menu, 3, -1);
                restoreCursor(4);
                break;
            }
            case 71: {
                buildListMenu(menu);
                restoreCursor(1);
                for (int i = 0; i < 17; ++i) {
                    if ((Player.unlockedWeapons & 1 << i) != 0x0L) {
                        int flags = Player.stats.equipped == 16 && i != 16 ? 4 : 0;
                        final ItemInfo info = ItemInfo.get(6, 1, i);
                        if (Player.stats.equipped == i) {
                            flags |= 0x400;
                        }
                        final int base = i * 9;
                        line.setLength(0);
                        if (ItemData.weaponTable[base + 4] != 0) {
                            line.appendNumber(Player.ammoCounts[ItemData.weaponTable[base + 4]]);
                        }
                        else {
                            line.append('\u0080');
                        }
                        Text.pushArg(line);
                        addItem(Text.id((short)2, info.nameId), currentTextId(), flags | 0x20, 18, i, Text.id((short)2, info.descId));
                    }
                }
                break;
            }
            // Gold first with param -1, which openItemDetail handles separately, then the held
            // slots 25 to 27.
            case 72: {
                buildListMenu(menu);
                restoreCursor(0);
                Text.pushArg(Player.gold);
                addItem(Text.id((short)2, (short)190), currentTextId(), 32, 16, -1, Text.id((short)2, (short)191));
                for (int i = 25; i < 28; ++i) {
                    final short count;
                    if ((count = Player.inventory[i]) > 0) {
                        line.setLength(0);
                        line.appendNumber(count);
                        final ItemInfo info = ItemInfo.get(6, 0, i);
                        Text.pushArg(line);
                        addItem(Text.id((short)2, info.nameId), currentTextId(), 32, 16, i, Text.id((short)2, info.descId));
                    }
                }
                break;
            }
            // Held slots 0 to 14, or an unselectable placeholder row when none is held.
            case 73: {
                buildListMenu(menu);
                restoreCursor(2);
                boolean found = false;
                for (int i = 0; i < 15; ++i) {
                    final short count;
                    if ((count = Player.inventory[i]) > 0) {
                        found = true;
                        line.setLength(0);
                        line.appendNumber(count);
                        final ItemInfo info = ItemInfo.get(6, 0, i);
                        Text.pushArg(line);
                        addItem(Text.id((short)2, info.nameId), currentTextId(), 32, 24, i, Text.id((short)2, info.descId));
                    }
                }
                if (!found) {
                    addItem(Text.id((short)5, (short)1), MenuScreen.blankId, 9, 0, 0, MenuScreen.blankId);
                }
                break;
            }
            // Held slots 19 to 23, since the test skips 18; slot 22 opens the use dialog (action
            // 24) and the others their detail page (action 16). Notes follow under a heading.
            case 74: {
                buildListMenu(menu);
                restoreCursor(3);
                boolean found = false;
                for (int i = 18; i < 24; ++i) {
                    final short count = Player.inventory[i];
                    if (i != 18 && count > 0) {
                        final ItemInfo info = ItemInfo.get(6, 0, i);
                        Text.pushArg(count);
                        int action = 16;
                        if (i == 22) {
                            action = 24;
                        }
                        found = true;
                        addItem(Text.id((short)2, info.nameId), currentTextId(), 32, action, i, Text.id((short)2, info.descId));
                    }
                }
                if (!found) {
                    addItem(Text.id((short)5, (short)1), MenuScreen.blankId, 9, 0, 0, MenuScreen.blankId);
                }
                addItem(Text.id((short)5, (short)202), MenuScreen.blankId, 73, 0, 0, MenuScreen.blankId);
                addNoteItems();
                break;
            }
            // Use dialog for chosenEntry, titled with its name: action 20 when the parent is menu
            // 73, otherwise 21; executeAction handles both the same way.
            case 75: {
                MenuScreen.menuType = 6;
                MenuScreen.scrollOffset = 0;
                final ItemInfo info = ItemInfo.get(6, 0, MenuScreen.chosenEntry);
                line.setLength(0);
                Text.load((short)2, info.nameId, line);
                Text.pushArg(line);
                if (peekMenu() == 73) {
                    addMenuItem((short)168, 1, 20, MenuScreen.chosenEntry);
                    break;
                }
                addMenuItem((short)168, 1, 21, MenuScreen.chosenEntry);
                break;
            }
            // Every other menu comes straight from the table.
            default: {
                buildListMenu(menu);
                break;
            }
        }
        line.release();
    }
    
    /**
     * Opens menu as a child of the current one, pushing the current menu and cursor unless they
     * are the same. In trial mode menu 41 ends the trial and goes to menu 24. Menu 25 moves the
     * engine to state 22 and loads savedGame instead of calling setMenu, after the push has
     * already been made.
     */
    public static final void enterMenu(final int menu) {
        if (menu == 41 && Engine.trialMode) {
            Engine.endTrial();
            Engine.quitToMenu(false);
            setMenu(24);
            return;
        }
        if (menu != MenuScreen.currentMenu) {
            pushMenu(MenuScreen.currentMenu, MenuScreen.selectedItem);
        }
        if (menu == 25) {
            Engine.setState(22);
            App.game.savedGame.load();
            return;
        }
        setMenu(menu);
    }
    
    /**
     * Dispatches a key. Digits go to the code buffer first; then gameAction values 1 to 7, 14 and
     * 15 map to cursor moves, paging, select and back. Menu 25 ignores navigation and most other
     * keys.
     */
    public static final void onKeyPressed(final int keyCode, final int gameAction) {
        // A matched cheat swallows the key.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && enterCheatDigit(keyCode - Canvas.KEY_NUM0)) {
            return;
        }
        // The '#' and '*' keys are ignored. Menu 25 ignores navigation throughout.
        if (keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_STAR) {
            if (gameAction == 1) {
                if (MenuScreen.currentMenu != 25) {
                    selectPrevious();
                }
            }
            else if (gameAction == 2) {
                if (MenuScreen.currentMenu != 25) {
                    selectNext();
                }
            }
            else if (gameAction == 3) {
                if (MenuScreen.currentMenu == 25) {
                    return;
                }
                pageUp();
            }
            else if (gameAction == 4) {
                if (MenuScreen.currentMenu == 25) {
                    return;
                }
                pageDown();
            }
            else if (gameAction == 6) {
                // Runs the selected row's action with no menu checks beyond those in
                // executeAction.
                selectCurrent();
            }
            else if (gameAction == 14) {
                if (MenuScreen.currentMenu == 54) {
                    goBack();
                }
            }
            else if (gameAction == 7) {
                // On a note page opened directly (empty stack) this key closes it; on menus 18 and
                // 1 it confirms; on a detail page with exitPending it resumes play; elsewhere it
                // acts as the select key.
                if (MenuScreen.currentMenu == 54 && MenuScreen.menuDepth == 0) {
                    goBack();
                }
                else if (MenuScreen.currentMenu == 18 || MenuScreen.currentMenu == 1) {
                    selectCurrent();
                }
                else if (MenuScreen.currentMenu == 69 && MenuScreen.exitPending) {
                    MenuScreen.exitPending = false;
                    returnToPrevious();
                }
                else {
                    if (MenuScreen.currentMenu == 25) {
                        return;
                    }
                    onSelectKey();
                }
            }
            else if (gameAction == 5) {
                if (MenuScreen.currentMenu != 25) {
                    // Back is ignored on a note page opened directly and on the language list 19
                    // unless at least two menus are stacked.
                    if ((MenuScreen.currentMenu != 54 || MenuScreen.menuDepth != 0) && (MenuScreen.currentMenu != 19 || MenuScreen.menuDepth >= 2)) {
                        goBack();
                    }
                }
            }
            else if (gameAction == 15) {
                // Does nothing on menu 20; opens menu 13 from the title, confirms on menus 1, 21,
                // 18 and 22, and goes back elsewhere.
                if (MenuScreen.currentMenu != 20) {
                    if (MenuScreen.currentMenu == 3) {
                        enterMenu(13);
                    }
                    else if (MenuScreen.currentMenu == 1 || MenuScreen.currentMenu == 21 || MenuScreen.currentMenu == 18 || MenuScreen.currentMenu == 22) {
                        selectCurrent();
                    }
                    else {
                        if (MenuScreen.currentMenu == 25) {
                            return;
                        }
                        goBack();
                    }
                }
            }
        }
    }
    
    public static final void selectCurrent() {
        executeAction(MenuScreen.selectedItem);
    }
    
    /**
     * Runs the action of items[index]. The flag 0x4 check is made on the selected row, which is
     * the row callers pass. Several menus replace the row action: the rank screen 18 moves to
     * state 15, the briefing 1 starts the level or opens the rank screen, high scores 55 use
     * action 11, and page menus page or go back.
     */
    public static final void executeAction(final int index) {
        MenuScreen.keyBuffer = 0;
        MenuScreen.redrawMode = MenuScreen.fullRedraw;
        final MenuItem[] items = MenuScreen.items;
        if (MenuScreen.selectedItem < MenuScreen.itemCount && (items[MenuScreen.selectedItem].flags & 0x4) != 0x0) {
            return;
        }
        int action = items[index].action;
        if (MenuScreen.currentMenu == 18) {
            Engine.setState(15);
            return;
        }
        if (MenuScreen.currentMenu == 1) {
            if (!Engine.levelLoaded) {
                Engine.startLevel(MenuScreen.briefingChapter, true);
                return;
            }
            enterMenu(18);
        }
        else if (MenuScreen.currentMenu == 55) {
            action = 11;
        }
        else if (MenuScreen.currentMenu != 25 && (MenuScreen.menuType == 5 || MenuScreen.menuType == 7)) {
            if (MenuScreen.currentMenu == 54) {
                if (!pageDown()) {
                    final byte stat;
                    // Leaving a note opened directly (depth 0) whose stat byte is not -1 shows the
                    // signed stat change from text 179 as a Hud message.
                    if ((stat = Player.noteData[Player.noteOffset + 2]) != -1 && MenuScreen.menuDepth == 0) {
                        Text.clearArgs();
                        final Text sign = Text.obtainSmall();
                        final Text statName = Text.obtainSmall();
                        if (Player.noteData[Player.noteOffset + 3] >= 0) {
                            sign.append('+');
                        }
                        else {
                            sign.append('-');
                        }
                        Text.pushArg(Player.noteData[Player.noteOffset + 3]);
                        Player.appendStatName(stat, statName);
                        Text.pushArg(statName);
                        Text.load((short)1, (short)179, sign);
                        Hud.showMessage(sign, 2);
                        sign.release();
                        statName.release();
                    }
                    goBack();
                    return;
                }
            }
            else {
                if (MenuScreen.currentMenu == 69 && MenuScreen.exitPending) {
                    returnToPrevious();
                    return;
                }
                goBack();
            }
            return;
        }
        switch (action) {
            case 0: {
                return;
            }
            case 1: {
                enterMenu(items[MenuScreen.selectedItem].param);
                return;
            }
            case 2: {
                goBack();
                return;
            }
            case 3: {
                Engine.continueSavedGame(Engine.saveSlot(), (short)5, (short)177);
                return;
            }
            // Confirmation with one of two flag sets, chosen by whether param is 1.
            case 4: {
                int confirmFlags;
                if (items[MenuScreen.selectedItem].param == 1) {
                    confirmFlags = 259;
                }
                else {
                    confirmFlags = 131;
                }
                Engine.confirmAction(confirmFlags, (short)5, (short)179);
                return;
            }
            case 5: {
                Engine.quitToMenu(false);
                return;
            }
            // Sound: param 255 toggles, any other param sets it on when non-zero and off when
            // zero, and playback stops when off. On the first-run prompt 20 the choice is saved
            // and the engine moves to state 2; elsewhere the row value is refreshed.
            case 6: {
                if (items[MenuScreen.selectedItem].param == 255) {
                    Sound.setSoundEnabled(!Sound.isSoundEnabled());
                }
                else {
                    Sound.setSoundEnabled(items[MenuScreen.selectedItem].param != 0);
                }
                if (!Sound.isSoundEnabled()) {
                    Sound.stop();
                }
                if (MenuScreen.currentMenu == 20) {
                    Sound.play(6, 1);
                    Engine.dirtyFlags |= 0x1;
                    App.game.saveOptions();
                    Engine.setState(2);
                    return;
                }
                items[index].value = boolText(Sound.isSoundEnabled());
                Sound.play(8);
                return;
            }
            // New game: with a save present, dialog 14 asks first; otherwise menu 16 opens.
            case 7: {
                if (World.hasSaveGame()) {
                    enterMenu(14);
                    return;
                }
                enterMenu(16);
                return;
            }
            case 8: {
                App.instance.exit();
                return;
            }
            case 9: {
                Engine.setState(items[index].param);
                return;
            }
            // Difficulty from param, then a new game.
            case 10: {
                World.difficulty = (byte)items[index].param;
                Engine.resetDifficulty();
                startGame(true);
                return;
            }
            case 11: {
                returnToPrevious();
                return;
            }
            // Continues from save slot 2; outside menu 50 a message follows, and on menu 50
            // control leaves the switch with no message.
            case 12: {
                Engine.continueSavedGame(2, (short)5, (short)177);
                if (MenuScreen.currentMenu != 50) {
                    Hud.showMessage((short)5, (short)178);
                    return;
                }
                break;
            }
            case 13: {
                Engine.confirmAction(67, (short)5, (short)179);
                return;
            }
            case 14: {
                return;
            }
            // Vibration toggle; turning it on gives a test vibration with 500 as its last
            // argument.
            case 15: {
                Sound.setVibrationEnabled(!Sound.isVibrationEnabled());
                if (Sound.isVibrationEnabled()) {
                    Engine.vibrate(0, 0, 500);
                }
                items[index].value = boolText(Sound.isVibrationEnabled());
                return;
            }
            case 16: {
                openItemDetail();
                return;
            }
            // Chapter row: the death count is reset, the player prepared, and level param + 1
            // started.
            case 17: {
                World.deathCount = 0;
                Player.prepare(12);
                Engine.startLevel(1 + items[MenuScreen.selectedItem].param, false);
                return;
            }
            // Equip: the cursor is saved in slot 1. Rows 0 and 1 come from the table, so only rows
            // from index 2 equip their weapon and resume play.
            case 18: {
                saveCursor(1);
                if (index > 1) {
                    Player.equip(items[MenuScreen.selectedItem].param);
                    returnToPrevious();
                    return;
                }
                break;
            }
            case 19: {
                Text.setLanguage(items[index].param);
                goBack();
                return;
            }
            // Use item: if the use queues a world event, play resumes at once. Otherwise the world
            // is paused and the target cleared, and if the engine is still in state 1, a failed
            // use opens a result menu (78 for slot 22, 76 for slots 16 and 17, 77 otherwise) while
            // a successful one goes back.
            case 20:
            case 21: {
                final boolean used = Player.useItem(MenuScreen.chosenEntry);
                if (World.pendingEvent != 0) {
                    returnToPrevious();
                    return;
                }
                World.setPaused(true);
                World.selectTarget(-1);
                if (Engine.state != 1) {
                    return;
                }
                if (!used) {
                    if (MenuScreen.chosenEntry == 22) {
                        enterMenu(78);
                        return;
                    }
                    if (MenuScreen.chosenEntry >= 16 && MenuScreen.chosenEntry < 18) {
                        enterMenu(76);
                        return;
                    }
                    enterMenu(77);
                    return;
                }
                goBack();
                return;
            }
            case 22: {
                startGame(false);
                return;
            }
            case 23: {
                Engine.quitToMenu(false);
                if (Engine.trialMode) {
                    Engine.endTrial();
                    setMenu(24);
                    return;
                }
                break;
            }
            // Saves the cursor of the list it came from, records the slot and opens the use dialog
            // 75.
            case 24: {
                if (MenuScreen.currentMenu == 73) {
                    saveCursor(2);
                }
                else if (MenuScreen.currentMenu == 74) {
                    saveCursor(3);
                }
                else if (MenuScreen.currentMenu == 70) {
                    saveCursor(4);
                }
                MenuScreen.chosenEntry = (byte)items[MenuScreen.selectedItem].param;
                enterMenu(75);
                return;
            }
            case 26: {
                Engine.confirmAction(7, (short)5, (short)179);
                return;
            }
            // Pops one extra level, so goBack lands two menus up.
            case 27: {
                popMenu(MenuScreen.poppedCursor);
                goBack();
                return;
            }
            // Param 0 hands off to GameLoader; param 1 starts level 4 after a transition of 768
            // with state 3 to follow.
            case 28: {
                if (items[index].param == 0) {
                    Sound.stop();
                    GameLoader.load(items[index].param, null, false);
                    return;
                }
                if (items[index].param == 1) {
                    Engine.transitionTime = 768;
                    Engine.nextState = 3;
                    Engine.startLevel(4, true);
                    return;
                }
                break;
            }
            case 29: {
                MenuScreen.chosenEntry = (byte)items[MenuScreen.selectedItem].param;
                enterMenu(54);
                return;
            }
            case 30: {
                MenuScreen.chosenChapter = items[MenuScreen.selectedItem].param;
                enterMenu(33);
                return;
            }
            // Debug actions. The toggles call setMenu(63) to refresh the shown values; the cursor
            // stays because the menu id does not change.
            case 102: {
                Player.giveAll();
                return;
            }
            case 103: {
                World.spawn(0, 0, 32, 32);
                return;
            }
            case 104: {
                Player.infiniteAmmo = !Player.infiniteAmmo;
                setMenu(63);
                return;
            }
            case 105: {
                World.showMap = !World.showMap;
                setMenu(63);
                return;
            }
            case 106: {
                Player.noClip = !Player.noClip;
                World.invalidate();
                setMenu(63);
                return;
            }
            case 107: {
                Player.oneHitKill = !Player.oneHitKill;
                setMenu(63);
                return;
            }
            case 108: {
                Engine.showFrameRate = !Engine.showFrameRate;
                setMenu(63);
                return;
            }
            // Detail level rises by one up to 15 and then wraps to 2.
            case 109: {
                int level;
                if ((level = Engine.detailLevel + 1) > 15) {
                    level = 2;
                }
                Engine.setDetailLevel(level);
                World.invalidate();
                setMenu(63);
                return;
            }
            case 110: {
                Engine.godMode = !Engine.godMode;
                setMenu(63);
                return;
            }
            case 111: {
                Config.showFps = !Config.showFps;
                setMenu(63);
                return;
            }
            case 112: {
                Config.showMemory = !Config.showMemory;
                setMenu(63);
                return;
            }
            case 114: {
                Config.showCollisions = !Config.showCollisions;
                setMenu(63);
                return;
            }
            case 115: {
                Config.showPaths = !Config.showPaths;
                setMenu(63);
                return;
            }
            case 116: {
                Config.freezeEnemies = !Config.freezeEnemies;
                setMenu(63);
                return;
            }
            case 117: {
                Engine.showSpawns = !Engine.showSpawns;
                setMenu(63);
                return;
            }
            case 118: {
                Config.fastForward = !Config.fastForward;
                setMenu(63);
                return;
            }
            case 119: {
                Config.showTriggers = !Config.showTriggers;
                setMenu(63);
                return;
            }
            case 120: {
                setMenu(63);
                return;
            }
            // Trace mask: 0 becomes 63 and any other value halves, giving 63, 31, 15, 7, 3, 1, 0.
            case 121: {
                if (Config.traceMask == 0) {
                    Config.traceMask = 63;
                }
                else {
                    Config.traceMask >>= 1;
                }
                setMenu(63);
                return;
            }
            case 122: {
                Player.skipChapter(Engine.chapter);
                return;
            }
            case 123: {
                ItemData.showHitboxes = !ItemData.showHitboxes;
                setMenu(63);
                return;
            }
            case 124: {
                Engine.showNotice((short)5, (short)311, -1);
                returnToPrevious();
                return;
            }
            // Special actions are numbered from 301, so param 0 runs 301.
            case 125: {
                runSpecialAction(items[MenuScreen.selectedItem].param + 301);
                return;
            }
            // Any other action is reported together with its number.
            default: {
                App.reportError(new Exception("Unhandled Menu Action"), items[MenuScreen.selectedItem].action);
                break;
            }
        }
    }
    
    /**
     * Sleeps in five-second steps with no end: n is reset to 0 when the increment would make it
     * negative, so the loop test stays true.
     */
    private static void sleepForever() {
        int n = 0;
        while (n >= 0) {
            if (++n < 0) {
                n = 0;
            }
            try {
                Thread.sleep(5000L);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * From 0, every call raises the counter to 1, resets it to 0 and calls itself again, so the
     * recursion goes on until the stack is exhausted.
     */
    private static int incrementCounter(final int[] array) {
        ++array[0];
        if (array[0] > 0) {
            array[0] = 0;
            return incrementCounter(array);
        }
        return array[0];
    }
    
    /**
     * Thread body for special action 303: reading index 8 of a four-element array throws on the
     * first pass, so the thread ends with an exception.
     */
    public final void run() {
        int n = 0;
        while (n == 0) {
            final int[] array = new int[4];
            n = array[8] / 4;
            try {
                Thread.sleep(5000L);
            }
            catch (Exception ex) {}
        }
    }
    
    // Debug actions that deliberately hang or crash the application.
    private static void runSpecialAction(final int action) {
        switch (action) {
            case 301: {
                sleepForever();
                return;
            }
            case 302: {
                final int[] array = new int[1];
                App.frameTime += incrementCounter(array);
                break;
            }
            case 303: {
                // 303 runs a new MenuScreen on its own thread, sleeps five seconds and joins it;
                // exceptions from sleep or join are swallowed.
                final Thread thread = new Thread(new MenuScreen());
                thread.start();
                try {
                    Thread.sleep(5000L);
                    thread.join();
                    return;
                }
                catch (Exception ex) {
                    return;
                }
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Frees cached images and sounds before either starting a new game (true) or continuing the
     * saved game (false).
     */
    private static final void startGame(final boolean newGame) {
        // Cached images and sounds are unloaded and the title and background references dropped
        // before System.gc(), so none of them stays reachable from here.
        App.unloadImages();
        MenuScreen.backgroundImage = null;
        MenuScreen.titleImage = null;
        App.unloadSounds();
        System.gc();
        // A new game clears world progress, the chapter, checkpoint and player counters, then
        // moves to state 9.
        if (newGame) {
            Engine.showMessage((short)(-1), (short)(-1));
            World.reset(true);
            World.elapsed = 0;
            World.chapterProgress = 0;
            Engine.nextState = 0;
            Engine.chapter = 0;
            Engine.checkpoint = 0;
            Player.reset();
            Player.secretsFound = 0;
            Player.shotsFired = 0;
            Player.shotsHit = 0;
            Player.damageTaken = 0;
            Player.healthUsed = 0;
            Player.itemsUsed = 0;
            Engine.refresh();
            Engine.setState(9);
            return;
        }
        Engine.continueSavedGame(Engine.saveSlot(), (short)5, (short)177);
    }
    
    /**
     * Dialog from bank 5 text textId whose second button goes back (action 2, param 0).
     */
    private static final void addMenuItem(final short textId, final int selection, final int action, final int param) {
        final Text text = Text.obtain();
        Text.load((short)5, textId, text);
        addTextBlock(text, selection, action, param, 2, 0);
        text.release();
    }
    
    private static final void addMenuItemFull(final short textId, final int selection, final int action, final int param, final int action2, final int param2) {
        final Text text = Text.obtain();
        Text.load((short)5, textId, text);
        addTextBlock(text, selection, action, param, action2, param2);
        text.release();
    }
    
    /**
     * Dialog layout: the text split at '\n' into centred unselectable rows (flags 9), a spacer,
     * then two centred buttons, text 180 with action and param and text 181 with action2 and
     * param2. selection 1 starts on the first button, any other value on the second. Arguments are
     * cleared first, so the text rows use slots from 210.
     */
    private static final void addTextBlock(final Text text, final int selection, final int action, final int param, final int action2, final int param2) {
        Text.clearArgs();
        if (text.indexOf('\n', 0) >= 0) {
            int start = 0;
            int end;
            while ((end = text.indexOf('\n', start)) >= 0) {
                Text.pushArg(text, start, end);
                addSimpleItem(currentTextId(), MenuScreen.blankId, 9);
                start = end + 1;
            }
            Text.pushArg(text, start, text.length);
            addSimpleItem(currentTextId(), MenuScreen.blankId, 9);
        }
        else {
            Text.pushArg(text);
            addSimpleItem(currentTextId(), MenuScreen.blankId, 9);
        }
        addSimpleItem(MenuScreen.blankId, MenuScreen.blankId, 9);
        addItem(Text.id((short)5, (short)180), MenuScreen.blankId, 8, action, param, MenuScreen.blankId);
        addItem(Text.id((short)5, (short)181), MenuScreen.blankId, 8, action2, param2, MenuScreen.blankId);
        if (selection == 1) {
            MenuScreen.selectedItem = MenuScreen.itemCount - 2;
        }
        else {
            MenuScreen.selectedItem = MenuScreen.itemCount - 1;
        }
    }
    
    /**
     * Appends bank 3 text textId as rows without clearing existing ones, so showVersionInfo can
     * put its rows above it. The bank is loaded only for this read, and the text is wrapped to the
     * wide width on menus from 28.
     */
    public static final void openTextPage(final short textId) {
        MenuScreen.scrollOffset = 0;
        MenuScreen.selectedItem = 0;
        final Text text = Text.obtain();
        Text.loadBank(3);
        Text.load((short)3, textId, text);
        Text.unloadBank(3);
        text.wrap((MenuScreen.currentMenu >= 28) ? Engine.wideTextWidth : Engine.textWidth);
        addTextLines(text);
        text.release();
    }
    
    /**
     * Version page: a heading, two lines, the MIDlet-Version application property or 0 when it is
     * missing or empty, a spacer, then text page 13.
     */
    private static final void showVersionInfo() {
        Text.clearArgs();
        addSimpleItem(Text.id((short)5, (short)182), MenuScreen.blankId, 72);
        addSimpleItem(Text.id((short)5, (short)128), MenuScreen.blankId, 0);
        final Text text = Text.obtainSmall();
        Text.load((short)5, (short)195, text);
        Text.pushArg(text);
        text.release();
        addSimpleItem(currentTextId(), MenuScreen.blankId, 0);
        final String appProperty;
        if ((appProperty = App.instance.getAppProperty("MIDlet-Version")) != null && appProperty.length() != 0) {
            Text.pushArg(appProperty);
        }
        else {
            Text.pushArg(0);
        }
        addSimpleItem(currentTextId(), MenuScreen.blankId, 0);
        addSimpleItem(MenuScreen.blankId, MenuScreen.blankId, 1);
        openTextPage((short)13);
    }
    
    /**
     * Shows a rank from the score, raised according to difficulty. Difficulty 1 uses the score as
     * it is; difficulty 2 raises scores below 24000 to the lowest threshold above them, out of
     * 16000, 19000 and 24000; any other difficulty raises scores below 16000 to 19000 and below
     * 19000 to 24000. Score 17000 thus becomes 19000 on difficulty 2 and 24000 otherwise. The
     * adjusted number is displayed and picks a title and text pair from bank 1, 16 and 17 up to 22
     * and 23.
     */
    private static final void showRankScreen() {
        final int score = Player.score();
        addSimpleItem(MenuScreen.blankId, MenuScreen.blankId, 0);
        int n = score;
        if (World.difficulty == 1) {
            addSimpleItem(Text.id((short)5, (short)183), MenuScreen.blankId, 72);
        }
        else if (World.difficulty == 2) {
            addSimpleItem(Text.id((short)5, (short)184), MenuScreen.blankId, 72);
            if (score < 16000) {
                n = 16000;
            }
            else if (score < 19000) {
                n = 19000;
            }
            else if (score < 24000) {
                n = 24000;
            }
        }
        else {
            addSimpleItem(Text.id((short)5, (short)185), MenuScreen.blankId, 72);
            if (score < 16000) {
                n = 19000;
            }
            else if (score < 19000) {
                n = 24000;
            }
        }
        int rankText;
        int rankTitle;
        if (n >= 24000) {
            rankTitle = 22;
            rankText = 23;
        }
        else if (n >= 19000) {
            rankTitle = 20;
            rankText = 21;
        }
        else if (n >= 16000) {
            rankTitle = 18;
            rankText = 19;
        }
        else {
            rankTitle = 16;
            rankText = 17;
        }
        Text.clearArgs();
        addSimpleItem(MenuScreen.blankId, MenuScreen.blankId, 1);
        addSimpleItem(Text.id((short)5, (short)186), MenuScreen.blankId, 8);
        Text.pushArg(n);
        addSimpleItem(currentTextId(), MenuScreen.blankId, 8);
        addSimpleItem(Text.id((short)5, (short)187), MenuScreen.blankId, 8);
        addSimpleItem(Text.id((short)1, (short)rankTitle), MenuScreen.blankId, 8);
        addSimpleItem(MenuScreen.blankId, MenuScreen.blankId, 1);
        final Text text = Text.obtain();
        Text.load((short)1, (short)rankText, text);
        text.wrap(Engine.textWidth);
        // The rank text rows get flag 8, which centres them.
        addTextLinesIndented(text, 8);
        text.release();
    }
    
    /**
     * Heading and separator, then one row per set bit 0 to 9 of abilityMask, using inventory slot
     * bit + 5 and the ability name as its value. If no bit is set, the count is still 2, and the
     * menu becomes a page with a message row.
     */
    private static final void buildAbilityMenu() {
        MenuScreen.itemCount = 0;
        MenuScreen.menuType = 1;
        MenuScreen.items[MenuScreen.itemCount++].set(Text.id((short)5, (short)151), MenuScreen.blankId, 9);
        MenuScreen.items[MenuScreen.itemCount++].set(MenuScreen.blankId, MenuScreen.blankId, 73);
        Text.clearArgs();
        for (int i = 5; i < 15; ++i) {
            if ((Player.abilityMask & 1 << i - 5) != 0x0) {
                final ItemInfo info = ItemInfo.get(6, 0, i);
                final Text text = Text.obtainSmall();
                Engine.appendAbilityName(i - 5, text);
                Text.pushArg(text);
                text.release();
                addItem(Text.id((short)2, info.nameId), currentTextId(), 32, 11, i, Text.id((short)2, info.descId));
            }
        }
        if (MenuScreen.itemCount == 2) {
            MenuScreen.menuType = 7;
            MenuScreen.items[MenuScreen.itemCount++].set(Text.id((short)5, (short)152), MenuScreen.blankId, 9);
        }
    }
    
    private static final void buildLogMenu() {
        MenuScreen.descBuffer = Text.obtain();
        MenuScreen.menuType = 7;
        int n = 0;
        MenuScreen.items[MenuScreen.itemCount++].set(Config.logTitleId, MenuScreen.blankId, 8);
        MenuScreen.items[MenuScreen.itemCount++].set(MenuScreen.blankId, MenuScreen.blankId, 73);
        for (int i = 0; i < Player.messageCount; ++i) {
            MenuScreen.descBuffer.setLength(0);
            int indent = 0;
            Text.load(Engine.messageBank, Player.messageIds[i], MenuScreen.descBuffer);
            if (Player.isMessageImportant(i)) {
                MenuScreen.items[MenuScreen.itemCount++].set(Text.id((short)5, (short)193), MenuScreen.blankId, 0);
                indent = 4;
            }
            else if (Player.isMessageNew(i)) {
                MenuScreen.descBuffer.insert('\u0087', 0);
                MenuScreen.descBuffer.insert(" ", 1);
            }
            MenuScreen.descBuffer.wrap(Engine.wideTextWidth);
            addTextLinesIndented(MenuScreen.descBuffer, indent);
            MenuScreen.items[MenuScreen.itemCount++].set(MenuScreen.blankId, MenuScreen.blankId, 0);
        }
        // Opens scrolled to the end: rows = (screen height - 26) / 12, so 206 gives 15, and 40
        // rows give an offset of 25; shorter logs start at 0.
        final int rows = (Engine.screenRect[3] - 26) / 12;
        MenuScreen.selectedItem = MenuScreen.scrollOffset = MenuScreen.itemCount - rows;
        if (MenuScreen.selectedItem < 0 || MenuScreen.scrollOffset < 0) {
            MenuScreen.selectedItem = 0;
            MenuScreen.scrollOffset = 0;
        }
        MenuScreen.descBuffer.release();
    }
    
    private static final void addTextLines(final Text text) {
        addTextLinesIndented(text, 0);
    }
    
    // Lines starting with '#' become centred headings.
    private static final void addTextLinesIndented(final Text text, final int flags) {
        int start = 0;
        int end;
        // flags is ORed into every row. An empty segment between two '|' still adds a row, which
        // keeps blank lines.
        while ((end = text.indexOf('|', start)) >= 0) {
            if (end > start && text.charAt(start) == '#') {
                Text.pushArg(text, start + 1, end);
                // Headings use 0x4A: padded title (0x40), centred (0x8) and case kept (0x2).
                addSimpleItem(currentTextId(), MenuScreen.blankId, 0x4A | flags);
            }
            else {
                Text.pushArg(text, start, end);
                addSimpleItem(currentTextId(), MenuScreen.blankId, 0x2 | flags);
            }
            start = end + 1;
        }
        final int length = text.length;
        // A tail after the last '|' adds a row only if it is not empty.
        if (start < length) {
            if (text.charAt(start) == '#') {
                Text.pushArg(text, start, length);
                addSimpleItem(currentTextId(), MenuScreen.blankId, 0x4A | flags);
                return;
            }
            Text.pushArg(text, start, text.length);
            addSimpleItem(currentTextId(), MenuScreen.blankId, 0x2 | flags);
        }
    }
    
    /**
     * Replaces text with first/second, so 3 and 5 give 3/5. A '-' is appended before each negative
     * number ahead of appendNumber.
     */
    public static final void formatPair(final int first, final int second, final Text text) {
        text.setLength(0);
        if (first < 0) {
            text.append('-');
        }
        text.appendNumber(first);
        text.append("/");
        if (second < 0) {
            text.append('-');
        }
        text.appendNumber(second);
    }
    
    /**
     * The base with its bonus in brackets: 10 and 2 give 10(+2), while a zero bonus shows just 10.
     */
    private static void formatSignedPair(final int base, final int bonus, final Text text) {
        text.setLength(0);
        text.appendNumber(base);
        if (bonus == 0) {
            return;
        }
        text.append(bonus > 0 ? "(+" : "(-");
        text.appendNumber(bonus);
        text.append(')');
    }
    
    /**
     * Pushes statistics arguments in the fixed order the stats menus read them and adds no rows.
     * The player group pushes nine values; the level group, after an optional title string, pushes
     * time, five world stats and experience; the totals group pushes nine values. One Text is
     * reformatted and pushed for each value in turn.
     */
    private static final void buildStatsMenu(final boolean showLevel, final boolean showPlayer, final boolean showTotals) {
        Text.clearArgs();
        final Text text = Text.obtain();
        if (showPlayer) {
            formatPair(Player.stats.get(0), Player.stats.get(1), text);
            Text.pushArg(text);
            formatPair(Player.stats.get(2), 200, text);
            Text.pushArg(text);
            Text.pushArg(Player.kills);
            Text.pushArg(Player.deaths);
            Text.pushArg(Player.saves);
            // Bonus is the current stat minus its base, so base 10 with current 13 shows 10(+3).
            final int bonus3 = Player.stats.get(3) - Player.baseStats.get(3);
            formatSignedPair(Player.baseStats.get(3), bonus3, text);
            Text.pushArg(text);
            final int bonus4 = Player.stats.get(4) - Player.baseStats.get(4);
            formatSignedPair(Player.baseStats.get(4), bonus4, text);
            Text.pushArg(text);
            final int bonus5 = Player.stats.get(5) - Player.baseStats.get(5);
            formatSignedPair(Player.baseStats.get(5), bonus5, text);
            Text.pushArg(text);
            final int bonus6 = Player.stats.get(6) - Player.baseStats.get(6);
            formatSignedPair(Player.baseStats.get(6), bonus6, text);
            Text.pushArg(text);
        }
        if (showLevel) {
            if (!showPlayer && !showTotals) {
                // Pushed only for the level-only page, where it becomes slot 210; the id is the
                // low 10 bits of Config.logTitleId.
                Text.pushStringArg((short)5, (short)(Config.logTitleId & 0x3FF));
            }
            // Level time: the saved elapsed time plus play time since the level's start time.
            Player.formatTime(World.elapsed + (App.playTime - World.startTime), text);
            Text.pushArg(text);
            formatStat(1, false, text);
            Text.pushArg(text);
            formatStat(2, false, text);
            Text.pushArg(text);
            formatStat(0, false, text);
            Text.pushArg(text);
            formatStat(3, false, text);
            Text.pushArg(text);
            formatStat(4, false, text);
            Text.pushArg(text);
            Text.pushArg(Player.experience);
        }
        if (showTotals) {
            text.setLength(0);
            Player.formatTime(Player.totalTime + (App.playTime - Player.sessionStart), text);
            Text.pushArg(text);
            Text.pushArg(Player.enemiesKilled);
            Text.pushArg(Player.secretsFound);
            Text.pushArg(Player.counters[0]);
            Text.pushArg(Player.counters[6]);
            Text.pushArg(Player.counters[7]);
            Text.pushArg(Player.counters[1]);
            Text.pushArg(Player.counters[2]);
            Text.pushArg(Player.counters[3]);
        }
        text.release();
    }
    
    /**
     * Slot n uses savedCursors[2n] and [2n + 1], so slots run from 0 to 4.
     */
    private static final void saveCursor(final int slot) {
        MenuScreen.savedCursors[slot * 2] = MenuScreen.selectedItem;
        MenuScreen.savedCursors[slot * 2 + 1] = MenuScreen.scrollOffset;
    }
    
    private static final void restoreCursor(final int slot) {
        MenuScreen.selectedItem = MenuScreen.savedCursors[slot * 2];
        MenuScreen.scrollOffset = MenuScreen.savedCursors[slot * 2 + 1];
    }
    
    /**
     * Prepares the detail page 69 for the selected row: saves the list's cursor, picks an ItemInfo
     * from the menu and the row's param, loads its title and description into freshly obtained
     * buffers and enters 69. Menu 73 falls through to 46's lookup after saving its cursor. Gold
     * (param -1 in menu 72) uses fixed texts. On other menus no item is found and nothing opens.
     */
    public static final void openItemDetail() {
        final MenuItem item = MenuScreen.items[MenuScreen.selectedItem];
        MenuScreen.descBuffer = Text.obtain();
        MenuScreen.textBuffer = Text.obtain();
        MenuScreen.currentItem = null;
        switch (MenuScreen.currentMenu) {
            case 73: {
                saveCursor(2);
            }
            case 46: {
                MenuScreen.currentItem = ItemInfo.get(6, 0, item.param);
                break;
            }
            case 70: {
                saveCursor(4);
                MenuScreen.currentItem = ItemInfo.get(6, 0, item.param);
                break;
            }
            case 71: {
                saveCursor(1);
                MenuScreen.currentItem = ItemInfo.get(6, 1, item.param);
                break;
            }
            case 72: {
                saveCursor(0);
                if (item.param == -1) {
                    Text.load((short)2, (short)190, MenuScreen.textBuffer);
                    Text.load((short)2, (short)191, MenuScreen.descBuffer);
                    enterMenu(69);
                    return;
                }
                MenuScreen.currentItem = ItemInfo.get(6, 0, item.param);
                break;
            }
            case 74: {
                saveCursor(3);
                MenuScreen.currentItem = ItemInfo.get(6, 0, item.param);
                break;
            }
            default: {
                break;
            }
        }
        if (MenuScreen.currentItem == null) {
            return;
        }
        Text.load((short)2, MenuScreen.currentItem.titleId, MenuScreen.textBuffer);
        Text.load((short)2, MenuScreen.currentItem.descId, MenuScreen.descBuffer);
        final int ability;
        // In menu 73, an entry whose param - 5 is an unlocked ability bit gets texts 50 and 138
        // and the ability name added to its description.
        if (MenuScreen.currentMenu == 73 && (ability = item.param - 5) >= 0 && (Player.abilityMask & 1 << ability) != 0x0) {
            final Text text = Text.obtainSmall();
            Text.load((short)1, (short)50, text);
            Text.load((short)1, (short)138, text);
            text.append(' ');
            Engine.appendAbilityName(ability, text);
            MenuScreen.descBuffer.append(text);
            text.release();
        }
        enterMenu(69);
    }
    
    /**
     * Appends a row. At 50 rows, the pool size, App.fatalError is raised before the write.
     */
    private static final void addItem(final int label, final int value, final int flags, final int action, final int param, final int description) {
        if (MenuScreen.itemCount == 50) {
            App.fatalError(100);
        }
        MenuScreen.items[MenuScreen.itemCount++].set(label, value, flags, action, param, description);
    }
    
    private static final void addSimpleItem(final int label, final int value, final int flags) {
        addItem(label, value, flags, 0, 0, MenuScreen.blankId);
    }
    
    private static final void buildListMenu(final int menu) {
        loadMenuItems(menu, 0, -1);
    }
    
    // Each menuData entry holds the menu id in its low byte, the end offset into menuOffsets in bits 8-23 and the menu type in its top byte.
    private static final void loadMenuItems(final int menu, final int first, int count) {
        final int length = MenuScreen.menuData.length;
        for (int i = 0; i < length; ++i) {
            if ((MenuScreen.menuData[i] & 0xFF) == menu) {
                final int entry;
                MenuScreen.menuType = ((entry = MenuScreen.menuData[i]) & ~0xFFFFFF) >> 24;
                int start = 0;
                // Entries store cumulative end offsets, so a menu's rows begin where the previous
                // entry ended; the first entry begins at 0.
                if (i != 0) {
                    start = (MenuScreen.menuData[i - 1] & 0xFFFF00) >> 8;
                }
                // count -1 means every row from first to the end. Example: previous end 24 and own
                // end 40 give 8 rows; with first 3, count is 5 and reading starts at offset 30.
                if (count == -1) {
                    count = (((entry & 0xFFFF00) >> 8) - start) / 2 - first;
                }
                int offset = start + first * 2;
                for (int j = 0; j < count; ++j) {
                    // word0 holds the label id in its top 16 bits and flags in its low 16; word1
                    // holds the description id in its top 16 bits, the action in bits 8 to 15 and
                    // param in bits 0 to 7.
                    final int word0 = MenuScreen.menuOffsets[offset];
                    final int word1 = MenuScreen.menuOffsets[offset + 1];
                    addItem(Text.id((short)5, (short)(word0 >> 16)), MenuScreen.blankId, (short)(word0 & 0xFFFF), (word1 & 0xFF00) >> 8, word1 & 0xFF, Text.id((short)5, (short)((word1 & ~0xFFFF) >> 16)));
                    offset += 2;
                }
                return;
            }
        }
        // A menu id with no entry is fatal.
        App.fatalError(29);
    }
    
    /**
     * Bank 5 text 129 for true and 130 for false.
     */
    private static final int boolText(final boolean value) {
        return Text.id((short)5, value ? (short)129 : (short)130);
    }
    
    /**
     * If vibration, sound or language differ from the snapshot taken when the settings menu
     * opened, a notice with text 194 is placed and shown, text is reloaded and the world redrawn.
     */
    public static final void refreshStatus() {
        if (Sound.isVibrationEnabled() != MenuScreen.cachedVibration || Sound.isSoundEnabled() != MenuScreen.cachedSound || Text.language != MenuScreen.cachedLanguage) {
            Engine.messageX = Engine.centerX - 75 + 9;
            Engine.dirtyFlags |= 0x1;
            Engine.showMessage((short)5, (short)194);
            Engine.reloadText(true);
            World.invalidate();
        }
    }
    
    public static final int getMenuDepth() {
        return MenuScreen.menuDepth;
    }
    
    public static final void clearMenuStack() {
        MenuScreen.menuDepth = 0;
    }
    
    /**
     * Pushes menu with its cursor. The error is reported when the push would reach depth 10,
     * before the write.
     */
    public static final void pushMenu(final int menu, final int selection) {
        if (MenuScreen.menuDepth + 1 >= 10) {
            App.reportError(new Exception("Menu stack is full."), 0);
        }
        MenuScreen.menuStackCursors[MenuScreen.menuDepth] = (byte)selection;
        MenuScreen.menuStack[MenuScreen.menuDepth++] = menu;
    }
    
    /**
     * Returns the top menu and writes its cursor into selection[0]; an empty stack is reported
     * first.
     */
    public static final int popMenu(final int[] selection) {
        if (MenuScreen.menuDepth - 1 < 0) {
            App.reportError(new Exception("Menu stack is empty"), 0);
        }
        selection[0] = MenuScreen.menuStackCursors[MenuScreen.menuDepth - 1];
        return MenuScreen.menuStack[--MenuScreen.menuDepth];
    }
    
    /**
     * Returns -1 when the stack is empty; openMenu uses the parent to vary some menus.
     */
    public static final int peekMenu() {
        if (MenuScreen.menuDepth - 1 < 0) {
            return -1;
        }
        return MenuScreen.menuStack[MenuScreen.menuDepth - 1];
    }
    
    // Id of the placeholder string that shows the most recently pushed argument.
    private static int currentTextId() {
        int textId = 0;
        // With n arguments pushed, returns bank 5 text 209 + n, so 210 after the first push; 0
        // when nothing has been pushed.
        if (Text.argCount > 0) {
            textId = Text.id((short)5, (short)(210 + (Text.argCount - 1)));
        }
        return textId;
    }
    
    /**
     * Objective list for chapter: slot 210 holds the chapter name, then one block per (text id,
     * state) byte pair from Player.objectives until -1. After five objectives a bonus heading and
     * spacer appear once. An objective wrapped to 20 takes one or two rows; with showStats the
     * first five also get a stat line. Buttons add a prompt, a spacer and two rows, their order
     * swapped for language 4.
     */
    private static void buildObjectiveMenu(final int chapter, final boolean completed, final boolean showStats, final boolean showButtons) {
        final int emptyId = Text.id((short)4, (short)0);
        final Text line = Text.obtainSmall();
        final Text objective = Text.obtainSmall();
        Text.clearArgs();
        line.setLength(0);
        Text.load((short)5, World.chapterNames[chapter], line);
        Text.pushArg(line);
        final byte[] objectives = Player.objectives(chapter + 1, completed);
        boolean bonusShown = false;
        for (int i = 0; objectives[i] != -1; i += 2) {
            final int index;
            if ((index = i / 2) >= 5 && !bonusShown) {
                addItem(Text.id((short)5, (short)199), MenuScreen.blankId, 73, 0, 0, MenuScreen.blankId);
                addSimpleItem(MenuScreen.blankId, MenuScreen.blankId, 1);
                bonusShown = true;
            }
            // State byte 0 picks the 0x1000 icon set and any other value the 0x800 set; 0x1 keeps
            // these rows unselectable.
            final int flags = ((objectives[i + 1] == 0) ? 4096 : 2048) | 0x1;
            line.setLength(0);
            objective.setLength(0);
            Text.load((short)4, objectives[i], objective);
            objective.wrap(20);
            final int split;
            if ((split = objective.indexOf('|', 0)) != -1) {
                line.setLength(0);
                objective.copyTo(line, 0, split);
                Text.pushArg(line);
                addItem(currentTextId(), MenuScreen.blankId, flags, 0, 0, MenuScreen.blankId);
                line.setLength(0);
                objective.copyTo(line, split + 1);
                Text.pushArg(line);
                addItem(currentTextId(), MenuScreen.blankId, flags, 0, 1, MenuScreen.blankId);
                if (index < 5 && showStats) {
                    objective.setLength(0);
                    Text.load((short)5, (short)200, objective);
                    formatStat(i / 2, objectives[i + 1] == 1, line);
                    objective.append(line);
                    // After a two-row objective the stat line uses param 3, which draws no icon,
                    // since rows 0 and 1 already hold both icon halves.
                    loadItemsFromText(MenuScreen.itemCount, objective, Engine.wideTextWidth, flags, 3);
                }
            }
            else {
                addItem(Text.id((short)4, objectives[i]), MenuScreen.blankId, flags, 0, 0, MenuScreen.blankId);
                if (i / 2 < 5 && showStats) {
                    objective.setLength(0);
                    Text.load((short)5, (short)200, objective);
                    formatStat(i / 2, objectives[i + 1] == 1, line);
                    objective.append(line);
                    // After a one-row objective the stat line takes param 1, so it carries the
                    // icon's lower half.
                    loadItemsFromText(MenuScreen.itemCount, objective, Engine.wideTextWidth, flags, 1);
                }
                else {
                    // Without a stat line, an empty row with param 1 still carries the lower half.
                    addItem(emptyId, MenuScreen.blankId, flags, 0, 1, MenuScreen.blankId);
                }
            }
            addSimpleItem(MenuScreen.blankId, MenuScreen.blankId, 1);
        }
        if (showButtons) {
            line.setLength(0);
            Text.load((short)5, (short)201, line);
            loadItemsFromText(MenuScreen.itemCount, line, Engine.wideTextWidth, 8, 0);
            addItem(MenuScreen.blankId, MenuScreen.blankId, 1, 0, 1, MenuScreen.blankId);
            if (Text.language == 4) {
                addSimpleItem(Text.id((short)5, (short)65), MenuScreen.blankId, 9);
                addSimpleItem(Text.id((short)5, (short)127), MenuScreen.blankId, 9);
            }
            else {
                addSimpleItem(Text.id((short)5, (short)127), MenuScreen.blankId, 9);
                addSimpleItem(Text.id((short)5, (short)65), MenuScreen.blankId, 9);
            }
        }
        line.release();
        objective.release();
    }
    
    /**
     * Writes one stat pair: 0 enemies killed of total, 1 secrets, 2 progress (full shows the total
     * over itself), 3 items, 4 World counters 9 and 10. Other values leave text unchanged.
     */
    private static final void formatStat(final int stat, final boolean full, final Text text) {
        switch (stat) {
            case 0: {
                formatPair(World.enemiesKilled, World.enemyCount, text);
                return;
            }
            case 1: {
                formatPair(World.secretsFound, World.secretCount, text);
                return;
            }
            case 2: {
                Player.updateProgress();
                if (full) {
                    formatPair(Player.progress[1], Player.progress[1], text);
                    return;
                }
                formatPair(Player.progress[0], Player.progress[1], text);
                return;
            }
            case 3: {
                formatPair(World.itemsFound, World.itemCount, text);
                return;
            }
            case 4: {
                formatPair(World.counters[9], World.counters[10], text);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private static final void addNoteItems() {
        boolean found = false;
        final Text text = Text.obtain();
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 8; ++j) {
                if ((Player.noteMask[i] & 1 << j) != 0x0) {
                    text.setLength(0);
                    final int note = i * 8 + j;
                    Text.load((short)0, Player.noteData[note * 4], text);
                    text.wrap(Engine.wideTextWidth - 1, 1, '|');
                    final int split;
                    if ((split = text.indexOf('|', 0)) != -1) {
                        text.setLength(split);
                        text.append('\u0085');
                    }
                    Text.pushArg(text);
                    found = true;
                    addItem(currentTextId(), MenuScreen.blankId, 0, 29, note, Text.id((short)5, (short)203));
                }
            }
        }
        text.release();
        if (!found) {
            addItem(Text.id((short)5, (short)1), MenuScreen.blankId, 9, 0, 0, MenuScreen.blankId);
        }
    }
    
    /**
     * Builds the note page as one scrolling row. The body text id is noteData[base + 1]. With
     * newNote set, text 50 is added, then text 180, or for a stat byte other than -1, text 181
     * with the signed amount from base + 3 and a number that is 30 by default, 20 for stat 2, 10
     * for stats 1 and 9 and 6 for stat 11; newNote is cleared only in that stat branch.
     */
    private static final void openNotePage(final int note) {
        final int base = Player.noteOffset = note * 4;
        Text.clearArgs();
        final Text text = Text.obtain();
        Text.load((short)0, Player.noteData[base + 1], text);
        if (Player.newNote) {
            Text.load((short)1, (short)50, text);
            final byte stat;
            if ((stat = Player.noteData[base + 2]) != -1) {
                final Text sign = Text.obtainSmall();
                final Text statName = Text.obtainSmall();
                if (Player.noteData[base + 3] >= 0) {
                    sign.append('+');
                }
                else {
                    sign.append('-');
                }
                Text.pushArg(Player.noteData[base + 3]);
                Player.appendStatName(stat, statName);
                Text.pushArg(statName);
                Text.load((short)1, (short)179, sign);
                Text.clearArgs();
                Text.pushArg(sign);
                int duration = 30;
                if (stat == 2) {
                    duration = 20;
                }
                else if (stat == 9) {
                    duration = 10;
                }
                else if (stat == 1) {
                    duration = 10;
                }
                else if (stat == 11) {
                    duration = 6;
                }
                Text.pushArg(duration);
                Text.load((short)1, (short)181, text);
                Player.newNote = false;
                sign.release();
                statName.release();
            }
            else {
                Text.load((short)1, (short)180, text);
            }
        }
        text.wrap(Engine.wideTextWidth, '|');
        // Arguments are cleared and the whole text pushed, so the row below is labelled slot 210.
        Text.clearArgs();
        Text.pushArg(text);
        final int lineCount = text.lineCount();
        int end = 0;
        // The first window covers viewport height / 14 rows, matching paintMenu's 14-pixel rows
        // from menu 28 on, so 200 pixels give 14 rows. param packs the line count and that
        // window's length, with first line and start 0, as shiftItemWindow expects.
        int rows = Engine.viewport[3] / 14;
        while (rows > 0) {
            if ((end = text.indexOf('|', end)) == -1) {
                end = text.length;
                break;
            }
            --rows;
            ++end;
        }
        MenuScreen.items[MenuScreen.itemCount++].set(currentTextId(), MenuScreen.blankId, 256, 0, (lineCount & 0x3F) << 26 | (end & 0x3FF) << 10, MenuScreen.blankId);
        text.release();
        MenuScreen.scrollOffset = 0;
    }
}
