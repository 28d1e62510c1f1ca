// The values of Widget.mode.
public final class Mode {
    public static final int active = 1;
}
