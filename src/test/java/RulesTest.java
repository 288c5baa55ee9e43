import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the menus rest on, through the game's own classes. */
public class RulesTest {
    @Test
    public void objectivesScoresRanksAndHighScores() throws Exception {
        Phone.start("game.jad");
        synchronized (App.game) {
            // The game outlives each test, so the player is reset before its numbers are checked.
            Player.reset();
            Engine.startLevel(3, false);
            // Live objectives follow the chapter's counts; chapter 3 has the bonus sixth.
            World.enemiesKilled = World.enemyCount;
            World.counters[9] = World.counters[10];
            assertArrayEquals(new byte[] {11, 1, 12, 0, 13, 0, 14, 0, 15, 1, 26, 1, -1}, Player.objectives(3, false));
            Engine.finishLevel(false);
            // Only the chapter just finished differs from the rest: 3, 6 against 0, 5.
            assertArrayEquals(new byte[] {0, 5, 0, 5, 3, 6, 0, 5, 0, 5}, Player.chapterScores());
            assertEquals(3400, Player.score());
            // Normal difficulty lifts 17000 to the next threshold: the Hero rank.
            World.difficulty = 2;
            Player.enemiesKilled = 1400;
            MenuScreen.setMenu(18);
            assertEquals("Hero", Phone.label(6));
            assertEquals("19000", Phone.label(4));
            // A high score is entered; a score below the table is not.
            Engine.setState(15);
            // The first pass records the 17000 score. After the reset the second pass adds
            // nothing, so one entry stands.
            Engine.update();
            Player.reset();
            Engine.setState(15);
            Engine.update();
            assertArrayEquals(new int[] {17000, 0, 0, 0, 0}, Engine.highScores);
        }
    }

    @Test
    public void itemsWeaponsAndLog() throws Exception {
        Phone.start("game.jad");
        synchronized (App.game) {
            World.difficulty = 2;
            Player.reset();
            Engine.chapter = 1;
            // A medkit stops at the maximum.
            Player.stats.values[0] = 90;
            assertTrue(Player.useItem(0));
            assertEquals(100, Player.stats.get(0));
            assertEquals(1, Player.inventory[0]);
            // None held; an ammo box for the knife; an ability item; the detonator in chapter 3.
            assertFalse(Player.useItem(2));
            Player.inventory[3] = Player.inventory[5] = Player.inventory[22] = 1;
            assertFalse(Player.useItem(3));
            assertFalse(Player.useItem(5));
            Engine.chapter = 3;
            assertTrue(Player.useItem(22));
            assertEquals(1, World.pendingEvent);
            // A weapon not found yet is not equipped.
            Player.equip(4);
            assertEquals(0, Player.stats.equipped);
            // The log keeps its ten newest lines, opens on the newest and marks unseen ones.
            for (int i = 0; i < 10; ++i) {
                Engine.showMessage(1, 111);
            }
            Engine.showMessage(1, 100);
            assertEquals(10, Player.messageCount);
            assertEquals(100, Player.messageIds[9]);
            MenuScreen.setMenu(45);
            // The log opens scrolled to its end. (screenRect[3] - 26) / 12 rows fit, so 206 gives
            // 15.
            assertEquals(MenuScreen.itemCount - (Engine.screenRect[3] - 26) / 12, MenuScreen.scrollOffset);
            assertEquals("\u0087 A hidden door opens!", Phone.label(2));
            assertEquals("Important:", Phone.label(MenuScreen.itemCount - 4));
        }
    }

    @Test
    public void menuRowsLeaveTheTextToItsCaller() throws Exception {
        Phone.start("game.jad");
        synchronized (App.game) {
            // The detail page and the briefing go on using the Text they split into rows, so the
            // pool hands it to no one else until they release it.
            final Text text = Text.obtain();
            text.append("Done: 0/20");
            MenuScreen.loadItemsFromText(0, text, 20, 0, 0);
            // None of these twenty may be the Text still held by the menu rows.
            final Text[] others = new Text[20];
            for (int i = 0; i < others.length; ++i) {
                others[i] = Text.obtain();
                assertNotSame(text, others[i]);
            }
            // Every Text is released so the pool gets all of them back for the tests that follow.
            for (int i = 0; i < others.length; ++i) {
                others[i].release();
            }
            text.release();
        }
    }
}
