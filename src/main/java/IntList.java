/**
 * Keeps a growable list of ints in an array that starts with 30 slots and gains 30 more each time
 * it fills; cursor is both the count and the next write index. get checks only the array's bounds,
 * not size.
 */
public final class IntList
{

    private int array[];
    private int cursor;

    public IntList()
    {
        array = new int[30];
        cursor = 0;
    }

    protected final void add(int value)
    {
        // Growth happens when cursor equals the array length, so the 31st add copies 30 values
        // into a new 60-slot array.
        if(cursor > array.length - 1)
        {
            int oldArray[] = new int[array.length];
            System.arraycopy(array, 0, oldArray, 0, oldArray.length);
            array = null;
            array = new int[oldArray.length + 30];
            System.arraycopy(oldArray, 0, array, 0, oldArray.length);
        }
        array[cursor] = value;
        cursor++;
    }

    public final int get(int index)
    {
        return array[index];
    }

    public final int size()
    {
        return cursor;
    }

    protected final void clear()
    {
        cursor = 0;
        array = null;
        array = new int[30];
    }
}
