/*
 * Starts the headless emulator with a 320x240 device and the example MIDlet. It drives the page
 * with key presses and its TextBox, then paints into an off-screen image to read picture positions
 * and pixels. UI work goes through serially, which queues it on the display's event thread and
 * blocks until it has run. The tests share one page in name order: a_ fills the first field, b_
 * the second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The README's example (examples/WidgetExample.java) in the headless device: its two fields take text
// through the TextBox, the password one masked and handed on encoded; its pictures sit where their alignment says.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WidgetsTest {
    private static WidgetExample.Page page;
    private static Image screen;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--device", "320x240/device.xml", "WidgetExample"});
        // Waits up to 200 rounds of 50 ms, ten seconds, for the MIDlet to publish its page.
        for (int i = 0; i < 200 && WidgetExample.page == null; i++) {
            Thread.sleep(50);
        }
        page = WidgetExample.page;
        screen = Image.createImage(320, 240);
    }

    private static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    private static void serially(final Runnable job) throws Exception {
        // The latch is counted down in finally, so a job that throws still releases the wait; the
        // assertion fails if the job has not run within ten seconds.
        final CountDownLatch done = new CountDownLatch(1);
        display().callSerially(new Runnable() {
            public void run() {
                try {
                    job.run();
                } finally {
                    done.countDown();
                }
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static void press(int key) throws Exception {
        // Waiting for an empty serial job after the key holds the test until the event thread has
        // run what was queued before it.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(key);
        serially(new Runnable() {
            public void run() {
            }
        });
    }

    private static void paint() throws Exception {
        serially(new Runnable() {
            public void run() {
                page.paint(screen.getGraphics());
            }
        });
    }

    // fire on the focused field, the text typed into the TextBox, OK
    private static TextBox type(final String text) throws Exception {
        press(-5);
        for (int i = 0; i < 100 && !(display().getCurrent() instanceof TextBox); i++) {
            Thread.sleep(20);
        }
        final TextBox box = (TextBox) display().getCurrent();
        serially(new Runnable() {
            public void run() {
                box.setString(text);
                try {
                    // The focused field is taken to be the first while its mode is active, and
                    // otherwise the second. Its private bar gets its own OK command together with
                    // the box.
                    Object indicator = GameRunner.field(page.fields[page.fields[0].mode == Mode.active ? 0 : 1], "bar");
                    ((Indicator) indicator).commandAction((Command) GameRunner.field(indicator, "OK"), box);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        for (int i = 0; i < 100 && display().getCurrent() != page; i++) {
            Thread.sleep(20);
        }
        paint();
        return box;
    }

    @Test
    public void a_anEnteredTextReachesTheField() throws Exception {
        TextBox box = type("Jack");
        assertEquals(TextField.ANY, box.getConstraints());
        assertEquals(page, display().getCurrent());
        assertEquals("Jack", page.fields[0].getRawText());
        assertEquals("Jack", GameRunner.field(page.fields[0], "displayText"));
    }

    @Test
    public void b_aPasswordIsMaskedAndHandedOnEncoded() throws Exception {
        // After -2 the first field is no longer active, so type sends OK to the second.
        press(-2);
        TextBox box = type("abc");
        assertEquals(TextField.PASSWORD, box.getConstraints());
        assertEquals("***", GameRunner.field(page.fields[1], "displayText"));
        assertEquals("YWJj", page.fields[1].getRawText());
    }

    @Test
    public void c_eachAlignmentPlacesItsPicture() throws Exception {
        paint();
        // The expected values follow from a 320-wide screen and 40x20 pictures. Centre x is
        // (320-40)/2 = 140. The middle of the row from 140 to 180 is 140+(40-20)/2 = 150. Right
        // with a 5 margin is 275, and the bottom of the row from 180 to 220 is 200.
        assertEquals("left", 10, page.pictures[0].x);
        assertEquals("top", 100, page.pictures[0].y);
        assertEquals("centre", (320 - 40) / 2, page.pictures[1].x);
        assertEquals("middle of a 40 high row", 140 + 10, page.pictures[1].y);
        assertEquals("right", 320 - 40 - 5, page.pictures[2].x);
        assertEquals("bottom", 180 + 40 - 20, page.pictures[2].y);
    }

    @Test
    public void d_aMissingPictureFallsBackToTheDefaultOne() throws Exception {
        paint();
        int[] shown = new int[1];
        // Samples one pixel five in from each picture's top-left corner; masking with 0xFFFFFF
        // drops the alpha byte.
        screen.getRGB(shown, 0, 1, page.pictures[2].x + 5, page.pictures[2].y + 5, 1, 1);
        assertEquals(0xC03030, shown[0] & 0xFFFFFF);
        screen.getRGB(shown, 0, 1, page.pictures[0].x + 5, page.pictures[0].y + 5, 1, 1);
        assertEquals(0x3060C0, shown[0] & 0xFFFFFF);
    }
}
