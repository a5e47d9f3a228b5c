/*
 * Keeps three disk hashes inside one page file, and the file's root page records their root pids.
 * The first maps a document fingerprint to a docid, the second maps a hashed docid to
 * "offset:name", and the third maps a 32-bit fingerprint of "source uid" to "source uid docid".
 * create builds the root page once, and open only wraps an existing root. restart must run before
 * any lookup, because it is what opens the three hashes. Transaction calls go to all three hashes
 * in the same order and are skipped for CHANGETAGS transactions, while insertDoc writes all three
 * maps for one document.
 */
package st.ata.mc.documentmgr;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.hash.DiskHash;
import st.ata.diskstorage.hash.DiskHashFactory;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.repository.DocidFP;
import st.ata.mc.repository.TransactionData;
import st.ata.util.FPGenerator;
import st.ata.util.Text;
import st.ata.util.X;

class DocumentPageFile
{
    /**
     * Written at root-page offset 0 and passed to every hash on create and restart; restart
     * rejects a root page whose first long differs.
     */
    public static final long DOC_TABLE_MAGIC = 39038160212447L;
    public static final long DOC_FILE_MAGIC = 39038160212447L;

    // location of keys in root page:
    private static final int MAGIC_OFFSET = 0; // long
    /**
     * Each root slot holds an 8-byte long, so the three hash root pids sit at 8, 16 and 24, right
     * after the magic.
     */
    private static final int DH_PID_OFFSET = 8; // long
    private static final int DIDH_PID_OFFSET = 16; // long
    private static final int DUDH_PID_OFFSET = 24; // long
    
    /**
     * Logger named after this class; the Class object is resolved through classForName and cached
     * in documentPageFileClass.
     */
    private final static Logger LOGGER = Logger.getLogger((DocumentPageFile.documentPageFileClass==null ? (DocumentPageFile.documentPageFileClass=classForName("st.ata.mc.documentmgr.DocumentPageFile")):DocumentPageFile.documentPageFileClass).getName());
    
    /**
     * Creates the root page with its three disk hashes and returns its pid.
     */
    public static long create(PageFile pf)
    {
        // One page holds the magic and the three hash root pids, and all four are encoded into its
        // buffer before it is checked in.
        PageBuffer pb = pf.alloc(1);
        X.encodeLong(pb.getData(),MAGIC_OFFSET,DOC_TABLE_MAGIC);
        
        // The hashes are created in the same order as the slots that restart reads back:
        // fingerprint map, docid map, then uid map.
        long dhroot = DiskHashFactory.BUDDY_ALLOCATOR.create(pf,4,64,-1, DOC_TABLE_MAGIC,16);
        X.encodeLong(pb.getData(),DH_PID_OFFSET,dhroot);
        
        long dhroot2 = DiskHashFactory.BUDDY_ALLOCATOR.create(pf,4,64,-1, DOC_TABLE_MAGIC,16);
        X.encodeLong(pb.getData(),DIDH_PID_OFFSET,dhroot2);
        
        long dhroot3 = DiskHashFactory.BUDDY_ALLOCATOR.create(pf,4,32,-1, DOC_TABLE_MAGIC,16);
        X.encodeLong(pb.getData(),DUDH_PID_OFFSET,dhroot3);
        
        pb.checkIn(0);
        return (pb.getPid());
    }

    
    /**
     * Returns true if a page file with the given name exists in the directory.
     */
    public static boolean exists(File dir, String selid)
    {
        return PageFileFactory.BUDDY_ALLOCATOR.exists(dir, selid);
    }

    /**
     * Deletes the page file with the given name from the
     * directory.
     */
    public static boolean delete(File dir, String selid)
    {
       return PageFileFactory.BUDDY_ALLOCATOR.delete(dir, selid);
    }


    /**
     * Opens the document page file rooted at the given pid.
     */
    public static DocumentPageFile open(TransactionData td, PageFile pf, long pid)
    {
        return new DocumentPageFile(td, pf,pid);
    }


    protected DocumentPageFile(TransactionData td, PageFile pf, long pid)
    {
        mRootPid = pid;
        mPF = pf;
        mTD = td;
    }

