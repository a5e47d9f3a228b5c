/*
 * Keeps a B-tree in a page file behind a header page that stores a magic number, the index and
 * data page sizes, and the root page id. Writes go through a per-thread transaction: insert and
 * remove only record the change in that thread's BTreeXactInfo, reads merge those pending changes
 * over the tree search, and flush applies them to the pages, building a new HeaderInfo whenever
 * the root is split or modified. That header becomes the shared mHeaderInfo either right after
 * flush or at commit, depending on chkXactAndWriteBack. restart must run before any read, since it
 * is what loads mHeaderInfo.
 */
package st.ata.diskstorage.btree.pagefile;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.TransactionException;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * BTree stored in a PageFile, with per-thread transactions.
 *
 */
class BTreeImpl implements BTree  {
    private static final Logger LOGGER = Logger.getLogger(BTreeImpl.class.getName());
  
    protected PageFile mPageFile;

    /**
     * Header seen by all threads; replaced by restart, by flush when chkXactAndWriteBack(true) is
     * false, and by commit otherwise.
     */
    protected HeaderInfo mHeaderInfo;

    /**
     * Holds each thread's BTreeXactInfo; set by beginTransaction and cleared by commit and
     * restart.
     */
    private ThreadLocal mXactInfo = new ThreadLocal();

    public static final char SPECIAL_CHAR = '$';

    /**
     * Page id of the header page, which BTreeFile records as the page file root.
     */
    private long mHeaderPid;

    /**
     * Exclusive upper bound on record length, derived from the data page size in restart.
     */
    private int mMaxDataLength;

    private BTreeData mPayload;
    
    
    /**
     * Builds an empty tree: a BTreePage on a fresh page of dataPageSz, then a header page pointing
     * at it. The returned header page id is what the caller records as root; both pages are
     * checked in only after the header is encoded.
     */
    static long create(PageFile pageFile, BTreeData payload, int dataPageSz, int idxPageSz, long magic)
    {
        PageBuffer ipb = null;
        ipb = pageFile.alloc(dataPageSz);

        BTreePage vpb = new BTreePage();
        vpb.init(null, ipb, true, payload);
        vpb.write();

        PageBuffer header = pageFile.alloc(1);
        long rid = header.getPid();

        HeaderInfo.initHeader(magic, idxPageSz, dataPageSz, ipb.getPid(), header);

        ipb.checkIn(0);
        header.checkIn(1);

        return rid;
    }
    static RecordOutputStreamImpl getBulkOutputStream(PageFile pageFile, BTreeData payload, int dataPageSz, int idxPageSz)
    {
        return new RecordOutputStreamImpl(pageFile, payload, dataPageSz, idxPageSz, true);
    }

    /**
     * Writes only a header page, pointing at the existing page toppage, and returns the header
     * page id.
     */
    static long createBulk(PageFile pageFile, long toppage, int dataPageSz, int idxPageSz, long magic)
    {
        PageBuffer header = pageFile.alloc(1);
        long rid = header.getPid();

        HeaderInfo.initHeader(magic, idxPageSz, dataPageSz, toppage, header);

        header.checkIn(1);

        return rid;
    }

    /**
     * Returns null when the page file is not open; the new tree has no header loaded until restart
     * is called.
     */
    static BTreeImpl open(PageFile pageFile, BTreeData payload, long rid)
    {
        if (pageFile.isOpen()) {
            return new BTreeImpl(pageFile, payload, rid);
        } else {
            return null;
        }
    }

    protected BTreeImpl(PageFile pageFile, BTreeData payload, long rid)
    {
        mHeaderPid = rid;
        mPageFile = pageFile;
        mPayload = payload;
    }

    long getHeaderPid()
    {
        return mHeaderPid;
    }

    void setHeaderPid(long hpid)
    {
        mHeaderPid = hpid;
    }


    /**
     * Only records the removal in the thread's transaction; the pages change when flush runs,
     * which happens here at once when chkXactAndWriteBack(true) is false and chkFlush is true.
     */
    public synchronized void remove(long key)
        throws java.io.IOException
    {
        BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();

        if ((xactInfo == null) || (xactInfo.mInsideXactn == false)) {
            throw new TransactionException(TransactionException.E_OPERATION_OUTISIDE_TRANSACTION);
        }
        xactInfo.removeLocal(key);
        if (! xactInfo.chkXactAndWriteBack(true) &&xactInfo.chkFlush()) {
            flush();
            mPageFile.flush();
        }
    }
    public BTreeLongKeyStream getKeyStream(final Object lock)
    {
           return new BTreeLongKeyStream(this, lock);
    }

