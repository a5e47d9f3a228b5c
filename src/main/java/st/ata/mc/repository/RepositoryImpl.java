package st.ata.mc.repository;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.io.FileUtils;
import st.ata.mc.appl.AddressUpdateException;
import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.util.AList;
import st.ata.util.Lock;
import st.ata.util.LongVector;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * A repository in one directory: the document, summary, tag, index and address managers under
 * one transaction. The vid of the last commit is kept in repository.vid, which also marks the
 * directory as a repository. Transactions run one at a time; an IMPORT_MODE transaction is an
 * outer mode inside which the batches run as transactions of their own.
 */
public class RepositoryImpl implements Repository, TransactionData {
    private static final Logger LOGGER = Logger.getLogger(RepositoryImpl.class.getName());

    /** Owner names of the managers' roots in the master page file. */
    public static final String DOCUMENT_OWNER = "document";
    public static final String SUMMARY_OWNER = "summary";
    public static final String TAG_OWNER = "tag";

    static final String FNAME_VID = "repository.vid";
    static final String FNAME_MELIST = "melist";
    static final String REBUILD_DIR = "rebuild";
    private static final String PAGEFILE_NAME = "pagefile.";
    private static final long VID_MAGIC = 7436503914288714753L;
    private static final String[] EMPTY = new String[0];

    private final File mDir;
    private final MasterPageFile mMpf;
    private SummaryManager mSummaryMgr;
    private TagManager mTagMgr;
    private TagMap mTagMap;
    private DocumentManager mDocMgr;
    private IndexManager mIndexMgr;
    private AddressManager mAddressMgr;
    /** The managers in the order they begin, prepare and commit. */
    private ResourceManager[] mManagers;
    private int mVid;
    private String[] mMeList;
    private final ArrayList mWatchers = new ArrayList();
    private boolean mClosed;

    private final Object mTxLock = new Object();
    private Thread mOwner;
    private Object mMode = NOTRANSACTION;
    private boolean mImportMode;
    private HashMap mChanges;

    private RepositoryImpl(File dir, MasterPageFile mpf) {
        mDir = dir;
        mMpf = mpf;
    }

    // ------------------------------------------------------------------ statics

    /**
     * Opens the repository in dir, taking its lock, and brings every manager back to the last
     * commit.
     * @throws InUseException when another user holds it
     */
    public static Repository open(File dir, RebuilderFactory rbf, ResourceManagerFactory rmf) {
        Lock lock = obtain(dir);
        RepositoryImpl r = null;
        try {
            // A rebuild that died before its commit left the dailies merged away from the old
            // page file: its log (the document rebuilder's dm.log) puts them back.
            File rDir = new File(dir, REBUILD_DIR);
            if (new File(rDir, "dm.log").exists()) {
                rbf.getDocumentManagerRebuilder(dir, rDir, null, null).abort();
            }
            int vid = readVid(dir);
            r = new RepositoryImpl(dir, new MasterPageFile(dir, lock));
            r.open(vid, rmf);
            return r;
        } catch (RuntimeException e) {
            if (r != null) {
                r.closeAll();
            }
            lock.release();
            throw e;
        }
    }

    private void open(int vid, ResourceManagerFactory rmf) {
        mVid = vid;
        mMeList = readMeList(mDir);
        mMpf.restart(vid);
        mSummaryMgr = rmf.openSummaryManager(mMpf, mMpf.getRootPid(SUMMARY_OWNER));
        mSummaryMgr.restart(vid);
        mTagMgr = rmf.openTagManager(mDir, mMpf.getRootPid(TAG_OWNER), mMpf);
        mTagMgr.restart(vid);
        mTagMap = (TagMap) mTagMgr;
        mDocMgr = rmf.openDocumentManager(mDir, mMpf, this, mMpf.getRootPid(DOCUMENT_OWNER));
        mDocMgr.restart(vid);
        mIndexMgr = rmf.openIndexManager(mDir, this, mTagMap, mSummaryMgr);
        mIndexMgr.restart(vid);
        mAddressMgr = rmf.openAddressManager(mDir);
        mAddressMgr.restart(vid);
        mManagers = new ResourceManager[] {mDocMgr, mSummaryMgr, mTagMgr, mIndexMgr, mAddressMgr};
    }

