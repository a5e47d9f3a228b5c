package st.ata.diskstorage.btree.pagefile;

import java.io.PrintWriter;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.mc.error.DataCorruptionException;
import st.ata.util.X;

/**
 * One page of a BTreeImpl. Byte 0 is the type (1 leaf, 2 index), the int at 4 the entry count,
 * and the entries follow in descending key order. A leaf entry is the long key, an int length
 * (left out when the payload has a fixed length) and the value bytes. An index entry is the
 * lowest key its child may hold and the child's pid; the last child of the lowest page on a
 * level also takes every key below. Every operation decodes the live page bytes afresh, so a
 * page object never goes stale.
 */
class BTreePage
{
    static final int HDR = 8;
    private static final byte LEAF = 1;
    private static final byte INDEX = 2;

    private BTreeImpl mBt;
    private PageBuffer mPb;
    private BTreeData mPayload;
    private boolean mDirty;

    private boolean mLeaf;
    private int mCount;
    private long[] mKeys = new long[16];
    private long[] mPids = new long[16];
    private byte[][] mBufs = new byte[16][];
    private int[] mOffs = new int[16];
    private int[] mLens = new int[16];

    BTreePage()
    {
    }

    BTreePage(BTreeImpl bt, PageBuffer pb, BTreeData payload)
    {
        mBt = bt;
        mPb = pb;
        mPayload = payload;
    }

    /** Makes this an empty page on pb; write() stores it. bt is null while a tree is built. */
    void init(BTreeImpl bt, PageBuffer pb, boolean isLeaf, BTreeData payload)
    {
        mBt = bt;
        mPb = pb;
        mPayload = payload;
        mLeaf = isLeaf;
        mCount = 0;
    }

    void write()
    {
        store();
    }

    boolean isDirty()
    {
        return mDirty;
    }

    /** Releases the page, storing it first when write is set. */
    void checkIn(int flag, boolean write)
    {
        if (write) {
            store();
        }
        mPb.checkIn(flag);
    }

    /** Makes this fresh index page a root over the two halves of a split. */
    void encodeRootInfo(BTreeImpl.RootInfo ri)
    {
        mLeaf = false;
        mCount = 0;
        appendChild(ri.mKey, ri.mLeftPid);
        appendChild(Long.MIN_VALUE, ri.mRightPid);
        mDirty = true;
    }

    /**
     * Passes the keys from start down to end, largest first, with their values to v, at most max
     * of them (-1: no limit). fromBeginning starts at the largest key.
     */
    void search(long start, long end, BTreeImpl.Visitor v, int max, boolean fromBeginning)
    {
        scan(fromBeginning ? Long.MAX_VALUE : start, end, v, max);
    }