    /**
     * An IOException from the lookup is rethrown as the unchecked FileReadException, and more than
     * one match trips the assertion.
     */
    public BTreeData get(long key){        
    	 Map results = new HashMap();
         try
		{
			get(key, results);
		}catch(IOException e){
			throw new FileReadException(0, e);
		}
         if(results.size() > 0){
              assert (results.size() == 1) : "key:" + key + " size:" + results.size();
              Iterator it = results.values().iterator();
             return (BTreeData)it.next();
         }
    	return null;
    }
    /**
     * Fills the result array with the keys found between start and end,
     * at most results.length of them, and returns how many were found.
     */
  
    protected int get(long start, long end, long[] results, boolean startFromBegining)
        throws java.io.IOException
    {
        // Array-backed visitor: each put fills the next slot, and the returned count is the number
        // of puts. A pending removal overwrites matching slots with Long.MIN_VALUE instead of
        // compacting, so after puts of 5, 7 and 9 and a remove of 7 the array reads 5, MIN_VALUE,
        // 9 and the count stays 3.
        Visitor visitor = new Visitor() {
                private int count = 0;
                public void put(long key, Object value) {
                    results[count++] = key;
                }
                public void remove(long key) {
                    for (int i=0; i<count; i++) {
                        if (results[i] == key) {
                            results[i] = Long.MIN_VALUE;
                        }
                    }
                }
                public int size() {
                    return count;
                }
            };
        get(start, end, visitor, results.length, startFromBegining);
        return visitor.size();
    }


    public void get(long key, Map results)
        throws java.io.IOException
    {
        get(key, key, results, -1, false);
    }


    protected void get(long start, long end, Map results, int max, boolean startFromBegining)
        throws java.io.IOException
    {
        // Keys are boxed as Long map keys, so a later remove for the same key drops what an
        // earlier put added.
        Visitor visitor = new Visitor() {
                public void put(long key, Object value) {
                    results.put(new Long(key), value);
                }
                public void remove(long key) {
                    results.remove(new Long(key));
                }
                public int size() {
                    return results.size();
                }
            };
        get(start, end, visitor, max, startFromBegining);
    }


    /**
     * Searches the tree for keys between start and end, passing at most
     * <i>max</i> records to the visitor, then applies the current thread's
     * uncommitted inserts and removes.
     */
    protected synchronized void get(long start, long end, Visitor results, int max, boolean startFromBegining)
        throws java.io.IOException
    {

        BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
        assert (!(start < end)) : "start:" + start + " end:" + end;

        // Point lookup inside a transaction: a pending entry for the key answers without touching
        // the tree, as its data, or as no result when it is marked deleted.
        if ((start == end) && (startFromBegining == false) && (xactInfo != null) && (xactInfo.mInsideXactn == true)) {
            BTreeData data = xactInfo.getLocal(start);
            if (data != null) {
                if (! xactInfo.chkDeleted(data)) {
                    results.put(start, data);
                }
                return;
            }
        }

        // The search starts from the root cached in the shared mHeaderInfo, not from this thread's
        // pending header.
        BTreePage fpb = mHeaderInfo.getRootPage(this, 0);
        fpb.search(start, end, results, max, startFromBegining);

        // For ranges and full scans the thread's pending changes are laid over the tree result:
        // tailMap(start) skips local keys below start (all of them are taken when scanning from
        // the beginning), pending data replaces a found value, and pending deletions take the key
        // back out of the results.
        if (((start < end) || startFromBegining) && (xactInfo != null) && (xactInfo.mInsideXactn == true)) {
            Iterator val = xactInfo.mLocalAdds.keySet().iterator();
            if (startFromBegining == false) {
                val = xactInfo.mLocalAdds.tailMap( new Long(start)).keySet().iterator();
            }
            while (val.hasNext()) {
                Long l = (Long) val.next();
                BTreeData t = (BTreeData) xactInfo.mLocalAdds.get(l);
                if (! xactInfo.chkDeleted(t)) {
                    results.put(l, t);
                } else {
                    results.remove(l);
                }
            }
        }
    }