    /**
     * Creates an empty repository in dir: the page file with every manager's roots, in one
     * transaction, then the vid file.
     */
    public static void create(File dir, ResourceManagerFactory rmf) {
        X.checkstate(!exists(dir), "A repository exists in " + dir);
        Lock lock = obtain(dir);
        try {
            int vid = 1;
            MasterPageFile mpf = new MasterPageFile(dir);
            mpf.beginCreate(dir, vid);
            try {
                mpf.setRootPid(DOCUMENT_OWNER, rmf.createDocumentManager(mpf, vid));
                mpf.setRootPid(SUMMARY_OWNER, rmf.createSummaryManager(mpf, vid));
                mpf.setRootPid(TAG_OWNER, rmf.createTagManager(dir, mpf, vid));
                rmf.createAddressManager(dir);
                rmf.createIndexManager(dir, vid);
                mpf.commitCreate(vid);
            } finally {
                mpf.close();
            }
            writeVid(dir, vid);
        } finally {
            lock.release();
        }
    }

    /** Deletes the files of the repository itself; the managers delete their own. */
    public static void delete(File dir) {
        String[] names = {FNAME_VID, FNAME_VID + ".tmp", FNAME_MELIST, FNAME_MELIST + ".tmp", Lock.FNAME};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            if (f.exists()) {
                FileUtils.checkedDelete(f);
            }
        }
    }

    /** True when dir holds a repository's vid file. */
    public static boolean exists(File dir) {
        return new File(dir, FNAME_VID).exists();
    }

    /**
     * @throws InUseException when someone holds the repository in dir
     */
    public static void validateNotInUse(File dir) throws InUseException {
        if (Lock.isLocked(dir)) {
            throw new InUseException("Repository in use: " + dir.getAbsolutePath());
        }
    }

    private static Lock obtain(File dir) {
        Lock lock = Lock.obtain(dir);
        if (lock == null) {
            throw new InUseException("Repository in use: " + dir.getAbsolutePath());
        }
        return lock;
    }

    /**
     * Checks every part of the repository at path on a thread of its own. Problems go to ppl as
     * minor problems; it ends with done, failed (repository in use) or cancelled.
     */
    public static CancelListener check(String path, final ProtocolProgressListener ppl,
            RebuilderFactory rbf, final ResourceManagerFactory rmf) {
        final File dir = new File(path);
        return start("Repository check", dir, ppl, lock -> checkAll(dir, lock, ppl, rmf));
    }

    private static void checkAll(File dir, Lock lock, ProtocolProgressListener ppl, ResourceManagerFactory rmf) {
        ppl.reportMajorStep("Checking repository " + dir.getAbsolutePath());
        int vid;
        try {
            vid = readVid(dir);
        } catch (RuntimeException e) {
            ppl.reportMinorProblem("Repository: " + X.getFullDescription(e), null);
            lock.release();
            ppl.done();
            return;
        }
        MasterPageFile mpf = null;
        try {
            mpf = new MasterPageFile(dir);
            mpf.restart(vid);
        } catch (RuntimeException e) {
            ppl.reportMinorProblem("Page file: " + X.getFullDescription(e), null);
            if (mpf != null && mpf.mPageFile != null) {
                mpf.close();
            }
            mpf = null;
        }
        String[] parts = {"Documents", "Summaries", "Tags", "Indexes", "Addresses"};
        try {
            for (int i = 0; i < parts.length; i++) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                if (mpf == null && i < 3) {
                    continue;
                }
                ppl.reportMajorStep("Checking " + parts[i].toLowerCase());
                try {
                    switch (i) {
                    case 0:
                        rmf.checkDocumentManager(dir, mpf.getRootPid(DOCUMENT_OWNER), mpf, ppl);
                        break;
                    case 1:
                        rmf.checkSummaryManager(dir, mpf.getRootPid(SUMMARY_OWNER), mpf, ppl);
                        break;
                    case 2:
                        rmf.checkTagManager(dir, mpf.getRootPid(TAG_OWNER), vid, mpf, ppl);
                        break;
                    case 3:
                        rmf.checkIndexManager(dir, vid, ppl);
                        break;
                    default:
                        rmf.checkAddressManager(dir, vid, ppl);
                    }
                } catch (RuntimeException e) {
                    ppl.reportMinorProblem(parts[i] + ": " + X.getFullDescription(e), null);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (mpf != null) {
                mpf.close();
            }
        }
        lock.release();
        if (Thread.currentThread().isInterrupted()) {
            ppl.cancelled();
        } else {
            ppl.done();
        }
    }

    /**
     * Rebuilds the repository at path from its document files on a thread of its own: a new page
     * file is built in the rebuild directory and put in place of the old one. Documents keep the
     * tags the old repository gave them. It ends with done, failed (repository in use),
     * cancelled or reportFatalError.
     */
    public static CancelListener rebuild(String path, final ProtocolProgressListener ppl, final RebuilderFactory rbf) {
        final File dir = new File(path);
        return start("Repository rebuild", dir, ppl, lock -> rebuildAll(dir, lock, ppl, rbf));
    }

    private static void rebuildAll(File dir, Lock lock, ProtocolProgressListener ppl, RebuilderFactory rbf) {
        File rDir = new File(dir, REBUILD_DIR);
        if (new File(rDir, "dm.log").exists()) {
            rbf.getDocumentManagerRebuilder(dir, rDir, null, null).abort();
        }
        clearDir(rDir);
        X.check(rDir.mkdirs() || rDir.isDirectory(), "Cannot create " + rDir);
        Rebuilder tagRb = rbf.getTagManagerRebuilder(dir, rDir, ppl);
        TagStore ts = tagRb instanceof TagStore ? (TagStore) tagRb : new TagStore() {
            public int[] getTagids(long docid) {
                return new int[0];
            }
        };
        DocumentManagerRebuilder docRb = (DocumentManagerRebuilder) rbf.getDocumentManagerRebuilder(dir, rDir, ts, ppl);
        Rebuilder[] rbs = {docRb, rbf.getSummaryManagerRebuilder(dir, rDir, ppl), tagRb,
                rbf.getIndexManagerRebuilder(dir, rDir, ppl), rbf.getAddressManagerRebuilder(dir, rDir, ppl)};
        int vid = -1;
        try {
            vid = readVid(dir);
        } catch (RuntimeException e) {
            ppl.reportMinorProblem("Repository: " + X.getFullDescription(e), null);
        }
        for (int i = 0; i < rbs.length; i++) {
            vid = Math.max(vid, rbs[i].getLastKnownGoodVid());
        }
        // the empty structures are committed at vid-1, the rebuilt ones at vid
        vid = Math.max(vid, 0) + 2;
        MasterPageFile mpf = new MasterPageFile(rDir);
        boolean begun = false;
        try {
            ppl.reportMajorStep("Rebuilding repository " + dir.getAbsolutePath(), 1, new String[] {"Documents"}, new int[] {0}, new int[] {-1});
            mpf.beginCreate(rDir, vid - 1);
            long[] pids = new long[rbs.length];
            for (int i = 0; i < rbs.length; i++) {
                pids[i] = rbs[i].create(mpf.mPageFile);
            }
            mpf.setRootPid(DOCUMENT_OWNER, pids[0]);
            mpf.setRootPid(SUMMARY_OWNER, pids[1]);
            mpf.setRootPid(TAG_OWNER, pids[2]);
            mpf.commitCreate(vid - 1);
            mpf.beginTransaction(true);
            begun = true;
            for (int i = 0; i < rbs.length; i++) {
                rbs[i].beginTransaction(mpf.mPageFile, pids[i], vid);
            }
            for (int i = 0; i < rbs.length; i++) {
                rbs[i].consolidate();
            }
            int count = 0;
            for (DocPlusIterator it; (it = docRb.nextChunk()) != null;) {
                for (DocPlus d; (d = it.nextDoc()) != null;) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    for (int i = 0; i < rbs.length; i++) {
                        rbs[i].addDoc(d);
                    }
                    d.close();
                    ++count;
                }
                it.close();
                for (int i = 0; i < rbs.length; i++) {
                    rbs[i].flush(vid);
                }
                ppl.reportMinorStep(new int[] {count});
            }
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            for (int i = 0; i < rbs.length; i++) {
                rbs[i].compress();
            }
            for (int i = 0; i < rbs.length; i++) {
                rbs[i].prepare(vid);
            }
            mpf.prepare(vid);
            for (int i = 0; i < rbs.length; i++) {
                rbs[i].commit();
            }
            mpf.commit();
            mpf.close();
            movePageFile(rDir, dir);
            writeVid(dir, vid);
            clearDir(rDir);
            rDir.delete();
            LOGGER.info("Rebuilt " + count + " documents in " + dir + " at vid " + vid);
        } catch (Throwable t) {
            for (int i = 0; begun && i < rbs.length; i++) {
                try {
                    rbs[i].abort();
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "Rebuild abort failed", e);
                }
            }
            if (mpf.mPageFile != null) {
                mpf.close();
            }
            lock.release();
            if (t instanceof InterruptedException) {
                ppl.cancelled();
            } else {
                LOGGER.log(Level.SEVERE, "Rebuild failed", t);
                ppl.reportFatalError(t);
            }
            return;
        }
        lock.release();
        ppl.done();
    }

    /** Moves the page file's files from one directory to another, replacing the one there. */
    private static void movePageFile(File from, File to) {
        X.check(PageFileFactory.BUDDY_ALLOCATOR.delete(to, PAGEFILE_NAME), "Cannot delete the page file in " + to);
        File[] files = from.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().startsWith(PAGEFILE_NAME)) {
                FileUtils.checkedRenameTo(files[i], new File(to, files[i].getName()));
            }
        }
    }

    private static void clearDir(File d) {
        File[] files = d.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            FileUtils.checkedDelete(files[i]);
        }
    }

    /** Runs job on a thread of its own while it holds the lock of dir; without the lock it fails. */
    private static CancelListener start(String name, final File dir, final ProtocolProgressListener ppl,
            final Consumer<Lock> job) {
        final Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Lock lock = Lock.obtain(dir);
                    if (lock == null) {
                        ppl.failed("Repository in use: " + dir.getAbsolutePath());
                        return;
                    }
                    try {
                        job.accept(lock);
                    } finally {
                        lock.release();
                    }
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "", e);
                    ppl.reportFatalError(e);
                }
            }
        }, name);
        t.start();
        return new CancelListener() {
            public void cancel() {
                t.interrupt();
            }
        };
    }

    /** The vid of the last commit, from the vid file. */
    static int readVid(File dir) {
        File f = new File(dir, FNAME_VID);
        byte[] b = new byte[12];
        try {
            FileInputStream in = new FileInputStream(f);
            try {
                int n = in.readNBytes(b, 0, 12);
                if (n != 12 || X.decodeLong(b, 0) != VID_MAGIC) {
                    throw new DataCorruptionException(f, 0);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new FileReadException(0, e, f.getAbsolutePath());
        }
        return X.decodeInt(b, 8);
    }

    /** Records vid durably: a synced copy renamed over the vid file. */
    static void writeVid(File dir, int vid) {
        File f = new File(dir, FNAME_VID);
        File tmp = new File(dir, FNAME_VID + ".tmp");
        byte[] b = new byte[12];
        X.encodeLong(b, 0, VID_MAGIC);
        X.encodeInt(b, 8, vid);
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(b);
                out.getFD().sync();
            } finally {
                out.close();
            }
            java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new FileWriteException(0, e, f.getAbsolutePath());
        }
    }

    private static String[] readMeList(File dir) {
        File f = new File(dir, FNAME_MELIST);
        if (!f.exists()) {
            return EMPTY;
        }
        ArrayList l = new ArrayList();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            try {
                for (String s; (s = r.readLine()) != null;) {
                    if (s.length() > 0) {
                        l.add(s);
                    }
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new FileReadException(0, e, f.getAbsolutePath());
        }
        return (String[]) l.toArray(new String[l.size()]);
    }

    // ------------------------------------------------------------------ transactions

    /**
     * Begins a transaction of the given mode, waiting while another thread has one open.
     * IMPORT_MODE only opens the outer import mode.
     */
    public void beginTransaction(Object mode) {
        checkOpen();
        Thread me = Thread.currentThread();
        synchronized (mTxLock) {
            if (mode == IMPORT_MODE) {
                X.checkstate(!mImportMode, "Import already in progress");
                mImportMode = true;
                return;
            }
            X.checkargs(mode == NEWDOC || mode == IMPORT || mode == CHANGETAGS || mode == PURGE);
            X.checkstate(mOwner != me, "Transaction already in progress");
            while (mOwner != null) {
                try {
                    mTxLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new TaskInterruptedException(0, e);
                }
            }
            mOwner = me;
            mMode = mode;
        }
        mChanges = new HashMap();
        try {
            mMpf.beginTransaction(false);
            for (int i = 0; i < mManagers.length; i++) {
                mManagers[i].beginTransaction();
            }
        } catch (InterruptedException | RuntimeException e) {
            throw aborted(e);
        }
    }

    /**
     * The mode of this thread's transaction; else IMPORT_MODE while an import is open; else the
     * mode of another thread's transaction; else NOTRANSACTION.
     */
    public Object getTransactionMode() {
        synchronized (mTxLock) {
            if (mOwner == Thread.currentThread()) {
                return mMode;
            }
            if (mImportMode) {
                return IMPORT_MODE;
            }
            return mOwner != null ? mMode : NOTRANSACTION;
        }
    }

    /**
     * Prepares every manager and the page file at the next vid, records the vid, commits, and
     * tells the index watchers what changed. Without a transaction of this thread it ends the
     * import mode. A failure before the vid is recorded undoes the transaction.
     */
    public void commit() {
        synchronized (mTxLock) {
            if (mOwner != Thread.currentThread()) {
                X.checkstate(mImportMode, "No transaction in progress");
                mImportMode = false;
                return;
            }
        }
        int vid = mVid + 1;
        try {
            for (int i = 0; i < mManagers.length; i++) {
                mManagers[i].prepare(vid);
            }
            mMpf.prepare(vid);
            writeVid(mDir, vid);
        } catch (InterruptedException | RuntimeException e) {
            throw aborted(e);
        }
        mVid = vid;
        HashMap changes = mChanges;
        try {
            // A watcher made meanwhile sees either the old indexes and these changes, or the new ones.
            synchronized (mWatchers) {
                for (int i = 0; i < mManagers.length; i++) {
                    mManagers[i].commit();
                }
                mMpf.commit();
                notifyWatchers(changes);
            }
        } finally {
            endTransaction();
        }
    }

    public int getCurrVid() {
        return mVid;
    }

    /**
     * Drops this thread's transaction: the page file and every manager go back to the last
     * commit. Without one, it ends the import mode.
     */
    public void abort() {
        synchronized (mTxLock) {
            if (mOwner != Thread.currentThread()) {
                mImportMode = false;
                return;
            }
        }
        try {
            mMpf.restart(mVid);
            for (int i = 0; i < mManagers.length; i++) {
                mManagers[i].restart(mVid);
            }
        } finally {
            endTransaction();
        }
    }

    /** Drops the transaction after e; returns what to throw. */
    private RuntimeException aborted(Exception e) {
        abort();
        return e instanceof RuntimeException ? (RuntimeException) e : new TaskInterruptedException(0, e);
    }

    private void endTransaction() {
        synchronized (mTxLock) {
            mChanges = null;
            mMode = NOTRANSACTION;
            mOwner = null;
            mTxLock.notifyAll();
        }
    }

    private void checkOpen() {
        X.checkstate(!mClosed, "Repository closed");
    }

    private void checkWriting() {
        synchronized (mTxLock) {
            X.checkstate(mOwner == Thread.currentThread(), "Not in a transaction");
        }
    }

    // ------------------------------------------------------------------ documents

    /**
     * Stores a document; a new one also goes to the summaries, tags, indexes and addresses and
     * gets the initial tags its summary gives. Returns null when it is older than afterTime.
     */
    public DocPlusPlus newDocument(InputStream in, String doctype, String collection, int size,
            String source, String uid, long afterTime) {
        return store(in, doctype, Long.MIN_VALUE, collection, size, source, uid, afterTime);
    }

    /**
     * Stores a new version of oldDocid with its doctype, objectid, collection and source. Its
     * docid may differ; the same contents give back the old document.
     */
    public DocPlusPlus updateDocument(InputStream in, int size, long oldDocid) {
        Properties p = mDocMgr.getProperties(oldDocid);
        String doctype = p.getProperty("doctype", "message/rfc822");
        String objectid = p.getProperty("objectid");
        return store(in, doctype, objectid == null ? oldDocid : Long.parseLong(objectid),
                p.getProperty("collection", DocPlus.DEFAULT_COLLECTION), size, p.getProperty("source"), null,
                Long.MIN_VALUE);
    }

    private DocPlusPlus store(InputStream in, String doctype, long objectid, String collection, int size,
            String source, String uid, long afterTime) {
        checkWriting();
        if (!in.markSupported()) {
            in = new BufferedInputStream(in);
        }
        DocPlusPlus d = mDocMgr.newDocument(this, in, doctype, objectid, collection, size, source, uid, afterTime);
        if (d == null || !d.isNew()) {
            return d;
        }
        mSummaryMgr.newDocument(d);
        mTagMgr.newDocument(d);
        mIndexMgr.newDocument(d);
        mAddressMgr.newDocument(d);
        change(IndexWatcher.CHANGE_NEW, d.getDocid());
        change(IndexWatcher.CHANGE_ALL, d.getDocid());
        String[] tags = mSummaryMgr.initialTags(d.getDocid());
        if (tags.length > 0) {
            d.addTags(tags);
        }
        return d;
    }

    /**
     * A handle on a stored document. fetch reads its properties from the document file; else
     * they come from its summary.
     */
    public DocPlusPlus makeDocPlus(long docid, boolean fetch) {
        SummaryRec rec = fetch ? null : mSummaryMgr.getSummaryRec(docid);
        if (rec == null) {
            Properties p = mDocMgr.getProperties(docid);
            String objectid = p.getProperty("objectid");
            String created = p.getProperty("creationtime");
            return new DocPlusPlusImpl(this, docid, p.getProperty("doctype", "message/rfc822"),
                    objectid == null ? docid : Long.parseLong(objectid),
                    p.getProperty("collection", DocPlus.DEFAULT_COLLECTION), -1,
                    created == null ? docid : Long.parseLong(created), false, "save".equals(p.getProperty("source")));
        }
        return new DocPlusPlusImpl(this, docid, rec.getDoctype(), rec.getObjectid(), rec.getCollection(),
                rec.getAList().getInt("Size"), rec.getDate(), false);
    }

    public void savePartAs(long docid, int[] keys, String name) {
        mDocMgr.savePartAs(docid, keys, name);
    }

    public UidDB getUidDb() {
        return mDocMgr;
    }

    public AList getPart(long docid, int[] keys) {
        return mDocMgr.getPart(docid, keys);
    }

    public InputStream getAsInputStream(long docid) {
        return mDocMgr.getAsInputStream(docid);
    }

    public Properties getProperties(long docid) {
        return mDocMgr.getProperties(docid);
    }

    /**
     * Purges docids (in a PURGE transaction) from one digest file per call; returns the docids
     * purged, none when the purge is over. state must be kept between the calls.
     */
    public long[] purge(long[] docids, ProtocolProgressListener listener, Object[] state) {
        checkWriting();
        X.checkstate(mMode == PURGE, "Not in a purge transaction");
        LongVector lv = LongVector.newInstance(docids);
        lv.sortDescending();
        lv.removeDuplicates();
        return mDocMgr.purge(lv.getElements(), listener, state);
    }

    // ------------------------------------------------------------------ tags

    public String[] getAllTags() {
        return mTagMap.getAllTags();
    }

    public String[] getTagList() {
        return mTagMap.getAllTags();
    }

    /** The names of tagids; deleted tags are left out. */
    public String[] getTagStrings(int[] tagids) {
        ArrayList l = new ArrayList(tagids.length);
        for (int i = 0; i < tagids.length; i++) {
            String s = mTagMap.getTag(tagids[i]);
            if (s != null) {
                l.add(s);
            }
        }
        return (String[]) l.toArray(new String[l.size()]);
    }

    public String[] getTags(long docid) {
        return getTagStrings(mSummaryMgr.getTags(docid));
    }

    public int getTagId(String str) {
        return mTagMap.getTagid(str);
    }

    public void addTag(long[] docids, String tag) {
        modifyTags0(docids, new String[] {tag}, null, null);
    }

    public void addTags(long docid, String[] tags) {
        modifyTags0(new long[] {docid}, tags, null, null);
    }

    public void removeTag(long[] docids, String tag) {
        modifyTags0(docids, null, new String[] {tag}, null);
    }

    public void removeTags(long docid, String[] tags) {
        modifyTags0(new long[] {docid}, null, tags, null);
    }

    public void modifyTags(long[] docids, String[] added, String[] removed) {
        modifyTags0(docids, added, removed, null);
    }

    public void modifyTags(long[] docids, String[] added, String[] removed, Object[] quot) {
        modifyTags0(docids, added, removed, quot);
    }

    /**
     * Removes, then adds tags. When info is given, it gets the added tags [0], the removed tags
     * [1] and boolean[docid][2][] [2]: per tag whether it was really added [i][0] or removed
     * [i][1].
     */
    public void modifyTags0(long[] docids, String[] added, String[] removed, Object[] info) {
        checkWriting();
        String[] a = added == null ? EMPTY : added;
        String[] r = removed == null ? EMPTY : removed;
        int[] rIds = new int[r.length];
        for (int j = 0; j < r.length; j++) {
            rIds[j] = mTagMgr.getTagid(r[j]);
        }
        int[] aIds = mTagMgr.addTags(new long[0], a);
        boolean[][][] done = new boolean[docids.length][2][];
        mSummaryMgr.modifyTags(docids, aIds, rIds, done);
        for (int j = 0; j < r.length; j++) {
            long[] changed = changed(docids, done, 1, j);
            if (changed.length > 0) {
                mTagMgr.removeTag(changed, r[j]);
                change(IndexWatcher.CHANGE_REM, r[j], changed);
            }
        }
        for (int j = 0; j < a.length; j++) {
            long[] changed = changed(docids, done, 0, j);
            if (changed.length > 0) {
                mTagMgr.addTag(changed, a[j]);
                change(IndexWatcher.CHANGE_ADD, a[j], changed);
            }
        }
        if (info != null) {
            info[0] = a;
            info[1] = r;
            info[2] = done;
        }
    }

    /** The docids whose flag j of kind k (0 added, 1 removed) is set. */
    private static long[] changed(long[] docids, boolean[][][] done, int k, int j) {
        LongVector lv = new LongVector();
        for (int i = 0; i < docids.length; i++) {
            if (done[i][k].length > j && done[i][k][j]) {
                lv.addElement(docids[i]);
            }
        }
        return lv.getElements();
    }

    /**
     * Renames tags; a tag renamed to an existing one is merged into it.
     */
    public void renameTags(String[] from, String[] to) {
        checkWriting();
        for (int i = 0; i < from.length; i++) {
            int id = mTagMgr.getTagid(from[i]);
            if (id < 0 || from[i].equals(to[i])) {
                continue;
            }
            long[] docids = docids(id);
            if (mTagMgr.getTagid(to[i]) >= 0) {
                modifyTags0(docids, new String[] {to[i]}, new String[] {from[i]}, null);
                mTagMgr.deleteTag(from[i]);
            } else {
                mTagMgr.renameTag(from[i], to[i]);
                change(IndexWatcher.CHANGE_REM, from[i], docids);
                change(IndexWatcher.CHANGE_ADD, to[i], docids);
            }
        }
    }

    /** Deletes tags; their documents lose them. */
    public void deleteTags(String[] tags) {
        checkWriting();
        for (int i = 0; i < tags.length; i++) {
            int id = mTagMgr.getTagid(tags[i]);
            if (id >= 0) {
                change(IndexWatcher.CHANGE_REM, tags[i], docids(id));
                mTagMgr.deleteTag(tags[i]);
            }
        }
    }

    private long[] docids(int tagid) {
        LongVector lv = new LongVector();
        PostingStream ps = ((TagIndex) mTagMgr).getDocids(tagid);
        for (long d = ps.get(); d != Long.MIN_VALUE; d = ps.next()) {
            lv.addElement(d);
        }
        ps.close();
        return lv.getElements();
    }

    // ------------------------------------------------------------------ changes and watchers

    private void change(String op, long docid) {
        LongVector lv = (LongVector) mChanges.get(op);
        if (lv == null) {
            mChanges.put(op, lv = new LongVector());
        }
        lv.addElement(docid);
    }

    /**
     * Notes docids under op+tag and op+lower-case tag (IndexWatcher looks exact terms up lower
     * case and wildcard matches by the tag itself), and under "all:".
     */
    private void change(String op, String tag, long[] docids) {
        Set keys = new LinkedHashSet(Arrays.asList(new String[] {op + tag, op + tag.toLowerCase()}));
        for (Iterator it = keys.iterator(); it.hasNext();) {
            String key = (String) it.next();
            for (int i = 0; i < docids.length; i++) {
                change(key, docids[i]);
            }
        }
        for (int i = 0; i < docids.length; i++) {
            change(IndexWatcher.CHANGE_ALL, docids[i]);
        }
    }

    private void notifyWatchers(HashMap changes) {
        if (changes == null || changes.isEmpty()) {
            return;
        }
        for (Iterator it = changes.values().iterator(); it.hasNext();) {
            LongVector lv = (LongVector) it.next();
            lv.sortDescending();
            lv.removeDuplicates();
        }
        ChangeObserver[] ws;
        synchronized (mWatchers) {
            ws = (ChangeObserver[]) mWatchers.toArray(new ChangeObserver[mWatchers.size()]);
        }
        for (int i = 0; i < ws.length; i++) {
            ws[i].update(changes);
        }
    }

    public Index getIndexFor(long docid) throws InterruptedException {
        return mIndexMgr.getIndexFor(docid);
    }

    public IndexIterator getIndexes() throws InterruptedException {
        return mIndexMgr.getIndexes();
    }

    /** A watcher told of every later commit, until released. */
    public IndexPairIterator getIndexWatcher() throws InterruptedException {
        synchronized (mWatchers) {
            IndexWatcher w = new IndexWatcher(this);
            mWatchers.add(w);
            return w;
        }
    }

    public void releaseIndexWatcher(IndexPairIterator a) {
        synchronized (mWatchers) {
            mWatchers.remove(a);
        }
    }

    // ------------------------------------------------------------------ summaries

    public AList getSummary(long docid) {
        return mSummaryMgr.getSummary(docid);
    }

    public AList[] getSummary(long[] docids, int from, int to) {
        return mSummaryMgr.getSummary(docids, from, to);
    }

    public SummaryRec getSummaryRec(long docid) {
        return mSummaryMgr.getSummaryRec(docid);
    }

    public SummaryRec[] getSummaryRec(long[] docids, int from, int to) {
        return mSummaryMgr.getSummaryRec(docids, from, to);
    }

    public AList[] getRawSummaryFormats() {
        return mSummaryMgr.getRawSummaryFormats();
    }

    public Text getRawSummary(long docid) {
        return mSummaryMgr.getRawSummary(docid);
    }

    public Text[] getRawSummary(long[] docids, int from, int to) {
        return mSummaryMgr.getRawSummary(docids, from, to);
    }

    public byte[] getBulkSummary(long[] docids) {
        return mSummaryMgr.getBulkSummary(docids);
    }

    // ------------------------------------------------------------------ addresses

    public String[] guessAddress(String prefix, String[] others, int count) {
        return mAddressMgr.guessAddress(prefix, others, count);
    }

    public void noteAddressCompletion(String prefix, String[] others, String used) {
        mAddressMgr.noteAddressCompletion(prefix, others, used);
    }

    public void noteAddressUsed(String addr, long docid) {
        mAddressMgr.noteAddressUsed(addr, docid);
    }

    public AList getPersonalAddress(String key) {
        return mAddressMgr.getPersonalAddress(key);
    }

    public void updatePersonalAddress(String key, AList value) throws AddressUpdateException {
        mAddressMgr.updatePersonalAddress(key, value);
    }

    public void removeAddress(String addr) {
        mAddressMgr.removeAddress(addr);
    }

    // ------------------------------------------------------------------ the rest

    /** Merges the indexes; runs outside any transaction. */
    public void maintenance(ProtocolProgressListener listener) {
        checkOpen();
        mIndexMgr.maintenance(listener);
    }

    /** The user's own addresses, lower case. */
    public synchronized String[] getMeList() {
        return mMeList.clone();
    }

    /**
     * Adds the addresses of list, or removes those whose delete flag is set, and saves the list.
     */
    public synchronized void setMeList(String[] list, boolean[] delete) {
        Set s = new LinkedHashSet(Arrays.asList(mMeList));
        for (int i = 0; i < list.length; i++) {
            String a = list[i].trim().toLowerCase();
            if (delete[i]) {
                s.remove(a);
            } else if (a.length() > 0) {
                s.add(a);
            }
        }
        File f = new File(mDir, FNAME_MELIST);
        File tmp = new File(mDir, FNAME_MELIST + ".tmp");
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            try {
                for (Iterator it = s.iterator(); it.hasNext();) {
                    w.write(it.next() + "\n");
                }
            } finally {
                w.close();
            }
            java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new FileWriteException(0, e, f.getAbsolutePath());
        }
        mMeList = (String[]) s.toArray(new String[s.size()]);
    }

    /**
     * Closes the watchers and managers and releases the repository. A transaction still open is
     * dropped: the next open undoes it.
     */
    public void close() {
        synchronized (this) {
            if (mClosed) {
                return;
            }
            mClosed = true;
        }
        if (mOwner != null) {
            LOGGER.warning("Closing " + mDir + " with an open transaction; it is dropped");
        }
        IndexPairIterator[] ws;
        synchronized (mWatchers) {
            ws = (IndexPairIterator[]) mWatchers.toArray(new IndexPairIterator[mWatchers.size()]);
        }
        for (int i = 0; i < ws.length; i++) {
            ws[i].close();
        }
        closeAll();
    }

    /** Closes the managers that were opened, then the page file, which releases the lock. */
    private void closeAll() {
        ResourceManager[] ms = {mIndexMgr, mAddressMgr, mTagMgr, mSummaryMgr, mDocMgr};
        for (int i = 0; i < ms.length; i++) {
            try {
                if (ms[i] != null) {
                    ms[i].close();
                }
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Closing " + mDir, e);
            }
        }
        mMpf.close();
    }
}
