/*
 * Plays the tutorial scripts of rooms 1 and 2 with the keys a player would press. It checks what
 * they hand out, where they leave the cursor, and the cleared flags in a newly loaded SaveData.
 * The tests run in name order on one game: b_ reuses the controller a_ fetched, and c_ replays the
 * room a_ cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The tutorial scripts of rooms 1 and 2 played as a player follows them, and the skip question on a replay.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialsTest {
    private static GameController game;

    @BeforeClass
    public static void start() throws Exception {
        GameRunner.start(GameRunner.MANIFEST);
    }

    private static int messageKind() throws Exception {
        return ((Integer) GameRunner.field(GameRunner.screen(), "messageKind")).intValue();
    }

    /**
     * Moves the selection with -2 until the wanted item is selected, then confirms with -5. An
     * item that can never be selected keeps the loop going forever.
     */
    private static void choose(int item) throws Exception {
        while (GameRunner.screen().selectedItem != item) {
            GameRunner.press(-2);
        }
        GameRunner.press(-5);
    }

    @Test
    public void a_roomOneTeachesTheCountsAndHandsOutTenCandles() throws Exception {
        // Steps one frame at a time while the script runs, for at most 3000 frames, and presses -5
        // whenever the game is in state 61.
        GameRunner.continueAt(1, 0);
        game = GameRunner.game();
        int markers = 0;
        for (int n = 0; n < 3000 && GameRunner.screen().scriptPlayer.isActive(); n++) {
            if (GameRunner.state() == 61) {
                GameRunner.press(-5);
            }
            GameRunner.frames(1);
            int shown = 0;
            // Keeps the highest number of visible markers seen in any frame, so the check still
            // passes if the markers are hidden again before the script ends.
            for (int i = 0; i < 8; i++) {
                shown += game.bullets[i].isVisible() ? 1 : 0;
            }
            markers = Math.max(markers, shown);
        }
        assertEquals("the eight neighbours were marked", 8, markers);
        assertEquals(10, game.data.candles);
        assertTrue("the taught traps are shown", game.units[4][10].isVisible() && game.units[5][10].isVisible());
        assertEquals(4, GameController.cursorCol);
        assertEquals(12, GameController.cursorRow);
        // A fresh SaveData loaded from storage shows the flag was saved, not only set in memory.
        SaveData saved = new SaveData();
        saved.load();
        assertTrue(saved.firstMapCleared);
    }

    @Test
    public void b_roomTwoGivesItemsAndWaitsForEachAskedUse() throws Exception {
        // Saving at room 2, quitting and continuing reaches the script the way a player would; its
        // first item message is kind 11.
        GameRunner.saveAt(2, 10);
        GameRunner.quitToTitle();
        GameRunner.continueFromTitle();
        GameRunner.readScript();
        assertEquals(34, GameRunner.state());
        assertEquals(11, messageKind());
        assertEquals(3, game.data.itemCounts[1]);
        assertEquals(3, game.data.itemCounts[3]);
        assertEquals(3, game.data.itemCounts[4]);
        GameRunner.press(-7);
        // Item 0 is refused with kind 12; after 12 frames the game is back in state 40.
        choose(0);
        assertEquals("the wrong item is refused", 12, messageKind());
        GameRunner.frames(12);
        assertEquals(40, GameRunner.state());
        choose(1);
        assertEquals(2, game.data.itemCounts[1]);
        GameRunner.readScript();
        assertEquals(13, messageKind());
        GameRunner.press(-7);
        choose(3);
        // Item 3 placed with -4 is refused with kind 15; placed with -2 it is used, and one is
        // spent.
        GameRunner.press(-4);
        GameRunner.press(-5);
        assertEquals("fill powder must go down", 15, messageKind());
        GameRunner.frames(12);
        GameRunner.press(-2);
        GameRunner.press(-5);
        assertEquals(2, game.data.itemCounts[3]);
        GameRunner.readScript();
        assertEquals(16, messageKind());
        GameRunner.press(-7);
        choose(4);
        GameRunner.press(-4);
        GameRunner.press(-5);
        GameRunner.readScript();
        assertFalse(GameRunner.screen().scriptPlayer.isActive());
        assertEquals(8, GameController.cursorCol);
        assertEquals(5, GameController.cursorRow);
        SaveData saved = new SaveData();
        saved.load();
        assertTrue(saved.secondMapCleared);
    }

    @Test
    public void c_aClearedTutorialCanBeSkipped() throws Exception {
        // Room 1 was cleared in a_, so continuing there asks the skip question (state 42). -6 is
        // sent only once UiRenderer's panel state is also 0.
        GameRunner.saveAt(1, 0);
        GameRunner.quitToTitle();
        GameRunner.continueFromTitle();
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return GameRunner.state() == 42 && UiRenderer.getPanelState() == 0;
            }
        }, 300);
        GameRunner.press(-6);
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return GameRunner.state() == 32;
            }
        }, 100);
        GameRunner.frames(3);
        assertFalse(GameRunner.screen().scriptPlayer.isActive());
        assertEquals(10, GameRunner.game().data.candles);
        assertTrue(GameRunner.game().units[4][10].isVisible() && GameRunner.game().units[5][10].isVisible());
    }

    @Test
    public void d_aScriptStartedAgainAsksTheSkipQuestionAgain() throws Exception {
        GameRunner.serially(new Runnable() {
            public void run() {
                GameRunner.screen().scriptPlayer.loadScript((byte) 1);
                GameRunner.screen().scriptPlayer.start(true, 0);
            }
        });
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return GameRunner.state() == 42;
            }
        }, 100);
        assertEquals(42, GameRunner.state());
    }
}
