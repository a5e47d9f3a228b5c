package st.ata.mc.applimpl;

/**
 * The operation of a running query: passes its results and pauses to the callback set when it
 * started.
 */
class QueryOperationImpl extends ProgressOperationImpl implements QueryListener {
    /** Operation type of a query. */
    static final int TYPE = 6;

    QueryOperationImpl(String context, Object clientData, OperationPool pool) {
        super(TYPE, context, clientData, pool);
    }

    public synchronized void updateResults(String[] added, String[] removed) {
        if (!mEnded)
            mCallback.updateQueryResults(this, added, removed);
    }

    public synchronized void reportPause(int n) {
        if (!mEnded)
            mCallback.reportPause(this);
    }
}
