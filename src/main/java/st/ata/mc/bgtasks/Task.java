package st.ata.mc.bgtasks;

import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.ProtocolProgressListener;

/**
 * A background task run by the TaskManager. The task sets urgency (0: nothing to do) and
 * intensity in updateUrgency; execute checks isCancelled to stop early.
 */
public abstract class Task implements CancelListener {
    /** How urgent the task is; 0 means it has nothing to do. */
    protected int urgency;
    /** How much load a run puts on the machine. */
    protected int intensity;

    private volatile boolean mCancelled = false;

    /** A short description for the user. */
    public abstract String getTaskDescription();

    /** Runs the task once; false when it was cancelled or did not finish. */
    public abstract boolean execute(ProtocolProgressListener ppl);

    /** Recomputes urgency and intensity; by default they stay. */
    public void updateUrgency() {
    }

    /** Asks the running task to stop. */
    public void cancel() {
        mCancelled = true;
    }

    /** True once the current run was asked to stop. */
    public boolean isCancelled() {
        return mCancelled;
    }

    /** Clears the stop request before a new run. */
    void clearCancel() {
        mCancelled = false;
    }
}
