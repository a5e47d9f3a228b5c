/*
 * Yields the array's ints in index order, one per next call, reading the array it was given rather
 * than a copy.
 */
package st.ata.mc.indexmgr.te;

/**
 * A ArrayBlockidIterator iterates through a array.
 */
public class ArrayBlockidIterator implements BlockidIterator
{
    private int[] mBlockids;
    private int mOffset;


    public ArrayBlockidIterator(final int[] blockids)
    {
        mBlockids = blockids;
        mOffset = 0;
    }

  
    /** {@inheritDoc} */
    public boolean hasNext()
    {
        return mOffset < mBlockids.length;
    }

    /** {@inheritDoc} */
    public int next()
    {
        assert hasNext();
        return mBlockids[mOffset++];
    }

}
