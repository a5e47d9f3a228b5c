/*
 * put fills leaves in order, and each finished page's lowest key and pid go into mLows/mPids;
 * close then repeatedly packs that list into a new level of index pages until one page is left.
 */
package st.ata.diskstorage.btree.pagefile;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.btree.RecordOutputStream;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.util.X;

/**
 * Builds a tree bottom up: fills leaves with the records in the order given, then index levels
 * over them, and returns the top page's pid from close.
 */
class RecordOutputStreamImpl implements RecordOutputStream
{
    private final PageFile mPf;
    private final BTreeData mPayload;
    private final int mDataPageSz;
    private final int mIdxPageSz;
    private final boolean mCheckOrder;
    private BTreePage mLeaf;
    private long mLastKey;
    /** Lowest key and pid of each page of the level being built. */
    private long[] mLows = new long[16];
    private long[] mPids = new long[16];
    private int mN;

    /** With checkOrder, put insists on strictly descending keys. */
    RecordOutputStreamImpl(PageFile pf, BTreeData payload, int dataPageSz, int idxPageSz, boolean checkOrder)
    {
        mPf = pf;
        mPayload = payload;
        mDataPageSz = dataPageSz;
        mIdxPageSz = idxPageSz;
        mCheckOrder = checkOrder;
    }

    public void put(long key, BTreeData value)
    {
        if (mLeaf != null) {
            // mLeaf is null only before the first put, so the first record is never order-checked.
            X.check(!mCheckOrder || key < mLastKey, "key " + key + " not below " + mLastKey);
            // A full leaf is written out and registered before the new record opens the next leaf.
            if (!mLeaf.fits(value)) {
                finish(mLeaf);
                mLeaf = null;
            }
        }
        if (mLeaf == null) {
            mLeaf = newPage(true);
        }
        mLeaf.append(key, value);
        mLastKey = key;
    }

    public long close()
    {
        // An empty stream still yields one empty leaf, so close always has a pid to return.
        if (mLeaf == null) {
            mLeaf = newPage(true);
        }
        finish(mLeaf);
        mLeaf = null;
        while (mN > 1) {
            long[] lows = mLows;
            long[] pids = mPids;
            int n = mN;
            // The lowest child of each level gets Long.MIN_VALUE so it takes every key below; for
            // leaves with low keys 90, 40 and 5, the index holds (90,p0), (40,p1), (MIN,p2).
            lows[n - 1] = Long.MIN_VALUE;
            mLows = new long[16];
            mPids = new long[16];
            mN = 0;
            BTreePage page = newPage(false);
            for (int i = 0; i < n; i++) {
                // For an index page, fits counts a fixed 16 bytes per entry and never reads its
                // argument, so null is accepted.
                if (!page.fits(null)) {
                    finish(page);
                    page = newPage(false);
                }
                page.appendChild(lows[i], pids[i]);
            }
            finish(page);
        }
        // The loop exits with mN at 1, so this is the root, or the only leaf when every record fit
        // in one.
        return mPids[0];
    }

    private BTreePage newPage(boolean leaf)
    {
        BTreePage p = new BTreePage();
        p.init(null, mPf.alloc(leaf ? mDataPageSz : mIdxPageSz), leaf, mPayload);
        return p;
    }

    private void finish(BTreePage p)
    {
        // The pages were built with a null tree, so store encodes the entries without checking the
        // page out again.
        p.checkIn(0, true);
        if (mN == mLows.length) {
            mLows = java.util.Arrays.copyOf(mLows, 2 * mN);
            mPids = java.util.Arrays.copyOf(mPids, 2 * mN);
        }
        mLows[mN] = p.lowKey();
        mPids[mN++] = p.getPid();
    }
}
