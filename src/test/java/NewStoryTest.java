/*
 * Plays a new story from a title with no save. It follows the states from the intro through the
 * first room's loading to the camera scroll, then compares the tutorial box's laid-out text with
 * lines of the d_process_1.ugt resource. The tests run in name order, and b picks up the play that
 * a left. shown reads the box's private lines by reflection, and paragraph reads the resource.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A new story: the intro over CG1 and CG2, the loading, the room sign, the camera on the room marker,
// then the room-1 tutorial's text boxes (paragraph n of d_process_1.ugt; closed, the script goes on).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewStoryTest {
    @BeforeClass
    public static void start() throws Exception {
        GameRunner.start(GameRunner.MANIFEST);
    }


    // the text the box has laid out
    private static String shown() throws Exception {
        // Joins the laid-out lines with no separator, so the comparison holds only if layout
        // splits a paragraph without adding or dropping characters.
        String[] lines = (String[]) GameRunner.field(GameRunner.field(GameRunner.field(GameRunner.screen(), "textBox"), "text"), "lines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    private static String paragraph(int n) throws Exception {
        InputStream in = NewStoryTest.class.getResourceAsStream("/d_process_1.ugt");
        // The resource is taken in one read sized by available(), decoded as UTF-16 and split on
        // newlines; paragraph 1 is the first line.
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return new String(bytes, "UTF-16").split("\n")[n - 1];
    }

    @Test
    public void a_theIntroPlaysThenTheFirstRoomLoadsAndTheCameraShowsItsMarker() throws Exception {
        GameRunner.toTitle();
        GameRunner.chooseMode(0);
        GameRunner.untilState(2);
        GameRunner.press(-7);
        assertEquals("no save yet: the intro can't be skipped", 2, GameRunner.state());
        // holds cannot throw checked exceptions, so the reflection failure is wrapped in a
        // RuntimeException.
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                try {
                    return ((Integer) GameRunner.field(GameRunner.screen(), "introPart")).intValue() == 1;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, 1000);
        // By state 21, after the intro, the save mark is already written.
        GameRunner.untilState(21);
        SaveData saved = new SaveData();
        saved.load();
        assertTrue("the intro's end saves the story", saved.hasSave);
        GameRunner.untilState(31);
        assertEquals(1, GameController.mapId);
        // Once the map animation settles, fire dismisses the room sign, and the camera scroll runs
        // in state 51.
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return UiRenderer.getMapState() == 0;
            }
        }, 100);
        GameRunner.press(-5);
        GameRunner.untilState(51);
        final Unit marker = GameRunner.game().markers;
        // The marker starts above the visible area; the camera then moves until camY equals
        // targetY, within 100 frames.
        assertTrue("the marker starts off screen", GameController.relativeY(marker.pixelY) < 0);
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return GameController.camY == GameController.targetY;
            }
        }, 100);
        assertEquals(51, GameRunner.state());
        assertTrue("the camera shows the marker", GameController.relativeY(marker.pixelY) >= 0 && GameController.relativeY(marker.pixelY) < MainCanvas.maxHeight);
    }

    @Test
    public void b_theTutorialBoxShowsItsParagraphAndClosingMovesTheScriptOn() throws Exception {
        GameRunner.untilState(61);
        assertEquals(paragraph(1), shown());
        // Fire closes the box and play resumes in state 32 until the script opens the box with the
        // second paragraph.
        GameRunner.press(-5);
        assertEquals(32, GameRunner.state());
        GameRunner.untilState(61);
        assertEquals(paragraph(2), shown());
    }
}
