/*
 * Drives the game through its mode panel from a save that has every mode open, checking a
 * challenge run, a brave run and then a new story that starts with their rewards. The class setup
 * writes that save once and returns to the title. chooseMode and clearRoom steer the keys and wait
 * on states, and the tests must run in name order because each one starts where the previous one
 * left the game. After each run, progress is read back through a fresh SaveData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Challenge and brave mode once the ending opened them, their rewards, and the new story that gets them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameRunner.start(GameRunner.MANIFEST);
        SaveData save = new SaveData();
        save.hasSave = true;
        save.level = 20;
        save.candles = 7;
        // With all three modes open and the first map cleared, the panel offers the challenge and
        // brave rows; the 7 candles are the story value that test a expects to see restored.
        save.modeUnlocked = new boolean[] {true, true, true};
        save.firstMapCleared = true;
        save.save();
        GameRunner.toTitle();
    }


    // the mode panel's row, its help panel, then play
    private static void chooseMode(int row, int help) throws Exception {
        // The helper waits for the help panel state the caller names, then for the panel to stop
        // moving (panel state 0) so the key is not lost, closes it with the left soft key, and
        // plays on.
        GameRunner.chooseMode(row);
        GameRunner.untilState(help);
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return UiRenderer.getPanelState() == 0;
            }
        }, 100);
        GameRunner.press(-6);
        GameRunner.toPlay();
    }

    // walks to the exit and past the win banner; false once the mode is over and the title is back
    private static boolean clearRoom() throws Exception {
        // The helper starts in play state 32 and walks to the cell that find(2) returns. It then
        // waits up to 1000 frames for either the title (11) or state 31, from which toPlay goes on
        // into the next room.
        GameRunner.untilState(32);
        GameRunner.walkTo(GameRunner.find(2));
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return GameRunner.state() == 11 || GameRunner.state() == 31;
            }
        }, 1000);
        if (GameRunner.state() == 31) {
            GameRunner.toPlay();
            return true;
        }
        return false;
    }

    @Test
    public void a_challengeModePlaysThreeRoomsWithFiveCandles() throws Exception {
        // Challenge row 1 opens help panel 47 and starts at map 21 with 5 candles, not the saved
        // 7; the first two rooms return true and the third ends the mode.
        chooseMode(1, 47);
        assertEquals(21, GameController.mapId);
        assertEquals(5, GameRunner.game().data.candles);
        assertTrue(clearRoom());
        assertTrue(clearRoom());
        assertTrue(!clearRoom());
        // After the mode ends, the record holds the challenge mark and the story's own 7 candles
        // again.
        SaveData saved = new SaveData();
        saved.load();
        assertTrue(saved.challengeCleared);
        assertEquals("the story's candles are back", 7, saved.candles);
    }

    @Test
    public void b_braveModeHasOneTrapAGroupAndRewardsItsThirdAndSixthRoom() throws Exception {
        chooseMode(2, 48);
        assertEquals(24, GameController.mapId);
        assertEquals(3, GameRunner.game().data.candles);
        // In play the right soft key opens the item menu; brave mode stays in state 32.
        GameRunner.press(-7);
        assertEquals("no items in brave mode", 32, GameRunner.state());
        for (int room = 24; room <= 29; room++) {
            assertEquals(room, GameController.mapId);
            // The traps array is indexed by a cell's attribute minus 25, so every cell holding a
            // unit must carry an attribute from 25 to 42, which gives groups 0 to 17.
            int[] traps = new int[18];
            for (int col = 0; col < GameController.map.getColumns(); col++) {
                for (int row = 0; row < GameController.map.getRows(); row++) {
                    if (GameRunner.game().units[col][row] != null) {
                        traps[GameController.map.getAttribute(col, row) - 25]++;
                    }
                }
            }
            // Groups are checked in order until the first attribute with no cell, so a room's
            // groups must run from 25 without gaps.
            for (int group = 0; group < 18 && GameRunner.find(25 + group) != null; group++) {
                assertEquals("one trap in group " + group, 1, traps[group]);
            }
            boolean more = clearRoom();
            SaveData saved = new SaveData();
            saved.load();
            // The six rooms 24 to 29 are cleared in turn. The half mark appears from the third
            // room (26) on, and only room 29 makes clearRoom return false.
            assertEquals(room >= 26, saved.braveHalfCleared);
            assertEquals(room < 29, more);
        }
        SaveData saved = new SaveData();
        saved.load();
        assertTrue(saved.braveCleared);
    }

    @Test
    public void c_aNewStoryOverASaveSkipsItsIntroAndStartsWithTheRewards() throws Exception {
        chooseStory();
        for (int i = 0; i < 6; i++) {
            assertEquals("brave mode cleared: ten of each item", 10, GameRunner.game().data.itemCounts[i]);
        }
        GameRunner.press(-7);
        // The right soft key skips the intro only because the save mark is set; state 21 is the
        // one the intro's own end reaches.
        assertEquals("a story was saved: the intro is skipped", 21, GameRunner.state());
        GameRunner.toPlay();
        // The left soft key closes the state 42 panel only after the panel has stopped moving.
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return GameRunner.state() == 42 && UiRenderer.getPanelState() == 0;
            }
        }, 300);
        GameRunner.press(-6);
        GameRunner.untilState(32);
        assertEquals("challenge mode cleared: ten more candles", 20, GameRunner.game().data.candles);
    }

    // the mode panel's story row over a save: the question, yes, the intro
    private static void chooseStory() throws Exception {
        GameRunner.chooseMode(0);
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                // State 13 is the question asked over a save. The left soft key answers yes, and
                // the intro runs in state 2.
                return GameRunner.state() == 13 && UiRenderer.getPanelState() == 0;
            }
        }, 100);
        GameRunner.press(-6);
        GameRunner.untilState(2);
    }
}
