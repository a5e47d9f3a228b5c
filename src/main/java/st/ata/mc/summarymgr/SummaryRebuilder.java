/*
 * Rebuilds the summary tree by building one record per document and inserting it straight into the
 * tree inside a single write-through transaction. A state field orders the calls: beginTransaction
 * moves READY to BEGIN, prepare moves BEGIN to PREPARED, commit moves PREPARED to COMMITTED, and
 * abort marks any uncommitted state ABORTED. prepare and commit do nothing when called from the
 * wrong state, while the other steps assert the states they allow.
 */
package st.ata.mc.summarymgr;

import java.io.File;
import java.io.IOException;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.pagefile.BTreeTextData;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.Rebuilder;
import st.ata.util.Text;
import st.ata.util.X;

public class SummaryRebuilder implements Rebuilder {

    /**
     * Same value as SummaryManagerImpl.SUMMARY_MAGIC; here it is used both to create the tree and
     * to restart it.
     */
    private final static long SUMMARY_MAGIC = 9162596898L;

    private final static int 
        READY = 1, 
        BEGIN = 2, 
        PREPARED = 3,
        ABORTED = 4,
        COMMITTED = 5;

    private BTree mSummaryStore;
    private final ProtocolProgressListener mProgressListener;
    private long mRoot;
    private int mState;
 
    /**
     * Only the listener is kept; the tree is opened later, in beginTransaction.
     */
    public SummaryRebuilder(final File rep, final File rDir, final ProtocolProgressListener ppl) {
        mProgressListener = ppl;
        mState = READY; 
    }

     public long create(final PageFile pf) { 
        BTreeTextData payLoad = new st.ata.diskstorage.btree.pagefile.BTreeTextData(new st.ata.util.Text(""));
        return BTreeFactory.BUDDY_ALLOCATOR.create(pf, payLoad, 8, 8, SUMMARY_MAGIC );
    }

    /**
     * Opens the tree at pid, restarts it with the magic and begins a write-through transaction,
     * unlike the non-write-through transactions of SummaryManagerImpl.
     */
    public void beginTransaction(final PageFile pf, final long pid, final int vid) { 
        BTreeTextData payLoad = 
            new st.ata.diskstorage.btree.pagefile.BTreeTextData(new st.ata.util.Text(""));
        mRoot = pid;
        mSummaryStore = 
            BTreeFactory.BUDDY_ALLOCATOR.open(pf, payLoad, mRoot);
        mSummaryStore.restart(SUMMARY_MAGIC);  
        mSummaryStore.beginTransaction(true);
        mState = BEGIN;
    }  

     /**
      * Does no work beyond asserting that a transaction has begun.
      */
     public void consolidate() {
        X.check(mState == BEGIN);
    }

    public void flush(final int vid) {
        X.check(mState != COMMITTED && mState != ABORTED);
    }

     public int diskSpace()  {
        X.check(mState == READY);
        X.noimpl();
        return -1;
    } 

     public int getLastKnownGoodVid() {
        return -1;
    } 


     /**
      * Inserts each record under its docid directly, with no in-memory cache; beginTransaction
      * must run first, or mSummaryStore is still null.
      */
     public void addDoc(final DocPlus d) {
        X.check(mState !=  ABORTED);
        try {
            X.check(mState !=  ABORTED);
            mSummaryStore.insert(
                                 d.getDocid(),
                                 new BTreeTextData(
                                                   SummaryRecFactory.newInstance(
                                                                                 d).getText()));
        } catch(final IOException e) {
            throw new FileWriteException(0, e);
        } 
    }

     public void compress()  {
        X.check(mState != COMMITTED && mState != ABORTED); 
    }

     public void abort() { 
        X.check(mState != COMMITTED);
        mState = ABORTED;
    }

     /**
      * When called outside BEGIN, for example after abort, the tree is left untouched.
      */
     public void prepare(final int vid) { 
        try {
            if(mState == BEGIN) {
                mSummaryStore.prepare();
                mState = PREPARED;
            } 
        } catch(IOException e) {
            throw new FileWriteException(0, e);
        } 
    } 

     /**
      * Only a prepared rebuild is committed, so an aborted one never reaches the tree's commit
      * here.
      */
     public void commit() {
        if(mState == PREPARED) {
            mSummaryStore.commit();
            mState = COMMITTED;
        } 
    }

}
