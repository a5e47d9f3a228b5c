package st.ata.util;

/**
 * Hands out Text objects carved from large shared blocks, so that many short
 * texts (such as header lines) need few allocations. A block is never reused;
 * it goes away when no text refers to it.
 */
public class TextPool {
    private final int mBlockSize;
    private byte[] mBlock;
    private int mUsed;

    /** A pool that allocates blocks of blockSize bytes. */
    public TextPool(int blockSize) {
        X.checkargs(blockSize > 0);
        mBlockSize = blockSize;
    }

    /** A stream that gathers bytes into one Text; sizeHint is the expected size. */
    public OutputStream getOutputStream(int sizeHint) {
        return new OutputStream(sizeHint);
    }

    private void reserve(int need) {
        if (mBlock == null || mBlock.length - mUsed < need) {
            mBlock = new byte[Math.max(mBlockSize, need)];
            mUsed = 0;
        }
    }

    /**
     * Gathers written bytes into pooled storage; doneAndClose() returns them
     * as one Text.
     */
    public class OutputStream extends java.io.OutputStream {
        private byte[] mBuf;
        private int mStart;
        private int mEnd;

        OutputStream(int sizeHint) {
            reserve(Math.max(sizeHint, 0));
            mBuf = mBlock;
            mStart = mEnd = mUsed;
        }

        /** Appends the bytes of t. */
        public void write(Text t) {
            write(t.buf, t.start, t.length());
        }

        /** Appends b[off..off+len). */
        public void write(byte[] b, int off, int len) {
            X.checkstate(mBuf != null, "closed");
            if (mBuf != mBlock || mUsed != mEnd || mBuf.length - mEnd < len) {
                // move what we have so far to free room with space for the rest
                int have = mEnd - mStart;
                if (mBuf == mBlock && mUsed == mEnd) mUsed = mStart;
                reserve(have + len);
                System.arraycopy(mBuf, mStart, mBlock, mUsed, have);
                mBuf = mBlock;
                mStart = mUsed;
                mEnd = mStart + have;
            }
            System.arraycopy(b, off, mBuf, mEnd, len);
            mEnd += len;
            mUsed = mEnd;
        }

        /** Appends one byte. */
        public void write(int b) {
            write(new byte[] {(byte) b}, 0, 1);
        }

        /** Closes the stream and returns what was written. */
        public Text doneAndClose() {
            X.checkstate(mBuf != null, "closed");
            Text t = new Text(mBuf, mStart, mEnd);
            mBuf = null;
            return t;
        }
    }
}
