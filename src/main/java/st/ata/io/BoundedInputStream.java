package st.ata.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes from another stream, then reports the end. Closing it
 * closes the other stream only if asked to; otherwise it skips the unread rest of its bytes, so
 * the other stream stands just after them.
 */
public class BoundedInputStream extends FilterInputStream {

    private long mRemaining;
    private long mMarkRemaining;
    private final boolean mCascadeClose;

    /**
     * Reads up to limit bytes of in. cascadeClose: close() closes in.
     */
    public BoundedInputStream(InputStream in, long limit, boolean cascadeClose) {
        super(in);
        mRemaining = limit;
        mMarkRemaining = limit;
        mCascadeClose = cascadeClose;
    }

    /** Returns the next byte, or -1 once the limit is reached. */
    public int read() throws IOException {
        if (mRemaining <= 0) return -1;
        int c = in.read();
        if (c >= 0) mRemaining--;
        return c;
    }

    /** Reads up to len bytes, never past the limit. */
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (mRemaining <= 0) return -1;
        int n = in.read(b, off, (int) Math.min(len, mRemaining));
        if (n > 0) mRemaining -= n;
        return n;
    }

    /** Skips up to n bytes, never past the limit. */
    public long skip(long n) throws IOException {
        long s = in.skip(Math.min(n, mRemaining));
        if (s > 0) mRemaining -= s;
        return s;
    }

    /** Returns the bytes readable without blocking, within the limit. */
    public int available() throws IOException {
        return (int) Math.min(in.available(), mRemaining);
    }

    /** Marks the position in the underlying stream. */
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
        mMarkRemaining = mRemaining;
    }

    /** Returns to the mark. */
    public synchronized void reset() throws IOException {
        in.reset();
        mRemaining = mMarkRemaining;
    }

    /** Closes the underlying stream, or skips the rest of the bytes (see the class comment). */
    public void close() throws IOException {
        if (mCascadeClose) {
            mRemaining = 0;
            in.close();
            return;
        }
        while (mRemaining > 0 && (skip(mRemaining) > 0 || read() >= 0)) ;
        mRemaining = 0;
    }

    /** Closes the underlying stream whatever cascadeClose says. */
    void closeAll() throws IOException {
        mRemaining = 0;
        in.close();
    }
}
