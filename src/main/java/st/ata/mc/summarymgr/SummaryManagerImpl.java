/*
 * Stores one summary record per document in a B-tree keyed by docid, whose value is the record's
 * serialized Text, and serves reads, tag edits and bulk byte exports over it. Reads go through
 * getSummaryRec, which first looks in a per-thread map of records touched in the current
 * transaction and otherwise parses the stored text with SummaryRecFactory. Writes are
 * transactional: beginTransaction installs that map, newDocument and modifyTags mark entries
 * dirty, prepare writes only the dirty ones into the tree and drops the map, and commit finishes
 * the tree transaction. Static helpers create, open and check the store and build a rebuilder for
 * it.
 */
package st.ata.mc.summarymgr;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.pagefile.BTreeTextData;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.SummaryManager;
import st.ata.util.AList;
import st.ata.util.Text;
import st.ata.util.TimingProxy;
import st.ata.util.X;

public class SummaryManagerImpl implements SummaryManager {


    private static final Logger LOGGER = 
	Logger.getLogger(SummaryManagerImpl.class.getName());
  
    private boolean mLocked; 																	  
    
    private final BTree mSummaryStore;
    /**
     * Shared payload instance passed to every create and open call on the summary tree.
     */
    private static final BTreeTextData PAY_LOAD = new BTreeTextData(new Text(""));
    /**
     * Passed when the tree is created and on every restart; SummaryRebuilder uses the same value.
     */
    public static final long SUMMARY_MAGIC = 9162596898L;			
 
    /**
     * Per-thread Map from Long docid to SummaryRecWithState, set only between beginTransaction and
     * prepare or restart on that thread.
     */
    private final ThreadLocal mSummaryRecs;    

    /**
     * Shared zero-length result stored in changeInfo when a docid has nothing to add or remove, so
     * a processed docid never leaves a null slot.
     */
    private static boolean[] EMPTY_BOOL_ARR = new boolean[0];


    /**
     * Creates an empty summary tree in pf with the shared payload and SUMMARY_MAGIC, passing the
     * same two 8 arguments as the rebuilder's create.
     */
    public static long create(final PageFile pf, final int vid) {
        return BTreeFactory.BUDDY_ALLOCATOR.create(pf,
                PAY_LOAD, 8, 8, SUMMARY_MAGIC);
    }

    public static SummaryManager open(final PageFile pf, final long pid) 
    { 
        LOGGER.info("Opening SummaryManager");
        // A vid of -1 selects the Opening and Opened log messages in the constructor.
        SummaryManager mgr  = new SummaryManagerImpl(pf, pid, -1);
        // The caller gets the TimingProxy wrapper rather than the bare instance, so every
        // interface call passes through it.
        mgr = (SummaryManager) TimingProxy.newInstance(mgr,  "SM", "summaryManagerTimingOut");
        return mgr;
    } 
    
    /**
     * Walks every key in the tree and parses its stored text, throwing DataCorruptionException
     * when a key has no record or no text. The tree is closed in every case, including the early
     * return taken when the thread is interrupted.
     */
    public static void check(File rep, PageFile pf, long pid, ProtocolProgressListener ppl) {
        BTree summaryStore = BTreeFactory.BUDDY_ALLOCATOR.open(pf, PAY_LOAD, pid);
        try {
        // Restarts the tree with the magic before streaming keys, as the rebuilder also does.
        summaryStore.restart(SUMMARY_MAGIC);
        PostingStream pStream = summaryStore.getKeyStream(new Object());
        long next;
        // Long.MIN_VALUE marks the end of the stream, so a docid of that value would not be
        // checked.
        while((next = pStream.next()) != Long.MIN_VALUE) {
            if(Thread.currentThread().isInterrupted()) {
                return;
            } 
            BTreeTextData t = (BTreeTextData) summaryStore.get(hash(next));
            if(t == null) {
                throw new DataCorruptionException("No summary record for " + next);
            }
            Text x = t.getText();
            if(x == null) {
                throw new DataCorruptionException("No text availablefor summary record");
            } 
            // The parsed record is discarded; the call only makes the factory parse the text.
            SummaryRecFactory.newInstance(x);
        }
        } finally {
            summaryStore.close();
        }
    }
        
    
    public static Rebuilder getRebuilder(final File repository, final File rebuildDir, final ProtocolProgressListener ppl) {
        return new SummaryRebuilder(repository, rebuildDir, ppl);
    }

    
    public static boolean exists(final File dir) {
        return true;
    } 
       
