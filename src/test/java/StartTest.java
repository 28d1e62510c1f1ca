/*
 * Drives the game from power-on through the title menu with key presses and frame steps, and
 * checks the state number and screen fields read by name after each step. One game serves the
 * whole class, so the name order matters: a_ must leave the logo, each panel test opens from state
 * 11 and returns to it, and z_ ends the MIDlet and has to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

// The start (logo, cover with the sound question, title) and the title menu's panels; each test ends on the title.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        GameRunner.start(GameRunner.MANIFEST);
    }

    private static int menuIndex() throws Exception {
        return ((Integer) GameRunner.field(GameRunner.screen(), "menuIndex")).intValue();
    }

    /**
     * Steps forward with -4 until the wanted entry is current, then confirms with -5. Because -4
     * wraps from 9 to 0, every entry from 0 to 9 is reached, but any other value keeps the loop
     * going forever.
     */
    private static void openPanel(int entry) throws Exception {
        assertEquals(11, GameRunner.state());
        while (menuIndex() != entry) {
            GameRunner.press(-4);
        }
        GameRunner.press(-5);

        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return GameRunner.state() == 12 && UiRenderer.getPanelState() == 0;
            }
        }, 100);
    }

    private static void closePanel() throws Exception {
        // The assertion makes a panel that does not close fail here, rather than in the next
        // test's openPanel.
        GameRunner.press(-7);
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return GameRunner.state() == 11;
            }
        }, 100);
        assertEquals(11, GameRunner.state());
    }

    @Test
    public void a_theCoverAsksForSoundThenTheTitleShows() throws Exception {
        // Ten frames in, the game is still on the logo (state 0). Sixty frames later it is on the
        // cover, where -6 answers the sound question with sound on.
        GameRunner.frames(10);
        GameRunner.press(-6);
        assertEquals("the logo takes no key", 0, GameRunner.state());
        GameRunner.frames(60);
        GameRunner.press(-6);
        assertEquals(11, GameRunner.state());
        assertTrue(GameScreen.soundPlayer.soundEnabled);
    }

    @Test
    public void b_leftAndRightCycleTheTenEntries() throws Exception {
        // Entries wrap: from 0, one -3 lands on 9, and two -4 go from 9 to 0 to 1.
        assertEquals(0, menuIndex());
        GameRunner.press(-3);
        assertEquals(9, menuIndex());
        GameRunner.press(-4);
        GameRunner.press(-4);
        assertEquals(1, menuIndex());
    }

    @Test
    public void c_aLockedModeIsRefusedWithItsMessage() throws Exception {
        // In panel 0, -2 then -5 asks for the locked mode, which opens message state 34 and leaves
        // mode at 0. Fifteen frames later the panel, state 12, is back.
        openPanel(0);
        GameRunner.press(-2);
        GameRunner.press(-5);
        assertEquals(34, GameRunner.state());
        assertEquals("\u8be5\u6a21\u5f0f\u5c1a\u672a\u5f00\u542f", GameRunner.field(GameRunner.screen(), "messageText"));
        assertEquals(0, GameScreen.mode);
        GameRunner.frames(15);
        assertEquals(12, GameRunner.state());
        closePanel();
    }

    @Test
    public void d_helpPagesTurnLeftAndRight() throws Exception {
        openPanel(6);
        ScrollText help = (ScrollText) GameRunner.field(GameRunner.screen(), "helpViewer");
        assertTrue(help.getPageCount() > 1);
        GameRunner.press(-4);
        assertEquals(1, help.getPageIndex());
        GameRunner.press(-3);
        assertEquals(0, help.getPageIndex());
        // A separate viewer holding only "a" has a single page, so forward() on it leaves the
        // index at 0.
        ScrollText full = new ScrollText((byte) 11, "a", 90, 50, 140, MainCanvas.fontHeight, false);
        full.forward();
        assertEquals("a text that fills its last page ends there", 0, full.getPageIndex());
        closePanel();
    }

    @Test
    public void e_theSoundPanelTurnsSoundOffAndOn() throws Exception {
        openPanel(5);
        GameRunner.press(-6);
        assertFalse(GameScreen.soundPlayer.soundEnabled);
        GameRunner.press(-6);
        assertTrue(GameScreen.soundPlayer.soundEnabled);
        closePanel();
    }

    // MicroEmulator forgets a destroyed MIDlet; when closing its players fails, it only takes its screen away
    private static boolean destroyed(MIDlet midlet) {
        try {
            return MIDletBridge.getMIDletContext(midlet) == null || Display.getDisplay(midlet).getCurrent() == null;
        } catch (NullPointerException forgotten) {
            return true;
        }
    }

    @Test
    public void z_exitGameEndsTheMidlet() throws Exception {
        _Project midlet = _Project.instance;
        openPanel(8);
        GameRunner.pressLast(-6);
        // Polls every 50 ms for up to 100 rounds, about five seconds, then asserts once more.
        for (int i = 0; i < 100 && !destroyed(midlet); i++) {
            Thread.sleep(50);
        }
        assertTrue(destroyed(midlet));
    }
}
