package st.ata.mc.appl;

import st.ata.util.AList;
import st.ata.util.KT;

/**
 * Coordinates the peer threads of one operation (a downloader or importer and its inserter).
 * The peers report through it, and it turns their outcome into one final report.
 */
public interface KillableCoordinator extends OpNotifier {
    /** Passes the current values of the step's progress variables on. */
    void notifyMinorStep(int[] details);

    /** Asks the client a question and returns its answer. */
    AList interact(AList request) throws InterruptedException;

    /** Reports how many items were duplicates. */
    void reportDuplicateCount(int dups);

    /**
     * Ends the operation with a note from notifyMinorProblem or notifyMajorProblem; errno 1
     * means authentication failed. Kills the peers and unwinds the calling thread.
     */
    void signalOperationAbort(int errno, Object note) throws KT.KillPendingException;

    /** Ends the operation with an error. */
    void signalOperationAbort(String title, String detail, Throwable err)
        throws KT.KillPendingException;

    /** Called by each peer, on its own thread, when it has finished. */
    void signalDone() throws KT.KillPendingException;

    /** Ends the operation at once after an unexpected failure. */
    void signalPanic(String errmsg) throws KT.KillPendingException;

    /** As signalPanic(errmsg), with the cause. */
    void signalPanic(String errmsg, Throwable err) throws KT.KillPendingException;
}