    public static void delete(final File dir) {
        if(!dir.exists() || !dir.isDirectory())  {
            throw new RuntimeException("Invalid or non-existent folder " + dir.getAbsolutePath());
        }
    } 
    
    /**
     * Opens an existing tree at pid without restarting it; restart(vid) performs that step.
     */
    private SummaryManagerImpl(final PageFile pf, final long pid, final int vid) {
        X.checkargs(pf != null);
        LOGGER.finer(vid < 0 ? "Opening" : "Creating: " + vid);
        mSummaryStore = BTreeFactory.BUDDY_ALLOCATOR.open(pf, PAY_LOAD, pid);
        if(mSummaryStore == null) {
            throw new RuntimeException("Can not open/create summary database");
        } 
        // No map is installed yet, so reads before beginTransaction go straight to the tree and
        // are not cached.
        mSummaryRecs = new ThreadLocal();
        LOGGER.finer(vid < 0 ? "Opened" : "Created");
    } 
    
    
    /**
     * Unlike getSummaryRec, a missing record is an error here rather than a null result.
     */
    public AList getSummary(final long docid) {
        SummaryRec r = getSummaryRec(docid);
        if(r == null) {
            throw new DataCorruptionException("No summary record for " + docid);
        }
        return r.getAList();
    }

    /**
     * end is inclusive: start 2 and end 4 return three summaries, for docids[2], docids[3] and
     * docids[4].
     */
    public AList[] getSummary(final long[] docids, final int start,
            final int end) {
        AList[] al = new AList[end - start + 1];
        for(int i = start; i <= end; i++) {
            al[i - start] = getSummary(docids[i]);
        } 
        return al;
    } 

    public AList[] getRawSummaryFormats() {
        return SummaryRecFactory.getRawSummaryFormats();
    } 

    
    /**
     * Reads the tree directly and skips the per-thread cache, so during a transaction it returns
     * the last stored text, not tag edits still waiting for prepare.
     */
    public Text getRawSummary(final long docid) {    
        BTreeTextData t = (BTreeTextData) mSummaryStore.get(hash(docid));
        if(t != null) {
            return new Text(t.getText());
        } 
        LOGGER.severe("No summary record for " + docid); 
        throw new DataCorruptionException("No summary record for " + docid);
    } 

    /**
     * Unlike the AList overload, end is exclusive here: start 2 and end 4 return two texts, for
     * docids[2] and docids[3].
     */
    public Text[] getRawSummary(final long[] docids, final int start, final int end) {
        Text[] retVal = new Text[end - start];
        int pos = 0;
        for(int i = start; i < end; i++, pos++) {
            retVal[pos] = getRawSummary(docids[i]);
        } 
        return retVal;
    } 

    
    /**
     * Concatenates the raw texts with no separators or lengths: summaries of 3 and 5 bytes give an
     * 8-byte array with the second one starting at offset 3.
     */
    public byte[] getBulkSummary(final long[] docids) {
        Text[] summaries = new Text[docids.length];
        int  totalLength = 0;

        for(int i = 0; i < docids.length; i++) {
            Text t = getRawSummary(docids[i]);            
            totalLength += t.length();
            summaries[i] = t;
        }

        // The first pass fixed the total size, so this array is filled exactly.
        byte [] result = new byte[totalLength];
        int pos = 0;
        for(int j = 0; j < docids.length; j++) {
            Text t = summaries[j];
            // Copies only each Text's slice of its backing buffer, starting at its own start
            // offset.
            System.arraycopy(t.buf, t.start, result, pos, t.length());
            pos += t.length();
        }
        return result;
    }
   
 
    
