/*
 * Runs text entry on a MIDP TextBox and draws a blinking caret. handleInput remembers the current
 * displayable and shows a TextBox seeded with the last confirmed text. On OK, commandAction keeps
 * the typed string (state 1); any other command counts as cancel (state 2). Either way it drops
 * the box and puts the remembered screen back. update advances the blink counter that paint reads,
 * and placeCaret sets where paint draws.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

// The text input behind a Button: a MIDP TextBox while editing, a blinking caret in the box.
public final class Indicator implements CommandListener {
    private static final Command OK = new Command("OK", Command.OK, 1);
    private static final Command BACK = new Command("Back", Command.BACK, 1);
    private int style;
    private int maxSize;
    private DeviceInfo deviceInfo;
    private TextBox box;
    private Displayable previous;
    private int state;
    private String text = "";
    private int ticks;
    private int caretX;
    private int caretY;

    public Indicator(int style, int maxSize, DeviceInfo deviceInfo) {
        this.style = style;
        this.maxSize = maxSize;
        this.deviceInfo = deviceInfo;
    }

    public final void handleInput(int x, int y) {
        Display display = Display.getDisplay(deviceInfo.midlet);
        previous = display.getCurrent();
        // maxSize and style become the TextBox's size limit and input constraints.
        box = new TextBox("", text, maxSize, style);
        box.addCommand(OK);
        box.addCommand(BACK);
        box.setCommandListener(this);
        // The state stays 0 while the box is up; getState reads 1 or 2 only after commandAction.
        state = 0;
        display.setCurrent(box);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == OK) {
            text = box.getString();
            state = 1;
        } else {
            state = 2;
        }
        // Clearing box is what makes isEditing false again.
        box = null;
        Display.getDisplay(deviceInfo.midlet).setCurrent(previous);
    }

    public final boolean isEditing() {
        return box != null;
    }

    // 1 once OK ended the input, 2 once it was cancelled
    public final int getState() {
        return state;
    }

    public final String getText() {
        return text;
    }

    public final void update() {
        ticks++;
    }

    public final void placeCaret(Graphics g, int x, int y, int width) {
        caretX = x;
        caretY = y;
    }

    public final void paint(Graphics g) {
        // The caret is visible for ticks 0-4 and hidden for 5-9, so it blinks once every ten
        // update calls.
        if (ticks / 5 % 2 == 0) {
            g.drawLine(caretX, caretY, caretX, caretY + MainCanvas.fontHeight - 2);
        }
    }
}
