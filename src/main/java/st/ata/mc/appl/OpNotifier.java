package st.ata.mc.appl;

/**
 * Where a datastore reader or storage protocol reports the progress and problems of one
 * operation. A problem report returns an opaque note; the caller may hand it on (for example in
 * a FatalReaderException) so the operation can later be aborted with it.
 */
public interface OpNotifier {
    /** Announces a step with no progress variables. */
    void notifyMajorStep(String text);

    /** Announces a step with varCount progress variables, their labels and ranges. */
    void notifyMajorStep(String text, int varCount, String[] labels, int[] mins, int[] maxs);

    /** Reports a problem the operation survives; type 0 is a failure, anything else an error. */
    Object notifyMinorProblem(int type, String title, String detail);

    /** As notifyMinorProblem(type, title, detail), with the cause. */
    Object notifyMinorProblem(int type, String title, String detail, Throwable th);

    /** Reports a problem that ends the operation; the note says how it ended. */
    Object notifyMajorProblem(int type, String title, String detail);

    /** As notifyMajorProblem(type, title, detail), with the cause. */
    Object notifyMajorProblem(int type, String title, String detail, Throwable th);

    /** Traces what the operation does, for the log only. */
    void notifyTrace(String title, String detail);

    /** As notifyTrace(title, detail), with a throwable. */
    void notifyTrace(String title, String detail, Throwable th);
}
