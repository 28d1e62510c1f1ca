/*
 * Base class of form and page elements. Instance fields hold position, size, visibility and mode.
 * Static fields hold the shared scroll offset and the normal and active colours. paint,
 * paintContent and onPointer do nothing here, and isActive answers false.
 */
import javax.microedition.lcdui.Graphics;

// A form or page element: a box at posX/posY (scrolled by scrollY) or a picture at baseX/baseY.
public class Widget {
    /**
     * Static, so one value shifts every widget's box at once.
     */
    public static int scrollY;
    public static int fillColor = 0xFFFFFF;
    public static int borderColor = 0x808080;
    public static int textColor = 0x000000;
    public static int activeFillColor = 0xFFFFE0;
    public static int activeBorderColor = 0x1060C0;
    public static int activeTextColor = 0x000000;
    public byte type;
    public int x;
    public int y;
    public int baseX;
    public int baseY;
    public int width;
    public int height;
    public int index;
    public int offsetY;
    public boolean visible;
    public int highlightColor;
    public int posX;
    public int posY;
    public int drawX;
    public int drawY;
    public int boxWidth;
    public int boxHeight;
    public int mode;

    /**
     * Sets only these four fields. Everything else starts at zero or false, so callers set
     * position and size afterwards, as the example does.
     */
    public Widget(byte type, int posX, boolean visible, int boxHeight) {
        this.type = type;
        this.posX = posX;
        this.visible = visible;
        this.boxHeight = boxHeight;
    }

    public void paint(Graphics g) {
    }

    public void paintContent(Graphics g) {
    }

    public void onPointer(int x, int y) {
    }

    /**
     * Always false here; subclasses can override it.
     */
    public boolean isActive() {
        return false;
    }
}
