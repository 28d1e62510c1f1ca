import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

// The text box the room-1 tutorial opens: paragraph n of d_process_1.ugt, and the script goes on once it is closed.
public class TutorialBoxTest {
    @BeforeClass
    public static void start() throws Exception {
        GameRunner.start(GameRunner.MANIFEST);
        GameRunner.newStory();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // the text the box has laid out
    private static String shown() throws Exception {
        String[] lines = (String[]) field(field(field(GameRunner.screen(), "toast"), "text"), "lines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    private static String paragraph(int n) throws Exception {
        InputStream in = TutorialBoxTest.class.getResourceAsStream("/d_process_1.ugt");
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return new String(bytes, "UTF-16").split("\n")[n - 1];
    }

    private static void untilBox() throws Exception {
        GameRunner.until(new GameRunner.Check() {
            public boolean holds() {
                return GameRunner.state() == 61;
            }
        }, 200);
    }

    @Test
    public void theBoxShowsItsParagraphAndClosingMovesTheScriptOn() throws Exception {
        untilBox();
        assertEquals(61, GameRunner.state());
        assertEquals(paragraph(1), shown());
        GameRunner.press(-5);
        assertEquals(32, GameRunner.state());
        untilBox();
        assertEquals(paragraph(2), shown());
    }
}
