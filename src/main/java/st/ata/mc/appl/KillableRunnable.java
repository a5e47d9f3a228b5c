package st.ata.mc.appl;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.util.KT;

/**
 * One peer of a coordinated operation, run on its own KT thread. run() calls doAction and
 * always ends with the coordinator's signalDone on the same thread.
 */
public abstract class KillableRunnable implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(KillableRunnable.class.getName());

    protected final KillableCoordinator mCoordinator;

    protected KillableRunnable(KillableCoordinator coordinator) {
        mCoordinator = coordinator;
    }

    /** The work; a KillPendingException ends it as a cancel or an abort. */
    protected abstract void doAction() throws KT.KillPendingException;

    /** True when the work left nothing half done (checked at the end, for the log). */
    protected abstract boolean cleanFinish();

    /** Runs doAction; anything other than a kill is a panic. */
    public void run() {
        try {
            doAction();
        } catch (KT.KillPendingException e) {
            LOGGER.fine(Thread.currentThread().getName() + " killed");
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, Thread.currentThread().getName() + " crashed", t);
            try {
                mCoordinator.signalPanic(t.toString(), t);
            } catch (KT.KillPendingException e) {
                LOGGER.fine(Thread.currentThread().getName() + " killed");
            }
        } finally {
            try {
                if (!cleanFinish()) {
                    LOGGER.warning(Thread.currentThread().getName() + " did not finish cleanly");
                }
            } finally {
                try {
                    mCoordinator.signalDone();
                } catch (KT.KillPendingException e) {
                    LOGGER.fine(Thread.currentThread().getName() + " killed");
                }
            }
        }
    }
}
