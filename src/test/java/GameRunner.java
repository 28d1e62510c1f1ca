import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the MIDlet _Project in MicroEmulator's headless 320x240 device inside the test's JVM
// and plays it as a player does: keys go through the device's event queue, frames are painted on it.
final class GameRunner {
    static final String MANIFEST = "src/main/resources/META-INF/MANIFEST.MF";
    private static Image screen;
    private static Throwable failure;

    interface Check {
        boolean holds();
    }

    // the manifest's properties with the ranking server stand-in's URLs on another port
    static String manifestForPort(int port) throws Exception {
        String text = new String(java.nio.file.Files.readAllBytes(new File(MANIFEST).toPath()), "UTF-8");
        File jad = File.createTempFile("project16", ".jad");
        jad.deleteOnExit();
        // Only the literal host and port text is replaced, so every URL on port 8016 moves to the
        // given port.
        java.nio.file.Files.write(jad.toPath(), text.replace("127.0.0.1:8016", "127.0.0.1:" + port).getBytes("UTF-8"));
        return jad.getPath();
    }

    static void start(String jad) throws Exception {
        // The MIDlet is loaded by the test's own class loader; the direct reads of GameController
        // and UiRenderer statics depend on that.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "320x240/device.xml", "--propertiesjad", jad, "_Project"});
        // This waits up to 200 × 50 ms = 10 s for the MIDlet and its canvas. If neither appears,
        // nothing fails here and the first call that reads them throws.
        for (int i = 0; i < 200 && (_Project.instance == null || _Project.instance.canvas == null); i++) {
            Thread.sleep(50);
        }
        // frames() paints into this image and pixel() reads from it; it is sized like the canvas.
        screen = Image.createImage(MainCanvas.maxWidth, MainCanvas.maxHeight);
    }

    static GameScreen screen() {
        return _Project.instance.canvas.game;
    }

    static GameController game() {
        return screen().game;
    }

    static int state() {
        return GameController.currentState;
    }

    // runs the job on the MIDlet's event thread, between its key events and paints
    static void serially(final Runnable job) throws Exception {
        // callSerially runs after the events already queued, so waiting on the latch also waits
        // for earlier key events.
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(_Project.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    job.run();
                } catch (Throwable t) {
                    // An error on the event thread is kept and rethrown on the test thread;
                    // otherwise it would be lost there.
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
            // The failure is cleared before throwing so the next call does not report it again.
            failure = null;
            throw new AssertionError(t);
        }
    }

