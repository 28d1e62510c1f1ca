import java.util.Vector;

// The pictures of the page being shown; AlignedSprite's image index n (1-based) is element n - 1.
public final class PageView {
    public static Vector images = new Vector();
}
