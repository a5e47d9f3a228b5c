package st.ata.mc.applimpl;

import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.Repository;
import st.ata.mc.search.ParsedQuery;

/**
 * Walks the documents matching a query, as MessageIterator does for a docid list: each item holds
 * "docid" and "data". The docids are taken when it is built.
 */
class PostMessageIterator extends MessageIterator {

    PostMessageIterator(Repository r, ParsedQuery q) {
        super(r, docids(r, q));
    }

    /** The docids matching q, descending. */
    static long[] execute(Repository r, ParsedQuery q) throws InterruptedException {
        IndexIterator ii = r.getIndexes();
        try {
            PostingStream ps = q.compile(ii);
            try {
                return ParsedQuery.execute(ps);
            } finally {
                ps.close();
            }
        } finally {
            ii.close();
        }
    }

    private static String[] docids(Repository r, ParsedQuery q) {
        long[] ls;
        try {
            ls = execute(r, q);
        } catch (InterruptedException e) {
            throw new TaskInterruptedException(0, e);
        }
        String[] result = new String[ls.length];
        for (int i = 0; i < ls.length; i++)
            result[i] = String.valueOf(ls[i]);
        return result;
    }
}
