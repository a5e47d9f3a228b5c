package st.ata.mc.appl;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Work run on its own thread that cancel() interrupts. run() ends the listener with done,
 * cancelled (on an interrupt) or reportFatalError.
 */
public abstract class CancelableRunnable implements Runnable, CancelListener {
    private static final Logger LOGGER = Logger.getLogger(CancelableRunnable.class.getName());

    /** How long cancel waits for the thread to end. */
    private static final long CANCEL_WAIT_MS = 10000;

    private final ProtocolProgressListener mListener;
    private Thread mThread;
    private boolean mCancelled = false;

    protected CancelableRunnable(ProtocolProgressListener listener) {
        mListener = listener;
    }

    /** The work; an InterruptedException means it was cancelled. */
    public abstract void doAction() throws IOException, InterruptedException;

    public void run() {
        synchronized (this) {
            mThread = Thread.currentThread();
            if (mCancelled) {
                mThread.interrupt();
            }
        }
        try {
            doAction();
            mListener.done();
        } catch (InterruptedException e) {
            mListener.cancelled();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Crashed", t);
            mListener.reportFatalError(t);
        } finally {
            synchronized (this) {
                mThread = null;
            }
        }
    }

    /** Interrupts the thread and waits a while for it to end. */
    public void cancel() {
        Thread t;
        synchronized (this) {
            mCancelled = true;
            t = mThread;
        }
        if (t == null || t == Thread.currentThread())
            return;
        t.interrupt();
        try {
            t.join(CANCEL_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