    /** Returns true once nothing more is to be visited. */
    private boolean scan(long start, long end, BTreeImpl.Visitor v, int max)
    {
        load();
        if (mLeaf) {
            for (int i = position(start); i < mCount; i++) {
                if (mKeys[i] < end || (max >= 0 && v.size() >= max)) {
                    return true;
                }
                v.put(mKeys[i], mPayload.createBTreeData(mBufs[i], mOffs[i], mOffs[i] + mLens[i]));
            }
            return false;
        }
        for (int i = slot(start); i < mCount; i++) {
            BTreePage c = child(mPids[i]);
            boolean done = c.scan(start, end, v, max);
            c.checkIn(0, false);
            if (done || mKeys[i] <= end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts key, replacing its value if present. Returns null, or when this page split, the lowest
     * key of the upper half (kept here) and the pids of both halves.
     */
    BTreeImpl.RootInfo insert(long key, BTreeData d)
    {
        load();
        mDirty = false;
        int i = position(key);
        if (mLeaf) {
            if (i == mCount || mKeys[i] != key) {
                insertAt(i);
                mKeys[i] = key;
            }
            mBufs[i] = d.getBytes();
            mOffs[i] = d.getStart();
            mLens[i] = d.getLength();
        } else {
            i = slot(key);
            BTreePage c = child(mPids[i]);
            BTreeImpl.RootInfo ri = c.insert(key, d);
            c.checkIn(0, false);
            if (ri == null) {
                return null;
            }
            insertAt(i + 1);
            mKeys[i + 1] = mKeys[i];
            mPids[i + 1] = ri.mRightPid;
            mKeys[i] = ri.mKey;
        }
        mDirty = true;
        if (size(0, mCount) <= mPb.getData().length) {
            store();
            return null;
        }
        return split();
    }

    /** Removes key if present; a child left empty is dropped and its pages freed. */
    void remove(long key)
    {
        removeKey(key);
    }

    /** Returns true when no key is left below this page. */
    private boolean removeKey(long key)
    {
        load();
        mDirty = false;
        int i = position(key);
        if (mLeaf) {
            if (i < mCount && mKeys[i] == key) {
                deleteAt(i);
                mDirty = true;
                store();
            }
            return mCount == 0;
        }
        i = slot(key);
        BTreePage c = child(mPids[i]);
        boolean empty = c.removeKey(key);
        if (!empty || mCount == 1) {
            c.checkIn(0, false);
            return empty;
        }
        c.freeTree();
        long low = mKeys[i];
        deleteAt(i);
        if (i == mCount) {
            mKeys[i - 1] = low;
        }
        mDirty = true;
        store();
        return false;
    }

    private void freeTree()
    {
        load();
        for (int i = 0; !mLeaf && i < mCount; i++) {
            child(mPids[i]).freeTree();
        }
        long pid = mPb.getPid();
        mPb.checkIn(0);
        mBt.mPageFile.free(pid);
    }

    /** True when a record for d still fits this page (used while a tree is built). */
    boolean fits(BTreeData d)
    {
        return size(0, mCount) + (mLeaf ? entry(d.getLength()) : 16) <= mPb.getData().length;
    }

    /** Adds a record below the others (used while a tree is built). */
    void append(long key, BTreeData d)
    {
        insertAt(mCount);
        mKeys[mCount - 1] = key;
        mBufs[mCount - 1] = d.getBytes();
        mOffs[mCount - 1] = d.getStart();
        mLens[mCount - 1] = d.getLength();
    }

    /** Adds a child below the others (used while a tree is built). */
    void appendChild(long low, long pid)
    {
        insertAt(mCount);
        mKeys[mCount - 1] = low;
        mPids[mCount - 1] = pid;
    }

    /** The lowest key of the page, Long.MIN_VALUE when it is empty. */
    long lowKey()
    {
        return mCount == 0 ? Long.MIN_VALUE : mKeys[mCount - 1];
    }

    long getPid()
    {
        return mPb.getPid();
    }

    /** Checks key order and that each child holds only keys of its range. */
    void zCheck(boolean isRoot)
    {
        check(Long.MAX_VALUE, Long.MIN_VALUE);
    }

    private void check(long hi, long lo)
    {
        load();
        X.check(mLeaf || mCount > 0, "empty index page " + mPb.getPid());
        for (int i = 0; i < mCount; i++) {
            X.check(i == 0 || mKeys[i] < mKeys[i - 1], "keys out of order in page " + mPb.getPid());
            X.check(!mLeaf || (mKeys[i] <= hi && mKeys[i] >= lo), "key out of range in page " + mPb.getPid());
        }
        for (int i = 0; !mLeaf && i < mCount; i++) {
            BTreePage c = child(mPids[i]);
            c.check(i == 0 ? hi : mKeys[i - 1] - 1, i == mCount - 1 ? lo : mKeys[i]);
            c.checkIn(0, false);
        }
    }

    void zDump(PrintWriter out, String label)
    {
        load();
        StringBuffer b = new StringBuffer(label).append(" pid ").append(mPb.getPid());
        b.append(mLeaf ? " leaf" : " index").append(" keys");
        for (int i = 0; i < mCount; i++) {
            b.append(' ').append(mKeys[i]);
        }
        out.println(b);
        for (int i = 0; !mLeaf && i < mCount; i++) {
            BTreePage c = child(mPids[i]);
            c.zDump(out, label + "." + i);
            c.checkIn(0, false);
        }
    }

    private BTreePage child(long pid)
    {
        return new BTreePage(mBt, mBt.mPageFile.checkOut(pid, 0), mPayload);
    }

    /** The child whose range holds key. */
    private int slot(long key)
    {
        return Math.min(position(key), mCount - 1);
    }

    /** The first entry whose key is at most key. */
    private int position(long key)
    {
        int lo = 0;
        int hi = mCount;
        while (lo < hi) {
            int m = (lo + hi) >>> 1;
            if (mKeys[m] > key) {
                lo = m + 1;
            } else {
                hi = m;
            }
        }
        return lo;
    }

    private int entry(int len)
    {
        return 8 + (mPayload.isFixLen() ? mPayload.getLength() : 4 + len);
    }

    /** Bytes taken by the header and entries from..to-1. */
    private int size(int from, int to)
    {
        int s = HDR;
        for (int i = from; i < to; i++) {
            s += mLeaf ? entry(mLens[i]) : 16;
        }
        return s;
    }

    private void insertAt(int i)
    {
        if (mCount == mKeys.length) {
            int n = 2 * mCount;
            mKeys = java.util.Arrays.copyOf(mKeys, n);
            mPids = java.util.Arrays.copyOf(mPids, n);
            mBufs = java.util.Arrays.copyOf(mBufs, n);
            mOffs = java.util.Arrays.copyOf(mOffs, n);
            mLens = java.util.Arrays.copyOf(mLens, n);
        }
        shift(i, i + 1, mCount - i);
        mCount++;
    }

    private void deleteAt(int i)
    {
        shift(i + 1, i, mCount - i - 1);
        mCount--;
    }

    private void shift(int from, int to, int n)
    {
        System.arraycopy(mKeys, from, mKeys, to, n);
        System.arraycopy(mPids, from, mPids, to, n);
        System.arraycopy(mBufs, from, mBufs, to, n);
        System.arraycopy(mOffs, from, mOffs, to, n);
        System.arraycopy(mLens, from, mLens, to, n);
    }

    /** Moves the lower entries to a new page; both halves must fit. */
    private BTreeImpl.RootInfo split()
    {
        int cap = mPb.getData().length;
        int best = -1;
        for (int m = 1; m < mCount; m++) {
            int most = Math.max(size(0, m), size(m, mCount));
            if (most <= cap && (best < 0 || most < Math.max(size(0, best), size(best, mCount)))) {
                best = m;
            }
        }
        X.check(best > 0, "records do not fit two pages of " + cap);
        BTreePage right = new BTreePage();
        right.init(mBt, mBt.mPageFile.alloc(cap / 1024), mLeaf, mPayload);
        for (int j = best; j < mCount; j++) {
            right.insertAt(right.mCount);
            int k = right.mCount - 1;
            right.mKeys[k] = mKeys[j];
            right.mPids[k] = mPids[j];
            right.mBufs[k] = mBufs[j];
            right.mOffs[k] = mOffs[j];
            right.mLens[k] = mLens[j];
        }
        right.store();
        mCount = best;
        store();
        right.mPb.checkIn(0);
        return new BTreeImpl.RootInfo(mKeys[best - 1], mPb.getPid(), right.mPb.getPid());
    }

    /** Decodes the page bytes. */
    private void load()
    {
        byte[] d = mPb.getData();
        mLeaf = d[0] != INDEX;
        int n = X.decodeInt(d, 4);
        boolean fix = mPayload.isFixLen();
        mCount = 0;
        int p = HDR;
        for (int i = 0; i < n; i++) {
            int head = mLeaf && !fix ? 12 : 8;
            int len = p + head > d.length ? -1 : !mLeaf ? 8 : fix ? mPayload.getLength() : X.decodeInt(d, p + 8);
            if (len < 0 || p + head + len > d.length) {
                throw new DataCorruptionException("Bad btree page " + mPb.getPid());
            }
            insertAt(i);
            mKeys[i] = X.decodeLong(d, p);
            if (!mLeaf) {
                mPids[i] = X.decodeLong(d, p + 8);
                p += 16;
                continue;
            }
            p += head;
            mBufs[i] = d;
            mOffs[i] = p;
            mLens[i] = len;
            p += len;
        }
    }

    /** Encodes the entries into the page bytes, marks the page written, and decodes it again. */
    private void store()
    {
        byte[] d = mPb.getData();
        byte[] out = new byte[d.length];
        boolean fix = mPayload.isFixLen();
        out[0] = mLeaf ? LEAF : INDEX;
        X.encodeInt(out, 4, mCount);
        int p = HDR;
        for (int i = 0; i < mCount; i++) {
            X.encodeLong(out, p, mKeys[i]);
            p += 8;
            if (!mLeaf) {
                X.encodeLong(out, p, mPids[i]);
                p += 8;
                continue;
            }
            int len = fix ? mPayload.getLength() : mLens[i];
            if (!fix) {
                X.encodeInt(out, p, len);
                p += 4;
            }
            System.arraycopy(mBufs[i], mOffs[i], out, p, len);
            p += len;
        }
        if (mBt != null) {
            mBt.mPageFile.checkOut(mPb.getPid(), 1);
        }
        System.arraycopy(out, 0, d, 0, d.length);
        load();
    }
}
