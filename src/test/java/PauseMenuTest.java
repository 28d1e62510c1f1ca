/*
 * Visits each row of the pause menu in one story continued at room 3, checking the state each row
 * opens and the return to play or to the title. untilPlay waits for play state 32, until waits for
 * a state whose panel has stopped moving, and row opens the menu and fires the row reached by that
 * many presses of down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The pause menu (left soft in play): continue, sound, help pages, back to the title with its question.
public class PauseMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        GameRunner.start(GameRunner.MANIFEST);
        GameRunner.continueAt(3, 5);
    }

    private static void untilPlay() throws Exception {
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return GameRunner.state() == 32;
            }
        }, 100);
        assertEquals(32, GameRunner.state());
    }

    /**
     * Waits up to 200 frames; the assertion after it reports a timeout as a wrong state.
     */
    private static void until(final int state) throws Exception {
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return GameRunner.state() == state && UiRenderer.getPanelState() == 0;
            }
        }, 200);
        assertEquals(state, GameRunner.state());
    }

    private static void row(int row) throws Exception {
        GameRunner.press(-6);
        until(35);
        for (int i = 0; i < row; i++) {
            GameRunner.press(-2);
        }
        GameRunner.press(-5);
    }

    @Test
    public void eachRowOpensItsPanelAndTheLastBringsBackTheTitle() throws Exception {
        row(0);
        untilPlay();

        row(1);
        until(49);
        // The left soft key on panel 49 flips soundEnabled. The right soft key then goes back to
        // the menu, and a second press returns to play.
        boolean sound = GameScreen.soundPlayer.soundEnabled;
        GameRunner.press(-6);
        assertEquals(!sound, GameScreen.soundPlayer.soundEnabled);
        GameRunner.press(-7);
        until(35);
        GameRunner.press(-7);
        untilPlay();

        row(2);
        until(50);
        ScrollText help = (ScrollText) GameRunner.field(GameRunner.screen(), "helpViewer");
        // -4 turns help to page index 1, and the left soft key closes help straight into play.
        GameRunner.press(-4);
        assertEquals(1, help.getPageIndex());
        GameRunner.press(-6);
        untilPlay();

        // Row 3 asks a question in state 46. The first time, the right soft key declines and play
        // resumes; the second time, the left soft key accepts, the title comes back, and the save
        // mark is still set.
        row(3);
        until(46);
        GameRunner.press(-7);
        untilPlay();
        row(3);
        until(46);
        GameRunner.press(-6);
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return GameRunner.state() == 11;
            }
        }, 100);
        assertEquals(11, GameRunner.state());
        assertTrue(GameRunner.game().data.hasSave);
    }
}
