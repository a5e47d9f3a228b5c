package st.ata.diskstorage.btree.pagefile;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.util.X;

/**
 * One thread's transaction on a BTreeImpl: the inserts and removes not yet applied to pages, and
 * the header the transaction's root splits produced.
 */
class BTreeXactInfo
{
    /** The value a buffered remove stores. */
    private static final BTreeData DELETED = new BTreeNullData();

    final String mThreadName;
    private final boolean mWriteThrough;
    boolean mInsideXactn;
    /** Key to value or DELETED, largest key first, so tailMap(k) holds the keys up to k. */
    SortedMap mLocalAdds = new TreeMap(Collections.reverseOrder());
    /** The HeaderInfo of this transaction, null until a change to the root. */
    Object mNewHeaderInfo;

    BTreeXactInfo(String threadName, boolean writethrough)
    {
        mThreadName = threadName;
        mWriteThrough = writethrough;
        mInsideXactn = true;
    }

    void putLocal(long k, BTreeData d)
    {
        mLocalAdds.put(Long.valueOf(k), d);
    }

    void removeLocal(long k)
    {
        mLocalAdds.put(Long.valueOf(k), DELETED);
    }

    /** The buffered value of k, DELETED for a buffered remove, null when k was not touched. */
    BTreeData getLocal(long k)
    {
        return (BTreeData) mLocalAdds.get(Long.valueOf(k));
    }

    /** True for the value of a buffered remove. */
    boolean chkDeleted(BTreeData d)
    {
        return d == DELETED;
    }

    /**
     * True when changes wait in this transaction until commit publishes them (write-back); false
     * in write-through, where every flush publishes them. With inXactn the transaction must be open.
     */
    boolean chkXactAndWriteBack(boolean inXactn)
    {
        if (inXactn) {
            X.checkstate(mInsideXactn, "no transaction in " + mThreadName);
        }
        return !mWriteThrough;
    }

    /** True when buffered changes are to be applied at once: after every change in write-through. */
    boolean chkFlush()
    {
        return mWriteThrough;
    }

    /** Forgets the buffered changes once a write-through flush has applied and published them. */
    void refresh()
    {
        mLocalAdds.clear();
        mNewHeaderInfo = null;
    }

    /** Ends the transaction after commit. */
    void reset()
    {
        refresh();
        mInsideXactn = false;
    }
}
