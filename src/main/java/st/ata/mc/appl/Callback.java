package st.ata.mc.appl;

import st.ata.mc.error.MailClientException;
import st.ata.util.AList;

/**
 * Where the application reports the events of its operations; one per application, called from
 * worker threads. done, cancelled, failed, authenticationFailed and error end an operation.
 */
public interface Callback {
    /** An operation was started. */
    void newOperation(Operation op);

    /** The operation ended well. */
    void done(Operation op);

    /** The operation was cancelled. */
    void cancelled(Operation op);

    /** The operation failed. */
    void failed(Operation op, String reason);

    /** The operation failed for lack of valid credentials. */
    void authenticationFailed(Operation op, String detail);

    /** The operation ended with an error. */
    void error(Operation op, MailClientException mce);

    /** A problem the operation survives. */
    void reportMinorError(Operation op, String error);

    /** A step with no progress variables. */
    void reportMajorStep(Operation op, String desc);

    /** A step with progress variables named by units, with their ranges. */
    void reportMajorStep(Operation op, String desc, String[] units, int[] minVals, int[] maxVals);

    /** The current values of the step's variables. */
    void reportMinorStep(Operation op, int[] vals);

    /** Docids that came into and went out of a query's results. */
    void updateQueryResults(Operation op, String[] added, String[] removed);

    /** Changes to the hit counts of named queries. */
    void reportQueryCount(Operation op, String[] keys, int[] deltas);

    /** The counts of these named queries start again from 0. */
    void resetQueryCount(Operation op, String[] keys);

    /** A query has reported all it has for now. */
    void reportPause(Operation op);

    /** An imported account clashes with one that exists. */
    void reportAccountConflict(Operation op, Account existing, Account newAccount);

    /** Asks the user; returns the answer. */
    AList interact(Operation op, AList request) throws InterruptedException;

    /** The number of duplicates found so far. */
    void reportDuplicateCount(Operation op, int count);
}
