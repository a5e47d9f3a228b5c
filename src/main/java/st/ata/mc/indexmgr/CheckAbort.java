package st.ata.mc.indexmgr;

import st.ata.mc.bgtasks.Task;

/**
 * Tells long index work whether to stop: when its thread is interrupted, or when the background
 * task it runs for was cancelled.
 */
public class CheckAbort {
    private final Task mTask;

    /** Stops only on interrupt. */
    public CheckAbort() {
        this(null);
    }

    /** Stops on interrupt or when task is cancelled. */
    public CheckAbort(Task task) {
        mTask = task;
    }

    /** True when the work should stop. */
    public boolean abort() {
        return Thread.currentThread().isInterrupted() || (mTask != null && mTask.isCancelled());
    }
}
