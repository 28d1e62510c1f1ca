/*
 * Keeps byte flags boxed as Byte and tests membership by value through Vector.contains.
 */
import java.util.Vector;

public final class FlagSet {
    private Vector flags = new Vector();

    public final boolean contains(byte flag) {
        return flags.contains(new Byte(flag));
    }

    public final void add(byte flag) {
        // Duplicates are kept, and contains still answers true.
        flags.addElement(new Byte(flag));
    }
}
