/*
 * Holds a caller's Hashtable array in one public, reassignable field.
 */
import java.util.Hashtable;

final class HashtableHolder
    {

    public Hashtable[] tables = null;

    public HashtableHolder(Hashtable[] init)
        {
        // Stores the reference, not a copy, and accepts null.
        this.tables = init;
        }
    }
