/*
 * The game's MIDlet. startApp records itself as the static instance and shows a MainCanvas,
 * created on the first start only. quit calls destroyApp and then notifyDestroyed, which ends the
 * MIDlet from inside.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class _Project extends MIDlet {
    /**
     * Set on each startApp and null before the first one.
     */
    public static _Project instance;
    public MainCanvas canvas;

    protected final void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