    /**
     * Records the insert in the current thread's transaction; flushes it
     * when the transaction is write-through.
     */
    
    public synchronized void insert(long key, BTreeData data)
    {
    	assert data != null;
    	BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();

    	if ((xactInfo == null) || (xactInfo.mInsideXactn == false)) {
    		throw new TransactionException(TransactionException.E_OPERATION_OUTISIDE_TRANSACTION);
        }

    	// For a data page size of 4 the bound is 2048, so records of up to 2047 bytes pass.
    	assert (data.getLength() < mMaxDataLength) :"dataLen:" + data.getLength() + " maxLen:" + mMaxDataLength;
    	xactInfo.putLocal(key, data);
    	if (! xactInfo.chkXactAndWriteBack(true) && xactInfo.chkFlush()) {
    		if (LOGGER.isLoggable(Level.FINER)) {
    			LOGGER.finer("Btree " + mHeaderInfo.mRootPid + " is write-through");
    		}
    		flush();
    		mPageFile.flush();
    	}
    }
    /**
     * Applies one key to the pages under hdInfo's root, checked out with flag 1. A non-null
     * RootInfo means the root split: a new index page of mIdxPageSz is built from the separator
     * key and the two child ids, the header page is rewritten to point at it, and the thread's
     * pending header moves to the new root. Otherwise a dirty root still gets a fresh pending
     * header on the same pid, so that flush or commit publishes it.
     */
    private void insert(long key, BTreeData data, HeaderInfo hdInfo)
    {
        long pid = hdInfo.mRootPid;
        BTreePage fpb = hdInfo.getRootPage(this, 1);
        RootInfo ri = fpb.insert(key, data);
        if (ri != null) {
            PageBuffer root = mPageFile.alloc(mHeaderInfo.mIdxPageSz);

            BTreePage newRoot = new BTreePage();
            newRoot.init(this, root, false, data);
            newRoot.encodeRootInfo(ri);
            newRoot.write();

            BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
            xactInfo.mNewHeaderInfo = HeaderInfo.copyToNewHeader(mHeaderInfo, root.getPid());

            PageBuffer header = mPageFile.checkOut(mHeaderPid, 1);
            ((HeaderInfo)xactInfo.mNewHeaderInfo).updateHeader(header);

            root.checkIn(0);

            header.checkIn(1);
            ((HeaderInfo)xactInfo.mNewHeaderInfo).setRootPage(this, root.getPid());

            // When hdInfo is an earlier pending header rather than the shared one, its root page
            // buffer is checked in here.
            if ( hdInfo != mHeaderInfo) {
                // checkin the hedInfo
                hdInfo.mRoot.checkIn(0, false);
            }
        } else if (fpb.isDirty()) {
            BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
            xactInfo.mNewHeaderInfo = HeaderInfo.copyToNewHeader(mHeaderInfo, pid);
            ((HeaderInfo)xactInfo.mNewHeaderInfo).setRootPage(this, pid);
        }
    }



    /**
     * Removes key from the pages under hdInfo's root; if the root became dirty, the pending header
     * is renewed with the same root pid.
     */
    private void remove(long key, HeaderInfo hdInfo)
    {
        long pid = hdInfo.mRootPid;
        BTreePage fpb = hdInfo.getRootPage(this, 1);
        fpb.remove(key);
        if (fpb.isDirty()) {
            BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
            xactInfo.mNewHeaderInfo = HeaderInfo.copyToNewHeader(mHeaderInfo, pid);
            ((HeaderInfo)xactInfo.mNewHeaderInfo).setRootPage(this, pid);
        }
    }



    /**
     * Replaces any transaction this thread already had; the writethrough mode is taken from the
     * page file's isInWriteThrough rather than from the argument.
     */
    public synchronized void beginTransaction(boolean writethrough)
    {
        writethrough = mPageFile.isInWriteThrough();
        /* create transaction information and associate with thread */
        mXactInfo.set(new BTreeXactInfo(Thread.currentThread().getName(), writethrough));
    }

    public synchronized void prepare()
        throws java.io.IOException
    {
        flush();
    }

