/*
 * Yields the ids found in every conjunct, a merge-style intersection that holds only when each
 * conjunct returns ascending ids. The constructor reads one id per conjunct into mCurrent, with
 * mNext at the largest. _next advances lagging conjuncts until all equal mNext, and next returns
 * that id and raises mNext by one so the search resumes above it.
 */
package st.ata.mc.indexmgr.te;

/**
 * A AndBlockidIterator peform logical AND.
 */
public class AndBlockidIterator implements BlockidIterator
{
    private final BlockidIterator[] mConjuncts;
    private final int[] mCurrent;
    private boolean mHasNext;
    private int mNext;

    public AndBlockidIterator(final BlockidIterator[] conjuncts)
    {
        mConjuncts = conjuncts;
        mCurrent   = new int[conjuncts.length];
        for(int i=0;i<conjuncts.length;i++)
        {

            // Any empty conjunct makes the intersection empty, so _next is never run.
            if(!mConjuncts[i].hasNext()) {
                mHasNext = false;
                return;
            }
            mCurrent[i] = mConjuncts[i].next();
            if( mCurrent[i] > mNext)
            {
                mNext = mCurrent[i];
            }
        }
        _next();
    }

    /** {@inheritDoc} */
    public boolean hasNext()
    {
        return mHasNext;
    }

    /** {@inheritDoc} */
    public int next()
    {
        assert hasNext();
        final int result = mNext;
        mNext++;
        _next();
        return result;
    }

    /**
     * With conjuncts 1,3,5 and 3,4,5, the first ids set mNext to 3 and conjunct 0 advances to 3,
     * so 3 is common. Then mNext 4 pushes conjunct 0 to 5, which raises mNext to 5, and conjunct 1
     * moves through 4 to 5.
     */
    public void _next()
    {
        done: for(;;)
        {
            for(int i=0;i<mCurrent.length;i++)
            {
                if (mCurrent[i] < mNext)
                {
                    while(mConjuncts[i].hasNext()){
                        mCurrent[i] = mConjuncts[i].next();
                        if(mCurrent[i] >=  mNext ){
                            break;
                        }
                    }
                    if (mCurrent[i] < mNext) {
                        mHasNext = false;
                        break done;
                    }
                }
                // A conjunct past mNext rules out every id below it, so mNext jumps there and the
                // scan restarts from conjunct 0.
                if (mCurrent[i] != mNext) {
                    mNext = mCurrent[i];
                    continue done;
                }
            }
            mHasNext = true;
            return;
        }
    }

}
