package st.ata.mc.applimpl;

/**
 * The operation of a running query: passes its results and pauses to the callback.
 */
class QueryOperationImpl extends ProgressOperationImpl implements QueryListener {
    /** Operation type of a query. */
    static final int TYPE = 6;

    QueryOperationImpl(String context, Object clientData, OperationPool pool) {
        super(TYPE, context, clientData, pool);
    }

    public synchronized void updateResults(String[] added, String[] removed) {
        if (!mEnded)
            mPool.getCallback().updateQueryResults(this, added, removed);
    }

    public synchronized void reportPause(int n) {
        if (!mEnded)
            mPool.getCallback().reportPause(this);
    }
}
