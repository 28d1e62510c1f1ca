/*
 * Drives the shop screen reached from the item menu in room 4, reading PaymentScreen's private
 * page and selection bytes by reflection. Setup saves one of each of the six items, continues at
 * room 4, and keeps the game and its payment screen for the tests, which run in name order. buy
 * moves to a package, confirms it, and waits on SmsSender.sendResult; sent delivers the send
 * answer through GameRunner.serially and walks through the result page. Granted counts are checked
 * in the game, in the story's record and in the p16Pay store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The shop behind the item menu's chest (room 4 on): the billing stand-in refuses every purchase;
// a sent message made by the test grants each package once, and what was granted stays in the record stores.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    private static PaymentScreen shop;
    private static GameController game;

    @BeforeClass
    public static void start() throws Exception {
        GameRunner.start(GameRunner.MANIFEST);
        SaveData save = new SaveData();
        save.itemCounts = new int[] {1, 1, 1, 1, 1, 1};
        save.save();
        GameRunner.continueAt(4, 5);
        game = GameRunner.game();
        shop = GameRunner.screen().paymentScreen;
        GameRunner.readScript();
    }

    private static int page() throws Exception {
        // The page byte: 0 list, 1 confirmation, 2 waiting and 3 result, going by the assertions
        // here.
        return ((Byte) GameRunner.field(shop, "state")).intValue();
    }

    private static int selected() throws Exception {
        return ((Byte) GameRunner.field(shop, "selected")).intValue();
    }

    // the chest: item menu, up to the seventh entry, fire
    private static void openShop() throws Exception {
        GameRunner.press(-7);
        GameRunner.press(-1);
        GameRunner.press(-5);
        assertEquals(100, GameRunner.state());
        assertEquals(0, page());
    }

    // the package's confirmation page, left soft sends, the stand-in answers
    private static void buy(int pack) throws Exception {
        // Presses down until the package is selected, so pack must be a valid index.
        while (selected() != pack) {
            GameRunner.press(-2);
        }
        GameRunner.press(-5);
        assertEquals("the confirmation page", 1, page());
        GameRunner.press(-6);
        assertEquals("the waiting page", 2, page());
        // The method waits up to 40 polls of 10 ms for result 4, then up to 40 of 50 ms for 2, the
        // refusal it asserts.
        for (int i = 0; i < 40 && SmsSender.sendResult != 4; i++) {
            Thread.sleep(10);
        }
        for (int i = 0; i < 40 && SmsSender.sendResult != 2; i++) {
            Thread.sleep(50);
        }
        assertEquals("unpaid", 2, SmsSender.sendResult);
    }

    @Test
    public void a_theShopOpensFromTheItemMenuAndBackKeysReturnToPlay() throws Exception {
        openShop();
        // Three downs end on index 2, the last of the packages.
        GameRunner.press(-2);
        GameRunner.press(-2);
        GameRunner.press(-2);
        assertEquals("three packages", 2, selected());
        GameRunner.press(-5);
        assertEquals(1, page());
        GameRunner.press(-7);
        assertEquals(0, page());
        GameRunner.press(-7);
        assertEquals(32, GameRunner.state());
    }

    @Test
    public void b_aRefusedPurchaseGrantsNothing() throws Exception {
        openShop();
        buy(0);
        // Fire on the refusal returns to the confirmation page, and no counts change.
        GameRunner.press(-5);
        assertEquals("back to the confirmation", 1, page());
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1}, game.data.itemCounts);
        GameRunner.press(-7);
        GameRunner.press(-7);
        assertEquals(32, GameRunner.state());
    }

    private static void sent() throws Exception {
        // answerSent runs through GameRunner.serially; fire then shows result page 3, and the left
        // soft key returns to the list.
        GameRunner.serially(new Runnable() {
            public void run() {
                SmsSender.answerSent(shop);
            }
        });
        GameRunner.press(-5);
        assertEquals("the result page", 3, page());
        GameRunner.press(-6);
        assertEquals(0, page());
    }

    @Test
    public void c_aSentMessageGrantsEachPackageOnceAndItStays() throws Exception {
        openShop();
        buy(0);
        sent();
        // Package 0 adds 10 to each of the six counts, so 1 becomes 11.
        assertArrayEquals(new int[] {11, 11, 11, 11, 11, 11}, game.data.itemCounts);
        buy(1);
        sent();
        // Package 1 grants no items: every unit with animation 16 is visible or has showDelay 1.
        for (int col = 0; col < GameController.map.getColumns(); col++) {
            for (int row = 0; row < GameController.map.getRows(); row++) {
                Unit unit = game.units[col][row];
                if (unit != null && unit.getAnimation() == 16) {
                    assertTrue("every trap shows", unit.isVisible() || unit.showDelay == 1);
                }
            }
        }
        buy(2);
        sent();
        // Package 2 adds 25 to item 1 and 5 to item 3: 11 becomes 36 and 11 becomes 16.
        assertArrayEquals(new int[] {11, 36, 11, 16, 11, 11}, game.data.itemCounts);
        GameRunner.press(-7);
        assertEquals(32, GameRunner.state());

        SaveData restarted = new SaveData();
        restarted.load();
        assertArrayEquals(new int[] {11, 36, 11, 16, 11, 11}, restarted.itemCounts);
        byte[] record = SaveData.openStore("p16Pay").getRecord(1);
        // A 9-byte record, unlike the one-byte mark of a fresh store.
        assertEquals("a kept record, not the fresh mark", 9, record.length);
        // A screen built afresh after the purchases holds sentCounts as four zero bytes.
        PaymentScreen again = new PaymentScreen(GameRunner.screen(), game);
        assertArrayEquals(new byte[4], (byte[]) GameRunner.field(again, "sentCounts"));
    }
}
