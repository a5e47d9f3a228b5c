package st.ata.mc.applimpl;

/**
 * The operation of a query counter: passes count changes to the callback set when it started.
 */
class QueryCounterOperation extends ProgressOperationImpl {
    /** Operation type of a query counter. */
    static final int TYPE = 7;

    QueryCounterOperation(String context, Object clientData, OperationPool pool) {
        super(TYPE, context, clientData, pool);
    }

    /** The hit count of keys[i] changed by deltas[i]. */
    synchronized void reportQueryCount(String[] keys, int[] deltas) {
        if (!mEnded)
            mCallback.reportQueryCount(this, keys, deltas);
    }

    /** The counts of keys start again from 0. */
    synchronized void resetQueryCount(String[] keys) {
        if (!mEnded)
            mCallback.resetQueryCount(this, keys);
    }
}
