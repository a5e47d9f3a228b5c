/*
 * Runs a parsed query against the repository and streams changes in its result set to a
 * QueryListener as batches of added and removed docid strings. doAction first evaluates the
 * existing indexes, then loops forever over index pairs from the index watcher, diffing old and
 * new matches in process. A descending array of at most QUERY_MAX docids is the kept result
 * window. reportAdd, reportUpdate and reportRemove edit that window and queue changes, and flush
 * sends them. Batches go out at size limits and whenever the watcher is about to block, each
 * followed by reportPause. A negative maximum switches to reportOnlyNew, which keeps no window.
 * The loops end only by an exception.
 */
package st.ata.mc.applimpl;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.CancelableRunnable;
import st.ata.mc.error.MailClientException;
import st.ata.mc.index.AndNotPostingStream;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexPair;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.Repository;
import st.ata.mc.search.ParsedQuery;
import st.ata.util.LongArrays;

public class QueryRunner extends CancelableRunnable {
    private static final Logger LOGGER = Logger.getLogger(QueryRunner.class.getName());
    private final Repository mRepository;
    private final ParsedQuery mQuery;
    private final QueryListener mRL;
    private final int QUERY_MAX;
    /**
     * Pending adds plus removals above this value force a flush, and the very first flush fires
     * after exactly this many adds.
     */
    private final int BATCH_MAX;
    /**
     * Kept docids in descending order, valid up to mResultsCount; its spare length leaves room for
     * an insert before an eviction.
     */
    private final long[] mResults;
    private int mResultsCount;
    private long[] mDocidsToAdd;
    private int mAddCount;
    private long[] mDocidsToRemove;
    private int mRemoveCount;
    private boolean mFirstBatch;
    /**
     * Search lower bound within mResults for the current pass. Because both streams descend,
     * positions only move forward until reset.
     */
    private int mIdx;
    /**
     * Shared by all runners; when set, it appends a snapshot of the results after the initial
     * pass.
     */
    private static FileWriter DOCINFO;
    private static final boolean LOOKUP_SUMMARYMANAGER;

    static {
        // The DOCINFO system property names a file opened in append mode. If it cannot be opened,
        // the failure is logged and snapshots stay off.
        String outfile = System.getProperty("DOCINFO");
        if (outfile != null) {
            try {
                DOCINFO = new FileWriter(outfile, true);
            } catch (Exception e) {
                DOCINFO = null;
                LOGGER.log(Level.SEVERE, new StringBuffer().append("Not generating DOCINFO in ").append(outfile).toString(), e);
            }
        } else {
            DOCINFO = null;
        }
        // Boolean.getBoolean is true only when this property equals "true", ignoring case.
        LOOKUP_SUMMARYMANAGER = Boolean.getBoolean("st.ata.mc.facadeimpl.QueryRunner.LOOKUP_SUMMARYMANAGER");
    }

    public QueryRunner(Repository r, ParsedQuery q, int max, QueryListener resultsListener) {
        super(resultsListener);
        this.mFirstBatch = true;
        this.mRepository = r;
        this.mQuery = q;
        this.mRL = resultsListener;
        // A system property, if present, overrides the caller's max. A negative value selects
        // reportOnlyNew.
        this.QUERY_MAX = Integer.getInteger(new StringBuffer().append(QueryRunner.class.getName()).append(".MAX").toString(), max);
        this.BATCH_MAX = Integer.getInteger(new StringBuffer().append(QueryRunner.class.getName()).append(".BATCH_MAX").toString(), 50);
        assert this.BATCH_MAX > 0 : new StringBuffer().append("max:").append(this.BATCH_MAX).toString();
        if (this.QUERY_MAX >= 0) {
            // Extra room is the larger of 10 and a tenth of the max: a max of 100 gives 110 slots,
            // and a max of 500 gives 550.
            this.mResults = new long[(this.QUERY_MAX + Math.max(10, this.QUERY_MAX / 10))];
            this.mDocidsToAdd = new long[this.mResults.length];
            this.mDocidsToRemove = new long[this.mResults.length];
        } else {
            // Buffers are allocated only for a non-negative max. The negative-max path, reportOnlyNew,
            // never touches them.
            this.mResults = null;
        }
        this.mResultsCount = 0;
        this.mAddCount = 0;
    }

