package st.ata.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import st.ata.mc.error.FileOpenException;

/**
 * A buffered input stream on a random access file that reads within a window of the file (at
 * first the whole file; see reset(long, long)) and can skip backwards. Several readers may share
 * it: close() leaves the file open unless asked otherwise, forceClose() closes it.
 */
public class BoundedRandomAccessInputStream extends InputStream {

    private final RandomAccessFile mFile;
    private final boolean mCloseOnClose;
    private final byte[] mBuf = new byte[8192];
    /** File offset of mBuf[0], and the number of valid bytes in mBuf. */
    private long mBufStart;
    private int mBufLen;
    /** Current offset, the window [mStart, mEnd), and the mark. */
    private long mPos, mStart, mEnd = Long.MAX_VALUE, mMark;

    /**
     * Opens f for reading. closeOnClose: close() closes the file too.
     */
    public BoundedRandomAccessInputStream(File f, boolean closeOnClose) {
        try {
            mFile = new RandomAccessFile(f, "r");
        } catch (FileNotFoundException e) {
            throw new FileOpenException(0, e, f.getAbsolutePath());
        }
        mCloseOnClose = closeOnClose;
    }

    /** Returns the current file offset. */
    public long getPointer() throws IOException {
        return mPos;
    }

    /** Goes back to the start of the window. */
    public void rewind() throws IOException {
        mPos = mStart;
    }

    /** Limits reading to length bytes from offset, and goes to offset. */
    public void reset(long offset, long length) throws IOException {
        mStart = mPos = mMark = offset;
        mEnd = offset + length;
    }

    /** Returns the next byte, or -1 at the end of the window or file. */
    public int read() throws IOException {
        if (mPos >= mEnd || !fill()) return -1;
        return mBuf[(int) (mPos++ - mBufStart)] & 0xff;
    }

    /** Reads len bytes, fewer only at the end of the window or file (DocFile reads in one call). */
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        int done = 0;
        for (int n; done < len && mPos < mEnd && fill(); done += n) {
            n = (int) Math.min(Math.min(len - done, mEnd - mPos), mBufStart + mBufLen - mPos);
            System.arraycopy(mBuf, (int) (mPos - mBufStart), b, off + done, n);
            mPos += n;
        }
        return done == 0 ? -1 : done;
    }

    /**
     * Moves n bytes forward, or back when n is negative, staying within the window and the file.
     * Returns the distance moved.
     */
    public long skip(long n) throws IOException {
        long limit = Math.min(mEnd, mFile.length());
        long to = Math.max(mStart, n > limit - mPos ? limit : mPos + n);
        long moved = to - mPos;
        mPos = to;
        return moved;
    }

    /** Returns the bytes left in the window. */
    public int available() throws IOException {
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, Math.min(mEnd, mFile.length()) - mPos));
    }

    /** Mark is supported. */
    public boolean markSupported() {
        return true;
    }

    /** Marks the current offset. */
    public void mark(int readlimit) {
        mMark = mPos;
    }

    /** Returns to the mark. */
    public void reset() throws IOException {
        mPos = mMark;
    }

    /** Closes the file if the stream was made with closeOnClose. */
    public void close() throws IOException {
        if (mCloseOnClose) forceClose();
    }

    /** Closes the file. */
    public void forceClose() throws IOException {
        mFile.close();
    }

    /** Makes mBuf hold mPos; false at the end of the file. */
    private boolean fill() throws IOException {
        if (mPos >= mBufStart && mPos < mBufStart + mBufLen) return true;
        mFile.seek(mPos);
        int n = mFile.read(mBuf, 0, mBuf.length);
        if (n <= 0) return false;
        mBufStart = mPos;
        mBufLen = n;
        return true;
    }
}
