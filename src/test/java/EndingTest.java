/*
 * Continues a story saved at room 20 with 10 candles, closes the room script and walks to the
 * first cell with attribute 21. For at most 3000 frames, until state 11, it presses fire in state
 * 61 and the left soft key in state 41 once the panel is idle. It also notes the first message
 * text in state 34 and whether state 38 was reached. It then checks that message, the credits, the
 * title's message and the saved record with modes 1 and 2 open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Room 20: the ending script at the marker cell, the scoreboard, the credits, the title with the two modes open.
public class EndingTest {
    @Test
    public void theLastRoomEndsTheStoryAndOpensTheModes() throws Exception {
        GameRunner.start(GameRunner.MANIFEST);
        GameRunner.continueAt(20, 10);
        GameRunner.readScript();
        GameRunner.walkTo(GameRunner.find(21));
        boolean credits = false;
        String water = null;
        for (int n = 0; n < 3000 && GameRunner.state() != 11; n++) {
            if (GameRunner.state() == 61) {
                GameRunner.press(-5);
            } else if (GameRunner.state() == 41 && UiRenderer.getPanelState() == 0) {
                GameRunner.press(-6);
            } else if (GameRunner.state() == 34 && water == null) {
                water = (String) GameRunner.field(GameRunner.screen(), "messageText");
            }
            credits |= GameRunner.state() == 38;
            GameRunner.frames(1);
        }
        assertEquals("\u83b7\u5f97\u751f\u547d\u4e4b\u6c34", water);
        assertTrue(credits);
        assertEquals(11, GameRunner.state());
        assertEquals("\u6311\u6218\u6a21\u5f0f\u5f00\u542f", GameRunner.field(GameRunner.screen(), "messageText"));
        SaveData saved = new SaveData();
        saved.load();
        // A fresh SaveData reads the record the ending wrote.
        assertTrue(saved.modeUnlocked[1] && saved.modeUnlocked[2]);
    }
}
