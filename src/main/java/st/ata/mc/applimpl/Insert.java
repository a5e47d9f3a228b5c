/*
 * Drains a BloombaItemQueue into a Repository as new documents, committing in batches. doAction
 * may open an outer transaction for the whole run, then repeats three steps until the queue is
 * empty or a kill is pending. First, processBatch inserts items until a commit limit is reached.
 * Next, processDuplicates retags the duplicates that have been held back. Last,
 * notifyItemsProcessed passes each item's status back to the queue. The held-back duplicates, the
 * pending status list and the running progress counters last from one batch to the next, so the
 * three steps must run in this order for every batch.
 */
package st.ata.mc.applimpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.util.KT;

public class Insert extends KillableRunnable {
    private static final Logger LOGGER = Logger.getLogger(Insert.class
            .getName());

    /**
     * Compared against the count of new documents in the current batch, and only when a new
     * document has just been inserted.
     */
    private static final int DEFAULT_COMMIT_FREQUENCY = 100;
    private int mCommitFrequency = DEFAULT_COMMIT_FREQUENCY;

    /**
     * Compared against the summed size of every item dequeued in the batch (new, duplicate or
     * skipped), but only when a new document has just been inserted.
     */
    private static final int DEFAULT_COMMIT_SIZE_BYTES = 1024000; // one meg
    private int mCommitSizeBytes = DEFAULT_COMMIT_SIZE_BYTES;

    /* # of duplicates */
    private int mTotalDuplicates = 0;
    /**
     * Read from the system property dupCountMax, default 200. The duplicates are flushed once the
     * list holds more than this, so at the 201st held duplicate by default.
     */
    private final static int DUP_COUNT_MAX = Integer.getInteger("dupCountMax", 200).intValue(); 

    private final BloombaItemQueue mQueue;
    private final Object mTransactionSaga;
    private final Object mTransactionType;
    private final TagStrategy mTagStrategy;
    private final Repository mRepository;
    private final long mAfterTime;
    private final Filter mFilter;
    private boolean mWithinTransaction = false;
    private ArrayList mDuplicates = new ArrayList();
    private final ArrayList mProcessedItems = new ArrayList();
    /**
     * Index 0 accumulates the imported size of all items and index 1 the number of items. The
     * totals are never reset, so each notifyMinorStep gets run-wide totals in the same array
     * instance.
     */
    private int[] mMinorDetails = new int[2];

    public static Insert create(BloombaItemQueue bloombaItemQueue,
            Object transactionSaga, Object transactionType,
            TagStrategy tagStrategy, long afterDate, Filter filter,
            Repository repository, KillableCoordinator coordinator) {
        return new Insert(bloombaItemQueue, transactionSaga, transactionType,
                tagStrategy, afterDate, filter, repository, coordinator);
    }

    public Insert(BloombaItemQueue bloombaItemQueue, Object transactionSaga,
            Object transactionType, TagStrategy tagStrategy, long afterDate,
            Filter filter, Repository repository, KillableCoordinator coordinator) {
        super(coordinator);
        mQueue = bloombaItemQueue;
        mTransactionSaga = transactionSaga;
        mTransactionType = transactionType;
        mTagStrategy = tagStrategy;
        mRepository = repository;
        mAfterTime = afterDate;
        mFilter = filter;
    }

    /* Byte count of a batch after which new documents are committed. */
    public void setCommitSizeBytes(int commitSizeBytes) {
        mCommitSizeBytes = commitSizeBytes;
    }

    /* Number of new documents in a batch after which they are committed. */
    public void setCommitFrequency(int commitFrequency) {
        mCommitFrequency = commitFrequency;
    }

