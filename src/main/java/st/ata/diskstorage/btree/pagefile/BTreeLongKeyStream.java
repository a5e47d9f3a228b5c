package st.ata.diskstorage.btree.pagefile;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import st.ata.mc.error.FileReadException;
import st.ata.mc.index.PostingStream;

/**
 * The keys of a BTreeImpl, largest first, as a PostingStream. Keys are read from the pages in
 * batches under the lock given. The inserts and removes the creating thread's transaction still
 * buffers are taken once, at creation, and merged in.
 */
public class BTreeLongKeyStream extends PostingStream
{
    private static final int BATCH = 512;

    private final BTreeImpl mBt;
    private final Object mLock;
    private final long[] mBuf = new long[BATCH];
    private int mPos;
    private int mLen;
    /** True once the pages hold no key below the batch. */
    private boolean mDone;
    private final TreeSet mAdds = new TreeSet();
    private final Set mRemoved = new HashSet();

    BTreeLongKeyStream(BTreeImpl bt, Object lock)
    {
        mBt = bt;
        mLock = lock;
        // A scan that visits no page keys hands over just the transaction's buffered changes.
        BTreeImpl.Visitor pending = new BTreeImpl.Visitor() {
                public void put(long key, Object value) {
                    mAdds.add(Long.valueOf(key));
                    mRemoved.remove(Long.valueOf(key));
                }
                public void remove(long key) {
                    mAdds.remove(Long.valueOf(key));
                    mRemoved.add(Long.valueOf(key));
                }
                public int size() {
                    return 0;
                }
            };
        synchronized (mLock) {
            try {
                mBt.get(Long.MIN_VALUE, Long.MIN_VALUE, pending, 0, true);
            } catch (IOException e) {
                throw new FileReadException(0, e, "btree");
            }
        }
        v = at(Long.MAX_VALUE);
    }

    public long next()
    {
        checkOpen();
        v = v == Long.MIN_VALUE ? Long.MIN_VALUE : at(v - 1);
        return v;
    }

    public long nextWith(long target)
    {
        checkOpen();
        if (v > target) {
            v = at(target);
        }
        return v;
    }

    /** The largest key at most bound, Long.MIN_VALUE when none. */
    private long at(long bound)
    {
        while (bound != Long.MIN_VALUE) {
            long p = pageAtMost(bound);
            Long q = (Long) mAdds.floor(Long.valueOf(bound));
            long k = Math.max(p, q == null ? Long.MIN_VALUE : q.longValue());
            if (k == Long.MIN_VALUE || !mRemoved.contains(Long.valueOf(k))) {
                return k;
            }
            bound = k - 1;
        }
        return Long.MIN_VALUE;
    }

    /** The largest key at most bound in the pages. */
    private long pageAtMost(long bound)
    {
        while (true) {
            while (mPos < mLen && mBuf[mPos] > bound) {
                mPos++;
            }
            if (mPos < mLen) {
                return mBuf[mPos];
            }
            if (mDone) {
                return Long.MIN_VALUE;
            }
            fill(bound);
        }
    }

    private void fill(long start)
    {
        synchronized (mLock) {
            try {
                mLen = mBt.get(start, Long.MIN_VALUE, mBuf, false);
            } catch (IOException e) {
                throw new FileReadException(0, e, "btree");
            }
        }
        mPos = 0;
        mDone = mLen < mBuf.length;
    }
}
