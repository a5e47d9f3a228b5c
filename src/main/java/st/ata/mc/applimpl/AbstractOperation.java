package st.ata.mc.applimpl;

import st.ata.mc.appl.Callback;
import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.Operation;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;

/**
 * An operation registered in a pool. It ends once, with done, cancelled or reportFatalError (or
 * a subclass's failed): the callback is told, the operation leaves the pool, and later reports
 * are dropped. mEnded is guarded by this.
 */
abstract class AbstractOperation implements Operation {
    private final int mType;
    private final String mContext;
    private final Object mClientData;
    protected OperationPool mPool;
    protected boolean mEnded = false;
    /**
     * The callback set when the operation was made. A live query or counter keeps reporting to it,
     * so a later setCallback does not get the results of queries started before it.
     */
    protected final Callback mCallback;
    private CancelListener mCancelListener;

    AbstractOperation(int type, String context, Object clientData, OperationPool pool) {
        mType = type;
        mContext = context;
        mClientData = clientData;
        mPool = pool;
        mCallback = pool.getCallback();
    }

    public int getType() {
        return mType;
    }

    public String getContext() {
        return mContext;
    }

    public Object getClientData() {
        return mClientData;
    }

    /** The task that cancel() stops. */
    public synchronized void setCancelListener(CancelListener cl) {
        mCancelListener = cl;
    }

    /**
     * Asks the task to stop; it reports cancelled itself. Without a task the operation ends
     * cancelled at once.
     */
    public void cancel() {
        CancelListener cl;
        synchronized (this) {
            if (mEnded)
                return;
            cl = mCancelListener;
        }
        if (cl != null)
            cl.cancel();
        else
            cancelled();
    }

    /** The operation ended well. */
    public synchronized void done() {
        if (!mEnded) {
            mCallback.done(this);
            end();
        }
    }

    /** The operation was cancelled. */
    public synchronized void cancelled() {
        if (!mEnded) {
            mCallback.cancelled(this);
            end();
        }
    }

    /** The operation ended with an error. */
    public synchronized void reportFatalError(Throwable t) {
        if (!mEnded) {
            MailClientException mce = t instanceof MailClientException ? (MailClientException) t
                : new MailClientException(0, t);
            mCallback.error(this, mce);
            end();
        }
    }

    private void end() {
        mPool.remove(this);
        mEnded = true;
    }

    /** Puts type, context and whether it ended into details, and returns it. */
    protected AList getStatusDetails(AList details) {
        details.putInt("type", mType);
        if (mContext != null)
            details.putString("context", mContext);
        details.putInt("ended", mEnded ? 1 : 0);
        return details;
    }
}
