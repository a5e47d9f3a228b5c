/*
 * Runs the repository maintenance once on its own thread, just above minimum priority, and then
 * tells the progress listener it was cancelled, done, or failed with a fatal error.
 */
package st.ata.mc.applimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.repository.Repository;

/**
 * Runs the repository's maintenance (the index merge) outside any transaction. A cancel before it
 * starts skips it.
 */
class MaintenanceTask extends Thread implements CancelListener {
    private static final Logger LOGGER = Logger.getLogger(MaintenanceTask.class.getName());
    private final Repository mRepository;
    private final ProtocolProgressListener mPPL;
    private volatile boolean mCancelled = false;

    MaintenanceTask(Repository repository, ProtocolProgressListener ppl) {
        super("Maintenance");
        mRepository = repository;
        mPPL = ppl;
        setPriority(Thread.MIN_PRIORITY + 1);
    }

    public void run() {
        try {
            // The flag is volatile so a cancel from another thread is seen here; once maintenance
            // begins, the flag is never read again.
            if (mCancelled) {
                mPPL.cancelled();
                return;
            }
            mRepository.maintenance(mPPL);
            mPPL.done();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Maintenance failed", t);
            mPPL.reportFatalError(t);
        }
    }

    public void cancel() {
        mCancelled = true;
    }
}
