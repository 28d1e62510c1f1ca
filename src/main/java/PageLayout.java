import javax.microedition.lcdui.Image;

// The rows of the page being shown: offsets holds the top of each row.
public final class PageLayout {
    // the widget type of a row drawn as a line; its highlight is a filled box
    public static final byte LINE = 4;
    public static Image defaultImage;
    public static IntList offsets = new IntList();
}
