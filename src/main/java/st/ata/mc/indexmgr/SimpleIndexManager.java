/*
 * Keeps two on-disk structures in one repository directory in step: an IndexSet and a
 * term-expansion index stored under FNAME_TERM_WILDCARD_TREE. The static helpers create, check,
 * delete and test these on the directory, and open builds an instance wrapped in a timing proxy.
 * Public instance methods are synchronized, and all but close first require the manager to be
 * open. A transaction runs beginTransaction, then prepare, then commit, and each step acts on the
 * IndexSet first and the expander second.
 */
package st.ata.mc.indexmgr;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.indexmgr.te.TermExpandIndex;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.IndexManager;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.SummaryManager;
import st.ata.mc.repository.TagIndex;
import st.ata.mc.repository.TagMap;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.TimingProxy;
import st.ata.util.X;

public class SimpleIndexManager  implements IndexManager {

    private final static java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(SimpleIndexManager.class.getName());
    
    private final IndexSet mIndexSet;
    private final TagMap mTagMap;
    private final TagIndex mTagIndex;
    private final SummaryManager mSummaryMgr;
    private final TermExpander mWildcardTree;
    private final TransactionData mTransactionData;
    
    public static final String FNAME_TERM_WILDCARD_TREE = "termexpandindex";
    
    /**
     * Cleared by close, after which checkOpen makes every guarded method fail.
     */
    public boolean mOpen = true;
    
    public static void create(File dir, final int vid) {
        // Because exists requires both parts, a directory holding only one of them passes this
        // check.
        X.checkstate(!exists(dir), "Directory "+dir+"already exists");
        createNew(dir, vid);
    }

    public static IndexManager open(File dir, TransactionData td, TagMap tm, TagIndex tdex, SummaryManager summaryMgr, FilterTokenListener normalizer) {
        LOGGER.info("Opening IndexManager");
        IndexManager mgr = new SimpleIndexManager( dir, td, tm, tdex, summaryMgr, normalizer );
        // Callers get back the object from TimingProxy.newInstance, cast to IndexManager, not the
        // SimpleIndexManager itself.
        mgr = (IndexManager)TimingProxy.newInstance(mgr, "IM", "indexManagerTimingOut");
        return mgr;
    }
        
    public static boolean exists(File rep) {
        final boolean result = IndexSet.exists(rep) && TermExpandIndex.exists(rep, FNAME_TERM_WILDCARD_TREE);
        if(LOGGER.isLoggable(Level.FINE))
            LOGGER.fine(result ? "Exists" : "Does not exist");
        return result;
    }
    
    public static void delete(File rep) {
        // Only the IndexSet deletion is guarded by an existence test; the expander's delete is
        // always called.
        if(IndexSet.exists(rep))
            IndexSet.delete(rep);
        TermExpandIndex.delete(rep, FNAME_TERM_WILDCARD_TREE);
    }

    public static void createNew(File repository, final int vid) {
        try {
            IndexSet.createNew(repository, vid);
        }catch (InterruptedException e) {
            LOGGER.severe("Should not happen!");
            throw X.toRTE(e);
        }
        TermExpandIndex.create(repository, FNAME_TERM_WILDCARD_TREE);
    }

