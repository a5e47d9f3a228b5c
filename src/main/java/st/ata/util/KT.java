package st.ata.util;

/**
 * A killable thread. kill() only marks the thread; the thread notices it at
 * its next checkKillPending() or killableWait() and unwinds by throwing
 * KillPendingException. A thread blocked in killableWait() is woken by kill().
 */
public class KT extends Thread {
    private volatile boolean mKillPending = false;
    private volatile Object mWaitingOn = null;

    /** A thread named name that runs r. */
    public KT(Runnable r, String name) {
        super(r, name);
    }

    /** Raised in a killed thread when it checks for or waits through a kill. */
    public static class KillPendingException extends Exception {
        /** An exception for the named thread. */
        public KillPendingException(String threadName) {
            super("kill pending: " + threadName);
        }
    }

    /** Asks the thread to stop, waking it if it waits in killableWait(). */
    public void kill() {
        mKillPending = true;
        Object lock = mWaitingOn;
        if (lock != null) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /** True once kill() was called. */
    public boolean isKillPending() {
        return mKillPending;
    }

    /** The current thread when it is a KT, else null. */
    public static KT currentKTThread() {
        Thread t = Thread.currentThread();
        return t instanceof KT ? (KT) t : null;
    }

    /** True when the current thread is a KT that was killed. */
    public static boolean killPending() {
        KT t = currentKTThread();
        return t != null && t.mKillPending;
    }

    /** Throws when the current thread is a KT that was killed. */
    public static void checkKillPending() throws KillPendingException {
        checkKillPending(currentKTThread());
    }

    /** Throws when t (the current thread, or null) was killed. */
    public static void checkKillPending(KT t) throws KillPendingException {
        if (t != null && t.mKillPending) throw new KillPendingException(t.getName());
    }

    /**
     * lock.wait(ms), ending early with KillPendingException when the current
     * thread is killed (or interrupted). The caller holds lock's monitor.
     */
    public static void killableWait(Object lock, long ms) throws KillPendingException {
        KT t = currentKTThread();
        if (t != null) t.mWaitingOn = lock;
        try {
            // set mWaitingOn before this check, so kill() either is seen here or notifies us
            checkKillPending(t);
            lock.wait(ms);
        } catch (InterruptedException e) {
            if (t == null) throw X.toRTE(e);
            t.mKillPending = true;
        } finally {
            if (t != null) t.mWaitingOn = null;
        }
        checkKillPending(t);
    }
}
