package st.ata.mc.applimpl;

import st.ata.mc.appl.ProtocolProgressListener;

/**
 * Where a QueryRunner sends the changes to its results.
 */
interface QueryListener extends ProtocolProgressListener {
    /** Docids that came into and went out of the results. */
    void updateResults(String[] added, String[] removed);

    /** All results so far were sent; n is unused (-1). */
    void reportPause(int n);
}
