/*
 * Reads items from a file-based store by chaining per-folder message iterators, an optional card
 * iterator and an empty event source into one ClosableIterator. getItems first makes sure the
 * inherited folder list is loaded, then builds the combined iterator and records it weakly so that
 * close() can shut any iterator callers still hold. Subclasses supply the accounts, the folders,
 * the card iterator and the per-folder mailbox iterator that MessageIterator walks.
 */
package st.ata.mc.exim;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;

public abstract class FilesystemDatastoreReader extends BasicDatastoreReader {
	public static int MAX_MSG_SZ = 50000000;
	private static final String NOTIFY_NAME = "FilesystemDatastoreReader";
	private final List mExtantIterators = new LinkedList();

	protected FilesystemDatastoreReader(OpNotifier coordinator, Logger logger) {
		super(coordinator, logger);
	}

	protected abstract void obtainAccounts();

	protected abstract void obtainMessageFolders();

	public ClosableIterator getItems(boolean messages, boolean cards, boolean events)
			throws DatastoreReader.FatalReaderException {
		ensureMessageFolders();

		ClosableIterator m = messages ? new MessageIterator() : new EmptyIterator();
		ClosableIterator c = cards ? createCardIterator() : new EmptyIterator();
		// Events are empty whichever flag is passed.
		ClosableIterator e = events ? new EmptyIterator() : new EmptyIterator();

		ItemIterator ret = new ItemIterator(m, c, e);
		addClosable(ret);
		return ret;
	}
	
	protected abstract ClosableIterator createCardIterator();
	
	protected abstract ClosableIterator createMboxMessageIterator(NetscapeLikeMessageFolder folder);

	/**
	 * Look-ahead iterator: the next message is fetched in advance, so hasNext only checks the
	 * cached value.
	 */
	private class MessageIterator implements ClosableIterator {
		private int mCur = 0;
		private ClosableIterator mCurMbox = null;
		private Item mNextResult = null;

		public MessageIterator() {
			mNextResult = internalNext();
		}

		/**
		 * The limits are local, so they reset on each call: up to 5 bad reads from one mailbox
		 * before moving on, 10 folders that fail to open, and 50000 folders tried. Hitting a limit
		 * ends the iteration with null. The folder index advances before opening, so a failing
		 * folder is skipped, not retried.
		 */
		private Item internalNext() {
			final int MAX_FAILS_PER_BOX = 5;
			final int MAX_BOX_FAILS = 10;
			final int MAX_BOXES = 50000;

			int failsThisBox = 0;
			int numBoxFails = 0;
			int numBoxes = 0;

			if (null == mMessageFolders) {
				mNotifier.notifyMajorProblem(0, NOTIFY_NAME + "/messages",
						"Message folders not initialized");
				return null;
			}

			for (; numBoxFails < MAX_BOX_FAILS && numBoxes < MAX_BOXES
					&& (mCur < mMessageFolders.length || null != mCurMbox);) {
				// When mCurMbox is null (as on the first call), exhausted, or has failed 5 times,
				// the else branch closes it and opens the next folder.
				if (failsThisBox < MAX_FAILS_PER_BOX && null != mCurMbox && mCurMbox.hasNext()) {
					try {
						final Object item = mCurMbox.next();
						if (item instanceof Item)
							return (Item) item;
						mNotifier.notifyMinorProblem(0, NOTIFY_NAME + "/next-message",
								"next message was not Item");
						++failsThisBox;
					} catch (RuntimeException t) {
						mNotifier.notifyMinorProblem(0, NOTIFY_NAME + "/next-message",
								"error getting next message", t);
						++failsThisBox;
					}
				} else {
					if (null != mCurMbox) {
						mCurMbox.close();
						mCurMbox = null;
					}

					for (; mCur < mMessageFolders.length && numBoxFails < MAX_BOX_FAILS
							&& numBoxes < MAX_BOXES && null == mCurMbox;) {
						try {
							// A folder that is not a NetscapeLikeMessageFolder throws
							// ClassCastException here and counts as a box failure.
							final NetscapeLikeMessageFolder mf = (NetscapeLikeMessageFolder) mMessageFolders[mCur++];
							mCurMbox = createMboxMessageIterator(mf);
						} catch (RuntimeException t) {
							mNotifier.notifyMinorProblem(0, NOTIFY_NAME + "/next-message",
									"error getting next message", t);
							++numBoxFails;
						}
						++numBoxes;
					}

					failsThisBox = 0;
				}
			}

			return null;
		}

		public boolean hasNext() {
			return null != mNextResult;
		}

		public synchronized Object next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			final Object result = mNextResult;
			// Cleared first so that if internalNext throws, hasNext reports false instead of
			// returning the same item again.
			mNextResult = null;
			mNextResult = internalNext();
			return result;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public void close() {
			if (null != mCurMbox) {
				mCurMbox.close();

			}
		}
	}

	protected void addClosable(final ClosableIterator ci) {
		// Weak references let unused iterators be garbage-collected instead of this list keeping
		// them alive.
		mExtantIterators.add(new WeakReference(ci));
	}

	private static class ItemIterator implements ClosableIterator {
		ClosableIterator mMessages;
		ClosableIterator mCards;
		ClosableIterator mEvents;

		public ItemIterator(ClosableIterator m, ClosableIterator c, ClosableIterator e) {
			mMessages = m;
			mCards = c;
			mEvents = e;
		}

		public boolean hasNext() {
			return mMessages.hasNext() || mCards.hasNext() || mEvents.hasNext();
		}

		/**
		 * Drains events first, then cards, then messages.
		 */
		public Object next() {
			if (mEvents.hasNext())
				return mEvents.next();
			else if (mCards.hasNext())
				return mCards.next();
			else
				return mMessages.next();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public void close() {
			mCards.close();
			mEvents.close();
			mMessages.close();
		}
	}

	/**
	 * Closes every recorded iterator that is still reachable, then empties the list so that a
	 * second call does nothing.
	 */
	public synchronized void close() {
		if (mExtantIterators.size() > 0) {
			final ListIterator iter = mExtantIterators.listIterator();
			while (iter.hasNext()) {
				final ClosableIterator ii = (ClosableIterator) ((WeakReference) iter.next()).get();
				if (null != ii) {
					ii.close();
				}
			}
			mExtantIterators.clear();
		}
		return;
	}
}