    /**
     * Replays the thread's pending map into the pages in key order. Each step starts from the
     * newest pending header, so a root split caused by one insert is seen by the next; entries
     * marked deleted become removes.
     */
    public synchronized void flush()
    {
        BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
        assert (xactInfo != null);
        assert (xactInfo.mLocalAdds != null);
        Iterator it = xactInfo.mLocalAdds.keySet().iterator();
        while (it.hasNext()) {
            Long key = (Long) it.next();
            BTreeData data = (BTreeData) xactInfo.mLocalAdds.get(key);
            HeaderInfo hi = mHeaderInfo;
            if (xactInfo.mNewHeaderInfo != null) {
                hi = (HeaderInfo)xactInfo.mNewHeaderInfo;
            }
            if (! xactInfo.chkDeleted(data)) {
                insert(key.longValue(), data, hi);
            } else {
                remove(key.longValue(), hi);
            }
        }

        // Without write-back the new header is published to all threads at once and the
        // transaction's local state is refreshed; with write-back, publication waits for commit.
        if (! xactInfo.chkXactAndWriteBack(true)) {
            if (xactInfo.mNewHeaderInfo != null) {
                mHeaderInfo = (HeaderInfo)xactInfo.mNewHeaderInfo;
                mHeaderInfo.setRootPage(this, mHeaderInfo.mRootPid);
            }
            xactInfo.refresh();
        }
    }

    private void rotateText(Text text)
    {
        byte first = text.buf[text.start];
        System.arraycopy(text.buf, text.start + 1, text.buf, text.start, text.length() - 1);
        text.buf[text.end - 1] = first;
    }

    /**
     * Publishes the pending header for write-back transactions, then detaches the transaction from
     * the thread in every case. A trivial header is never expected here, since copyToNewHeader
     * asserts that trivial is false.
     */
    public synchronized void commit()
    {
        BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
        if (xactInfo.chkXactAndWriteBack(true) && (xactInfo.mNewHeaderInfo != null)){
            if (! ((HeaderInfo)xactInfo.mNewHeaderInfo).mTrivial) {
                mHeaderInfo = (HeaderInfo)xactInfo.mNewHeaderInfo;
                mHeaderInfo.setRootPage(this, mHeaderInfo.mRootPid);
                xactInfo.reset();
            } else {
                assert (false);
            }
        }
        mXactInfo.set(null);
    }

    /**
     * Reads the header page, asserting its magic equals vMagic, and caches the root page. This
     * thread's transaction, if any, is dropped with the rest of the newer state.
     */
    public synchronized void restart(long vMagic)
    {
        mXactInfo.set(null);
        PageBuffer header = mPageFile.checkOut(mHeaderPid, 0);
        mHeaderInfo = new HeaderInfo(mPayload);
        mHeaderInfo.readFromHeader(this, header, vMagic);
        // Data page size times 1024, halved: a size of 4 gives 4 * 1024 / 2 = 2048.
        mMaxDataLength = mHeaderInfo.mDataPageSz * 1024 / 2;
        header.checkIn(1);
    }

    public synchronized void close()
    {
    }

    public void zCheck()
    {
        BTreePage root = mHeaderInfo.getRootPage(this, 0);
        root.zCheck(true);
    }

    /**
     * Result of a root split: the separator key and the page ids of the left and right halves,
     * encoded into a new root page by insert.
     */
    static class RootInfo
    {
        long mKey;
        long mLeftPid;
        long mRightPid;

        public RootInfo(long key, long leftPid, long rightPid)
        {
            mKey = key;
            mLeftPid = leftPid;
            mRightPid = rightPid;
        }
    }


    /**
     * In-memory copy of the header page plus the cached root BTreePage. Layout: an 8-byte magic at
     * offset 0, the index page size at 8, the data page size at 12, and the root page id as a long
     * at 16.
     */
    protected static class HeaderInfo
    {
        private static final int MAGIC_POS = 0;
        private static final int IDX_PAGE_SZ_POS = 8;
        private static final int DATA_PAGE_SZ_POS = IDX_PAGE_SZ_POS + 4;
        private static final int INDEX_PID_POS = DATA_PAGE_SZ_POS + 4;

        protected int mIdxPageSz;
        protected int mDataPageSz;

