package st.ata.mc.appl;

import st.ata.util.AList;

/**
 * Where one long operation reports its progress. A major step names up to N variables with their
 * ranges; minor steps then give their values. done, cancelled, failed, authenticationFailed and
 * reportFatalError end the operation.
 */
public interface ProtocolProgressListener {
    /** Announces a step with varCount progress variables, their labels and ranges. */
    void reportMajorStep(String title, int varCount, String[] labels, int[] mins, int[] maxs);

    /** Announces a step with no progress variables. */
    void reportMajorStep(String text);

    /** Gives the current values of the step's variables. */
    void reportMinorStep(int[] values);

    /** Reports a problem the operation survives; values may be null. */
    void reportMinorProblem(String msg, int[] values);

    /** Asks the user and returns the answer. */
    AList interact(AList request) throws InterruptedException;

    /** The operation failed. */
    void failed(String msg);

    /** The operation failed for lack of valid credentials. */
    void authenticationFailed(String msg);

    /** The number of duplicates found so far. */
    void reportDuplicateCount(int n);

    /** The operation ended well. */
    void done();

    /** The operation was cancelled. */
    void cancelled();

    /** The operation ended with an error. */
    void reportFatalError(Throwable t);
}
