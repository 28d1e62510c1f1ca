/*
 * Sets up one full-screen canvas with two Button fields and three AlignedSprite pictures, then
 * shows it. startApp builds the page only once. The Page constructor fills the shared static state
 * first: MainCanvas's size and font, PageView.images, PageLayout.defaultImage and
 * PageLayout.offsets. It builds the widgets after that. keyPressed moves a single focus index
 * across five slots, first the two fields and then the three pictures, and paint redraws
 * everything.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// The README's example of the form and page widgets: a text field and a password field (Button) that
// take their text through MIDP's TextBox, and a page of three rows with a picture aligned left/top,
// centre/middle and right/bottom (AlignedSprite; the last asks for a missing picture and shows the
// default one). Up and down move the focus, fire edits the focused field.
public final class WidgetExample extends MIDlet {
    /**
     * Static, so a later startApp after a pause shows the same page with the text already typed.
     */
    static Page page;

    protected void startApp() {
        if (page == null) {
            page = new Page(this);
        }
        Display.getDisplay(this).setCurrent(page);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static final class Page extends Canvas {
        final Button[] fields = new Button[2];
        final AlignedSprite[] pictures = new AlignedSprite[3];
        /**
         * Ranges over 0..4: 0 and 1 are the fields, 2 to 4 are the pictures in row order.
         */
        private int focus;

        Page(MIDlet midlet) {
            setFullScreenMode(true);
            // the widgets draw with the game canvas's font and screen size
            MainCanvas.maxWidth = getWidth();
            MainCanvas.maxHeight = getHeight();
            MainCanvas.font = Font.getDefaultFont();
            MainCanvas.fontHeight = MainCanvas.font.getHeight();
            DeviceInfo device = new DeviceInfo(midlet, getWidth(), getHeight());
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Button(100, 0, MainCanvas.fontHeight + 6, i == 0 ? TextField.ANY : TextField.PASSWORD, 20, 0, device);
                // Fields sit 30 pixels apart, at y 10 and 40, which lines up with the labels that
                // paint draws at 13 and 43.
                fields[i].posY = 10 + i * 30;
                fields[i].boxWidth = 150;
            }
            // The single picture added here becomes image index 1.
            PageView.images.addElement(picture(0x3060C0));
            PageLayout.defaultImage = picture(0xC03030);
            // Four tops for three rows: the first three become the pictures' baseY, and all four
            // go into offsets.
            int[] tops = {100, 140, 180, 220};
            for (int i = 0; i < tops.length; i++) {
                PageLayout.offsets.add(tops[i]);
            }
            for (int row = 0; row < pictures.length; row++) {
                pictures[row] = new AlignedSprite(row, 0, false, 0);
                pictures[row].baseX = 10;
                pictures[row].baseY = tops[row];
                pictures[row].width = 40;
                pictures[row].height = 20;
                pictures[row].index = row;
                pictures[row].highlightColor = 0xFFE000;
                // Rows 0 and 1 ask for image 1, which exists. Row 2 asks for 9, beyond the one
                // picture in PageView.images.
                pictures[row].setParams(row < 2 ? 1 : 9, row + 1, row + 1);
            }
            // Starts with the name field active and every picture hidden.
            focus(0);
        }

        private static Image picture(int rgb) {
            Image image = Image.createImage(40, 20);
            Graphics g = image.getGraphics();
            g.setColor(rgb);
            g.fillRect(0, 0, 40, 20);
            return image;
        }

        private void focus(int next) {
            // Adding 5 before the modulo wraps both ways: from 0, focus(-1) gives 4, the last
            // picture; from 4, focus(5) gives 0. The 5 is fields.length plus pictures.length.
            focus = (next + 5) % 5;
            for (int i = 0; i < fields.length; i++) {
                fields[i].mode = focus == i ? Mode.active : 0;
            }
            for (int i = 0; i < pictures.length; i++) {
                // A picture is visible only while it has focus; for example, focus 3 shows
                // pictures[1].
                pictures[i].visible = focus == fields.length + i;
            }
        }

        protected void keyPressed(int keyCode) {
            int action = getGameAction(keyCode);
            if (action == UP) {
                focus(focus - 1);
            } else if (action == DOWN) {
                focus(focus + 1);
            } else if (action == FIRE && focus < fields.length) {
                fields[focus].selected = true;
                // The field is marked selected and given a pointer event at 0,0, so a key press
                // starts the same edit a tap would.
                fields[focus].onPointer(0, 0);
            }
            repaint();
        }

        protected void paint(Graphics g) {
            g.setColor(0x202830);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            g.drawString("Name", 10, 13, Graphics.TOP | Graphics.LEFT);
            g.drawString("Password", 10, 43, Graphics.TOP | Graphics.LEFT);
            // Shows the password field's getRawText at y 70, below both fields.
            g.drawString("sent as " + fields[1].getRawText(), 10, 70, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < fields.length; i++) {
                fields[i].paint(g);
                // Only the field in Mode.active also draws its content.
                if (fields[i].mode == Mode.active) {
                    fields[i].paintContent(g);
                }
            }
            for (int i = 0; i < pictures.length; i++) {
                pictures[i].draw(g);
            }
        }
    }
}