    // transactions in CHANGETAGS mode leave the document hashes alone
    private boolean interestingTxn()
    {
       // A null TransactionData counts as interesting, so the hashes are driven whenever no
       // transaction is attached.
       return mTD == null || mTD.getTransactionMode() != TransactionData.CHANGETAGS;
    }
    
    public void beginTransaction()
    {
       // Each hash is called in the same order under the instance lock, so the three hashes move
       // through a transaction together.
       if (interestingTxn()) {
          synchronized (this) {
             mDH.beginTransaction();
             mDIDH.beginTransaction();
             mUDH.beginTransaction();
          } 
       }
    }
    
    public void flush() throws IOException
    {
       if (interestingTxn()) {
          synchronized (this) {
             mDH.flush();
             mDIDH.flush();
             mUDH.flush();
          } 
       }
    }

    /**
     * versionid is not used here; each hash is prepared without it.
     */
    public void prepare(int versionid) throws IOException
    {
       if (interestingTxn()) {
          synchronized (this) {
             mDH.prepare();
             mDIDH.prepare();
             mUDH.prepare();
          } 
       }
    }

    public void commit()
    {
       if (interestingTxn()) {
          synchronized (this) {
             mDH.commit();
             mDIDH.commit();
             mUDH.commit();
          } 
       }
    }

    
    public synchronized void restart()
    {
        X.log("DocumentPageFile",Level.FINER,"Z: restarting");
        // The root page is held only long enough to read its four slots; on a bad magic it is
        // checked in before the throw so it is not left checked out.
        PageBuffer pb = mPF.checkOut(mRootPid, 0);
        if (X.decodeLong(pb.getData(), MAGIC_OFFSET) != DOC_TABLE_MAGIC) {
            pb.checkIn(1);
            throw new DataCorruptionException("invalid magic");
        }
        long root = X.decodeLong(pb.getData(),DH_PID_OFFSET);
        mDH = DiskHashFactory.BUDDY_ALLOCATOR.open(mPF, root);
        
        long root2 = X.decodeLong(pb.getData(),DIDH_PID_OFFSET);
        mDIDH = DiskHashFactory.BUDDY_ALLOCATOR.open(mPF, root2);
        
        long root3 = X.decodeLong(pb.getData(),DUDH_PID_OFFSET);
        mUDH = DiskHashFactory.BUDDY_ALLOCATOR.open(mPF, root3);
        
        pb.checkIn(1);
        
        // The hashes are restarted only after the root page is released, each with the same magic
        // they were created with.
        mDH.restart(DOC_TABLE_MAGIC);
        mDIDH.restart(DOC_TABLE_MAGIC);
        mUDH.restart(DOC_TABLE_MAGIC);
    }

    public synchronized void close()
    {
        mPF.close();
    }

    /**
     * Looks up the hashed docid in mDIDH and parses the part before the first colon, so
     * "4096:a.eml" gives 4096; a missing record is reported as corruption.
     */
    public synchronized long getOffset(long docid)
    {
        Text ret = null;
        ret = mDIDH.get(hash(docid));
        if (ret == null) {
            throw new DataCorruptionException
                ("No record found for " + docid);
        }
        final String str = ret.toString();
        return extractOffset(str, docid, str.indexOf(":"));
    }

    private long extractOffset(String str, long docid, int si)
    {
        // si below 1 means there is no colon (-1) or the offset is empty (0); both are treated as
        // a malformed record.
        if (si < 1) {
            throw new DataCorruptionException
                ("Incorrect record format found for " + docid);
        }
        return Long.parseLong(str.substring(0, si));
    }

    public synchronized String getFilename(long docid)
    {
        Text ret = null;
        ret = mDIDH.get(hash(docid));
        assert (ret != null);
        String str = ret.toString();
        // Everything after the first colon is the name, so "4096:a:b" yields "a:b"; an absent
        // record is caught only by the assert.
        return(extractFilename(str, str.indexOf(":")));
    }

    private String extractFilename(String str, int si)
    {
        assert si != -1;
        return(str.substring(si+1, str.length()));
    }

    /**
     * Check if a document is already present
     * @param fp Fingerprint for the document
     */
    public synchronized long isFoundFP(int fp)
    {
        // Long.MIN_VALUE is the not-found sentinel that callers such as purgeFP test for.
        Text dstr = mDH.get(fp);
        if (dstr == null) {
            return(Long.MIN_VALUE);
        }
        return(Long.parseLong(dstr.toString()));
    }
    
