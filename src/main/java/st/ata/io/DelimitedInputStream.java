package st.ata.io;

import java.io.IOException;
import java.io.InputStream;

import st.ata.util.Text;

/**
 * A buffered stream that reads line by line (a line ends with LF, CR or CRLF) and can also be
 * read as a plain stream after that. It counts the bytes consumed.
 */
public class DelimitedInputStream extends InputStream {

    private final InputStream mIn;
    private byte[] mBuf;
    /** Next unread byte, and the end of the valid bytes, in mBuf. */
    private int mPos, mCount;
    private long mOffset;

    /** Reads from in with an 8192-byte buffer. */
    public DelimitedInputStream(InputStream in) {
        this(in, 8192);
    }

    /** Reads from in with a buffer of bufSize bytes (it grows for longer lines). */
    public DelimitedInputStream(InputStream in, int bufSize) {
        mIn = in;
        mBuf = new byte[Math.max(bufSize, 2)];
    }

    /**
     * Returns the next line without its terminator, or null at the end. The Text shares this
     * stream's buffer: it holds until the next read.
     */
    public Text readLine() throws IOException {
        int k = 0;
        while (true) {
            if (mPos + k >= mCount && !fill()) {
                return k == 0 ? null : take(k, k);
            }
            byte b = mBuf[mPos + k];
            if (b == '\n') return take(k, k + 1);
            if (b == '\r') {
                if (mPos + k + 1 >= mCount) fill();
                return take(k, (mPos + k + 1 < mCount && mBuf[mPos + k + 1] == '\n') ? k + 2 : k + 1);
            }
            k++;
        }
    }

    /** Returns the number of bytes consumed so far (lines with their terminators, and reads). */
    public long getCurrentOffset() {
        return mOffset;
    }

    /** Returns the next byte, or -1 at the end. */
    public int read() throws IOException {
        if (mPos >= mCount && !fill()) return -1;
        mOffset++;
        return mBuf[mPos++] & 0xff;
    }

    /** Reads up to len bytes. */
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (mPos >= mCount && !fill()) return -1;
        int n = Math.min(len, mCount - mPos);
        System.arraycopy(mBuf, mPos, b, off, n);
        mPos += n;
        mOffset += n;
        return n;
    }

    /** Returns the buffered bytes plus what the underlying stream has at hand. */
    public int available() throws IOException {
        return mCount - mPos + mIn.available();
    }

    /** Closes the underlying stream. */
    public void close() throws IOException {
        mIn.close();
    }

    /** Closes the whole chain, including the stream below a BoundedInputStream that would not close it. */
    public void closeAll() throws IOException {
        if (mIn instanceof BoundedInputStream) ((BoundedInputStream) mIn).closeAll();
        else mIn.close();
    }

    /** A slice of len bytes at mPos; used bytes are consumed. */
    private Text take(int len, int used) {
        Text t = new Text(mBuf, mPos, mPos + len);
        mPos += used;
        mOffset += used;
        return t;
    }

    /**
     * Moves the unread bytes to the front (growing the buffer when they fill it) and reads more
     * after them; false at the end of input.
     */
    private boolean fill() throws IOException {
        if (mPos > 0) {
            System.arraycopy(mBuf, mPos, mBuf, 0, mCount - mPos);
            mCount -= mPos;
            mPos = 0;
        }
        if (mCount == mBuf.length) mBuf = java.util.Arrays.copyOf(mBuf, mBuf.length * 2);
        int n = mIn.read(mBuf, mCount, mBuf.length - mCount);
        if (n <= 0) return false;
        mCount += n;
        return true;
    }
}
