/*
 * Runs the ranking and the score upload against a local HTTP server from RankingServer, which is
 * started on a free port under the name player, with the game's manifest pointed at that port.
 * Setup posts Jack's score directly, records the text of every emulator message, and saves a story
 * with total score 77. openRanking moves through the title menu and polls until the rankings
 * arrive or hasNoData is set. The tests run in name order: c stops the server, and d uses the
 * ranking c left open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpServer;

// The ranking from the stand-in server, a score uploaded from the pause menu, a failed request,
// and the community page the ranking's left soft key opens.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
    private static HttpServer server;
    private static String opened;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        server = RankingServer.start(0, "player");
        int port = server.getAddress().getPort();
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/score").openConnection();
        post.setDoOutput(true);
        OutputStream out = post.getOutputStream();
        out.write("score=30&name=Jack".getBytes("UTF-8"));
        out.close();
        // A 200 answer confirms that the server holds Jack's 30 before the game asks for the list.
        assertEquals(200, post.getResponseCode());
        // Keeps the text of the last emulator message; test d reads it for the address the game
        // asked to open.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                opened = text;
            }
        });
        GameRunner.start(GameRunner.manifestForPort(port));
        SaveData save = new SaveData();
        save.totalScore = 77;
        save.save();
        GameRunner.saveAt(3, 5);
        GameRunner.toTitle();
    }

    private static String[][] openRanking() throws Exception {
        assertEquals(11, GameRunner.state());
        // Presses -4 until menuIndex is 4, which the title menu must reach.
        while (((Integer) GameRunner.field(GameRunner.screen(), "menuIndex")).intValue() != 4) {
            GameRunner.press(-4);
        }
        GameRunner.press(-5);
        assertTrue((Boolean) GameRunner.field(GameRunner.screen(), "rankingOpen"));
        // Right after fire the request is still pending: there are no rankings and no failure flag
        // yet.
        assertNull("connecting", GameRunner.screen().rankings);
        assertFalse(GameRunner.game().hasNoData);
        // At most 100 polls of 50 ms, about five seconds; the method returns null if neither
        // outcome came.
        for (int i = 0; i < 100 && GameRunner.screen().rankings == null && !GameRunner.game().hasNoData; i++) {
            Thread.sleep(50);
        }
        return GameRunner.screen().rankings;
    }

    @Test
    public void a_theRankingShowsTheServersList() throws Exception {
        assertArrayEquals(new String[][] {{"30", "Jack"}}, openRanking());
        GameRunner.press(-7);
    }

    @Test
    public void b_anUploadedScoreShowsInTheNextRanking() throws Exception {
        // The test continues the story, opens the pause menu (state 35) with the left soft key,
        // moves down four rows and fires the upload, allows 500 ms for it, then closes the menu.
        GameRunner.continueFromTitle();
        GameRunner.press(-6);
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return GameRunner.state() == 35 && UiRenderer.getPanelState() == 0;
            }
        }, 100);
        for (int i = 0; i < 4; i++) {
            GameRunner.press(-2);
        }
        GameRunner.press(-5);
        Thread.sleep(500);
        GameRunner.press(-7);
        GameRunner.untilState(32);
        GameRunner.quitToTitle();
        // The uploaded 77 appears under the server's name, listed before Jack's 30.
        assertArrayEquals(new String[][] {{"77", "player"}, {"30", "Jack"}}, openRanking());
        GameRunner.press(-7);
    }

    @Test
    public void c_aFailedRequestShowsNoRanking() throws Exception {
        // With the server stopped the request fails, so rankings stays null and hasNoData is set.
        server.stop(0);
        assertNull(openRanking());
        assertTrue(GameRunner.game().hasNoData);
    }

    @Test
    public void d_theRankingsLeftSoftKeyOpensTheCommunity() throws Exception {
        GameRunner.pressLast(-6);
        for (int i = 0; i < 40 && opened == null; i++) {
            Thread.sleep(50);
        }
        // The message text must end in the community path on the same port. If no message came
        // within 40 polls of 50 ms, opened is still null.
        assertTrue(opened, opened.endsWith("http://127.0.0.1:" + server.getAddress().getPort() + "/community"));
    }
}
