package st.ata.mc.applimpl;

import java.util.HashMap;

import st.ata.mc.appl.CancelableRunnable;
import st.ata.mc.index.IndexPair;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.search.ParsedQuery;

/**
 * Keeps the hit counts of named queries on one index watcher: every index pair changes the count
 * of each query by its hits in the new index less its hits in the old one. The changes are sent
 * each time the watcher would block; it runs until cancelled.
 */
class QueryCounter extends CancelableRunnable {
    private final IndexPairIterator mWatcher;
    private final String[] mKeys;
    private final ParsedQuery[] mQueries;
    private final QueryCounterOperation mOp;

    QueryCounter(IndexPairIterator watcher, HashMap queries, QueryCounterOperation op) {
        super(op);
        mWatcher = watcher;
        mKeys = (String[]) queries.keySet().toArray(new String[queries.size()]);
        mQueries = new ParsedQuery[mKeys.length];
        for (int i = 0; i < mKeys.length; i++)
            mQueries[i] = (ParsedQuery) queries.get(mKeys[i]);
        mOp = op;
    }

    public void doAction() throws InterruptedException {
        try {
            mOp.resetQueryCount(mKeys);
            int[] deltas = new int[mKeys.length];
            while (true) {
                IndexPair pair = mWatcher.nextIndexPair();
                if (pair == null)
                    return;
                for (int i = 0; i < mQueries.length; i++)
                    deltas[i] += count(mQueries[i].compile(pair.getNewIndex()))
                        - count(mQueries[i].compile(pair.getOldIndex()));
                if (mWatcher.willBlock()) {
                    mOp.reportQueryCount(mKeys, deltas.clone());
                    deltas = new int[mKeys.length];
                }
            }
        } finally {
            mWatcher.close();
        }
    }

    /** The number of docids in ps, which it closes. */
    static int count(PostingStream ps) {
        try {
            int n = 0;
            for (long d = ps.get(); d != Long.MIN_VALUE; d = ps.next())
                n++;
            return n;
        } finally {
            ps.close();
        }
    }
}