    protected void doAction() throws KT.KillPendingException {

        KT thread = KT.currentKTThread();
        // The outer transaction is opened only when a saga object was supplied. Each batch still
        // opens its own transaction of mTransactionType inside it.
        if (mTransactionSaga != null) {
            mRepository.beginTransaction(mTransactionSaga);
        }
        try {
            boolean finished;
            do {
                finished = processBatch();
                // Runs after every batch, but only does work when the run is finished or the
                // duplicate backlog is over the cap.
                processDuplicates(finished);
                notifyItemsProcessed();
                // The queue has already been told about every item of this batch, so a kill raised
                // here loses no status reports.
                KT.checkKillPending(thread);
            } while (!finished);

            // The mode is compared by identity, so the outer commit happens only if the repository
            // is still in the saga mode.
            if (mTransactionSaga != null
                    && mRepository.getTransactionMode() == mTransactionSaga) {
                mRepository.commit();
            }
        } catch (KT.KillPendingException kpe) {
            // The outer transaction is committed even on kill, so batches already done are kept.
            // The exception is then rethrown, which skips mQueue.done().
            if (mTransactionSaga != null
                    && mRepository.getTransactionMode() == mTransactionSaga) {
                mRepository.commit();
            }
            throw kpe;
        }

        mQueue.done();
    }

    /**
     * Returns false when the batch stops early: a size or count limit is hit on a new document, or
     * the duplicate backlog is over the cap. Returns true when dequeue yields null or a kill is
     * pending. The batch transaction is committed on every one of these exits.
     */
    private boolean processBatch() throws KT.KillPendingException {
        int currentSize = 0;
        int newDocBatchCount = 0;

        KT thread = KT.currentKTThread();

        Object note = null;

        mRepository.beginTransaction(mTransactionType);
        try {
            BloombaItem tmp = mQueue.dequeue();
            while (tmp != null) {
                try {
                    // The size is added before the insert is attempted. With defaults and
                    // 20,000-byte items that are all new, the 51st gives 1,020,000 bytes and the
                    // 52nd gives 1,040,000, which is at least 1,024,000, so the commit happens at
                    // the 52nd.
                    currentSize += tmp.getSize();
                    int result = insertDoc(tmp);
                    itemProcessed(tmp, result);
                    switch (result) {
                    case BloombaItemQueueListener.STATUS_NEW:
                        ++newDocBatchCount;
                        if (currentSize >= mCommitSizeBytes
                                || newDocBatchCount >= mCommitFrequency) {
                            mRepository.commit();
                            return false;
                        }
                        break;

                    case BloombaItemQueueListener.STATUS_DUP:
                        ++mTotalDuplicates;
                        // The total covers the whole run, not just this batch.
                        mCoordinator.reportDuplicateCount(mTotalDuplicates);
                        break;
                    case BloombaItemQueueListener.STATUS_SKIPPED:
                        String msg = new StringBuffer().append(
                                "Unable to process message type:").append(
                                tmp.getDoctype()).append(" source:").append(
                                tmp.getSource()).append(" uid:").append(
                                tmp.getUid()).append(" size:").append(
                                tmp.getSize()).toString();
                        mCoordinator.notifyMinorProblem(0,
                                "inserter/batch", msg);
                        break;
                    }

                } catch (RuntimeException e) {
                    // Type 1 marks an error rather than a failure when the note is later passed to
                    // signalOperationAbort. itemProcessed may not have run for this item, so the
                    // queue may never get its status.
                    note = mCoordinator.notifyMajorProblem(1, "inserter",
                            "Unexpected error", e);
                } finally {
                    // Every item is closed here; a close failure is only noted when no problem
                    // has been noted yet.
                    try {
                    tmp.close();
                    }
                    catch(IOException ioe) {
                        // A close failure is given type 0, so if it reaches signalOperationAbort
                        // it counts as a failure rather than an error.
                        if(note == null) {
                            note = mCoordinator.notifyMajorProblem(0,"inserter","Unable to close item",ioe);
                        }
                    }
                }

                if (note != null) {
                    // In KillableCoordinatorImpl this kills every peer and this thread. Any
                    // KillPendingException it raises reaches the catch below, which commits the
                    // batch so far.
                    mCoordinator
                            .signalOperationAbort(
                                    0, note);
                }

                // On kill the loop stops, commits and returns true, so doAction leaves its loop
                // after flushing the duplicates.
                if(thread.isKillPending()) {
                    break;
                }
                
                // Returning false makes doAction call processDuplicates, which then sees the
                // backlog over the cap and flushes it.
                if (duplicatesNeedFlush()) {
                    mRepository.commit();
                    return false;
                }
                tmp = mQueue.dequeue();
            }

            mRepository.commit();
            return true;
        } catch (KT.KillPendingException kpe) {
            mRepository.commit();
            throw kpe;
        }

    }

