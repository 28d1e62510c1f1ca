/*
 * Static drawing helpers that skip null images, plus a text box instance that tutorial scripts
 * open. The constructor picks one line out of a text file and wraps it in a ScrollText, and show
 * paints a framed brown box with the text over it. handleKey pages the text on the listed keys.
 * Once advance reports the end, it releases the text, sets the controller state to 32 and steps
 * the game screen's script player.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing helpers (a null image is skipped), and the text box the tutorial scripts open.
public final class DrawUtil {
    /**
     * Same value as the MIDP Sprite.TRANS_MIRROR transform.
     */
    private static final int TRANS_MIRROR = 2;
    private GameScreen screen;
    private ScrollText text;

    // paragraph is 1-based, one paragraph a line of the UTF-16LE file
    public DrawUtil(GameScreen screen, String path, int paragraph) {
        this.screen = screen;
        String content = TextFile.loadText(path);
        int start = 0;
        // Each pass moves start just past the next newline, so paragraph 3 starts after the second
        // '\n' and paragraph 1 starts at 0.
        for (int i = 1; i < paragraph; i++) {
            start = content.indexOf('\n', start) + 1;
        }
        int end = content.indexOf('\n', start);
        // The last line has no newline after it, so end is -1 and the line runs to the end of the
        // text.
        String line = content.substring(start, end < 0 ? content.length() : end);
        text = new ScrollText((byte) 9, line, 30, MainCanvas.maxHeight - 80, MainCanvas.maxWidth - 60, 3 * MainCanvas.fontHeight, false);
    }

    public final void show(Graphics g) {
        // The fill spans x 20 to maxWidth - 21 and is 3 * fontHeight + 16 rows tall, starting 88
        // rows above the bottom. drawRect paints width + 1 pixels, so the outline lands one pixel
        // inside the fill on every side.
        fillRect(g, 20, MainCanvas.maxHeight - 88, MainCanvas.maxWidth - 40, 3 * MainCanvas.fontHeight + 16, 0x402818);
        g.setColor(0xF7F7BE);
        g.drawRect(21, MainCanvas.maxHeight - 87, MainCanvas.maxWidth - 43, 3 * MainCanvas.fontHeight + 13);
        text.paint(g);
    }

    // fire and the soft keys page on; after the last page play and the script go on
    public final void handleKey(int key) {
        switch (key) {
            case -5:
            case -6:
            case -7:
            case 103:
                // The state is set before nextStep, so a step that sets another state itself
                // overrides 32.
                if (text.advance()) {
                    text.release();
                    GameController.setCurrentState(32);
                    screen.scriptPlayer.nextStep();
                }
                break;
        }
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, width, height);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
        g.setColor(rgb);
        g.drawLine(x1, y1, x2, y2);
    }

    public static void drawImage(Graphics g, Image image, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // flags 4 mirrors the image left to right
    public static void drawImage(Graphics g, Image image, int x, int y, byte flags) {
        if (image != null) {
            drawRegionFlipped(g, image, x, y, 0, 0, image.getWidth(), image.getHeight(), flags);
        }
    }

    public static void drawRegion(Graphics g, Image image, int x, int y, int sx, int sy, int width, int height) {
        drawRegionFlipped(g, image, x, y, sx, sy, width, height, (byte) 0);
    }

    public static void drawRegionFlipped(Graphics g, Image image, int x, int y, int sx, int sy, int width, int height, byte flags) {
        if (image != null) {
            // Only bit 4 of flags is read; any other bit draws unmirrored.
            g.drawRegion(image, sx, sy, width, height, (flags & 4) != 0 ? TRANS_MIRROR : 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawString(Graphics g, String s, int x, int y, int rgb, int anchor) {
        g.setFont(MainCanvas.font);
        g.setColor(rgb);
        // An anchor of 0 means top-left, so callers may pass 0; any other anchor goes to Graphics
        // as given.
        g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static void drawBorderedText(Graphics g, String s, int x, int y, int rgb, int borderRgb, int anchor) {
        // Draws four copies in borderRgb, one pixel left, right, up and down, then the text over
        // them, which gives a one-pixel outline.
        drawString(g, s, x - 1, y, borderRgb, anchor);
        drawString(g, s, x + 1, y, borderRgb, anchor);
        drawString(g, s, x, y - 1, borderRgb, anchor);
        drawString(g, s, x, y + 1, borderRgb, anchor);
        drawString(g, s, x, y, rgb, anchor);
    }

    public static void drawShadowText(Graphics g, String s, int x, int y, int dx, int dy, int rgb, int shadowRgb, int anchor) {
        drawString(g, s, x + dx, y + dy, shadowRgb, anchor);
        drawString(g, s, x, y, rgb, anchor);
    }

    // a number from a strip of ten digit cells; align 0 starts at x, 1 centres on x, 2 ends at x
    public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int cellWidth, int cellHeight, int gap, boolean pad, int align) {
        String number = String.valueOf(value);
        // For example, 305 with 8-px cells and gap 1 gives width 3 * 9 - 1 = 26. Align 1 then
        // moves x left by 13, and digit 3 is cut from source x 24.
        int width = number.length() * (cellWidth + gap) - gap;
        if (align == 1) {
            x -= width / 2;
        } else if (align == 2) {
            x -= width;
        }
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(i) - '0';
            // A '-' gives a negative digit and is skipped, but its slot still counts, so the
            // digits of -42 start one cell to the right.
            if (digit >= 0 && digit <= 9) {
                drawRegion(g, digits, x + i * (cellWidth + gap), y, digit * cellWidth, 0, cellWidth, cellHeight);
            }
        }
    }
}
