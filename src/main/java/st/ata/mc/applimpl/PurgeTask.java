package st.ata.mc.applimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.term.FilterTokenListener;

/**
 * Removes extinct documents from the digest files, one digest file per PURGE transaction, and
 * tags each removed document "purged". Cancel is checked between files.
 */
class PurgeTask extends Thread implements CancelListener {
    private static final Logger LOGGER = Logger.getLogger(PurgeTask.class.getName());
    /** The documents to purge; the query also gets the safety term -tag:purged. */
    static final String QUERY = "tag:extinct";

    private final Repository mRepository;
    private final ProtocolProgressListener mPPL;
    private final FilterTokenListener mNormalizer;
    private volatile boolean mCancelled = false;

    PurgeTask(Repository repository, ProtocolProgressListener ppl, FilterTokenListener normalizer) {
        super("Purge");
        mRepository = repository;
        mPPL = ppl;
        mNormalizer = normalizer;
        setPriority(Thread.MIN_PRIORITY + 1);
    }

    public void run() {
        try {
            // The extinct, not yet purged documents, descending.
            long[] docids = PostMessageIterator.execute(mRepository, new ParsedQuery(QUERY + " -tag:purged", mNormalizer));
            Object[] state = new Object[1];
            while (!mCancelled) {
                mRepository.beginTransaction(TransactionData.PURGE);
                long[] purged;
                try {
                    purged = mRepository.purge(docids, mPPL, state);
                    // Tagged in the same transaction: a crash must not leave purged documents
                    // that queries still find.
                    if (purged.length > 0)
                        mRepository.addTag(purged, "purged");
                    mRepository.commit();
                } catch (RuntimeException e) {
                    mRepository.abort();
                    throw e;
                }
                if (purged.length == 0)
                    break;
            }
            if (mCancelled)
                mPPL.cancelled();
            else
                mPPL.done();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Purge failed", t);
            mPPL.reportFatalError(t);
        }
    }

    public void cancel() {
        mCancelled = true;
    }
}
