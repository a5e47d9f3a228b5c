package st.ata.mc.bgtasks;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;

/**
 * Runs background tasks on one low-priority thread. Each task runs at most once per period,
 * most urgent first, and only while its urgency is above 0. Tasks may be added before start.
 */
public class TaskManager {
    private static final Logger LOGGER = Logger.getLogger(TaskManager.class.getName());

    /** How often the thread looks for a due task. */
    private static final long TICK = 1000;

    /** A task with its period and the time it may run next. */
    private static class Entry {
        final Task mTask;
        final long mPeriod;
        long mNextRun;

        Entry(Task task, long period) {
            mTask = task;
            mPeriod = period;
            mNextRun = System.currentTimeMillis() + period;
        }
    }

    private static final ArrayList sTasks = new ArrayList();
    private static Thread sThread;
    private static Task sRunning;

    /** Adds a task to run at most once every periodMs. */
    public static synchronized void addTask(Task task, long periodMs) {
        sTasks.add(new Entry(task, periodMs));
    }

    /** Starts the thread; tasks report their runs to listener. */
    public static synchronized void start(final TaskListener listener) {
        if (sThread != null)
            return;
        sThread = new Thread("TaskManager") {
            public void run() {
                loop(listener, this);
            }
        };
        sThread.setDaemon(true);
        sThread.setPriority(Thread.MIN_PRIORITY);
        sThread.start();
    }

    /** Cancels the running task, stops the thread and drops every task. */
    public static void abort() {
        Thread t;
        synchronized (TaskManager.class) {
            t = sThread;
            sThread = null;
            sTasks.clear();
            if (sRunning != null)
                sRunning.cancel();
        }
        if (t != null) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void loop(TaskListener listener, Thread self) {
        while (true) {
            Task task;
            synchronized (TaskManager.class) {
                if (sThread != self)
                    return;
                task = nextTask();
                if (task != null)
                    task.clearCancel();
                sRunning = task;
            }
            if (task != null) {
                ProtocolProgressListener ppl = null;
                try {
                    // The run's operation ends here too: a task may ignore the listener.
                    ppl = listener.runningTask(task);
                    if (task.execute(ppl)) ppl.done(); else ppl.cancelled();
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "Task failed: " + task.getTaskDescription(), e);
                    if (ppl != null)
                        ppl.reportFatalError(e);
                } finally {
                    synchronized (TaskManager.class) {
                        sRunning = null;
                    }
                }
            }
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The most urgent due task, its next run moved on by its period; null when none is due. */
    private static Task nextTask() {
        long now = System.currentTimeMillis();
        Entry best = null;
        for (int i = 0; i < sTasks.size(); i++) {
            Entry e = (Entry) sTasks.get(i);
            if (e.mNextRun > now)
                continue;
            e.mTask.updateUrgency();
            if (e.mTask.urgency > 0 && (best == null || e.mTask.urgency > best.mTask.urgency))
                best = e;
        }
        if (best == null)
            return null;
        best.mNextRun = now + best.mPeriod;
        return best.mTask;
    }
}
