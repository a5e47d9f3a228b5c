/*
 * Hands out pages of one data file as power-of-two blocks, holds changed pages in memory until
 * flush or prepare writes them, and keeps each prepared version recoverable through a chain of
 * numbered log files. alloc and free split and merge blocks through the per-order free sets and
 * the end mark mEnd. checkOut and checkedIn fill the dirty map, which writeDirty empties after
 * syncing before-images into the current log. prepare writes the next log's header, drops logs
 * older than the previous one and starts a new version. restart and recoveryRestart pick a log and
 * call rollBack, which restores images, truncates the file and reloads that log's state; each
 * public page file method holds mMutex.
 */
package st.ata.diskstorage.pagefile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;

import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.util.Lock;
import st.ata.util.X;

/**
 * The page file behind PageFileFactory.BUDDY_ALLOCATOR.
 * <p>
 * A pid is unit * 16 + order: the page has 2^order units and starts at byte unit * 1024 of the
 * data file; unit 0 is never used. Blocks are aligned to their size and split and merged as
 * buddies. Each prepared version has a log file whose header holds that version's vid, root,
 * end and free blocks. Its body collects the before-images of pages of that version which the
 * next transaction overwrites, written and synced before the pages are. Restart applies the
 * bodies of the newer logs backwards, then cuts the data file back to the version's end.
 */
class BuddyPageFile implements PageFile
{
    private static final String DATA = "data";
    private static final String LOG = "log";
    /**
     * readHeader treats a file whose first long differs from this as not a log.
     */
    private static final long LOG_MAGIC = 0x4255444459504631L;
    /**
     * A block has at most 2^8 = 256 units, 256 KiB; the order takes the low four bits of a pid.
     */
    private static final int MAX_ORDER = 8;
    private static final int UNIT = 1024;
    /**
     * How many recently used pages mRecent holds by strong reference.
     */
    private static final int RECENT = 256;

