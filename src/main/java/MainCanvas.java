/*
 * Full-screen canvas that sets up the shared screen size and font, starts the request queue and
 * the Platform, and builds the GameScreen. It then asks for a repaint about every 70 ms from its
 * own thread, and paint hands the Graphics to the game. Key presses set bits in a static held-key
 * mask and go on to the game; releases only clear bits. hideNotify marks the game paused.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
    public static int maxWidth;
    public static int maxHeight;
    public static Font font;
    public static int fontHeight;
    public static Platform platform;
    private static int heldKeys;
    private static int lockedKeys;
    public GameScreen game;

    public MainCanvas() {
        setFullScreenMode(true);
        // The statics are filled before GameScreen is built, so its constructor can already read
        // the size and font.
        maxWidth = getWidth();
        maxHeight = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        DeviceInfo deviceInfo = new DeviceInfo(_Project.instance, maxWidth, maxHeight);
        RequestQueue queue = new RequestQueue(deviceInfo);
        queue.start();
        platform = new Platform(queue);
        game = new GameScreen();
        new Thread(this).start();
    }

    public final void run() {
        while (true) {
            repaint();
            try {
                // An interrupt ends the repaint loop for good.
                Thread.sleep(70L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected final void paint(Graphics g) {
        game.render(g);
    }

    protected final void keyPressed(int keyCode) {
        heldKeys |= keyBits(keyCode);
        game.handleKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        heldKeys &= ~keyBits(keyCode);
    }

    protected final void hideNotify() {
        game.paused = true;
    }

    // bits 0-3 are the up, down, left and right game actions, 7 + n is KEY_NUMn
    private int keyBits(int keyCode) {
        // Digits are checked before game actions, so a digit key that also maps to an arrow sets
        // only its digit bit. For example, KEY_NUM3 gives 1 << 10.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (7 + keyCode - KEY_NUM0);
        }
        int action = 0;
        try {
            // An invalid key code throws here; action then stays 0 and yields no bit.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
        }
        return 0;
    }

    // set 0 asks the held keys, the only set the game reads; a locked bit reads as not held
    public static boolean isKeyMaskSet(int bit, int set) {
        // For example, with held 0b101 and locked 0b100, bit 2 reads false and bit 0 reads true.
        return (heldKeys & ~lockedKeys & (1 << bit)) != 0;
    }

    public static void lock(int bit) {
        lockedKeys |= 1 << bit;
    }

    public static void unlock(int bit) {
        lockedKeys &= ~(1 << bit);
    }
}
