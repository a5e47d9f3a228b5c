/*
 * Collects the bytes of one document at a time and, when done() is called, returns a stream that
 * reads that document back. The stream reads from a shared ring buffer, or from a temporary file
 * once the document grows past the spill size. Buffer positions are ever-growing ints mapped to
 * the array by modulo. mStarts records the start of every handed-out buffer document still open,
 * plus the start of the one being written. A writer blocks when its bytes would overwrite the
 * oldest open document, and closing that document's RAMInputStream advances mStartOldestPending
 * and wakes the writer.
 */
package st.ata.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

import st.ata.util.X;

/**
 * OutputStream that hands back each written document as an InputStream.
 * Documents are kept in a ring buffer; a document larger than the spill
 * size is written to a temporary spill file instead.
 */
public class ISFactoryOutputStream
    extends    OutputStream
{
  /**
   * When true, write, done and RAMInputStream.close run zCheck again after each call; the
   * constructor runs it regardless.
   */
  boolean checkInvariants = false;

  private final File mTempDir;
  private final String mSpillFilePrefix;
  private final String mSpillFileSuffix;
  /**
   * Size at which a document stops growing in the buffer and is copied to a spill file; zCheck
   * requires 2*mBlockSz <= mSpillSz <= buffer length.
   */
  private final int mSpillSz;
  /**
   * Once spilling, bytes are staged in one non-wrapping block of this many buffer bytes, which is
   * written to the file each time it fills.
   */
  private final int mBlockSz;
  /**
   * Total milliseconds a blocked write waits; zero means waiting without limit.
   */
  private final long mTimeout;

  private final byte[] mBuf;
  /**
   * Once mCur plus mSpillSz passes this many buffer lengths, write rebases all positions; zCheck
   * also bounds this factor times the length by Integer.MAX_VALUE.
   */
  private static final int WRAPFACTOR = 16;
  /**
   * Start of the oldest buffer document whose stream is still open; bytes from here on may not be
   * overwritten. It is read and changed under the mStarts lock.
   */
  private int mStartOldestPending;
  private int mStart;
  /**
   * Position at which the next byte needs a flush: mStart+mSpillSz before spilling, and the end of
   * the staging block after spilling.
   */
  private int mCurFlushPoint;
  /**
   * Next write position; after a spill it moves only within the staging block.
   */
  private int mCur;
  /**
   * Ascending starts: the first equals mStartOldestPending, the last equals mStart, and any
   * between belong to open documents. It is also the monitor on which writers wait and are woken.
   */
  private LinkedList mStarts = new LinkedList();
  private File mSpillFile = null;
  private RandomAccessFile mSpillStream = null;
  /**
   * Bytes of the current document already written to the spill file.
   */
  private long mSpilledBytes = 0;
  /**
   * Reused by write(int) so a single byte needs no new array.
   */
  private final byte[] mSingleWriteBuf = new byte[1];

  /**
   * Prefix of the system property names read for default sizes.
   */
  private static final String CN = ISFactoryOutputStream.class.getName();

  public ISFactoryOutputStream()
  {
    this(null, null, null, -1, -1, -1, 0);
  }

  public ISFactoryOutputStream(long timeout)
  {
    this(null, null, null, -1, -1, -1, timeout);
  }

  /**
   * td, p and s give the spill directory, file prefix and suffix; bufsz, spillsz and blocksz take
   * -1 for their defaults.
   */
  public ISFactoryOutputStream(String td, String p, String s,
                               int bufsz, int spillsz, int blocksz,
                               long timeout)
  {
    mTempDir = new File(getDefaultTempDir(td));
    mSpillFilePrefix = getDefaultPrefix(p);
    mSpillFileSuffix = s;
    mBuf = new byte[getDefaultBufferSz(bufsz)];
    mSpillSz = getDefaultSpillSz(spillsz);
    mBlockSz = getDefaultBlockSz(blocksz);
    mTimeout = timeout;
    mCur = 0;
    mStart = 0;
    mStartOldestPending = 0;
    mCurFlushPoint = mStart + mSpillSz;
    mStarts = new LinkedList();
    // This one entry stands for both the oldest pending start and mStart, so zCheck's list checks
    // hold on a fresh stream.
    mStarts.add(new Integer(mStart));
    zCheck();
  }

  /**
   * Called from write when mCur reaches mCurFlushPoint, or from done with a partly filled block.
   * On the first spill, everything written so far goes to a new temp file, possibly in two pieces
   * split at the array end, and the staging block is placed so it never wraps.
   */
  private void flushBuffer()
    throws IOException
  {
    if (mSpillFile == null) {
      mSpillFile =
        File.createTempFile(mSpillFilePrefix, mSpillFileSuffix, mTempDir);
      mSpillStream = new RandomAccessFile(mSpillFile, "rw");
      int toWrite = mCur - mStart;
      int s = mStart % mBuf.length;
      mCurFlushPoint = mStart + mBlockSz;
      if ((s + toWrite) <= mBuf.length) {
        mSpillStream.write(mBuf, s, toWrite);
      } else {
        int fraglen = mBuf.length - s;
        mSpillStream.write(mBuf, s, fraglen);
        mSpillStream.write(mBuf, 0, toWrite - fraglen);
        // Example with length 100 and block 10: mStart 95 and mCur 125 give s 95 and fraglen 5.
        // Since 5 < 10, the flush point becomes 95+10+5=110 and mCur becomes 100, so the block
        // covers indices 0 to 9.
        if (fraglen < mBlockSz) {
          mCurFlushPoint += fraglen;
        }
      }
      mSpilledBytes += toWrite;
      // Without a wrap, mCur returns to mStart and the block reuses the document's own first
      // bytes.
      mCur = mCurFlushPoint - mBlockSz;
    } else {
      // Later flushes write the block from its start, which never crosses the array end, then
      // rewind mCur to reuse it.
      int start = mCurFlushPoint - mBlockSz;
      int toWrite = mCur - start;
      mSpillStream.write(mBuf, start % mBuf.length, toWrite);
      mSpilledBytes += toWrite;
      mCur = start;
    }
  }

  public void write(int b)
    throws IOException
  {
    mSingleWriteBuf[0] = (byte) b;
    write(mSingleWriteBuf, 0, 1);
  }

  /**
   * Blocking and rebasing happen under the mStarts lock, but the copy itself happens outside it;
   * closing readers change only mStarts and mStartOldestPending.
   */
  public void write(byte []b, int off, int len)
    throws IOException
  {
    synchronized (mStarts) {
      // The deadline is fixed once, so repeated wakeups share one mTimeout budget; expiry throws
      // SocketTimeoutException and interruption throws InterruptedIOException.
      long timeout = 0;
      if (0 < mTimeout) {
        timeout = System.currentTimeMillis() + mTimeout;
      }
      while (shouldBlockNolock(len)) {
        try {
          if (mTimeout <= 0) {
            mStarts.wait();
          } else {
            long delta = timeout - System.currentTimeMillis();
            if (delta <= 0) {
              throw new SocketTimeoutException();
            }
            mStarts.wait(delta);
          }
        } catch (InterruptedException ie) {
          throw new InterruptedIOException();
        }
      }

    // If pointer is too far, adjust everything...
      if ((WRAPFACTOR * mBuf.length) < (mCur + mSpillSz)) {
        // Subtracts from every position the largest multiple of the buffer length not above the
        // oldest pending start, so array indices stay the same. For example, length 100 and oldest
        // 1650 give offset 1600, so 1650 becomes 50. Open RAMInputStreams keep their old
        // positions, which still map to the same indices.
        int startOldestPending = mStartOldestPending;
        mStartOldestPending %= mBuf.length;
        int offset = startOldestPending - mStartOldestPending;
        mStart -= offset;
        mCur -= offset;
        mCurFlushPoint -= offset;
        LinkedList nStarts = new LinkedList();
        while (!mStarts.isEmpty()) {
          int v = ((Integer) mStarts.removeFirst()).intValue();
          nStarts.addLast(new Integer(v - offset));
        }
        // The loop emptied mStarts, so addAll refills the same monitor object that waiting threads
        // use.
        mStarts.addAll(nStarts);
      }
    }
    
    assert(mStart <= mCur) : "mStart = " + mStart + ", mCur = " + mCur;
    assert(mCur <= mCurFlushPoint) :
                        "mCur = " + mCur + ", mCurFlushPoint = " + mCurFlushPoint;
    // Copies in pieces that stop at the array end and at the flush point; reaching the flush point
    // spills or empties the staging block before continuing.
    while (0 < len) {
      int left = mCurFlushPoint - mCur;
      if (left == 0) {
        flushBuffer();
      } else {
        int s = mCur % mBuf.length;
        int toWrite = Math.min(mBuf.length - s, Math.min(len, left));
        System.arraycopy(b, off, mBuf, s, toWrite);
        mCur += toWrite;
        off += toWrite;
        len -= toWrite;
      }
    }
    if (checkInvariants) {
      zCheck();
    }
  }

  /**
   * Locking form of shouldBlockNolock for callers that do not already hold mStarts.
   */
  final boolean shouldBlock(int len)
  {
    synchronized (mStarts) {
      return shouldBlockNolock(len);
    }
  }

  /**
   * True only when both the requested end and the flush point lie more than one buffer length past
   * the oldest pending start; if the flush point is within reach, a flush rewinds mCur before it
   * passes. Example: length 100, oldest 0, mCur 95, flush point 120 and len 10 give 105 > 100 and
   * 120 > 100, so it blocks.
   */
  private final boolean shouldBlockNolock(int len)
  {
    return ((mBuf.length < ((mCur + len) - mStartOldestPending)) &&
            (mBuf.length < (mCurFlushPoint - mStartOldestPending)));
  }


  /**
   * Ends the current document. A spilled document is flushed, synced and returned as a file
   * stream, and its staging bytes are released by moving mCur back to mStart. A buffered one
   * becomes a RAMInputStream over [mStart, mCur), and mCur is appended to mStarts so that range
   * stays protected until the stream closes.
   */
  public InputStreamAndSize done()
    throws IOException
  {
    InputStream result;
    int size;
    if (mSpillFile != null) {
      flushBuffer();
      mSpillStream.getFD().sync();
      result = new SpillFileInputStream(mSpillFile, mSpillStream);
      size = (int) mSpilledBytes;
      mSpillFile = null;
      mSpillStream = null;
      mSpilledBytes = 0;
      mCur = mStart;
    } else {
      result = new RAMInputStream(mStart, mCur);
      size = mCur - mStart;
      // An empty document adds no start, and its stream's close leaves mStarts alone.
      if (mStart != mCur) {
        synchronized (mStarts) {
          mStarts.addLast(new Integer(mCur));
        }
      }
      mStart = mCur;
    }
    mCurFlushPoint = mStart + mSpillSz;
    if (checkInvariants) {
      zCheck();
    }
    return new InputStreamAndSize(result, size);
  }

  /**
   * Lists the invariants the other methods keep: block and spill sizes fit the buffer, and
   * positions run oldest ≤ mStart ≤ mCur ≤ mCurFlushPoint with at most one buffer length between
   * oldest and mCur. The spill fields also match whether a file is open, and mStarts ascends from
   * mStartOldestPending to mStart.
   */
  void zCheck()
  {
    X.check(mBuf != null);
    X.checkl(0, mBlockSz);
    X.checkle(((long) mBlockSz) * 2, mSpillSz);
    X.checkle(mSpillSz, mBuf.length);
    X.checkle(((long) mBuf.length) * WRAPFACTOR, Integer.MAX_VALUE);
    X.checkle(0, mTimeout);
    X.checkle(0, mStartOldestPending);
    X.checkle(mStartOldestPending, mStart);
    X.checkle(mStart, mCur);
    X.checkle(mCur, mCurFlushPoint);
    X.checkle(((long) mCur) - mStartOldestPending, mBuf.length);
    if (mStartOldestPending >= ((WRAPFACTOR * mBuf.length) + mSpillSz)) {
      String msg = "(" + WRAPFACTOR + "*" + mBuf.length + " + " + mSpillSz +
                   ") = " + ((WRAPFACTOR * mBuf.length) + mSpillSz) +
                   " <= " + mStartOldestPending;
      throw new RuntimeException("Assertion failed: " + msg);
    }
    if (mSpillFile == null) {
      X.check(mSpillStream == null);
      X.checkeq(mSpilledBytes, 0);
      X.checkeq(mCurFlushPoint, ((long) mStart) + mSpillSz);
    } else {
      X.check(mSpillStream != null);
      X.checkl(0, mSpilledBytes);
      int s = mStart % mBuf.length;
      // Mirrors flushBuffer's placement: a block that would cross the array end starts at index 0
      // instead.
      if ((s + mBlockSz) <= mBuf.length) {
        X.checkeq(mCurFlushPoint, ((long) (mStart)) + mBlockSz);
      } else {
        X.checkeq(mCurFlushPoint, ((long) (mStart)) + mBlockSz +
                                  (mBuf.length - s));
      }
    }
    synchronized (mStarts) {
      int v = ((Integer) mStarts.getFirst()).intValue();
      X.checkeq(v, mStartOldestPending);
      for (int i = 1; i < mStarts.size(); i++) {
        int v1 = ((Integer) mStarts.get(i)).intValue();
        X.checkl(v, v1);
        v = v1;
      }
      X.checkeq(v, mStart);
    }
  }

  /**
   * Prints the configuration and positions to standard error.
   */
  void zDump()
  {
    System.err.println("mTempDir = " + mTempDir);
    System.err.println("mSpillFilePrefix = " + mSpillFilePrefix);
    System.err.println("mSpillFileSuffix = " + mSpillFileSuffix);
    System.err.println("mSpillSz = " + mSpillSz);
    System.err.println("mBlockSz = " + mBlockSz);
    System.err.println("mBuf.length = " + mBuf.length);
    System.err.println("mStart = " + mStart);
    System.err.println("mStartOldestPending = " + mStartOldestPending);
    System.err.println("mCur = " + mCur);
    System.err.println("mCurFlushPoint = " + mCurFlushPoint);
    for (int i = 0; i < mStarts.size(); i++) {
      System.err.println("mStarts[" + i + "] = " +
                         ((Integer) mStarts.get(i)).intValue());
    }
    System.err.println("mSpillFile = " + mSpillFile);
    System.err.println("mSpillStream = " + mSpillStream);
  }

  private static String getDefaultTempDir(String fromUser)
  {
    if (fromUser != null) {
      return fromUser;
    }
    return System.getProperty("java.io.tmpdir");
  }

  private static String getDefaultPrefix(String fromUser)
  {
    return ((fromUser == null) ? "spill" : fromUser);
  }

  /**
   * -1 falls back to the system property named from CN, or to 256 KiB; the spill and block sizes
   * below work the same way with 32 KiB and 8 KiB.
   */
  private static int getDefaultBufferSz(int fromUser)
  {
    if (fromUser != -1) {
      return fromUser;
    }
    return Integer.getInteger(CN + ".defaultBufferSize", 256*1024).intValue();
  }

  /**
   * Number of full-spill-size documents that fit in the buffer at once, e.g. 262144/32768 = 8 with
   * the defaults.
   */
  public int safeDocCount()
  {
    return mBuf.length / mSpillSz;
  }

  private static int getDefaultSpillSz(int fromUser)
  {
    if (fromUser != -1) {
      return fromUser;
    }
    return Integer.getInteger(CN + ".defaultSpillSize", 32*1024).intValue();
  }

  private static int getDefaultBlockSz(int fromUser)
  {
    if (fromUser != -1) {
      return fromUser;
    }
    return Integer.getInteger(CN + ".defaultBlockSize", 8*1024).intValue();
  }

  /**
   * Pairs the returned stream with the document's byte count; as an inner class it is created only
   * through an instance of the outer stream.
   */
  public class InputStreamAndSize
  {
    public final InputStream in;
    public final int size;
    InputStreamAndSize(InputStream i, int s) { in = i; size = s; }
  }

  /**
   * Reads buffer positions [mS, mE) of one finished document, mapping them by modulo; closing it
   * lets the writer reuse that space.
   */
  class RAMInputStream
    extends InputStream
  {
    private boolean mClosed = false;

    private final int mS;
    private final int mE;
    private int mPos;

    public RAMInputStream(int start, int end)
    {
      mPos = start;
      mS = start;
      mE = end;
    }


    /**
     * Rewinds to the document start without needing a prior mark.
     */
    public void reset()
    {
      mPos = mS;
    }

    public int read()
    {
      if (mE == mPos) {
        return -1;
      }
      int s = mPos % mBuf.length;
      mPos++;
      return (mBuf[s] & 0xff);
    }


    /**
     * Applies InputStream's argument checks, then copies in runs split at the array end, returning
     * -1 only when nothing remains at the start of the call.
     */
    public int read(byte[] b, int off, int len)
    {
      if (b == null) {
        throw new NullPointerException();
      } else if ((off < 0) || (off > b.length) || (len < 0) ||
                 ((off + len) > b.length) || ((off + len) < 0)) {
        throw new IndexOutOfBoundsException();
      } else if (len == 0) {
        return 0;
      }

      if (mE == mPos) {
        return -1;
      }

      int result = 0;
      while (0 < len) {
        int left = mE - mPos;
        if (left == 0) {
          return result;
        } else {
          int s = mPos % mBuf.length;
          int toWrite = Math.min(mBuf.length - s, Math.min(len, left));
          System.arraycopy(mBuf, s, b, off, toWrite);
          mPos += toWrite;
          off += toWrite;
          len -= toWrite;
          result += toWrite;
        }
      }
      return result;
    }


    /**
     * Repeated calls do nothing. Removing the oldest start advances mStartOldestPending to the
     * next remaining one and wakes one waiting writer. Removing a later start frees no space yet,
     * because the earlier open range still covers it.
     */
    public void close()
    {
      if (mClosed) {
        return;
      }
      mClosed = true;
      synchronized (mStarts) {
        if (mS != mE) {
          int v = ((Integer) mStarts.getFirst()).intValue();
          // A rebase moves the stored starts back by a multiple of the buffer length, so mS is
          // matched as the start with its buffer index within one buffer length of the oldest.
          int s = mStartOldestPending + Math.floorMod(mS - mStartOldestPending, mBuf.length);
          if (v == s) {
            mStarts.removeFirst();
            mStartOldestPending = ((Integer) mStarts.getFirst()).intValue();
            mStarts.notify();
          } else {
            X.check(mStarts.remove(new Integer(s)));
          }
        }
        if (checkInvariants) {
          zCheck();
        }
      }
    }

    public void zDump()
    {
      System.err.println("mS = " + mS);
      System.err.println("mE = " + mE);
      System.err.println("mPos = " + mPos);
    }
  }

  /**
   * Reads a spilled document back through the same RandomAccessFile that wrote it, so the file is
   * not reopened.
   */
  static class SpillFileInputStream
    extends InputStream
  {
    private File mSpillFile;
    private RandomAccessFile mSpillStream;

    public SpillFileInputStream(File sf, RandomAccessFile ss)
                               throws IOException
    {
      mSpillFile = sf;
      mSpillStream = ss;
      // After writing, the file pointer sits at the end, so it is rewound here.
      mSpillStream.seek(0);
    }

    public int read() throws IOException
    {
      return mSpillStream.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      return mSpillStream.read(b, off, len);
    }

    /**
     * A negative count skips nothing, and a skip stops at the file end, returning the bytes
     * actually passed.
     */
    public long skip(long n)
           throws IOException
    {
      if (n < 0) {
        return 0;
      }

      long pos = mSpillStream.getFilePointer();
      long newPos = pos + n;
      long len = mSpillStream.length();
      if (newPos > len) {
        newPos = len;
      }
      mSpillStream.seek(newPos);
      return (newPos - pos);
    }

    public void reset()
      throws IOException
    {
      mSpillStream.seek(0);
    }

    /**
     * Closes and deletes the spill file once; later calls see the nulled stream and return.
     */
    public void close()
      throws IOException
    {
      if (mSpillStream == null) {
        return;
      }
      mSpillStream.close();
      FileUtils.deleteWithRetry(mSpillFile);
      mSpillStream = null;
      mSpillFile = null;
    }
  }
}
