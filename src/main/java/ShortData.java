/**
 * Holds a count and two parallel short arrays of x and y values.
 */
public final class ShortData {
    public short count;
    public short[] xs;
    public short[] ys;
}