        protected BTreePage mRoot;
        protected long mRootPid;
        protected boolean mTrivial = false;
        BTreeData mPayload;
        public static void initHeader(long magic, int idxPageSz, int dataPageSz, long spbPid, PageBuffer header)
        {
            // Both sizes must be powers of two from 1 to 256: 4 passes because 4 & 3 is 0, while 6
            // fails because 6 & 5 is 4.
            assert idxPageSz > 0 && idxPageSz <= 256  && ((idxPageSz & (idxPageSz - 1)) == 0);
            assert dataPageSz > 0 && dataPageSz <= 256  && ((dataPageSz & (dataPageSz - 1)) == 0);
            X.encodeLong(header.getData(), MAGIC_POS, magic);
            X.encodeInt(header.getData(), IDX_PAGE_SZ_POS, idxPageSz);
            X.encodeInt(header.getData(), DATA_PAGE_SZ_POS, dataPageSz);
            X.encodeLong(header.getData(), INDEX_PID_POS, spbPid);
        }
        public HeaderInfo(BTreeData payload)
        {
            mPayload = payload;
        }

        /**
         * Only the root pid is rewritten; the magic and the sizes set by initHeader stay as they
         * are.
         */
        public void updateHeader(PageBuffer header)
        {
            X.encodeLong(header.getData(), INDEX_PID_POS, mRootPid);
        }

        public static HeaderInfo copyToNewHeader(HeaderInfo oHeader, long nindex)
        {
            return copyToNewHeader(oHeader, nindex, false);
        }

        /**
         * Copies the payload and page sizes but not the cached root page, so callers follow with
         * setRootPage.
         */
        public static HeaderInfo copyToNewHeader(HeaderInfo oHeader, long nindex, boolean trivial)
        {
            HeaderInfo hi = new HeaderInfo(oHeader.mPayload);
            assert trivial == false;
            hi.mRootPid = nindex;
            hi.mTrivial = trivial;

            hi.mIdxPageSz = oHeader.mIdxPageSz;
            hi.mDataPageSz = oHeader.mDataPageSz;

            return hi;
        }

        public void readFromHeader(BTreeImpl dh, PageBuffer header, long vMagic)
        {
            long magic = X.decodeLong(header.getData(), MAGIC_POS);

            assert magic == vMagic : new StringBuffer().append("Magic number mismatch:").append(magic).toString();

            mIdxPageSz = X.decodeInt(header.getData(), IDX_PAGE_SZ_POS);
            mDataPageSz = X.decodeInt(header.getData(), DATA_PAGE_SZ_POS);
            mRootPid = X.decodeLong(header.getData(), INDEX_PID_POS);
            setRootPage(dh, mRootPid);
        }

        /**
         * Flag 0 returns the cached root; any other flag checks out a fresh buffer of the root
         * with that flag, and insert and remove pass 1.
         */
        public BTreePage getRootPage(BTreeImpl bt, int flag)
        {
            if (flag == 0) {
                return mRoot;
            }

            long pid = mRootPid;
            assert pid > 0 : new StringBuffer().append("pid:").append(pid).toString();
            PageBuffer pb = bt.mPageFile.checkOut(pid, flag);
            return new BTreePage(bt, pb, mPayload);
        }

        /**
         * Checks out rootPid with flag 0 and caches it as mRoot, the page that reads and zCheck
         * use.
         */
        public void setRootPage(BTreeImpl bt, long rootPid)
        {
            long pid = rootPid;
            assert pid > 0 : new StringBuffer().append("pid:").append(pid).toString();
            PageBuffer pb = bt.mPageFile.checkOut(pid, 0);
            mRoot = new BTreePage(bt, pb, mPayload);
        }
    }

    /**
     * Sink for search results; remove lets a pending deletion take back a key that the tree search
     * already put.
     */
    interface Visitor
    {
        void put(long key, Object value);
        void remove(long key);
        int size();
    }



    public void zDump(PrintWriter out)
    {
        BTreePage rootBTreePage = mHeaderInfo.getRootPage(this,0);
        out.println("rootBTreePage");
        rootBTreePage.zDump(out, "root");
    }
    
    static Class classForName(String className){
	try
	{
		return Class.forName(className);
	}catch(ClassNotFoundException e){
		throw new NoClassDefFoundError(e.getMessage());
	}
	
}
}