    public static boolean check(File repository, final int vid,ProtocolProgressListener ppl) {
        LOGGER.info("Checking IndexManager");
        try {
            // The expander is checked first, then the IndexSet. A failed check, an interrupt flag
            // seen between them or an InterruptedException each give false, and Thread.interrupted
            // clears that flag.
            if(!TermExpandIndex.check(repository, FNAME_TERM_WILDCARD_TREE, vid,ppl))
                return false;
            if(Thread.interrupted())
                return false;

            if(!IndexSet.check(repository, vid, ppl))
                return false;

            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public static Rebuilder getRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl) {
        return new IndexRebuilder(repository, rebuildDir, ppl);
    }
    
    private void checkOpen() {
        X.check(mOpen);
    }
    
    public SimpleIndexManager(File dir, final TransactionData td, TagMap tm, TagIndex tdex, SummaryManager summaryMgr, FilterTokenListener normalizer) {
        mTransactionData = td;
        try {
            mWildcardTree = TermExpandIndex.open(dir, FNAME_TERM_WILDCARD_TREE);
            // If IndexSet.open fails, the expander that is already open is closed before
            // rethrowing. The outer catch turns a runtime failure from either open into
            // DataCorruptionException.
            try {
                mIndexSet = IndexSet.open( dir, tm, tdex, summaryMgr, mWildcardTree, normalizer, true);
            }catch (RuntimeException e) {
                mWildcardTree.close();
                throw e;
            }
        }catch (RuntimeException e) {
            throw new DataCorruptionException(X.getFullDescription(e));
        }
        mTagMap = tm;
        mTagIndex = tdex;
        mSummaryMgr = summaryMgr;
    }

    public synchronized Index getIndexFor(long docid) throws InterruptedException {
        checkOpen();
        return mIndexSet.getIndexFor(docid);
    }

    public synchronized IndexIterator getIndexes() throws InterruptedException {
        checkOpen();
        return mIndexSet.getIndexIterator(mTagMap, mTagIndex, mSummaryMgr, mWildcardTree);
    }

    public synchronized Index newDocument( final DocPlus doc ) {
        X.checkargs(doc != null);
        checkOpen();
        return mIndexSet.newDocument( doc );
    }

    public synchronized void beginTransaction() {
        checkOpen();
        final Object mode = mTransactionData.getTransactionMode();
        X.check(mode != TransactionData.NOTRANSACTION);
        // Transactions start only for NEWDOC, IMPORT or CHANGETAGS modes that the IndexSet reports
        // as relevant; other modes do nothing, while NOTRANSACTION fails the check above. The mode
        // object becomes the expander's transaction owner.
        if( (mode == TransactionData.NEWDOC || mode == TransactionData.IMPORT || mode == TransactionData.CHANGETAGS ) &&  mIndexSet.isRelevantTransaction( mode ) ) {
            mIndexSet.beginTransaction();
            mWildcardTree.beginTransaction(mode);
        }
    }

    public synchronized void prepare(final int vid) {
        checkOpen();
        final Object mode = mTransactionData.getTransactionMode();
        // Unlike beginTransaction, this tests only relevance and not the list of modes.
        if( mIndexSet.isRelevantTransaction( mode ) ) {
            mIndexSet.prepare(vid);
            try{
                mWildcardTree.prepare(vid);
            }catch( IOException ie ) {
                // The expander's IOException is rethrown unchecked as FileWriteException, and the
                // IndexSet has already been prepared by then.
                throw new FileWriteException(0, ie, "Term expander");
            }
        }
    }

    public synchronized void commit() {
        checkOpen();
        final Object mode = mTransactionData.getTransactionMode();
        if(mIndexSet.isRelevantTransaction( mode ) ) {
            mIndexSet.commit();
            try{
                mWildcardTree.commit();
            }catch( IOException ie ) {
                throw new FileWriteException(0, ie);
            }
        }
        // Import maintenance runs after any IMPORT commit, whether or not the relevance test above
        // passed.
        if(mode == TransactionData.IMPORT) {
            importmaintenance();
        }
    }

    public synchronized void restart(final int vid) {
        LOGGER.info("Restarting IndexManager with version: "+vid);
        checkOpen();
        mIndexSet.restart(vid);
        mWildcardTree.restart(vid);
    }

    public synchronized void close() {
        LOGGER.info("Closing IndexManager");
        // Closes in the reverse order of opening. There is no checkOpen here, so a second close
        // calls both close methods again.
        mWildcardTree.close();
        mIndexSet.close();
        mOpen = false;
    }
    
    public synchronized void maintenance(ProtocolProgressListener ppl) {
        checkOpen();
        Object mode = mTransactionData.getTransactionMode();
        // Maintenance is refused while a transaction mode is set.
        X.check(mode == TransactionData.NOTRANSACTION, "Unable to run maintenance while another transaction is in progress");
        mIndexSet.maintenance(ppl);
        mWildcardTree.maintenance(ppl);
    }
    
    private synchronized void importmaintenance() {
        mIndexSet.importmaintenance();
    }
}
