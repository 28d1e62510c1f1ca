public final class IntList
{

    private int array[];
    private int cursor;

    public IntList()
    {
        array = new int[30];
        cursor = 0;
    }

    protected final void add(int i)
    {
        if(cursor > array.length - 1)
        {
            int ai[] = new int[array.length];
            System.arraycopy(array, 0, ai, 0, ai.length);
            array = null;
            array = new int[ai.length + 30];
            System.arraycopy(ai, 0, array, 0, ai.length);
        }
        array[cursor] = i;
        cursor++;
    }

    public final int get(int i)
    {
        return array[i];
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