    /*
     * Clamps docid, rounds it down to a 10 minute boundary and then
     * steps forward by a second until an unused docid is found.
     */
    public synchronized long getUniqueDocid(long docid)
    {
       final long inc = 600000; // 10min
       final long inc2 = 1000;
       // Negative docids become 0, and anything past UPPER_LIMIT is capped before rounding.
       if (docid < 0) {
          docid = 0;
       }
       else if (docid > UPPER_LIMIT) {
          docid = UPPER_LIMIT;
       }
       // For example, 1234567 minus 1234567 % 600000 (34567) gives 1200000; if that value is
       // taken, the loop tries 1201000, 1202000 and so on.
       docid -= docid % inc;
       
       Text ret = mDIDH.get(hash(docid));
       while (ret != null) {
          docid += inc2;
          ret = mDIDH.get(hash(docid));
       }
       return (docid);
    }
    
    private static long YEAR = 365L*24L*3600L*1000L;
    /**
     * Set at class load to the load time plus five 365-day years in milliseconds; YEAR must be
     * declared above it so it is already set when this initializer runs.
     */
    private static long UPPER_LIMIT = System.currentTimeMillis() + YEAR*5;
    
    public synchronized void insertDoc(long docid, long offset, int fp, String name, String source, String uid)
    {
       // Writes require a non-CHANGETAGS transaction, the same condition that the transaction
       // methods check.
       X.checkstate(interestingTxn());
       Text str = new Text(Long.toString(docid));
       mDH.put(fp, str);

       // puts docid's offset in docid-offset maping diskhash
       putDocidFileOffset(docid, offset, name);
    
       // insertUid does nothing when source or uid is null, so a document can be stored without a
       // uid mapping.
       insertUid(source, uid, docid);

       if (LOGGER.isLoggable(Level.FINER)) {
          LOGGER.finer("Inserting docid = "+docid+", fp = " +fp +", uid = "+uid);
       }
    }

    
    private synchronized void putDocidFileOffset(long docid, long offset, String name)
    {
        // The stored value is the offset, a colon, then the name; getOffset and getFilename split
        // it at the first colon.
        mDIDH.put(hash(docid), new Text(Long.toString(offset)+":"+name));    
    }
    
    // replaces the stored offset only if it still equals offsetOld
    synchronized boolean fixupDocOffset(long docid, long offsetOld, long offsetNew)
    {
       boolean ret = false;
       
       assert (offsetNew >= 0) : "offset:"+offsetNew;
       
       Text tval = mDIDH.get(hash(docid));
       String str = tval.toString();
       int si = str.indexOf(":");
       long offsetInDPF = extractOffset(str, docid, si);
       String fname = extractFilename(str, si);
       // Compare-and-set: the record is rewritten only while the stored offset still equals
       // offsetOld, and the stored filename is kept; otherwise false is returned.
       if (offsetInDPF == offsetOld) {
          putDocidFileOffset(docid,offsetNew,fname);
          ret = true;
       }
       
       if (LOGGER.isLoggable(Level.FINER)) {
          LOGGER.finer("fixupDocOffset docid = "+docid+", offsetOld = " +offsetOld +", offsetNew = "+offsetNew + (ret ? "" : " previous offset NOT MATCHED"));
       }
       
       return ret;
    }
    
    synchronized void purgeFP(long docid,int fp)
    {
       long docidStored = isFoundFP(fp);
       if (docidStored == Long.MIN_VALUE) {
          // not found, no action needed
          return;
       }
       
       // The fingerprint is removed only while it still points at this docid, so an entry that now
       // maps to another docid is left in place.
       if (docidStored == docid) {
          mDH.remove(fp);
       }
       else {
          if (LOGGER.isLoggable(Level.FINEST)) {
             LOGGER.finest("FP "+fp+" for "+docid +" does not match stored " +docidStored);
          }
       }
    }
    
