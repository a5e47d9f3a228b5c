package st.ata.mc.applimpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import st.ata.mc.appl.Account;
import st.ata.mc.appl.Callback;
import st.ata.mc.appl.Operation;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;

/**
 * The live operations of an application, each with the store that owns it (or none), and the
 * callback they report to. Thread safe.
 */
class OperationPool {
    /** Operation to owning store; the value is NO_OWNER for operations without one. */
    private final Map mOps = new LinkedHashMap();
    private static final Object NO_OWNER = new Object();
    private Callback mCallback = NULL_CALLBACK;

    /** Registers an operation no store owns (check, rebuild). */
    void add(AbstractOperation op) {
        add(op, null);
    }

    /** Registers an operation of owner and tells the callback. */
    void add(AbstractOperation op, DocumentStoreImpl owner) {
        synchronized (this) {
            mOps.put(op, owner == null ? NO_OWNER : owner);
        }
        getCallback().newOperation(op);
    }

    /** Drops an ended operation. */
    synchronized void remove(AbstractOperation op) {
        mOps.remove(op);
    }

    /** The operations of owner; null gives those with no owner. */
    synchronized Operation[] getAllOperations(DocumentStoreImpl owner) {
        Object key = owner == null ? NO_OWNER : owner;
        ArrayList list = new ArrayList();
        for (Object e : mOps.entrySet()) {
            Map.Entry me = (Map.Entry) e;
            if (me.getValue() == key)
                list.add(me.getKey());
        }
        return (Operation[]) list.toArray(new Operation[list.size()]);
    }

    /** Drops every operation of owner. */
    synchronized void removeAll(DocumentStoreImpl owner) {
        mOps.values().removeIf(v -> v == owner);
    }

    /** The callback; never null. */
    synchronized Callback getCallback() {
        return mCallback;
    }

    /** Sets the callback (null for none) and returns the one it replaces. */
    synchronized Callback setCallback(Callback cb) {
        Callback old = mCallback;
        mCallback = cb == null ? NULL_CALLBACK : cb;
        return old == NULL_CALLBACK ? null : old;
    }

    /** Used while no callback is set: drops every event, interact answers with the request. */
    private static final Callback NULL_CALLBACK = new Callback() {
        public void newOperation(Operation op) {}
        public void done(Operation op) {}
        public void cancelled(Operation op) {}
        public void failed(Operation op, String reason) {}
        public void authenticationFailed(Operation op, String detail) {}
        public void error(Operation op, MailClientException mce) {}
        public void reportMinorError(Operation op, String error) {}
        public void reportMajorStep(Operation op, String desc) {}
        public void reportMajorStep(Operation op, String desc, String[] u, int[] min, int[] max) {}
        public void reportMinorStep(Operation op, int[] vals) {}
        public void updateQueryResults(Operation op, String[] a, String[] r) {}
        public void reportQueryCount(Operation op, String[] keys, int[] deltas) {}
        public void resetQueryCount(Operation op, String[] keys) {}
        public void reportPause(Operation op) {}
        public void reportAccountConflict(Operation op, Account e, Account n) {}
        public AList interact(Operation op, AList request) { return request; }
        public void reportDuplicateCount(Operation op, int count) {}
    };
}