    private boolean duplicatesNeedFlush() {
        return mDuplicates.size() > DUP_COUNT_MAX; 
    }

    /**
     * Held duplicates keep their documents open across batches until the run ends or the cap is
     * exceeded. The retagging runs in its own CHANGETAGS transaction.
     */
    private void processDuplicates(boolean finished)
            throws KT.KillPendingException {
        if(!finished && !duplicatesNeedFlush()) {
            return;
        }
        mRepository.beginTransaction(TransactionData.CHANGETAGS);
        Iterator iter = mDuplicates.iterator();
        while (iter.hasNext()) {
            DuplicateItem di = (DuplicateItem) iter.next();
            updateDocuments(di.item, di.doc);
            // Once a kill is pending, the remaining duplicates are closed without being retagged,
            // and the partial work is still committed below.
            if (KT.killPending()) {
                while (iter.hasNext()) {
                    ((DuplicateItem) iter.next()).close();
                }
                break;
            }
        }
        mRepository.commit();
        
        mDuplicates.clear();
    }

    private void itemProcessed(BloombaItem item, int status) {
        mMinorDetails[0] += item.getImportedSize();
        ++mMinorDetails[1];
        mCoordinator.notifyMinorStep(mMinorDetails);
        mProcessedItems.add(new ProcessedItem(item, status));
    }

    /**
     * Runs only after processBatch has committed, so the queue hears about items whose insert is
     * already committed. Retagging of held duplicates may still be outstanding.
     */
    private void notifyItemsProcessed() {
        Iterator i = mProcessedItems.iterator();
        while (i.hasNext()) {
            ProcessedItem tmp = (ProcessedItem) i.next();
            mQueue.itemProcessed(tmp.item, tmp.status);
        }
        mProcessedItems.clear();
    }

    /**
     * A null document from newDocument means the item was skipped. A new document is tagged and
     * closed at once. An existing one is held open in mDuplicates and tagged later.
     */
    private int insertDoc(BloombaItem item) {
        int statusCode;
        InputStream contents = item.getContents();
        DocPlusPlus doc = mRepository.newDocument(contents, item.getDoctype(),
                item.getCollection(), item.getSize(), item.getSource(), item
                        .getUid(), mAfterTime);
        if (doc == null) {
            statusCode = BloombaItemQueueListener.STATUS_SKIPPED;
        } else if (doc.isNew()) {
            updateDocuments(item, doc);
            statusCode = BloombaItemQueueListener.STATUS_NEW;
        } else {
            mDuplicates.add(new DuplicateItem(item, doc));
            statusCode = BloombaItemQueueListener.STATUS_DUP;
        }
        return statusCode;
    }

    /**
     * Tags are removed before they are added, so a tag in both sets ends up present. The filter is
     * applied only if one was given. The document is closed here in every case.
     */
    private void updateDocuments(BloombaItem item, DocPlusPlus doc) {
        doc.removeTags(mTagStrategy.tagsForRemoval(item, doc));
        doc.addTags(mTagStrategy.tagsForAddition(item, doc));

        if (mFilter != null) mFilter.apply(doc);

        doc.close();
    }

    /**
     * True only when the repository reports no open transaction.
     */
    protected boolean cleanFinish() {
        return mRepository.getTransactionMode() == TransactionData.NOTRANSACTION;
    }

    /**
     * Pairs an item with its still-open document until processDuplicates retags or closes it.
     */
    private class DuplicateItem {
        public BloombaItem item;
        public DocPlusPlus doc;

        public DuplicateItem(BloombaItem item, DocPlusPlus doc) {
            this.item = item;
            this.doc = doc;
        }

        public void close() {
            doc.close();
        }
    }

    /**
     * Holds a status until the batch commits and notifyItemsProcessed reports it to the queue.
     */
    private class ProcessedItem {
        public BloombaItem item;
        public int status;

        public ProcessedItem(BloombaItem item, int status) {
            this.item = item;
            this.status = status;
        }
    }
}
