package st.ata.mc.plugin;

import java.io.ByteArrayOutputStream;

/**
 * Modelled OutputStream, which is sort of a bounded-buffer.
 */
public class PluginOutputStream extends ByteArrayOutputStream {

    public static final int SIZE_1K = 1024;
    
    private static final int PRUNE_LIMIT = SIZE_1K * 5;

    private static final int WRITE_LIMIT = SIZE_1K * 5;

    private Thread mThread;
    
    private boolean mOutputClosed = false;
    /**
     * Read position in buf; the bytes from mPos up to count are written but not yet read.
     */
    private int mPos = 0;

    /**
     * Open this interface.
     */
    public void open() {
        // Registers the calling thread as the writer. inputClosed() interrupts it, and writes are
        // discarded once it is interrupted.
        mThread = Thread.currentThread(); 
    }

    /**
     * Modelled read.
     */
    public synchronized int read() {
        try {
            if(mPos < count || !mOutputClosed) {
                // Waits until data is written or the stream is closed; at end of stream, -1 is returned.
                while(willReadBlock()) {
                    try {
                        wait();
                        if(isEOR()) return -1;
                    } catch(InterruptedException e) {
                        // this isn't critical
                    }
                } 
                // Masked to 0..255 so a byte 0xFF is not mistaken for -1.
                return buf[mPos++] & 0xff;
            }
        } finally {
            prune();
        }
        return -1;
    }

    /**
     * Modelled read.
     */
    public synchronized int read(byte b[], int off, int len) {
        if(b == null) {
            throw new NullPointerException();
        } else if((off < 0) || (off > b.length) || (len < 0) ||
                  ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        }          
        if(mPos < count || !mOutputClosed) {
            while(willReadBlock()) {
                try {
                    wait(); 
                    if(isEOR()) return -1;
                } catch(InterruptedException e) { 
                    // might not be critical, ignore for now
                }
            }
            // Clamps the copy to the unread bytes, so fewer than len bytes may be returned.
            if(mPos + len > count) len = available(); 
            if (len <= 0) {
                return 0;
            }
            System.arraycopy(buf, mPos, b, off, len);
            mPos += len;
            prune();
            return len;
        }
        return -1;
    }

    /**
     * Modelled write.
     */
    public synchronized void write(int b) {
        if((mThread != null && mThread.isInterrupted()) || mOutputClosed) return;
        // Captured before the write, because afterwards count exceeds mPos and a waiting reader
        // could no longer be detected.
        boolean notify = willReadBlock();
        super.write(b);
        if(notify) notify();
    }

    /**
     * Modelled write.
     */
    public synchronized void write(byte b[], int off, int len) {
        // Writes after close, or after the writer thread is interrupted, are silently discarded.
        if((mThread != null && mThread.isInterrupted()) || mOutputClosed) return;
        boolean notify = willReadBlock();
        super.write(b, off, len);
        if(notify) notify();
    }

    /**
     * Called when the reading side is closed; interrupts the writer thread.
     */
    public void inputClosed() {
        if(mThread != null) {
            mThread.interrupt(); 
        }
    }

    /**
     * Close call notifies any readers that the input has been closed.
     */
    public synchronized void close() {
        mOutputClosed = true;
        // Wakes a reader blocked in read so it sees end of stream.
        notify();
    }

    /**
     * Tells the caller how much data is available.
     */
    public synchronized int available() {
        return count - mPos;
    }

    /**
     * Used to determine if we should do a wake-up on a write.
     */
    private boolean willReadBlock() {
        return mPos >= count && !mOutputClosed;
    }
   
    /**
     * Used to determine if we should block a writer to keep things
     * bound.
     */
    private boolean willWriteBlock() {
        return available() > WRITE_LIMIT;
    }

    /**
     * Is end of stream?
     */
    private boolean isEOR() {
        return mPos >= count && mOutputClosed;
    }

    /**
     * Cleans out old unused bits.
     */
    private void prune() {
        // With buf.length 8192, mPos 5120 and count 6000, this gives a 3072-byte array holding the
        // 880 unread bytes, with count 880 and mPos 0.
        if(mPos >= PRUNE_LIMIT) {
            byte[] newbuf = new byte[buf.length - mPos];
            System.arraycopy(buf, mPos, newbuf, 0, count - mPos);
            buf = newbuf;
            count -= mPos;
            mPos = 0;
        }
    }
}
