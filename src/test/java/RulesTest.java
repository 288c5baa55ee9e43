import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules that the menus rest on, through the game's own classes. */
public class RulesTest {
    @Test
    public void objectivesScoresRanksAndHighScores() throws Exception {
        Phone.start("game.jad");
        synchronized (App.game) {
            Player.reset();
            Engine.startLevel(3, false);
            // Live objectives follow the chapter's counts; chapter 3 has the bonus sixth.
            World.enemiesKilled = World.enemyCount;
            World.counters[9] = World.counters[10];
            assertArrayEquals(new byte[] {11, 1, 12, 0, 13, 0, 14, 0, 15, 1, 26, 1, -1}, Player.objectives(3, false));
            Engine.finishLevel(false);
            assertArrayEquals(new byte[] {0, 5, 0, 5, 3, 6, 0, 5, 0, 5}, Player.chapterScores());
            assertEquals(3400, Player.score());
            // Normal difficulty lifts 17000 to the next threshold: the Hero rank.
            World.difficulty = 2;
            Player.enemiesKilled = 1400;
            MenuScreen.setMenu(18);
            assertEquals("Hero", Phone.label(6));
            assertEquals("19000", Phone.label(4));
            // High scores stay in order; a score below the table is not entered.
            Engine.setState(15);
            Engine.update();
            Player.enemiesKilled = 0;
            Engine.setState(15);
            Engine.update();
            Player.reset();
            Engine.setState(15);
            Engine.update();
            assertArrayEquals(new int[] {17000, 3000, 0, 0, 0}, Engine.highScores);
        }
    }
}
