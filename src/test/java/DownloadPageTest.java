/*
 * Opens the title's download page and checks that left and right turn its two pages and wrap both
 * ways. It then presses the left soft key and waits for the emulator message that carries the
 * opened URL, which the listener stores as the text of each message shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// The title's download page: left and right turn its two pages, the left soft key opens the page's Tj<n>Url.
public class DownloadPageTest {
    private static String opened;

    private static int page() throws Exception {
        return ((Integer) GameRunner.field(GameRunner.screen(), "downloadPage")).intValue();
    }

    @Test
    public void thePagesTurnAndTheLeftSoftKeyOpensTheShownOne() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                opened = text;
            }
        });
        GameRunner.start(GameRunner.MANIFEST);
        GameRunner.toTitle();
        // Left then fire on the title menu opens the page, as the assertion below checks.
        GameRunner.press(-3);
        GameRunner.press(-5);
        assertTrue((Boolean) GameRunner.field(GameRunner.screen(), "downloadOpen"));
        assertEquals(0, page());
        GameRunner.press(-4);
        assertEquals(1, page());
        // Right on page 1 wraps back to 0, and left on page 0 goes to page 1.
        GameRunner.press(-4);
        assertEquals(0, page());
        GameRunner.press(-3);
        assertEquals(1, page());
        // pressLast is used because this key ends the MIDlet, so its event thread can't be waited
        // on.
        GameRunner.pressLast(-6);
        // Waits up to 40 times 50 ms, two seconds in all, for the message.
        for (int i = 0; i < 40 && opened == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(opened, opened.endsWith("http://127.0.0.1:8016/download/2"));
    }
}