    /**
     * Purpose: Stores the source/uid to docid mapping of the message.
     * Arguments: source (server), uid (message uid)
     */
    public synchronized void insertUid(String source, String uid, long docid)
    {
       X.checkstate(interestingTxn());
       if (source != null && uid != null) {
          String ud = getSUID(source, uid);
          int f = getFP(ud);
       
          // The value repeats "source uid" and then the docid, for example "imap 42 7", which
          // getDocid splits and isPresent prefix-checks.
          Text t = new Text(ud + " " + new Long(docid).toString());
          if (LOGGER.isLoggable(Level.FINER)) {
             LOGGER.finer("Inserting fp = "+f +", uid = "+ud +", docid = " + docid);
          }
          mUDH.put(f, t);
       }
    }
    
    public long getDocid(String source, String uid)
    {
       if (source == null || uid == null) {
          return(Long.MIN_VALUE);
       }
       
       String ud = getSUID(source, uid);
       int fp = getFP(ud);
       String[] parts = null;
       
       // Only the hash read is under the lock; the fingerprint is computed before it and the parse
       // happens after it.
       synchronized (this) {
          Text entry = mUDH.get(fp);
          if (entry != null) {
             parts = mUDH.get(fp).toString().split(" ");
          }
       }
       
       // Exactly three space-separated parts are required, so a source or uid that contains a
       // space makes the lookup return Long.MIN_VALUE.
       if (parts == null || parts.length != 3) {
          return(Long.MIN_VALUE);
       }
       
       long ret;
       try {
          // Long.decode also accepts hex and octal prefixes; a value it cannot parse is logged and
          // becomes Long.MIN_VALUE.
          ret = Long.decode(parts[2]);
       }
       catch (NumberFormatException nfe) {
          if (LOGGER.isLoggable(Level.WARNING)) {
             LOGGER.warning("The docid for "+source +", "+uid +" has incorrect format. Docid = " + parts[2]);
          }
          ret = Long.MIN_VALUE;
       }
       
       return(ret);
    }
    
    private long hash(long docid)
    {
        // mDIDH is keyed by the default docid fingerprint, not by the docid itself.
        return(DocidFP.getDefaultDocidFP().getFP(docid));
    }

    private String getSUID(String source, String uid)
    {
        return(source + " " + uid);
    }
    
    private synchronized int getFP(String str)
    {
       FPGenerator f = FPGenerator.std32;
       // Starts from the generator's empty value, extends it with the string and keeps the upper
       // 32 bits; a null string leaves the empty value's upper bits.
       int fp = (int) (f.empty>>32);
       if (str != null) {
          fp = (int) (f.extend(fp, str)>>32);
       }
       return(fp);
    }

    /**
     * Purpose: check if document is already present
     * Arguments: String (source), String (uid)
     */
    
    public synchronized boolean isPresent(String source, String uid)
    {
        if (source == null || uid == null) {
            return false;
        }
        String ud = getSUID(source, uid);
        int fp = getFP(ud);
        Text t=mUDH.get(fp);
        if (LOGGER.isLoggable(Level.FINER)) {
           LOGGER.finer("key = " + Integer.toHexString(fp) + " t = " + t + ", ud = " + ud);
        }
        // The prefix check confirms that the stored record belongs to this source and uid rather
        // than merely sharing the 32-bit key.
        return(t != null && t.toString().startsWith(ud));
    }
    
    
    // data
    private final PageFile mPF;
    /**
     * Page id of the root page holding the magic and the three hash roots.
     */
    private final long mRootPid;

    // access delegator
    private final TransactionData mTD;
    
    // ent maps FP's to docids,
    // doc id offsets are stored in dih which has key as
    // the doc id.
    private DiskHash mDH; // <k=FP,v=docid>
    /**
     * These three hashes stay null until restart opens them from the root page.
     */
    private DiskHash mDIDH; // <k=unique docid,v=offset in DPF>
    private DiskHash mUDH; // <k=UPD_TABLE_FP, v=source, uid docid>

    /**
     * Cache for the Class object used to name LOGGER; classForName turns a ClassNotFoundException
     * into a NoClassDefFoundError.
     */
    static Class documentPageFileClass;
    static Class classForName(String className)
    {
       try
       {
          return Class.forName(className);
       }
       catch(ClassNotFoundException e)
       {
          throw new NoClassDefFoundError(e.getMessage());
       }
    }

}
