/*
 * Coordinates a group of KT threads, each running a KillableRunnable, and forwards their progress
 * events to a wrapped ProtocolProgressListener. It keeps a done flag for each peer, an overall
 * status, and the error number and notification that set that status. Peers build Notification
 * objects through notifyMinorProblem or notifyMajorProblem. Passing one to signalOperationAbort
 * records a failure or an error, kills every running peer, and kills the calling thread. Each peer
 * calls signalDone when it ends. The call that finds no peer still running delivers the single
 * terminal callback chosen by status. Changes to the status are made while holding the mPeers
 * monitor.
 */
package st.ata.mc.applimpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.KT;

public class KillableCoordinatorImpl implements
        CancelListener, ProtocolProgressListener, KillableCoordinator {

    private static final Logger LOGGER = Logger
            .getLogger(KillableCoordinatorImpl.class.getName());

    /* wait time for threads to shutdown when cancelled is invoked */
    private static final int CANCELLED_TIMEOUT_MS = 60000 /* one minute */;

    /* when done is called, I pass the event on to this listener */
    private final ProtocolProgressListener mListener;

    /**
     * Keyed by KT thread and also used as the lock that guards mStatus, mErrNo and
     * mErrNotification.
     */
    private final Map mPeers = new HashMap();

    /**
     * Precedence when recording is PANIC over ERROR over FAILED. CANCELLED is entered only from
     * RUNNING.
     */
    private static final int STATUS_RUNNING = 0;
    private static final int STATUS_CANCELLED = 1;
    private static final int STATUS_FAILED = 2;
    private static final int STATUS_ERROR = 3;
    private static final int STATUS_PANIC = 4;

    private int mStatus = STATUS_RUNNING;
    /**
     * An error number of 1 makes signalDone report authenticationFailed instead of failed.
     */
    private int mErrNo = 0;
    private Notification mErrNotification = null;

    public KillableCoordinatorImpl(ProtocolProgressListener listener) {
        mListener = listener;
    }

    public void addPeer(KT thread, KillableRunnable kr) {
        mPeers.put(thread, new PeerStatus(thread, kr));
    }

    public void cancel() {

        /* mStatus is a shared variable, synchronization is required to prevent 
         * race conditions.
         */
        synchronized (mPeers) {
            // Only the first cancel from the RUNNING state acts. After a failure, error or panic
            // has been recorded, cancel does nothing.
            if (mStatus != STATUS_RUNNING) {
                /* already cancelled */
                return;
            }
            mStatus = STATUS_CANCELLED;
        }
        cancel(true);
    }

    /**
     * Peers already marked done are skipped. An interrupt while joining restores the thread's
     * interrupt flag and stops the waiting, but the remaining peers are still killed.
     */
    private void cancel(boolean waitFlag) {
        /*
         * Kills every peer that is still running. With waitFlag set, waits up
         * to CANCELLED_TIMEOUT_MS for each killed thread to terminate; a
         * thread signalling an abort calls cancel(false).
         */
        Iterator e = mPeers.values().iterator();
        while (e.hasNext()) {
            PeerStatus peer = (PeerStatus) e.next();
            if (!peer.running()) {
                /* this peer has shutdown */
                continue;
            }
            KT thread = peer.mThread;
            thread.kill();
            if (waitFlag) {
                try {
                    thread.join(CANCELLED_TIMEOUT_MS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    waitFlag = false;
                    LOGGER.severe(new StringBuffer().append(
                            "Cancel failed to shutdown ").append(
                            thread.getName()).toString());
                }
            }
        }
    }

    /**
     * This and the other terminal listener callbacks below (done, reportFatalError, failed,
     * authenticationFailed) always throw. The wrapped listener gets its terminal callback only
     * from signalDone or signalPanic.
     */
    public void cancelled() {
        throw new UnsupportedOperationException("cancelled");
    }

    public synchronized void done() {
        throw new UnsupportedOperationException("done");
    }

    public void reportFatalError(Throwable err) {
        throw new UnsupportedOperationException("done");
    }

    /**************************************************************************
     *************************** from progress listener
     *************************/
    public void reportMajorStep(String majorStep, int varCount,
            String[] formats, int[] minimums, int[] maximums) {
        // Progress events from the listener side are passed straight through to the wrapped
        // listener.
        mListener.reportMajorStep(majorStep, varCount, formats, minimums,
                maximums);
    }

    public void reportMajorStep(String majorStepText) {
        mListener.reportMajorStep(majorStepText);
    }

    public void reportMinorStep(int[] details) {
        mListener.reportMinorStep(details);
    }

    public void reportMinorProblem(String message, int[] details) {
        mListener.reportMinorProblem(message, details);
    }

    public AList interact(AList a) throws InterruptedException {
        return mListener.interact(a);
    }

    public void failed(String msg) {
        throw new UnsupportedOperationException("failed");
    }

    public void authenticationFailed(String msg) {
        throw new UnsupportedOperationException("failed");
    }

    public void reportDuplicateCount(int dups) {
        mListener.reportDuplicateCount(dups);
    }

    /**************************************************************************
     **************************** KillableCoordinator
     **************************/
    public void notifyMajorStep(String majorStep, int varCount,
            String[] formats, int[] minimums, int[] maximums) {
        mListener.reportMajorStep(majorStep, varCount, formats, minimums,
                maximums);
    }

    public void notifyMajorStep(String majorStepText) {
        mListener.reportMajorStep(majorStepText);
    }

    public void notifyMinorStep(int[] details) {
        mListener.reportMinorStep(details);
    }

    public Object notifyMinorProblem(int type, String title, String detail) {
        return notifyMinorProblem(type, title, detail, null);
    }

    /**
     * Logs a warning, sends the detail to the listener as a minor problem with an empty details
     * array, and returns a Notification that the caller may later pass to signalOperationAbort.
     */
    public Object notifyMinorProblem(int type, String title, String detail,
            Throwable th) {
        if (th == null) {
            LOGGER.log(Level.WARNING, new StringBuffer().append(title).append(
                    " ").append(detail).toString());
        } else {
            LOGGER.log(Level.WARNING, new StringBuffer().append(title).append(
                    " ").append(detail).toString(), th);
        }
        Notification notification = new Notification(type, title, detail, th);
        reportMinorProblem(detail, new int[0]);
        return notification;
    }

    public Object notifyMajorProblem(int type, String title, String detail) {
        return notifyMajorProblem(type, title, detail, null);
    }

    /**
     * Unlike the minor variant, this only logs and builds the Notification. The listener hears
     * nothing until an abort or signalDone.
     */
    public Object notifyMajorProblem(int type, String title, String detail,
            Throwable th) {
        if (th == null) {
            LOGGER.log(Level.WARNING, new StringBuffer().append(title).append(
                    " ").append(detail).toString());
        } else {
            LOGGER.log(Level.WARNING, new StringBuffer().append(title).append(
                    " ").append(detail).toString(), th);
        }
        return new Notification(type, title, detail, th);
    }

    /**
     * The notification must come from this class, because it is cast to Notification.
     */
    public void signalOperationAbort(int errno, Object notification)
            throws KT.KillPendingException {
        assert notification != null;
        Notification n = (Notification) notification;

        synchronized (mPeers) {

            // For type 0, a later failure replaces an earlier failure or a cancel, but not an
            // error or a panic. For example, a close failure of type 0 after an unexpected error
            // of type 1 leaves the status at ERROR.
            if (n.mType == 0) {
                /* failure, unless an error or panic was already recorded */
                if (mStatus != STATUS_ERROR && mStatus != STATUS_PANIC) {
                    mErrNo = errno;
                    mErrNotification = n;
                    mStatus = STATUS_FAILED;
                }
            } else {
                /* error, unless a panic was already recorded */
                if (mStatus != STATUS_PANIC) {
                    mErrNo = errno;
                    mErrNotification = n;
                    mStatus = STATUS_ERROR;
                }
            }
        }

        // The other peers are killed without waiting, and the kill flag just set on the caller is
        // then checked by KT.checkKillPending.
        cancel(false);
        KT.currentKTThread().kill();
        KT.checkKillPending();
    }

    public void signalOperationAbort(String title, String detail, Throwable err)
            throws KT.KillPendingException {
        // The notification is built with type 1 and error number 0, so the outcome is ERROR and
        // the terminal callback is reportFatalError.
        signalOperationAbort(0,
                notifyMajorProblem(1, title, detail, err));
    }

    public void notifyTrace(String title, String detail) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, new StringBuffer().append(title).append(" ")
                    .append(detail).toString());
        }
    }

    public void notifyTrace(String title, String detail, Throwable th) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, new StringBuffer().append(title).append(" ")
                    .append(detail).toString(), th);
        }
    }

    public void signalDone() throws KT.KillPendingException {

        // The caller must have been registered through addPeer under its current thread. A
        // repeated call is logged and ignored.
        PeerStatus original = (PeerStatus) mPeers.get(Thread.currentThread());
        if (original.mDone) {
            LOGGER.warning("Done already called");
            return;
        }

        // For example, with three peers the first two calls find a peer still running and return
        // quietly. The third finds none and fires the callback that matches mStatus.
        boolean allDone = true;
        synchronized (mPeers) {
            original.mDone = true;
            Iterator i = mPeers.values().iterator();
            while (i.hasNext()) {
                original = (PeerStatus) i.next();
                if (original.running()) {
                    allDone = false;
                    break;
                }
            }

            if (allDone) {
                if (mStatus == STATUS_CANCELLED) {
                    mListener.cancelled();
                } else if (mStatus == STATUS_FAILED) {
                    if (mErrNo == 1) {
                        mListener.authenticationFailed(mErrNotification.mDetail);
                    } else {
                        mListener.failed(mErrNotification.mDetail);
                    }
                } else if (mStatus == STATUS_ERROR) {
                    // The Notification's prebuilt exception is what gets reported.
                    mListener.reportFatalError(mErrNotification.mMce);
                } else if (mStatus == STATUS_RUNNING) {
                    mListener.done();
                }
            }
        }

    }

    public void signalPanic(String errmsg) throws KT.KillPendingException {
        signalPanic(errmsg, null);
    }

    /**
     * Sets PANIC whatever the current status is, kills peers without waiting, and reports the
     * fatal error at once instead of waiting for every peer to finish.
     */
    public void signalPanic(String errmsg, Throwable err)
            throws KT.KillPendingException {
        synchronized (mPeers) {
            mStatus = STATUS_PANIC;
        }

        cancel(false);

        MailClientException mce;

        if (err == null) {
            mce = new MailClientException(0, new StringBuffer().append(
                    "Panic: ").append(errmsg).toString());
        } else {
            mce = new MailClientException(0, new StringBuffer().append(
                    "Panic: ").append(errmsg).append("(").append(err).append(
                    ")").toString(), err);
        }
        mListener.reportFatalError(mce);
    }

    /* ------------------------------ Helper Classes
     * ---------------------------------- */
    private class PeerStatus {
        KillableRunnable mPeer;

        KT mThread;

        boolean mDone = false;

        public PeerStatus(KT thread, KillableRunnable peer) {
            mPeer = peer;
            mThread = thread;
        }

        /**
         * Only signalDone sets mDone. Killing a thread does not mark its peer as done.
         */
        public boolean running() {
            return !mDone;
        }

        /**
         * Two entries are equal when they hold the same thread object.
         */
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!obj.getClass().equals(this.getClass())) {
                return false;
            }

            PeerStatus ps = (PeerStatus) obj;
            return mThread == ps.mThread;
        }

        public int hashCode() {
            return mThread.hashCode();
        }

    }

    private class Notification {
        final int mType;

        final String mTitle;

        final String mDetail;

        final MailClientException mMce;

        /**
         * The exception message is the detail, followed by the throwable in parentheses when there
         * is one. For example, "Unable to close item" with an IOException becomes "Unable to close
         * item(" + the exception's toString() + ")".
         */
        protected Notification(int type, String title, String detail, Throwable th) {
            mType = type;
            mTitle = title;
            mDetail = detail;
            mMce = new MailClientException(1,
                    new StringBuffer().append(mDetail).append(
                            th == null ? "" : new StringBuffer().append("(")
                                    .append(th).append(")").toString())
                            .toString(), th);
        }

        public String toString() {
            return new StringBuffer().append(mType).append(" ").append(mTitle)
                    .append(" ").append(mDetail).append(" ").append(mMce)
                    .toString();
        }

    }
}