    static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(_Project.instance).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        // The empty job returns only after the event thread has handled the press and the release.
        serially(new Runnable() {
            public void run() {
            }
        });
    }

    // a key that ends the MIDlet: nothing waits for its event thread
    static void pressLast(int key) {
        // No serially() here, because a job queued behind this key may never run once the MIDlet
        // ends.
        MIDletBridge.getMIDletAccess(_Project.instance).getDisplayAccess().keyPressed(key);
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

    // the colour of a screen pixel in the last painted frame
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    // paints frames until the check holds; false if it still fails after max frames
    static boolean until(Check check, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            // The check runs on the event thread and reports back through this array, which the
            // anonymous class is allowed to write.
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
            // The check comes before painting, so a check that already holds paints no frame.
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

    // title menu entry 0, the mode panel, the mode of this row (0 story, 1 challenge, 2 brave) chosen
    static void chooseMode(int row) throws Exception {
        press(-5);
        // The result is ignored, so if the panel never settles the presses go on anyway.
        until(new Check() {
            public boolean holds() {
                return state() == 12 && UiRenderer.getPanelState() == 0;
            }
        }, 100);
        // From entry 0, each down press moves one row.
        for (int i = 0; i < row; i++) {
            press(-2);
        }
        press(-5);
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
                // State 61 is accepted too, because a script's text box can open before play
                // starts.
                return state() == 32 || state() == 61;
            }
        }, 300);
    }

    // a story saved at the given room with the given candles, continued from the title menu (entry 1)
    static void continueAt(int level, int candles) throws Exception {
        saveAt(level, candles);
        toTitle();
        continueFromTitle();
    }

    // the record store as a story saved there leaves it; the title reads it when it opens
    static void saveAt(int level, int candles) {
        SaveData save = new SaveData();
        save.load();
        save.hasSave = true;
        save.level = (byte) level;
        save.candles = candles;
        save.save();
    }

    static void continueFromTitle() throws Exception {
        while (((Integer) field(screen(), "menuIndex")).intValue() != 1) {
            press(-4);
        }
        press(-5);
        toPlay();
    }

    // from play back to the title: the pause menu's fourth row and its question
    static void quitToTitle() throws Exception {
        press(-6);
        until(new Check() {
            public boolean holds() {
                return state() == 35 && UiRenderer.getPanelState() == 0;
            }
        }, 100);
        for (int i = 0; i < 3; i++) {
            press(-2);
        }
        press(-5);
        until(new Check() {
            public boolean holds() {
                return state() == 46 && UiRenderer.getPanelState() == 0;
            }
        }, 100);
        press(-6);
        untilState(11);
    }

    // one step of the hero (arrows: -1 up, -2 down, -3 left, -4 right), and the message it brings
    static void walk(int key) throws Exception {
        press(key);
        until(new Check() {
            public boolean holds() {
                // This waits up to 50 frames for the step to end, then up to 50 more for any
                // message to close.
                return state() != 32 || !game().hero.moving;
            }
        }, 50);
        until(new Check() {
            public boolean holds() {
                return state() != 34;
            }
        }, 50);
        frames(2);
    }

    // the first cell of the room with this attribute, {col, row}
    static int[] find(int attribute) {
        // The scan is row by row, so the first match in reading order wins. It returns null when
        // no cell matches, which callers use as "none".
        for (int row = 0; row < GameController.map.getRows(); row++) {
            for (int col = 0; col < GameController.map.getColumns(); col++) {
                if (GameController.map.getAttribute(col, row) == attribute) {
                    return new int[] {col, row};
                }
            }
        }
        return null;
    }

    // walks the shortest way to the cell that keeps off walls, known traps, exits and the water of life
    static void walkTo(int[] cell) throws Exception {
        // This is a breadth-first search over cells numbered row * cols + col. from[] holds each
        // cell's predecessor: -1 means unvisited, and the start points to itself.
        int cols = GameController.map.getColumns();
        int rows = GameController.map.getRows();
        int[] from = new int[cols * rows];
        java.util.Arrays.fill(from, -1);
        int start = GameController.cursorRow * cols + GameController.cursorCol;
        int goal = cell[1] * cols + cell[0];
        java.util.LinkedList<Integer> queue = new java.util.LinkedList<Integer>();
        queue.add(start);
        from[start] = start;
        int[][] steps = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        while (!queue.isEmpty() && from[goal] < 0) {
            int at = queue.removeFirst();
            for (int i = 0; i < 4; i++) {
                int col = at % cols + steps[i][0];
                int row = at / cols + steps[i][1];
                int next = row * cols + col;
                if (col < 0 || row < 0 || col >= cols || row >= rows || from[next] >= 0
                        || GameController.map.isBlocked((byte) 0, (byte) 1, col, row)) {
                    continue;
                }
                Unit unit = game().units[col][row];
                int attribute = GameController.map.getAttribute(col, row);
                boolean avoid = unit != null && unit.getAnimation() == 16 || attribute == 2 || attribute == 16;
                // The goal is always enterable even when it is a cell to avoid, so walkTo(find(2))
                // can end on an exit.
                if (next == goal || !avoid) {
                    from[next] = at;
                    queue.add(next);
                }
            }
        }
        java.util.LinkedList<Integer> keys = new java.util.LinkedList<Integer>();
        // If the goal was never reached, from[goal] stays -1 and this walk back fails with an
        // index error.
        for (int at = goal; at != start; at = from[at]) {
            int back = from[at];
            // A predecessor one number away is a horizontal step; otherwise the step is vertical.
            // Example with cols 20: back 45 to at 44 is left (-3), and back 45 to at 25 is up
            // (-1).
            keys.addFirst(at == back - 1 ? -3 : at == back + 1 ? -4 : at < back ? -1 : -2);
        }
        for (int key : keys) {
            walk(key);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        // Private fields of the game's classes are read here.
        field.setAccessible(true);
        return field.get(owner);
    }

    // paints frames until the game is in this state; fails if it never gets there
    static void untilState(final int state) throws Exception {
        until(new Check() {
            public boolean holds() {
                return state() == state;
            }
        }, 3000);
        // After 3000 frames, the assertion reports the state actually reached.
        org.junit.Assert.assertEquals(state, state());
    }

    // closes the room script's text boxes until the script has ended or asks for an item (message 11, 13 or 16)
    static void readScript() throws Exception {
        // The loop ends when the script is over or after 3000 frames.
        for (int i = 0; i < 3000 && screen().scriptPlayer.isActive(); i++) {
            int kind = ((Integer) field(screen(), "messageKind")).intValue();
            if (state() == 34 && (kind == 11 || kind == 13 || kind == 16)) {
                return;
            }
            if (state() == 61) {
                press(-5);
            }
            frames(1);
        }
    }

}
