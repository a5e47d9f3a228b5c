package st.ata.mc.bgtasks;

import st.ata.mc.appl.ProtocolProgressListener;

/**
 * Told by the TaskManager when a task starts running.
 */
public interface TaskListener {
    /** The listener the task reports its run to. */
    ProtocolProgressListener runningTask(Task task);
}
