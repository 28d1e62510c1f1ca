/*
 * Plays rooms 3 and 4 by key presses through GameRunner, reading the cursor from GameController
 * and private screen fields by reflection. The tests run in name order and share one game: a
 * starts it and plays room 3 to the exit, b takes the win and the saved next room, c and d let
 * room 4's time bar run out twice, and e declines the next loading. untilStanding waits until the
 * hero is shown and idle (action 0) in play state 32.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Story room 3 played with the keys (story3.sce: start (10,5), fill powder at (9,4), a trap at (4,3)
// under covers, exit (1,6)): continue, walls, pickups, hints, death and respawn, the exit; then the
// scoreboard and room 4, where the time bar runs out twice: a death, then with no candle left the room is lost.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRoomTest {
    private static int col() {
        return GameController.cursorCol;
    }

    private static int row() {
        return GameController.cursorRow;
    }

    private static void untilStanding() throws Exception {
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return GameRunner.state() == 32 && GameRunner.game().hero.isVisible() && GameRunner.game().hero.action == 0;
            }
        }, 300);
    }


    @Test
    public void a_aRoomPlaysFromContinueToTheExit() throws Exception {
        GameRunner.start(GameRunner.MANIFEST);
        GameRunner.continueAt(3, 2);
        untilStanding();
        GameController game = GameRunner.game();
        assertEquals(3, GameController.mapId);
        assertEquals(10, col());
        assertEquals(5, row());

        // Item menu, up, fire reaches the chest entry, which in room 3 only sets a message.
        GameRunner.press(-7);
        GameRunner.press(-1);
        GameRunner.press(-5);
        assertEquals("the chest waits for room 4", "\u529f\u80fd\u672a\u5f00\u542f", GameRunner.field(GameRunner.screen(), "messageText"));
        untilStanding();

        // -3 lowers the column from 10 to 9; the second step meets a wall and the column stays 9.
        GameRunner.walk(-3);
        assertEquals(9, col());
        GameRunner.walk(-3);
        assertEquals("a wall stops him", 9, col());

        int fill = game.data.itemCounts[3];
        // Walking up from (9,5) onto (9,4) picks up the powder, raising itemCounts[3] by at least
        // 2.
        GameRunner.walk(-1);
        assertTrue(game.data.itemCounts[3] >= fill + 2);
        assertTrue(((String) GameRunner.field(GameRunner.screen(), "messageText")).endsWith("\u4e2a\u5177\u8c61\u7c89"));

        // Starting at (9,4), the steps go down to (9,6), left to (7,6), up to (7,5), left to
        // (5,5), up to (5,2) and left to (4,2), beside the trap at (4,3).
        int[] path = {-2, -2, -3, -3, -1, -3, -3, -1, -1, -1, -3};
        for (int i = 0; i < path.length; i++) {
            GameRunner.walk(path[i]);
        }
        assertEquals(4, col());
        assertEquals(2, row());
        assertTrue("the cover he stands on is open", game.units[4][2].isVisible());
        assertTrue(game.indicator.isVisible());
        // Indicator animation 0 stands for a single trap next to (4,2).
        assertEquals("one trap touches (4,2)", 0, game.indicator.getAnimation());

        // Down onto (4,3) sets off the trap: six frames later the hero's action is 31, and he
        // comes back at (4,2) with one candle fewer.
        GameRunner.press(-2);
        GameRunner.frames(6);
        assertEquals(31, game.hero.action);
        assertTrue("the trap shows", game.units[4][3].isVisible());
        untilStanding();
        assertEquals("a candle is lost", 1, game.data.candles);
        assertEquals("he stands on the last safe cell", 4, col());
        assertEquals(2, row());

        // From (4,2): three steps left to (1,2), then four down to the exit at (1,6).
        int[] toExit = {-3, -3, -3, -2, -2, -2, -2};
        for (int i = 0; i < toExit.length; i++) {
            GameRunner.walk(toExit[i]);
        }
        // On the exit the game waits in state 43 with the hero stopped; test b confirms with the
        // left soft key.
        assertEquals(43, GameRunner.state());
        assertFalse(game.hero.moving);
    }

    @Test
    public void b_theExitWinsTheRoomAndTheNextOneIsSavedAndLoaded() throws Exception {
        // The left soft key leads to the win banner (state 36, animation 0), then the scoreboard
        // (41), whose total is kept to compare with the record.
        GameRunner.press(-6);
        GameRunner.untilState(36);
        assertEquals("the win banner", 0, GameRunner.game().resultBanner.getAnimation());
        GameRunner.untilState(41);
        int total = GameRunner.game().data.totalScore;
        assertTrue(total > 0);
        GameRunner.press(-6);
        // State 21 comes after the next room is saved: level 4, the one candle left, and the same
        // total.
        GameRunner.untilState(21);
        SaveData saved = new SaveData();
        saved.load();
        assertEquals(4, saved.level);
        assertEquals(1, saved.candles);
        assertEquals(total, saved.totalScore);
        GameRunner.toPlay();
        assertEquals(4, GameController.mapId);
    }

    // closes the tutorial's text boxes, then waits for the time bar to run out
    private static void timeRunsOut() throws Exception {
        // Stops at a tutorial box (61) or when timeLeft reaches 0. Each box is closed with fire
        // and the wait starts again, up to 3000 frames each time.
        GameRunner.Check boxOrNoTime = new GameRunner.Check() {
            public boolean holds() {
                return GameRunner.state() == 61 || GameRunner.screen().timeLeft == 0;
            }
        };
        GameRunner.until(boxOrNoTime, 3000);
        while (GameRunner.state() == 61) {
            GameRunner.press(-5);
            GameRunner.until(boxOrNoTime, 3000);
        }
        // One more frame brings state 34 for the time-out, then play resumes with action 31, as
        // after the trap.
        GameRunner.frames(1);
        assertEquals(34, GameRunner.state());
        GameRunner.untilState(32);
        assertEquals(31, GameRunner.game().hero.action);
    }

    @Test
    public void c_theTimeBarRunsOutIntoADeath() throws Exception {
        // The second death in room 4 takes the last candle, 1 down to 0.
        timeRunsOut();
        untilStanding();
        assertEquals(0, GameRunner.game().data.candles);
        assertTrue("the time bar is full again", GameRunner.screen().timeLeft > 2390);
    }

    @Test
    public void d_withNoCandleLeftTheRoomIsLost() throws Exception {
        timeRunsOut();
        // With no candles the time-out leads to the lose banner (state 37, animation 1) and then
        // to state 44.
        GameRunner.untilState(37);
        assertEquals("the lose banner", 1, GameRunner.game().resultBanner.getAnimation());
        GameRunner.untilState(44);
    }

    @Test
    public void e_declinedLoadingGoesToTheTitleWithoutTheRoom() throws Exception {
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return UiRenderer.getPanelState() == 0;
            }
        }, 100);
        // Once the panel settles, the right soft key declines the loading; the title returns and
        // units is set to null.
        GameRunner.press(-7);
        GameRunner.untilState(11);
        assertEquals("the room's sprites are released", null, GameRunner.game().units);
    }
}
