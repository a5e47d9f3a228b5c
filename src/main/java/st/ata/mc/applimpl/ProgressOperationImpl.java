/*
 * Relays progress from a protocol to the operation pool's callback and keeps the latest status
 * text for getStatusDetails. Each report method logs first, then takes this object's lock and
 * forwards only while mEnded is false. failed and authenticationFailed notify mCallback, remove
 * the operation from the pool and set mEnded, so reports that arrive later are dropped. Because
 * the check and the forward share one lock, no report reaches the callback after a concurrent
 * failure has ended the operation.
 */
package st.ata.mc.applimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * Operation that forwards protocol progress reports, problems and user
 * interaction requests to the pool's callback.
 * <p>
 * On failure it removes itself from the pool and ignores any further reports.
 */
class ProgressOperationImpl extends AbstractOperation
	implements ProtocolProgressListener {

	private int mPercentCompleted = 0;
	/**
	 * Holds the last title, problem text, failure text or duplicate-count message; it starts empty
	 * rather than null.
	 */
	private String mStatusMessage = "";

	/** Constructor. */
	ProgressOperationImpl(int opType, String context,
				Object clientData, OperationPool pool) {
		super(opType, context, clientData, pool);
	}

	public int getPercentCompleted() {
		return mPercentCompleted;
	}

	public AList getStatusDetails() {
		// The base class fills a fresh map, and the current status text is added on top under
		// "statusMessage".
		AList details = super.getStatusDetails(new HashtableAList());
		details.putString("statusMessage", mStatusMessage);
		return details;
	}

	public void reportMajorStep(String title,
				    int numVariablesReported,
				    String[] variableLabels,
				    int[] minValues,
				    int[] maxValues) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("Operation " + getContext()
				     + " major step: " + title);
		}
		synchronized(this) {
			if (!mEnded) {
				// The status is set before the callback runs, so a callback that reads
				// getStatusDetails already sees the new title.
				mStatusMessage = title;
				mPool.getCallback().reportMajorStep(this,title,
					variableLabels,minValues,maxValues);
			}
		}
	}

	public void reportMajorStep(String statusMessage) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("Operation " + getContext()
				     + " major step: " + statusMessage);
		}
		synchronized(this) {
			if (!mEnded) {
				mStatusMessage = statusMessage;
				mPool.getCallback().reportMajorStep(this,
								    statusMessage);
			}
		}
	}

	public void reportMinorStep(int[] variableValues) {
		synchronized(this) {
			// Minor steps only pass values through; they never change the status message and are
			// not logged.
			if (!mEnded) {
				mPool.getCallback().reportMinorStep(this,
								    variableValues);
			}
		}
	}

	public void reportMinorProblem(String statusMessage,
				       int[] variableValues) {
		if (LOGGER.isLoggable(Level.INFO)) {
			LOGGER.info("Operation " + getContext()
				     + " minor problem: " + statusMessage);
		}
		synchronized(this) {
			if (!mEnded) {
				mStatusMessage = statusMessage;
				mPool.getCallback().reportMinorError(this,
								     statusMessage);
			}
		}
	}

	public AList interact(AList messageToUser) throws InterruptedException {
		if (LOGGER.isLoggable(Level.INFO)) {
			LOGGER.info("Operation " + getContext()
				     + " interact: " + messageToUser);
		}
		synchronized(this) {
			if (!mEnded) {
				return mPool.getCallback().interact(this,
							messageToUser);
			}
		}

		// Once ended, the request is echoed back unchanged and the callback is never consulted.
		return messageToUser;
	}

	public void failed(String statusMessage) {
		if (LOGGER.isLoggable(Level.INFO)) {
			LOGGER.info("Operation " + getContext()
				     + " failed: " + statusMessage);
		}
		synchronized(this) {
			if (!mEnded) {
				mStatusMessage = statusMessage;
				// Notify, leave the pool, then mark ended, all under the lock, so concurrent
				// reports wait and then see the ended state.
				mCallback.failed(this,statusMessage);
				mPool.remove(this);

				// After this, every report method and any repeated failure call do nothing, so
				// this failure is delivered once.
				mEnded = true;
			}
		}
	}

	public void authenticationFailed(String statusMessage) {
		if (LOGGER.isLoggable(Level.INFO)) {
			LOGGER.info("Operation " + getContext()
				     + " failed to authenticate: " + statusMessage);
		}
		synchronized(this) {
			if (!mEnded) {
				// Only the stored status gets the prefix; the callback receives the plain message.
				mStatusMessage = "Authentication failed:" + statusMessage;
				mCallback.authenticationFailed(this,statusMessage);
				mPool.remove(this);

				mEnded = true;
			}
		}
	}

	public void reportDuplicateCount(int numDuplicatesFound) {
		synchronized(this) {
			if (!mEnded) {
				// For example, 3 becomes "Found 3 duplicates".
				mStatusMessage = "Found "
			  		+ numDuplicatesFound + " duplicates";
				mPool.getCallback().reportDuplicateCount(this,numDuplicatesFound);
			}
		}
	}

	private static Logger LOGGER = Logger.getLogger(
		ProgressOperationImpl.class.getName()
	);
}