    /**
     * Requires an open transaction on this thread; the new record is cached dirty so prepare
     * writes it, replacing any cached entry for the same docid.
     */
    public void newDocument(final DocPlus doc) { 
        Map m = (Map) mSummaryRecs.get();
        X.check(m != null);
        try {
            m.put(new Long(doc.getDocid()), 
                  new SummaryRecWithState(SummaryRecFactory.newInstance(doc), true));
        } catch(IOException e) {
            throw new MailClientException(0, e);
        }
    }
    
    public int[] getTags(final long docid) {
        SummaryRec r = getSummaryRec(docid);
        if(r == null) {
            throw new DataCorruptionException("No summary record for " + docid);
        }
        return r.getTags();
    }

    public void modifyTags(final long[] docids, final int[] aTags, final int[] rTags) {
        modifyTags(docids, aTags, rTags, null); 
    }
    
    /**
     * For each docid, changeInfo[i][0] gets one flag per aTags entry telling whether it was added,
     * and changeInfo[i][1] one flag per rTags entry telling whether it was removed. Removals run
     * before additions, so a tag listed in both ends up present.
     */
    public void modifyTags(final long[] docids, final int[] aTags, final int[] rTags, 
                           final boolean[][][] changeInfo) {

        for(int i = 0; i < docids.length; i++) {
            // With no tags to add or remove, the record is not loaded at all.
            if((aTags == null || aTags.length == 0) &&
               (rTags == null || rTags.length == 0)) {
                if(changeInfo != null) {
                    changeInfo[i][0] = EMPTY_BOOL_ARR;
                    changeInfo[i][1] = EMPTY_BOOL_ARR;
                }
                continue;
            }

            // getSummaryRec puts the loaded record into this thread's map, and the dirty marking
            // below looks it up there.
            SummaryRec r = getSummaryRec(docids[i]);
            boolean wasModified = false;
            if(rTags != null) {
                if(changeInfo != null) {
                    changeInfo[i][1] = new boolean[rTags.length];
                }
                for(int j = 0; j < rTags.length; j++) {
                    boolean wasRemoved = r.removeTag(rTags[j]);
                    if(wasRemoved) {
                        wasModified = true;
                    }
                    if(changeInfo != null) {
                        changeInfo[i][1][j] = wasRemoved;
                    }
                }
            } else if(changeInfo != null) {
                changeInfo[i][1] = EMPTY_BOOL_ARR;                
            }
            if(aTags != null) {
                if(changeInfo != null) {
                    changeInfo[i][0] = new boolean[aTags.length];
                }
                for(int j = 0 ; j < aTags.length; j++) {
                    boolean wasAdded = r.addTag(aTags[j]);
                    if(wasAdded) {
                        wasModified = true;
                    }
                    if(changeInfo != null) {
                        changeInfo[i][0][j] = wasAdded;
                    }

                }
            } else if(changeInfo != null) {
                changeInfo[i][0] = EMPTY_BOOL_ARR;
            }
            // Only records with at least one real change are marked, so prepare does not rewrite
            // unchanged ones.
            if(wasModified) {
                Map m = (Map) mSummaryRecs.get();
                X.checkstate(m != null);
                SummaryRecWithState sr = (SummaryRecWithState) m.get(new Long(r.getDocid()));
                
                X.checkstate(sr != null);
                sr.mIsDirty = true;
            }
        } 
    }
    

    public String[] initialTags(final long docid) {
        return getSummaryRec(docid).initialTags();
    }

    /**
     * Begins the tree transaction without write-through and gives this thread a fresh record
     * cache; a second call on the same thread before prepare or restart fails the state check.
     */
    public void beginTransaction() {
       boolean writeThrough = false;
        mSummaryStore.beginTransaction(writeThrough);
        X.checkstate(mSummaryRecs.get() == null);
        mSummaryRecs.set(new HashMap());
        LOGGER.finer("Began transaction");
        
    }

    /**
     * Writes every dirty cached record under its docid, then clears this thread's cache before
     * preparing the tree; clean records read during the transaction are not rewritten. vid is used
     * only in the log message.
     */
    public void prepare(final int vid) {
        try {
            LOGGER.finer("Preparing: " + vid);
            Map m = (Map) mSummaryRecs.get();
            X.checkstate(m != null);
            for(Iterator it = m.values().iterator();it.hasNext();){
                SummaryRecWithState rec = (SummaryRecWithState) it.next();
                if(rec.mIsDirty) {
                    SummaryRec summaryRec = rec.mRec;
                    long docid = summaryRec.getDocid();
                    BTreeTextData data = new BTreeTextData(summaryRec.getText());
                    mSummaryStore.insert(docid, data);
                }
            } 
            mSummaryRecs.set(null);
            mSummaryStore.prepare(); 
            LOGGER.finer("Prepared");
        } catch(IOException e) {
            throw new FileWriteException(0, e, "Summary store");
        } 
    }

