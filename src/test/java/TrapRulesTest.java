/*
 * Checks, on a game continued into room 3, how applyTileRule turns an attribute into a cover's
 * animation, visibility and the room's trap count, and how onCellSelected sets the hint indicator.
 * The class has no fixed method order and both tests write cell (2,1), so each test sets every
 * cell it relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// How a cover's attribute places a trap, and how the hint counts the traps around a cell (story room 3).
public class TrapRulesTest {
    private static GameController game;

    @BeforeClass
    public static void start() throws Exception {
        GameRunner.start(GameRunner.MANIFEST);
        GameRunner.continueAt(3, 5);
        game = GameRunner.game();
    }

    /**
     * Lets a job throw checked exceptions; serially wraps them in a RuntimeException because
     * Runnable.run cannot throw them.
     */
    private interface Job {
        void run() throws Exception;
    }

    private static void serially(final Job job) throws Exception {
        GameRunner.serially(new Runnable() {
            public void run() {
                try {
                    job.run();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void eachAttributePlacesItsTrap() throws Exception {
        serially(new Job() {
            public void run() {
                Unit cover = game.units[2][1];
                game.applyTileRule(0, 36, 2, 1, false);
                assertEquals("a safe cover shows its tile's picture", 2, cover.getAnimation());
                int traps = GameScreen.trapCount;
                game.applyTileRule(3, 36, 2, 1, false);
                assertEquals(16, cover.getAnimation());
                assertEquals("the room's trap count", traps + 1, GameScreen.trapCount);
                int maybe = 0;
                // Attribute 4 makes a trap only by chance. At one in seven, 2000 tries give about
                // 286 traps, and the window of 181 to 379 allows for chance.
                for (int i = 0; i < 2000; i++) {
                    game.applyTileRule(4, 36, 2, 1, false);
                    if (cover.getAnimation() == 16) {
                        maybe++;
                    }
                }
                assertTrue("about one maybe-trap in seven is a trap: " + maybe, maybe > 180 && maybe < 380);
                // The cover is hidden first, so the check below shows that attribute 43 itself
                // makes it visible.
                cover.setVisible(false);
                game.applyTileRule(43, 36, 2, 1, false);
                assertEquals(16, cover.getAnimation());
                assertTrue("attribute 43 shows its trap", cover.isVisible());
            }
        });
    }

    @Test
    public void theHintCountsTheTrapsOfTheEightNeighbours() throws Exception {
        serially(new Job() {
            public void run() {
                // Traps at (2,1), (1,2) and (3,3), and safe cells at (3,1) and (1,3), all around
                // (2,2). For these three traps the indicator frame is 2, not 3.
                game.applyTileRule(3, 36, 2, 1, false);
                game.applyTileRule(3, 36, 1, 2, false);
                game.applyTileRule(3, 36, 3, 3, false);
                game.applyTileRule(0, 36, 3, 1, false);
                game.applyTileRule(0, 36, 1, 3, false);
                GameController.cursorCol = 2;
                GameController.cursorRow = 2;
                game.onCellSelected();
                assertEquals("three traps: above, left and diagonal", 2, game.indicator.getAnimation());
                assertEquals(1, game.indicator.showDelay);
                // No cell around (10,6) is a trap, so showDelay stays 0.
                GameController.cursorCol = 10;
                GameController.cursorRow = 6;
                game.onCellSelected();
                assertEquals("no trap around: no hint", 0, game.indicator.showDelay);
            }
        });
    }
}