    private final File mDir;
    private final String mName;
    /** Guards the state; callers may lock the page file object itself around their own work. */
    private final Object mMutex = new Object();
    /**
     * Released and cleared by close; null when the page file was opened without one.
     */
    private Lock mLock;
    private FileChannel mData;
    /** Body of the current log, opened on the first before-image. */
    private FileChannel mLog;
    /**
     * Number of the current log: its header describes mVid, and before-images of pages overwritten
     * since then go into its body.
     */
    private long mLogSeq;
    /**
     * Byte length of that header, where its body starts; readHeader gives it as 36 + 8 per free
     * block.
     */
    private long mLogHeaderLen;
    private int mVid;
    private long mRoot;
    /** Units in use: every block lies below it. */
    private long mEnd;
    /** mEnd of the version the current log restores. */
    private long mBaseEnd;
    /**
     * mFree[o] holds the first unit of each free block of 2^o units; sorted, so take reuses the
     * lowest unit first.
     */
    private final TreeSet[] mFree = new TreeSet[MAX_ORDER + 1];
    private boolean mWriteThrough;
    /** Counts transactions, so pages handed out for writing in an earlier one are told apart. */
    private long mTxn;
    /**
     * Pids whose before-image is already in the current log for this version, so only the first
     * overwrite logs one; cleared by prepare and rollBack.
     */
    private final Set mLogged = new HashSet();
    /**
     * Pid to the PageBuffer to write on the next flush or prepare; being held here also keeps the
     * buffer from being collected.
     */
    private final Map mDirty = new HashMap();
    /**
     * Pid to a WeakReference for each handed-out page; entries whose buffer is gone stay until
     * remember purges them.
     */
    private final Map mCache = new HashMap();
    /**
     * Size at which remember next purges mCache.
     */
    private int mCacheLimit = 1024;
    /**
     * Access-ordered, so removeEldestEntry drops the least recently used page once more than 256
     * are held.
     */
    private final Map mRecent = new LinkedHashMap(RECENT, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry e) {
            return size() > RECENT;
        }
    };

    BuddyPageFile(File dir, String name, Lock lock)
    {
        mDir = dir;
        mName = name;
        File data = new File(dir, name + DATA);
        // Factory.create makes the data file together with the first log.
        if (!data.exists()) {
            throw new FileOpenException(0, new FileNotFoundException(data.getPath()), data.getPath());
        }
        // Without a log whose header reads back, nothing gives the file's end or free blocks.
        List logs = logs(dir, name);
        if (logs.isEmpty()) {
            throw new DataCorruptionException("No valid log for page file " + data);
        }
        try {
            mData = FileChannel.open(data.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
        } catch (IOException e) {
            throw new FileOpenException(0, e, data.getPath());
        }
        // Starts from the newest readable log without undoing its body; restart or recoveryRestart
        // does that.
        load((LogInfo) logs.get(logs.size() - 1));
        mLock = lock;
    }

    public void restart(int vid)
    {
        synchronized (mMutex) {
            checkOpen();
            List logs = logs(mDir, mName);
            int k = -1;
            // Logs come oldest first, so k ends at the newest version whose vid is at most vid:
            // vids 3, 5 and 7 with vid 6 pick the log of 5.
            for (int i = 0; i < logs.size(); i++) {
                if (((LogInfo) logs.get(i)).mVid <= vid) {
                    k = i;
                }
            }
            if (k < 0) {
                throw new DataCorruptionException("No version at or below " + vid + " in " + dataFile());
            }
            rollBack(logs, k);
        }
    }

    public void recoveryRestart(boolean forward)
    {
        synchronized (mMutex) {
            checkOpen();
            List logs = logs(mDir, mName);
            // forward keeps the newest prepared version and undoes only what followed it;
            // otherwise the version before it is restored.
            int k = logs.size() - (forward ? 1 : 2);
            if (k < 0) {
                throw new DataCorruptionException("No earlier version in " + dataFile());
            }
            rollBack(logs, k);
        }
    }

    public void beginTransaction(boolean writethrough)
    {
        synchronized (mMutex) {
            checkOpen();
            mWriteThrough = writethrough;
            // checkedIn ignores buffers handed out for writing under an earlier number.
            mTxn++;
        }
    }

    public boolean isInWriteThrough()
    {
        synchronized (mMutex) {
            return mWriteThrough;
        }
    }

    public PageBuffer alloc(int units)
    {
        synchronized (mMutex) {
            checkOpen();
            // units must be a power of two from 1 to 256.
            X.checkargs(units > 0 && units <= (1 << MAX_ORDER) && (units & (units - 1)) == 0);
            // For example, 8 units give order 3, and a block at unit 24 gets pid 24 << 4 | 3 =
            // 387.
            int order = Integer.numberOfTrailingZeros(units);
            long pid = (take(order) << 4) | order;
            // A new page starts zeroed and already dirty, so the next flush writes it even if it
            // is not changed.
            PageBuffer pb = new PageBuffer(this, pid, new byte[units * UNIT]);
            pb.mTxn = mTxn;
            mDirty.put(Long.valueOf(pid), pb);
            remember(pb);
            return pb;
        }
    }

    public void free(long pid)
    {
        synchronized (mMutex) {
            checkOpen();
            checkPid(pid);
            long u = pid >>> 4;
            int o = (int) (pid & 15);
            // isFree finds any free block covering u, so freeing a page twice, or inside a free
            // block, fails here.
            X.check(!isFree(u), "Page " + pid + " is free already");
            Long k = Long.valueOf(pid);
            // Dropped so writeDirty does not write the page and lookup cannot hand it out again.
            mDirty.remove(k);
            mCache.remove(k);
            mRecent.remove(k);
            // Merges with the buddy while it is free: freeing unit 9 at order 0 with 8 free at
            // order 0 removes 8 and goes on with unit 8 at order 1, whose buddy is 10; free does
            // not lower mEnd.
            while (o < MAX_ORDER && mFree[o].remove(Long.valueOf(u ^ (1L << o)))) {
                u &= ~(1L << o);
                o++;
            }
            mFree[o].add(Long.valueOf(u));
        }
    }

    public PageBuffer checkOut(long pid, int mode)
    {
        synchronized (mMutex) {
            checkOpen();
            checkPid(pid);
            Long k = Long.valueOf(pid);
            // A page still held anywhere comes back as the same buffer, so all holders share one
            // array.
            PageBuffer pb = lookup(k);
            if (pb == null) {
                // A page read past the end of the file comes back zeroed.
                pb = new PageBuffer(this, pid, readPage(pid));
                remember(pb);
            }
            // Mode 1 hands the page out for writing in this transaction and queues it; other modes
            // leave it out of the dirty map.
            if (mode == 1) {
                pb.mTxn = mTxn;
                mDirty.put(k, pb);
            }
            return pb;
        }
    }

    public void setRoot(long pid)
    {
        synchronized (mMutex) {
            // Reaches disk only when prepare writes it into the next log's header.
            mRoot = pid;
        }
    }

    public long getRoot()
    {
        synchronized (mMutex) {
            return mRoot;
        }
    }

    public void flush()
    {
        synchronized (mMutex) {
            checkOpen();
            writeDirty();
        }
    }

    public void prepare(int vid)
    {
        synchronized (mMutex) {
            checkOpen();
            // Pages are written, with their before-images synced first, before any header names
            // the new version.
            writeDirty();
            long seq = mLogSeq + 1;
            try {
                // Data is synced before the new log exists, so its header does not describe pages
                // still unwritten.
                mData.force(true);
                long len = writeHeader(logFile(mDir, mName, seq), vid, mRoot, mEnd, mFree);
                syncDir(mDir);
                // The previous log takes no more records: its body now holds the images that lead
                // back to its version.
                closeLog();
                // The log of the version before stays: it undoes this version back to that one.
                Iterator it = logNames(mDir, mName).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry e = (Map.Entry) it.next();
                    // With logs 3 and 4 and log 5 just written, mLogSeq is still 4, so only 3 is
                    // removed.
                    if (((Long) e.getKey()).longValue() < mLogSeq) {
                        ((File) e.getValue()).delete();
                    }
                }
                mLogSeq = seq;
                mLogHeaderLen = len;
            } catch (IOException e) {
                throw new FileWriteException(0, e, dataFile().getPath());
            }
            mVid = vid;
            // Units below the new end now belong to a prepared version, so their first overwrite
            // must be logged.
            mBaseEnd = mEnd;
            mLogged.clear();
            // Buffers handed out before prepare no longer count as this transaction's.
            mTxn++;
        }
    }

    public void commit()
    {
        synchronized (mMutex) {
            // Writes nothing; only prepare makes changes durable.
            mTxn++;
        }
    }

    public void close()
    {
        synchronized (mMutex) {
            if (mData == null) {
                return;
            }
            try {
                closeLog();
                mData.close();
            } catch (IOException e) {
                // nothing more to release
            }
            mData = null;
            // Dirty pages not yet flushed are dropped, not written.
            mDirty.clear();
            mCache.clear();
            mRecent.clear();
            if (mLock != null) {
                mLock.release();
                mLock = null;
            }
        }
    }

    public boolean isOpen()
    {
        synchronized (mMutex) {
            return mData != null;
        }
    }

    public void zCheck()
    {
        synchronized (mMutex) {
            TreeMap blocks = new TreeMap();
            for (int o = 0; o <= MAX_ORDER; o++) {
                for (Iterator it = mFree[o].iterator(); it.hasNext();) {
                    long u = ((Long) it.next()).longValue();
                    // Each free block must start above unit 0, be aligned to its size and lie
                    // below mEnd.
                    X.check(u > 0 && u % (1L << o) == 0 && u + (1L << o) <= mEnd, "bad free block " + u + "/" + o);
                    X.check(blocks.put(Long.valueOf(u), Long.valueOf(1L << o)) == null, "free block twice " + u);
                }
            }
            long last = 0;
            // Sorted by start, so each block must begin at or after the end of the one before.
            for (Iterator it = blocks.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                long u = ((Long) e.getKey()).longValue();
                X.check(u >= last, "overlapping free blocks at " + u);
                last = u + ((Long) e.getValue()).longValue();
            }
            if (mRoot != 0) {
                checkPid(mRoot);
            }
        }
    }

    public void zDump(PrintWriter out)
    {
        synchronized (mMutex) {
            out.print("pagefile " + dataFile() + " vid " + mVid + " root " + mRoot + " end " + mEnd
                      + " log " + mLogSeq + " dirty " + mDirty.size() + " free");
            for (int o = 0; o <= MAX_ORDER; o++) {
                out.print(" " + mFree[o].size());
            }
            out.println();
        }
    }

    /** A page handed out for writing in this transaction was checked in as written. */
    void checkedIn(PageBuffer pb)
    {
        synchronized (mMutex) {
            Long k = Long.valueOf(pb.mPid);
            // Re-queues only a buffer handed out for writing in this transaction that is still the
            // live one for its pid, so a page a flush already wrote and cleared is written again.
            if (mData != null && pb.mTxn == mTxn && lookup(k) == pb) {
                mDirty.put(k, pb);
            }
        }
    }

    private void checkOpen()
    {
        X.checkstate(mData != null, "page file closed");
    }

    private File dataFile()
    {
        return new File(mDir, mName + DATA);
    }

    private void checkPid(long pid)
    {
        int o = (int) (pid & 15);
        long u = pid >>> 4;
        // For example, pid 387 is unit 24 at order 3, valid only while mEnd is at least 32.
        if (o > MAX_ORDER || u < 1 || u % (1L << o) != 0 || u + (1L << o) > mEnd) {
            throw new DataCorruptionException("Invalid pid " + pid + " in " + dataFile());
        }
    }

    private boolean isFree(long u)
    {
        for (int o = 0; o <= MAX_ORDER; o++) {
            // Free blocks are aligned, so a block of order o holding u starts at u with its low o
            // bits cleared.
            if (mFree[o].contains(Long.valueOf(u & ~((1L << o) - 1)))) {
                return true;
            }
        }
        return false;
    }

    /** The first unit of a free block of 2^order units, growing the file when none is free. */
    private long take(int order)
    {
        // Takes the smallest fitting order and splits a bigger block, each upper half going one
        // order down: order 0 from free block 8 at order 2 returns 8 and frees 10 at order 1 and 9
        // at order 0.
        for (int o = order; o <= MAX_ORDER; o++) {
            if (!mFree[o].isEmpty()) {
                long u = ((Long) mFree[o].pollFirst()).longValue();
                while (o > order) {
                    o--;
                    mFree[o].add(Long.valueOf(u + (1L << o)));
                }
                return u;
            }
        }
        long size = 1L << order;
        // With nothing free, the block goes at mEnd rounded up to a multiple of its size.
        long aligned = (mEnd + size - 1) & ~(size - 1);
        // The gap left by aligning becomes free blocks, each aligned to its size.
        for (long u = mEnd; u < aligned;) {
            // Largest order aligned at u, shrunk to fit below aligned: with mEnd 5 and order 3,
            // aligned is 8, unit 5 is freed at order 0 and 6 at order 1, mEnd becomes 16 and 8 is
            // returned.
            int o = Math.min(MAX_ORDER, Long.numberOfTrailingZeros(u));
            while (u + (1L << o) > aligned) {
                o--;
            }
            mFree[o].add(Long.valueOf(u));
            u += 1L << o;
        }
        mEnd = aligned + size;
        return aligned;
    }

    private PageBuffer lookup(Long k)
    {
        // Dirty pages are found first, then the weak cache.
        PageBuffer pb = (PageBuffer) mDirty.get(k);
        if (pb == null) {
            WeakReference r = (WeakReference) mCache.get(k);
            pb = r == null ? null : (PageBuffer) r.get();
        }
        if (pb != null) {
            // Each hit refreshes the page in mRecent's access order.
            mRecent.put(k, pb);
        }
        return pb;
    }

    /**
     * Pages stay known while anyone holds them, so a pid always maps to one live array; a few
     * recent ones are held here as well.
     */
    private void remember(PageBuffer pb)
    {
        Long k = Long.valueOf(pb.mPid);
        mCache.put(k, new WeakReference(pb));
        mRecent.put(k, pb);
        // Purges only past the limit, then sets the next one: with 800 live entries left it
        // becomes 1600, with 300 it stays 1024, which keeps purges spread out.
        if (mCache.size() > mCacheLimit) {
            for (Iterator it = mCache.values().iterator(); it.hasNext();) {
                if (((WeakReference) it.next()).get() == null) {
                    it.remove();
                }
            }
            mCacheLimit = Math.max(1024, 2 * mCache.size());
        }
    }

    private byte[] readPage(long pid)
    {
        // A page of order o is 1024 << o bytes at byte unit * 1024.
        byte[] d = new byte[UNIT << (pid & 15)];
        ByteBuffer bb = ByteBuffer.wrap(d);
        long off = (pid >>> 4) * UNIT;
        try {
            // Stops when read returns -1; pages allocated since the last write may lie past the
            // file's end.
            while (bb.hasRemaining() && mData.read(bb, off + bb.position()) >= 0) {
                // read on; past the end of the file the page stays zero
            }
        } catch (IOException e) {
            throw new FileReadException(0, e, dataFile().getPath());
        }
        return d;
    }

    /** Logs the before-images the version needs, syncs them, then writes the dirty pages. */
    private void writeDirty()
    {
        if (mDirty.isEmpty()) {
            return;
        }
        try {
            List pages = new ArrayList(mDirty.values());
            boolean logged = false;
            for (int i = 0; i < pages.size(); i++) {
                PageBuffer pb = (PageBuffer) pages.get(i);
                // Blocks at or past mBaseEnd did not exist in the version and rollBack's
                // truncation removes them, so only pages below it need a before-image, read from
                // disk while it still holds the version's content.
                if ((pb.mPid >>> 4) < mBaseEnd && mLogged.add(Long.valueOf(pb.mPid))) {
                    appendRecord(pb.mPid, readPage(pb.mPid));
                    logged = true;
                }
            }
            if (logged) {
                // The images are synced before any page is overwritten, so a crash during the
                // writes finds the old content in the log.
                mLog.force(false);
            }
            for (int i = 0; i < pages.size(); i++) {
                PageBuffer pb = (PageBuffer) pages.get(i);
                ByteBuffer bb = ByteBuffer.wrap(pb.mData);
                long off = (pb.mPid >>> 4) * UNIT;
                while (bb.hasRemaining()) {
                    mData.write(bb, off + bb.position());
                }
            }
            // Cleared only after every write succeeded; on IOException the pages stay queued.
            mDirty.clear();
        } catch (IOException e) {
            throw new FileWriteException(0, e, dataFile().getPath());
        }
    }

    private void appendRecord(long pid, byte[] d) throws IOException
    {
        // Opened on first use; scan finds the end of the last whole record, and a tail torn by a
        // crash is cut there so new records follow good ones.
        if (mLog == null) {
            File f = logFile(mDir, mName, mLogSeq);
            long end = scan(f, mLogHeaderLen, null);
            mLog = FileChannel.open(f.toPath(), StandardOpenOption.WRITE);
            mLog.truncate(end);
            mLog.position(end);
        }
        // Record layout: 8-byte pid, the image, then a 4-byte CRC32 of pid and image; a page of
        // order 0 takes 1036 bytes.
        ByteBuffer bb = ByteBuffer.allocate(12 + d.length);
        bb.putLong(pid).put(d).putInt(crc(pid, d)).flip();
        while (bb.hasRemaining()) {
            mLog.write(bb);
        }
    }

    private void closeLog() throws IOException
    {
        if (mLog != null) {
            mLog.close();
            mLog = null;
        }
    }

    /** Undoes the logs after logs[k] and the body of logs[k], and makes logs[k] current. */
    private void rollBack(List logs, int k)
    {
        LogInfo target = (LogInfo) logs.get(k);
        try {
            closeLog();
            // Buffers are dropped, not written, since the file's content is being replaced.
            mDirty.clear();
            mCache.clear();
            mRecent.clear();
            // Newest log first down to the target, so each body takes the file back one version
            // further.
            for (int i = logs.size() - 1; i >= k; i--) {
                LogInfo li = (LogInfo) logs.get(i);
                List recs = new ArrayList();
                scan(li.mFile, li.mHeaderLen, recs);
                // Backwards, so the oldest image of a page is the one that stays.
                for (int j = recs.size() - 1; j >= 0; j--) {
                    Object[] r = (Object[]) recs.get(j);
                    ByteBuffer bb = ByteBuffer.wrap((byte[]) r[1]);
                    long off = (((Long) r[0]).longValue() >>> 4) * UNIT;
                    while (bb.hasRemaining()) {
                        mData.write(bb, off + bb.position());
                    }
                }
            }
            // Images are synced before any log is deleted, so a crash here can repeat the rollback
            // from the same logs.
            mData.force(true);
            // Blocks allocated after the target version lie past its end and are cut off.
            if (mData.size() > target.mEnd * UNIT) {
                mData.truncate(target.mEnd * UNIT);
                mData.force(true);
            }
            // Newest first, so a crash midway leaves the target followed by an unbroken run of
            // logs.
            for (int i = logs.size() - 1; i > k; i--) {
                File f = ((LogInfo) logs.get(i)).mFile;
                X.check(f.delete(), "Cannot delete " + f);
            }
            // The target's body is cleared once applied, and it becomes the current log for the
            // next transaction.
            try (FileChannel ch = FileChannel.open(target.mFile.toPath(), StandardOpenOption.WRITE)) {
                ch.truncate(target.mHeaderLen);
                ch.force(true);
            }
        } catch (IOException e) {
            throw new FileWriteException(0, e, dataFile().getPath());
        }
        load(target);
        mLogged.clear();
        mTxn++;
    }

    private void load(LogInfo li)
    {
        mLogSeq = li.mSeq;
        mLogHeaderLen = li.mHeaderLen;
        mVid = li.mVid;
        mRoot = li.mRoot;
        mEnd = li.mEnd;
        mBaseEnd = li.mEnd;
        for (int o = 0; o <= MAX_ORDER; o++) {
            mFree[o] = new TreeSet();
        }
        for (int i = 0; i < li.mFree.length; i++) {
            // Each stored free pid is unpacked: low four bits give the order, the rest the unit.
            mFree[(int) (li.mFree[i] & 15)].add(Long.valueOf(li.mFree[i] >>> 4));
        }
    }

    private static int crc(long pid, byte[] d)
    {
        CRC32 c = new CRC32();
        // The pid enters the CRC as eight big-endian bytes ahead of the image, matching the record
        // layout.
        c.update(ByteBuffer.allocate(8).putLong(pid).array());
        c.update(d);
        return (int) c.getValue();
    }

    /**
     * Reads the records of a log body from offset from, into recs as {pid, image} when recs is
     * not null. A torn or damaged record ends the body. Returns the end of the last good record.
     */
    private static long scan(File f, long from, List recs) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            in.skipNBytes(from);
            long pos = from;
            while (true) {
                long pid;
                byte[] d;
                try {
                    pid = in.readLong();
                    // A pid appendRecord could not have written ends the body, as a bad CRC does.
                    if ((pid & 15) > MAX_ORDER || (pid >>> 4) == 0) {
                        break;
                    }
                    d = new byte[UNIT << (pid & 15)];
                    in.readFully(d);
                    if (in.readInt() != crc(pid, d)) {
                        break;
                    }
                } catch (EOFException e) {
                    break;
                }
                if (recs != null) {
                    recs.add(new Object[] {Long.valueOf(pid), d});
                }
                // pos advances only past whole, checked records, so it ends at the last good one.
                pos += 12 + d.length;
            }
            return pos;
        }
    }

    /** Writes and syncs a log header; returns its length. */
    private static long writeHeader(File f, int vid, long root, long end, TreeSet[] free) throws IOException
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        List pids = new ArrayList();
        for (int o = 0; o <= MAX_ORDER; o++) {
            for (Iterator it = free[o].iterator(); it.hasNext();) {
                // Free blocks are packed back into pids, order by order.
                pids.add(Long.valueOf((((Long) it.next()).longValue() << 4) | o));
            }
        }
        out.writeLong(LOG_MAGIC);
        out.writeInt(vid);
        out.writeLong(root);
        out.writeLong(end);
        out.writeInt(pids.size());
        for (int i = 0; i < pids.size(); i++) {
            out.writeLong(((Long) pids.get(i)).longValue());
        }
        CRC32 c = new CRC32();
        c.update(bo.toByteArray());
        // The CRC covers everything before it; bo.size() afterwards includes it, giving the 36 +
        // 8n length readHeader computes.
        out.writeInt((int) c.getValue());
        out.flush();
        try (FileChannel ch = FileChannel.open(f.toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            ByteBuffer bb = ByteBuffer.wrap(bo.toByteArray());
            while (bb.hasRemaining()) {
                ch.write(bb);
            }
            ch.force(true);
        }
        return bo.size();
    }

    /** The header of a log, or null when it is torn or not a log. */
    private static LogInfo readHeader(File f, long seq)
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            CRC32 c = new CRC32();
            // The fixed part is 32 bytes: magic 8, vid 4, root 8, end 8 and free count 4.
            byte[] fixed = new byte[32];
            in.readFully(fixed);
            c.update(fixed);
            ByteBuffer bb = ByteBuffer.wrap(fixed);
            LogInfo li = new LogInfo();
            if (bb.getLong() != LOG_MAGIC) {
                return null;
            }
            li.mVid = bb.getInt();
            li.mRoot = bb.getLong();
            li.mEnd = bb.getLong();
            int n = bb.getInt();
            // A count outside 0 to 2^24 marks the header as damaged before any array is allocated.
            if (n < 0 || n > (1 << 24)) {
                return null;
            }
            byte[] rest = new byte[n * 8];
            in.readFully(rest);
            c.update(rest);
            if (in.readInt() != (int) c.getValue()) {
                return null;
            }
            li.mFree = new long[n];
            ByteBuffer.wrap(rest).asLongBuffer().get(li.mFree);
            li.mSeq = seq;
            li.mFile = f;
            li.mHeaderLen = 36 + rest.length;
            return li;
        } catch (IOException e) {
            return null;
        }
    }

    private static File logFile(File dir, String name, long seq)
    {
        return new File(dir, name + LOG + seq);
    }

    /** Every log file of the page file by sequence number, good or not. */
    private static TreeMap logNames(File dir, String name)
    {
        TreeMap r = new TreeMap();
        String prefix = name + LOG;
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            String s = names[i].startsWith(prefix) ? names[i].substring(prefix.length()) : "";
            // Suffixes of 1 to 18 digits, so Long.valueOf cannot overflow; the TreeMap orders them
            // numerically, 10 after 9.
            if (s.length() > 0 && s.length() < 19 && s.chars().allMatch(Character::isDigit)) {
                r.put(Long.valueOf(s), new File(dir, names[i]));
            }
        }
        return r;
    }

    /** The readable logs, oldest first. */
    private static List logs(File dir, String name)
    {
        List r = new ArrayList();
        for (Iterator it = logNames(dir, name).entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            LogInfo li = readHeader((File) e.getValue(), ((Long) e.getKey()).longValue());
            if (li != null) {
                r.add(li);
            }
        }
        return r;
    }

    /** Makes a new file name durable where the system allows it. */
    private static void syncDir(File dir)
    {
        try (FileChannel ch = FileChannel.open(dir.toPath(), StandardOpenOption.READ)) {
            ch.force(true);
        } catch (IOException e) {
            // not supported here; the file's own sync has to do
        }
    }

    /**
     * One readable log header: mSeq is its file number, mHeaderLen where its body starts, and mEnd
     * and mFree the version's end and free pids.
     */
    private static class LogInfo
    {
        long mSeq;
        File mFile;
        long mHeaderLen;
        int mVid;
        long mRoot;
        long mEnd;
        long[] mFree;
    }

    /** The factory behind PageFileFactory.BUDDY_ALLOCATOR. */
    static class Factory extends PageFileFactory
    {
        public PageFile create(File dir, String name, int vid)
        {
            // Any existing data file and logs are removed first.
            delete(dir, name);
            File data = new File(dir, name + DATA);
            try {
                X.check(data.createNewFile(), "Cannot create " + data);
                TreeSet[] free = new TreeSet[MAX_ORDER + 1];
                for (int o = 0; o <= MAX_ORDER; o++) {
                    free[o] = new TreeSet();
                }
                // Log 1 describes an empty version: root 0, end 1 so unit 0 stays unused, and no
                // free blocks.
                writeHeader(logFile(dir, name, 1), vid, 0, 1, free);
                syncDir(dir);
            } catch (IOException e) {
                throw new FileWriteException(0, e, data.getPath());
            }
            return new BuddyPageFile(dir, name, null);
        }

        public PageFile open(File dir, String name)
        {
            return new BuddyPageFile(dir, name, null);
        }

        public PageFile open(File dir, String name, Lock lock)
        {
            return new BuddyPageFile(dir, name, lock);
        }

        public boolean exists(File dir, String name)
        {
            return new File(dir, name + DATA).exists();
        }

        public boolean delete(File dir, String name)
        {
            boolean ok = true;
            for (Iterator it = logNames(dir, name).values().iterator(); it.hasNext();) {
                File f = (File) it.next();
                // A file counts as deleted when it is gone afterwards; each file is tried even
                // after a failure.
                ok &= f.delete() || !f.exists();
            }
            File data = new File(dir, name + DATA);
            return (data.delete() || !data.exists()) && ok;
        }
    }
}
