/*
 * Hands BloombaItems from a producer thread to a consumer thread through a bounded list. The
 * producer calls enqueue and finally waitForDone; the consumer loops on dequeue until it returns
 * null, reports each item through itemProcessed, then calls done. Every wait goes through
 * KT.killableWait with a 60-second timeout inside a loop, so a kill request can end it with
 * KillPendingException.
 */
package st.ata.mc.applimpl;

import java.util.LinkedList;
import java.util.List;

import st.ata.util.KT;

public class BloombaItemQueue {
    private final int MAX_QUEUE_SIZE = 20;
    private final List mQueue = new LinkedList();
    private final int QUEUE_TIMEOUT_MSEC = 60000; //60 seconds
    private BloombaItemQueueListener mListener;
    private final Object mDoneLock = new Object();
    private final int DONE_LOCK_TIMEOUT_MSEC = 60000; //60 seconds
    private boolean mProducerDone = false;
    private boolean mConsumerDone = false;

    public void setListener(BloombaItemQueueListener listener) {
        assert(listener != null);
        mListener = listener;
    }

    public void enqueue(BloombaItem item) throws KT.KillPendingException {
        synchronized(mQueue) {
            mQueue.add(item);

            // Adding the first item wakes consumers waiting in dequeue; past 20 items the producer
            // blocks until a dequeue sees the list over the limit and notifies.
            if(mQueue.size() != 1) {
               while(mQueue.size() > MAX_QUEUE_SIZE)
                  KT.killableWait(mQueue, QUEUE_TIMEOUT_MSEC);
            }
            else {
                mQueue.notifyAll();
            }
        }
    }

    public BloombaItem dequeue() throws KT.KillPendingException {
	synchronized(mQueue) {
            while(mQueue.size() == 0 && !mProducerDone)
                KT.killableWait(mQueue, QUEUE_TIMEOUT_MSEC);

            int size = mQueue.size();
	    if(size == 0) //empty. means mProducerDone
		return null;
            if(size > MAX_QUEUE_SIZE)
                mQueue.notifyAll();

	    return (BloombaItem) mQueue.remove(0);
	}
    }

    public void itemProcessed(BloombaItem item, int status) {
	if(mListener != null)
            mListener.itemProcessed(item, status);
    }

    public void done() {
	assert(!mConsumerDone);

	synchronized (mDoneLock) {
	    mConsumerDone = true;
	    mDoneLock.notifyAll();
        }
    }

    public void waitForDone() throws KT.KillPendingException {
	synchronized (mDoneLock) {
            // Marking the producer done before waking dequeue lets consumers drain the list and
            // then get null; locks are taken as mDoneLock, then mQueue.
            mProducerDone = true;
	    synchronized(mQueue) {
		mQueue.notifyAll(); //if any object is waiting in dequeue
            }

            while(!mConsumerDone)
                KT.killableWait(mDoneLock, DONE_LOCK_TIMEOUT_MSEC);
        }
    }
}
