import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The items used from the item menu in story room 8 (story8.sce: start (14,3), a trap at (15,5), safe covers
// at (15,6) and (14,8), floor at (13,6) and (14,6), a trap at (7,6); fog): each use spends one, or is refused.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    private static GameController game;

    @BeforeClass
    public static void start() throws Exception {
        GameRunner.start(GameRunner.MANIFEST);
        SaveData save = new SaveData();
        // The counts are stored before continueAt, whose saveAt loads this record and changes only
        // the story fields.
        save.itemCounts = new int[] {3, 3, 3, 3, 3, 3};
        save.save();
        GameRunner.continueAt(8, 5);
        game = GameRunner.game();
        GameRunner.readScript();
        // From the start at (14,3): left, down, down, right ends at (14,5), just left of the trap
        // at (15,5).
        GameRunner.walk(-3);
        GameRunner.walk(-2);
        GameRunner.walk(-2);
        GameRunner.walk(-4);
        assertEquals(14, GameController.cursorCol);
        assertEquals(5, GameController.cursorRow);
    }

    // right soft, the item chosen with down, fire; a direction and fire again for fill, space and flag
    private static void use(int item, int direction) throws Exception {
        GameRunner.press(-7);
        assertEquals(40, GameRunner.state());
        // Down presses cycle the selection; the loop assumes it reaches the wanted item.
        while (GameRunner.screen().selectedItem != item) {
            GameRunner.press(-2);
        }
        GameRunner.frames(1);
        // The wheel shows animation item * 2; for example, item 3 shows animation 6.
        assertEquals("the item wheel shows the chosen item", item * 2, wheel().getAnimation());
        GameRunner.press(-5);
        if (direction != 0) {
            assertEquals("the direction picker", 33, GameRunner.state());
            GameRunner.press(direction);
            GameRunner.press(-5);
        }
        GameRunner.frames(12);
    }

    private static Unit wheel() throws Exception {
        java.lang.reflect.Field field = UiRenderer.class.getDeclaredField("skillSprite");
        field.setAccessible(true);
        return (Unit) field.get(null);
    }

    private static String message() throws Exception {
        return (String) GameRunner.field(GameRunner.screen(), "messageText");
    }

    @Test
    public void a_revealPowderShowsTheTrapsAround() throws Exception {
        // Tests run in name order, and each one continues from the position and counts the
        // previous one left.
        assertFalse(game.units[15][5].isVisible());
        use(1, 0);
        assertTrue(game.units[15][5].isVisible());
        // Animation 16 is a revealed trap, the same value walkTo avoids.
        assertEquals(16, game.units[15][5].getAnimation());
        assertEquals(2, game.data.itemCounts[1]);
        assertEquals("the item used last is the current one", 1, game.data.currentItem);
    }

    @Test
    public void b_fillPowderFillsTheTrapAheadOnlyOnce() throws Exception {
        use(3, -4);
        // Fill powder aimed right from (14,5) hits the trap revealed in a_.
        assertEquals("the trap became a plain cover", 15, game.units[15][5].getAnimation());
        assertEquals(2, game.data.itemCounts[3]);
        use(3, -4);
        assertEquals("\u65e0\u6cd5\u5bf9\u76ee\u6807\u4f7f\u7528", message());
        assertEquals(2, game.data.itemCounts[3]);
    }

    @Test
    public void c_aFlagGoesOnACoverNotOnTheFloor() throws Exception {
        // This steps down to (14,6), between the cover at (15,6) and the floor at (13,6).
        GameRunner.walk(-2);
        use(5, -4);
        assertNotNull(game.overlays[15][6]);
        assertEquals(2, game.data.itemCounts[5]);
        use(5, -3);
        assertEquals("\u65e0\u6cd5\u5bf9\u76ee\u6807\u4f4d\u7f6e\u4f7f\u7528", message());
        assertEquals(2, game.data.itemCounts[5]);
    }

    @Test
    public void d_spacePowderJumpsTwoCellsOntoACoverOnly() throws Exception {
        // A jump down from (14,6) lands two cells away on the cover at (14,8). The jump back up
        // would land on floor at (14,6) and is refused.
        use(4, -2);
        GameRunner.frames(10);
        assertEquals(14, GameController.cursorCol);
        assertEquals(8, GameController.cursorRow);
        assertEquals(2, game.data.itemCounts[4]);
        use(4, -1);
        assertEquals("\u65e0\u6cd5\u79fb\u52a8\u5230\u76ee\u6807\u4f4d\u7f6e", message());
        assertEquals(8, GameController.cursorRow);
        // A refused use keeps the count at 2.
        assertEquals(2, game.data.itemCounts[4]);
    }

    @Test
    public void e_timePowderRefillsTheTimeBar() throws Exception {
        int before = GameRunner.screen().timeLeft;
        use(0, 0);
        assertTrue(GameRunner.screen().timeLeft > 2370 && GameRunner.screen().timeLeft > before + 20);
        assertEquals(2, game.data.itemCounts[0]);
    }

    @Test
    public void f_lightPowderLiftsTheFogUntilTheNextDeath() throws Exception {
        assertFalse(GameScreen.fogCleared);
        GameRunner.frames(1);
        // Fog colour 0x101018 covers both sample points at x 10.
        assertEquals("the fog reaches the screen's far side", 0x101018, GameRunner.pixel(10, 60));
        assertEquals(0x101018, GameRunner.pixel(10, 180));
        use(2, 0);
        assertTrue(GameScreen.fogCleared);
        assertTrue("the room shows", GameRunner.pixel(10, 60) != 0x101018 && GameRunner.pixel(10, 180) != 0x101018);
        assertEquals(2, game.data.itemCounts[2]);
        GameRunner.walkTo(new int[] {7, 5});
        assertTrue(GameScreen.fogCleared);
        // The step from (7,5) onto the trap at (7,6) is a death, which brings the fog back.
        GameRunner.walk(-2);
        assertFalse(GameScreen.fogCleared);
    }
}