    /**
     * Commits what prepare staged; the thread cache is not touched, since prepare already cleared
     * it.
     */
    public void commit() {
        LOGGER.finer("Commiting");
        mSummaryStore.commit();
        LOGGER.finer("Committed");
    }

    /**
     * Restarts the tree with the magic and drops only this thread's cache of unprepared records.
     */
    public void restart(final int vid) { 
        LOGGER.info("Restarting SummaryManager with version: " + vid);
        mSummaryStore.restart(SUMMARY_MAGIC);
        mSummaryRecs.set(null);
        LOGGER.finer("Restarted");
    }

    public void close() {
        LOGGER.finer("Closing");
        mSummaryStore.close();
        LOGGER.finer("Closed");
    }

    /**
     * Identity mapping: prepare inserts under the raw docid, so reads that go through hash must
     * return the docid unchanged to find those records.
     */
    static final long hash(final long docid) {
        return docid;
    } 


    /**
     * end is inclusive, as in the AList overload; a missing record leaves a null slot.
     */
    public SummaryRec[] getSummaryRec(final long[] docids, final int start, final int end) {
        SummaryRec[] sr = new SummaryRec[end - start + 1];
        for(int i = start; i <= end; i++) {
            sr[i - start] = getSummaryRec(docids[i]);
        } 
        return sr;
    } 

    /**
     * Logs and returns null when the docid has no stored text. During a transaction a loaded
     * record is cached as clean, so later calls on this thread return the same object and tag
     * edits made to it last until prepare.
     */
    public SummaryRec getSummaryRec(final long docid) { 
        Map m = (Map) mSummaryRecs.get();
        SummaryRecWithState sr = null;
        if(m != null && (sr = (SummaryRecWithState) m.get(new Long(docid))) != null) {
            return sr.mRec;
        } 
        BTreeTextData t = (BTreeTextData) mSummaryStore.get(hash(docid));
        if(t != null) {
            Text x = t.getText();
            if(x != null) {
                SummaryRec result =  SummaryRecFactory.newInstance(x);
                if(m != null) {
                    m.put(new Long(docid), new SummaryRecWithState(result, false));
                }
                return result;
            }
        }
        LOGGER.severe("No summary record for " + docid);        
        return null;
    }

    /**
     * Maps 0..15 to '0'..'9' and 'a'..'f'; for example, 11 gives 'b'.
     */
    private static char hex(final int n) {
        return n < 10 ? (char) (n + (int) '0') : (char) (n + (int) 'a' - 10);
    } 

    /**
     * Prints a byte as two lowercase hex digits and a space; masking after the shift keeps the
     * high nibble of a negative byte in 0..15, so (byte) 0xF3 prints f3.
     */
    private static void zDump(final byte b) {
        System.out.print(hex((b >> 4) & 0xf));
        System.out.print(hex(b & 0xf));
        System.out.print(' ');
    } 

    /**
     * start is inclusive and end exclusive; the line ends with a newline.
     */
    private static void zDump(final byte[] b, final int start, final int end) {
        for(int i = start; i < end; ) {
            zDump(b[i++]);
        } 
        System.out.println();
    } 

    /**
     * Cache entry: mIsDirty is true for new documents and for records whose tags changed, and
     * prepare writes only those.
     */
    private static class SummaryRecWithState {

        public final SummaryRec mRec;
        public boolean mIsDirty;
        SummaryRecWithState(final SummaryRec rec, final boolean isDirty) {
            mRec = rec;
            mIsDirty = isDirty;
        }
    } 
} /*
 Each summary record is represented by a single BTreeText object
 in the B+ tree.
 All access is by docid.
 The text of the BTreeText object is a SummaryRec object.
 */