    /**
     * Reports only documents that start matching in index updates, sending the
     * collected results each time the index watcher is about to block.
     */
    private void reportOnlyNew() throws InterruptedException {
        IndexPairIterator w = null;
        PostingStream docs = null;
        try {
            w = this.mRepository.getIndexWatcher();
            // Called once before the loop, so only index pairs that come after it are reported.
            w.skipUntilBlock();
            ArrayList results = new ArrayList();
            while (true) {
                IndexPair request = w.nextIndexPair();
                while (true) {
                    PostingStream olddocs = this.mQuery.compile(request.getOldIndex());
                    try {
                        PostingStream newdocs = this.mQuery.compile(request.getNewIndex());
                        try {
                            // Docids that match in the new index but not in the old one, which
                            // means newly matching documents only.
                            docs = AndNotPostingStream.andnot(newdocs, olddocs);
                            try {
                                while (!docs.isEmpty()) {
                                    results.add(String.valueOf(docs.get()));
                                    docs.next();
                                }
                            } finally {
                                docs.close();
                                // The locals are nulled after docs closes so the outer finally
                                // blocks skip them. They close the inputs themselves only when
                                // building the combined stream fails.
                                docs = null;
                                newdocs = null;
                                olddocs = null;
                            }
                        } finally {
                            if (newdocs != null) {
                                newdocs.close();
                                newdocs = null;
                            }
                        }
                    } finally {
                        if (olddocs != null) {
                            olddocs.close();
                            olddocs = null;
                        }
                    }
                    // If the watcher is about to block or has no next pair, the collected
                    // additions are sent with no removals. Otherwise the fetched pair is processed
                    // before any send.
                    if (w.willBlock() || (request = w.nextIndexPair()) == null) {
                        this.mRL.updateResults((String[]) results.toArray(new String[results.size()]), new String[0]);
                        results.clear();
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            LOGGER.info(new StringBuffer().append("QueryRunner thread ").append(Thread.currentThread().getName()).append(" threadId:").append(Integer.toHexString(hashCode())).append(" interrupted with message:").append(e.getMessage()).toString());
            if (docs != null) {
                docs.close();
            }
            if (w != null) {
                w.close();
            }
            // The stream and watcher are closed before rethrowing so an interrupted runner leaves
            // nothing open.
            throw e;
        } catch (RuntimeException e2) {
            LOGGER.log(Level.SEVERE, "Facade crashed", e2);
            if (w != null) {
                w.close();
            }
            throw e2;
        }
    }

    @Override
    public void doAction() throws IOException, InterruptedException {
        if (this.QUERY_MAX < 0) {
            reportOnlyNew();
            return;
        }
        long start = System.currentTimeMillis();
        IndexPairIterator w = null;
        PostingStream olddocs = null;
        PostingStream newdocs = null;
        try {
            w = this.mRepository.getIndexWatcher();
            reset();
            // Compiling against the watcher gives two streams for the current state, so the first
            // diff treats every current match as new.
            PostingStream[] docs = this.mQuery.compile(w);
            olddocs = docs[0];
            newdocs = docs[1];
            try {
                process(olddocs, newdocs);
            } finally {
                olddocs.close();
                olddocs = null;
                newdocs.close();
                newdocs = null;
            }
            long end = System.currentTimeMillis();
            LOGGER.info(new StringBuffer().append("QueryRunner thread ").append(Thread.currentThread().getName()).append(" threadId:").append(Integer.toHexString(hashCode())).append(" executed query in ").append(end - start).append(" milliseconds on existing indexes").toString());
            start = end;
            flush();
            reportPause();
            end = System.currentTimeMillis();
            LOGGER.info(new StringBuffer().append("QueryRunner thread ").append(Thread.currentThread().getName()).append(" threadId:").append(Integer.toHexString(hashCode())).append(" updated listener in ").append(end - start).append(" milliseconds on existing indexes").toString());
            // This sentinel makes timing start only after nextIndexPair returns, so the time spent
            // waiting for index updates is not counted.
            start = Long.MIN_VALUE;
            debugDocinfo();
            while (true) {
                // Each pass merges from the top of the results, so the search bound is cleared
                // first.
                reset();
                IndexPair request = w.nextIndexPair();
                if (start == Long.MIN_VALUE) {
                    start = System.currentTimeMillis();
                }
                Index oldIndex = request.getOldIndex();
                olddocs = this.mQuery.compile(oldIndex);
                try {
                    Index newIndex = request.getNewIndex();
                    newdocs = this.mQuery.compile(newIndex);
                    try {
                        process(olddocs, newdocs);
                    } finally {
                        newdocs.close();
                        newdocs = null;
                    }
                } finally {
                    olddocs.close();
                    olddocs = null;
                }
                // Batches are sent only when no more pairs are ready, so a burst of updates
                // reaches the listener as one set of changes.
                if (w.willBlock()) {
                    end = System.currentTimeMillis();
                    LOGGER.info(new StringBuffer().append("QueryRunner thread ").append(Thread.currentThread().getName()).append(" threadId:").append(Integer.toHexString(hashCode())).append(" executed query in ").append(end - start).append(" milliseconds on updated indexes").toString());
                    start = end;
                    flush();
                    reportPause();
                    end = System.currentTimeMillis();
                    LOGGER.info(new StringBuffer().append("QueryRunner thread ").append(Thread.currentThread().getName()).append(" threadId:").append(Integer.toHexString(hashCode())).append(" updated listener in ").append(end - start).append(" milliseconds on updated indexes").toString());
                    start = Long.MIN_VALUE;
                }
            }
        } catch (InterruptedException e) {
            LOGGER.info(new StringBuffer().append("QueryRunner thread ").append(Thread.currentThread().getName()).append(" threadId:").append(Integer.toHexString(hashCode())).append(" interrupted with message:").append(e.getMessage()).toString());
            if (olddocs != null) {
                olddocs.close();
            }
            if (newdocs != null) {
                newdocs.close();
            }
            if (w != null) {
                w.close();
            }
            throw e;
        } catch (MailClientException mce) {
            // Only the watcher is closed here, and the exception is logged at a low level.
            LOGGER.fine(new StringBuffer().append("mce=").append(mce).toString());
            if (w != null) {
                w.close();
            }
            throw mce;
        } catch (RuntimeException e2) {
            LOGGER.log(Level.SEVERE, "Unexpected e=", e2);
            if (w != null) {
                w.close();
            }
            throw e2;
        }
    }

    private void reset() {
        this.mIdx = 0;
    }

    /**
     * Merges the old and new matches (both in descending docid order) into
     * updates, additions and removals.
     */
    private void process(PostingStream olddocs, PostingStream newdocs) {
        long olddocid = olddocs.get();
        long newdocid = newdocs.get();
        while (true) {
            if (olddocs.isEmpty() && newdocs.isEmpty()) {
                return;
            }
            if (olddocid == newdocid) {
                reportUpdate(newdocid);
                olddocid = olddocs.next();
                newdocid = newdocs.next();
            } else if (olddocid < newdocid) {
                reportAdd(newdocid);
                newdocid = newdocs.next();
            } else if (newdocid < olddocid) {
                reportRemove(olddocid);
                olddocid = olddocs.next();
            }
        }
    }

    private void flush() {
        if (this.mAddCount != 0 || this.mRemoveCount != 0) {
            assert this.mAddCount > 0 || this.mRemoveCount > 0 : new StringBuffer().append("To add: ").append(this.mAddCount).append(", to remove: ").append(this.mRemoveCount).toString();
            String[] adocids = new String[this.mAddCount];
            String[] rdocids = new String[this.mRemoveCount];
            // The summary lookups are for timing only: their results are discarded and just the
            // elapsed time is logged.
            if (LOOKUP_SUMMARYMANAGER) {
                long start = System.currentTimeMillis();
                for (int i = 0; i < this.mAddCount; i++) {
                    this.mRepository.getRawSummary(this.mDocidsToAdd[i]);
                }
                LOGGER.info(new StringBuffer().append("QueryRunner thread ").append(Thread.currentThread().getName()).append(" threadId:").append(Integer.toHexString(hashCode())).append(" executed summary manager fetch in ").append(System.currentTimeMillis() - start).append(" milliseconds").toString());
            }
            for (int i2 = 0; i2 < this.mAddCount; i2++) {
                adocids[i2] = String.valueOf(this.mDocidsToAdd[i2]);
            }
            for (int j = 0; j < this.mRemoveCount; j++) {
                rdocids[j] = String.valueOf(this.mDocidsToRemove[j]);
            }
            // The counts are cleared only after the listener returns, so the queued docids stay in
            // the buffers until then.
            this.mRL.updateResults(adocids, rdocids);
            this.mRemoveCount = 0;
            this.mAddCount = 0;
        }
    }

    /**
     * A docid that matches in both states is queued again as an add only if it is inside the kept
     * window; matches outside the window are ignored.
     */
    private void reportUpdate(long docid) {
        int tmpIdx = LongArrays.binarySearchDescending(this.mResults, docid, this.mIdx, this.mResultsCount);
        if (tmpIdx >= 0) {
            this.mIdx = tmpIdx;
            bulkUpdate(docid);
        }
    }

    private void reportAdd(long docid) {
        // The bound is saved because an eviction below moves mIdx to the last slot, which may be
        // past the insertion point.
        int curIdx = this.mIdx;
        if (this.mResultsCount == this.QUERY_MAX) {
            // With a full window, a docid no larger than the smallest kept one is dropped. Example
            // with max 3 and [9,7,4]: adding 5 evicts 4, then inserts at index 2, giving [9,7,5].
            if (this.QUERY_MAX == 0 || docid <= this.mResults[this.mResultsCount - 1]) {
                return;
            }
            reportRemove(this.mResults[this.mResultsCount - 1]);
        }
        assert this.mResultsCount < this.QUERY_MAX : new StringBuffer().append(this.mResultsCount).append("").toString();
        int pos = LongArrays.binarySearchDescending(this.mResults, docid, curIdx, this.mResultsCount);
        assert pos < 0 : new StringBuffer().append("docid:").append(docid).append(" pos:").append(pos).append(" len:").append(this.mResults.length).append(" idx:").append(this.mIdx).append(" count:").append(this.mResultsCount).toString();
        // A miss returns minus the insertion point minus one, so this recovers the slot where
        // docid keeps the descending order.
        this.mIdx = -pos - 1;
        LongArrays.insert(this.mResults, docid, this.mIdx, this.mResultsCount);
        this.mResultsCount++;
        bulkUpdate(docid);
    }

    private void reportRemove(long docid) {
        int pos = LongArrays.binarySearchDescending(this.mResults, docid, this.mIdx, this.mResultsCount);
        // Docids that are not in the window were never reported, so removing them sends nothing.
        if (pos >= 0) {
            this.mIdx = pos;
            LongArrays.delete(this.mResults, this.mIdx, this.mResultsCount);
            this.mResultsCount--;
            this.mDocidsToRemove[this.mRemoveCount++] = docid;
            // Removals alone can also trigger a flush once pending changes exceed BATCH_MAX.
            if (this.mRemoveCount + this.mAddCount > this.BATCH_MAX) {
                flush();
            }
        }
    }

    private void reportPause() {
        this.mRL.reportPause(-1);
    }

    private void bulkUpdate(long val) {
        this.mDocidsToAdd[this.mAddCount++] = val;
        // With BATCH_MAX 50 and max 100, the first flush comes after 50 adds so the listener gets
        // early results. Later flushes come only when all 110 slots are full. mFirstBatch clears
        // only through a flush made here.
        if ((this.mFirstBatch && this.mAddCount == this.BATCH_MAX) || this.mAddCount == this.mDocidsToAdd.length) {
            flush();
            this.mFirstBatch = false;
        }
    }

    private void debugDocinfo() throws IOException {
        if (DOCINFO != null) {
            StringBuffer sb = new StringBuffer();
            // Writes a "start" line with the current time in epoch seconds, then one line per kept
            // docid, each docid divided by 1000.
            sb.append(new StringBuffer().append("start ").append(new Date().getTime() / 1000).append("\n").toString());
            for (int i = 0; i < this.mResultsCount; i++) {
                sb.append(Long.toString(this.mResults[i] / 1000));
                sb.append("\n");
            }
            DOCINFO.write(sb.toString());
            DOCINFO.flush();
        }
    }
}
