import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

// Runs the MIDlet _Project in MicroEmulator's headless 320x240 device inside the test's JVM
// and plays it as a player does: keys go through the device's event queue, frames are painted on it.
final class GameRunner {
    static final String MANIFEST = "src/main/resources/META-INF/MANIFEST.MF";
    private static Image screen;
    private static Throwable failure;

    interface Check {
        boolean holds();
    }

    static void start(String jad) throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--device", "320x240/device.xml", "--propertiesjad", jad, "_Project"});
        for (int i = 0; i < 200 && (_Project.instance == null || _Project.instance.canvas == null); i++) {
            Thread.sleep(50);
        }
        screen = Image.createImage(MainCanvas.maxWidth, MainCanvas.maxHeight);
    }

    static GameScreen screen() {
        return _Project.instance.canvas.game;
    }

    static GameController2 game() {
        return screen().game;
    }

    static int state() {
        return GameController2.lastKey;
    }

    // runs the job on the MIDlet's event thread, between its key events and paints
    static void serially(final Runnable job) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(_Project.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    job.run();
                } catch (Throwable t) {
                    failure = t;
                } finally {
                    done.countDown();
                }
            }
        });
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the MIDlet's event thread is stuck");
        }
        if (failure != null) {
            Throwable t = failure;
            failure = null;
            throw new AssertionError(t);
        }
    }

    static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(_Project.instance).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        serially(new Runnable() {
            public void run() {
            }
        });
    }

    static void frames(final int count) throws Exception {
        serially(new Runnable() {
            public void run() {
                Graphics g = screen.getGraphics();
                for (int i = 0; i < count; i++) {
                    screen().render(g);
                }
            }
        });
    }

    // paints frames until the check holds; false if it still fails after max frames
    static boolean until(Check check, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            final boolean[] holds = new boolean[1];
            final Check c = check;
            serially(new Runnable() {
                public void run() {
                    holds[0] = c.holds();
                }
            });
            if (holds[0]) {
                return true;
            }
            frames(1);
        }
        return false;
    }

    // from the logo to the title menu, sound on
    static void toTitle() throws Exception {
        frames(70);
        press(-6);
        frames(2);
    }

    // title menu entry 0, story mode, through the intro and the loading into the first room
    static void newStory() throws Exception {
        toTitle();
        press(-5);
        until(new Check() {
            public boolean holds() {
                return UiRenderer.getPanelState() == 0;
            }
        }, 100);
        press(-5);
        until(new Check() {
            public boolean holds() {
                return state() == 21;
            }
        }, 1000);
        toPlay();
    }

    // from the loading bar past the room sign (and the camera on the room marker) into play
    static void toPlay() throws Exception {
        until(new Check() {
            public boolean holds() {
                return state() == 31 && UiRenderer.getMapState() == 0;
            }
        }, 200);
        press(-5);
        until(new Check() {
            public boolean holds() {
                return state() == 32 || state() == 61;
            }
        }, 300);
    }

    // a story saved at the given room with the given candles, continued from the title menu (entry 1)
    static void continueAt(int level, int candles) throws Exception {
        SaveData save = new SaveData();
        save.load();
        save.hasSave = true;
        save.level = (byte) level;
        save.candles = candles;
        save.save();
        toTitle();
        press(-4);
        press(-5);
        toPlay();
    }

    // one step of the hero (arrows: -1 up, -2 down, -3 left, -4 right)
    static void walk(int key) throws Exception {
        press(key);
        frames(8);
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void shot(String name) throws Exception {
        new File("target/screens").mkdirs();
        ImageIO.write((java.awt.image.BufferedImage) ((J2SEMutableImage) screen).getImage(), "png", new File("target/screens/" + name + ".png"));
    }
}
