/*
 * Downloads mail from one POP3 or IMAP account as a killable task and feeds new messages to a
 * consumer thread through a BloombaItemQueue. The constructor reads connection and deletion
 * settings from the account AList; create also registers the instance as the queue's listener, so
 * the consumer's itemProcessed calls record which messages were stored. doAction connects,
 * classifies messages, downloads, waits on the queue for the consumer, deletes marked messages on
 * the server and, only after the session ends without reset, clears the deleteFromServer tag on
 * the matching documents.
 */
package st.ata.mc.applimpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.StorageProtocol;
import st.ata.mc.exim.StorageProtocolManager;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.KT;

public class Download extends KillableRunnable implements BloombaItemQueueListener {
    private static final Logger LOGGER = Logger.getLogger(Download.class.getName());
    public static String DONTLEAVEONSERVER = "DontLeaveOnServer";

    public static String DELETEAFTER = "DeleteAfter";

    /**
     * DeletedUids and DeletedDocids are parallel lists that getDeletedMap pairs by index.
     */
    public static String DELETEDUIDS = "DeletedUids";
    public static String DELETEDDOCIDS = "DeletedDocids";

    private final Repository mRepository;
    private StorageProtocol mProtocol;
    private BloombaItemQueue mQueue;
    private ArrayList mProcessedMLE;
    private String mServer;
    private String mUsername;
    private String mPassword;
    private String mMailbox;
    private String mProfile;
    private String mProtocolName;
    private String[] mDeleteUidList;
    private boolean mUseSSL;
    private boolean mLeaveOnServer;
    /**
     * Cutoff compared with the docids of messages already downloaded; Long.MIN_VALUE when
     * DeleteAfter is absent, so no docid is below it.
     */
    private long mDeleteAfter;
    private long[] mDeletedDocidList;
    private int mPort;
    private int mTimeout;
    private UidDB mUidDB;
    private AList mAccount;


    public static Download create(AList account, BloombaItemQueue queue, Repository repository, KillableCoordinator coordinator) {
        Download download = new Download(account, queue, repository, coordinator);
        // The queue holds one listener, so this replaces any earlier one.
        queue.setListener(download);

        return download;
    }

/**
 * Creates a download task for the given account and reads
 * the account parameters.
 */
    public Download(AList account, BloombaItemQueue queue, Repository repository,
		    KillableCoordinator coordinator) {
	super(coordinator);
	mAccount = account;
        mQueue = queue;
        mRepository = repository;
        mUidDB = mRepository.getUidDb();
        mProcessedMLE = new ArrayList();
        extractParam();
    }

/**
 * Sets up the parameter list for downloading the messages
 */

    private void extractParam() {
        mProtocolName = mAccount.getString("name");
        // Only pop3 and imap, in any letter case, set the connection fields; any other name leaves
        // them at their defaults. Each optional setting is read only when its type code is 3 or 5,
        // else a default such as port 0 or a 60000 timeout applies.
        if (mProtocolName.equalsIgnoreCase("pop3")) {
	    mServer = mAccount.getString("Pop3-Server");
	    mPort = (mAccount.getType("Pop3-Port") == 3) ? mAccount.getInt("Pop3-Port") : 0;
	    mUseSSL = (mAccount.getType("Pop3-SSL") == 3) ? mAccount.getInt("Pop3-SSL") > 0 : false;
	    mTimeout = (mAccount.getType("Pop3-Timeout") == 3) ? mAccount.getInt("Pop3-Timeout") : 60000;
	    mUsername = mAccount.getString("Pop3-Id");
	    mPassword = mAccount.getString("Pop3-Password");
	    mMailbox = (mAccount.getType("Mailbox") == 5) ? mAccount.getString("Mailbox") : null;
	    mProfile = "$P_" + mAccount.getString("profile");
	    // Messages stay on the server when the Delete setting is 0.
	    mLeaveOnServer = (mAccount.getInt("Pop3-Delete") == 0);
        } else if (mProtocolName.equalsIgnoreCase("imap")) {
	    mServer = mAccount.getString("Imap-Server");
	    mPort = (mAccount.getType("Imap-Port") == 3) ? mAccount.getInt("Imap-Port") : 0;
	    mUseSSL = (mAccount.getType("Imap-SSL") == 3) ? mAccount.getInt("Imap-SSL") > 0 : false;
	    mTimeout = (mAccount.getType("Imap-Timeout") == 3) ? mAccount.getInt("Imap-Timeout") : 60000;
	    mUsername = mAccount.getString("Imap-Id");
	    mPassword = mAccount.getString("Imap-Password");
	    mMailbox = (mAccount.getType("Mailbox") == 5) ? mAccount.getString("Mailbox") : null;
	    mProfile = "$P_" + mAccount.getString("profile");
	    mLeaveOnServer = (mAccount.getInt("Imap-Delete") == 0);
        }

        // DeleteAfter counts days, or minutes when the TimeOutInMinutes system property is true,
        // and becomes an absolute time in milliseconds. For 7 days the cutoff is now minus
        // 7*1000*60*60*24 = 604800000 ms; with minutes it is now minus 420000 ms. The cast to long
        // comes before the multiplication because 30 days is 2592000000 ms, past the int range.
        mDeleteAfter = (mAccount.getType(DELETEAFTER) == 3) ?
            ((java.lang.Boolean.getBoolean("TimeOutInMinutes")) ?
             (System.currentTimeMillis() - ((long) mAccount.getInt(DELETEAFTER) * 1000 * 60)):
             (System.currentTimeMillis() - ((long) mAccount.getInt(DELETEAFTER)* 1000 * 60 * 60 * 24))) : Long.MIN_VALUE;
        mDeleteUidList = (mAccount.getType(DELETEDUIDS) == 133) ? mAccount.getStringArray(DELETEDUIDS) : null;
        mDeletedDocidList = (mAccount.getType(DELETEDDOCIDS) == 132) ? mAccount.getLongArray(DELETEDDOCIDS) : null;
    }

    public void itemProcessed(BloombaItem item, int status) {
        // Skipped items are not recorded, so the processed-message pass does not mark them for
        // server deletion.
        if(status == BloombaItemQueueListener.STATUS_NEW || status == BloombaItemQueueListener.STATUS_DUP)
            mProcessedMLE.add(((MLEBloombaItem)item).mMLE);
    }

    /**
     * Periodically checks to see if the operation has to be aborted.
     * Connects to the server and authenticates.  Gets the list of
     * messages from the server.  For each message, checks if the message
     * is already present (by checking it's UID in the UidDB).  If
     * the message doesn't exist, then downloads the message and
     * enqueues it in BloombaItemQueue.  Waits for the  enqueued items to
     * get processed.  Unless messages are left on the server, marks the
     * processed messages for deletion.  Deletes the marked messages from
     * the server (already present messages are also marked according to
     * the DeleteAfter and DeletedUids parameters), closes the session
     * and updates the tags of the deleted documents.
     */

    protected void doAction() throws KT.KillPendingException {
	mProtocol = StorageProtocolManager.create(mProtocolName, mCoordinator);
	// Stays true until every step has finished, so any earlier exit or kill ends the session with
	// reset.
	boolean reset = true;
        boolean isConnected = false;
	final int SKIPFLAG = 1;
        final int DELFLAG = 2;
	ArrayList deletedItems = new ArrayList();
        Map deletedMap = getDeletedMap();
	KT kt = KT.currentKTThread();
	StorageProtocol.MessageListElement me;

	try {
            mCoordinator.notifyMajorStep("Connecting");
            mProtocol.connect(mServer, mPort, mUseSSL, mTimeout);
            isConnected = true;
	    LOGGER.info("Connected");
            mCoordinator.notifyMajorStep("Connected");

	    KT.checkKillPending(kt);

            mCoordinator.notifyMajorStep("Authenticating");

	    Object ar = mProtocol.authenticate(mUsername, mPassword, mMailbox);

            // A non-null authentication result is handed to the coordinator as abort code 1.
            if (ar != null) {
		final int en = 1;
		mCoordinator.signalOperationAbort(en, ar);
	    }

	    // The mailbox name is taken back from the protocol after login, since UidDB lookups and
	    // new items use it.
	    mMailbox = mProtocol.getMailBox();
	    LOGGER.info("Authenticated");
            mCoordinator.notifyMajorStep("Authenticated");

	    KT.checkKillPending(kt);

            StorageProtocol.MessageListElement[] mles = mProtocol.getMessageList();
	    int totalBytes = 0;

	    if (mles.length > 0)
		Arrays.sort(mles);

	    KT.checkKillPending(kt);

	    int msgCount = 0, dupCount = 0;

	    // First pass: messages whose UID is already in UidDB get SKIPFLAG, plus DELFLAG when
	    // messages are not left on the server, their UID is in the deleted map, or their docid is
	    // below the DeleteAfter cutoff. Only the others count toward the byte and message totals
	    // for progress.
	    for (int i = 0; i < mles.length; i++) {
		me = mles[i];

		KT.checkKillPending(kt);

		if (mUidDB.isPresent(mMailbox, me.uid)) {
		    if (LOGGER.isLoggable(Level.FINER))
			LOGGER.finer("Document already present: (" + me.seqNo + ", " + mMailbox + ", " + me.uid + ")");
		    me.docid = mUidDB.getDocid(mMailbox, me.uid);
                    dupCount++;
                    me.extensionFlag |= SKIPFLAG;

                    if (!mLeaveOnServer || deletedMap.get(me.uid) != null || me.docid < mDeleteAfter)
                        me.extensionFlag |= DELFLAG;
                } else {
		    msgCount++;
                    totalBytes += me.size;
		}
            }


            if (msgCount > 0)
                mCoordinator.notifyMajorStep("Downloading", 2,
                                             new String[] {"Byte", "Message"},
                                             new int[] {0, 0},
                                             new int[] {totalBytes, msgCount});


	    // Second pass: only messages without SKIPFLAG are fetched and queued; enqueue may block
	    // while the consumer catches up.
	    for (int i = 0; i < mles.length; i++) {
		me = mles[i];

		KT.checkKillPending(kt);


		if ((me.extensionFlag & SKIPFLAG) == 0) {
		    try {
			Item messageItem = mProtocol.getMessage(me);
			BloombaItem bloombaItem = new MLEBloombaItem(messageItem.contenttype,
								     mMailbox,
								     me.uid,
								     messageItem,
								     me,
								     mProfile);
			mQueue.enqueue(bloombaItem);
		    } catch (StorageProtocol.MinorProtocolException mpe) {
			// The message is skipped; it is not marked for deletion
			// and stays on the server.
		    }
		}
	    }

	    KT.checkKillPending(kt);

	    // Blocks until the consumer calls done, so mProcessedMLE is complete and nothing is
	    // deleted from the server before it has been stored.
	    mQueue.waitForDone();

	    // Messages the consumer stored as new or duplicate are marked for deletion here.
	    if (!mLeaveOnServer) {
		Iterator it = mProcessedMLE.iterator();

		while (it.hasNext()) {
		    me = (StorageProtocol.MessageListElement) it.next();

		    KT.checkKillPending(kt);

		    me.extensionFlag |= DELFLAG;

		}
	    }

	    // Each marked message is deleted and remembered for the tag update.
	    for (int i = 0; i < mles.length; i++) {
		me = mles[i];

		KT.checkKillPending(kt);

		if ((me.extensionFlag & DELFLAG) != 0) {
		    mProtocol.deleteMessage(me);
		    deletedItems.add(me);
		}
	    }

	    KT.checkKillPending(kt);

	    reset = false;
	} catch (StorageProtocol.FatalProtocolException fpe) {
            // A fatal protocol error ends the connection, so the finally block skips endSession
            // and the tag update; the notification goes to the coordinator as abort code 0.
            isConnected = false;
	    final int en = 0;
	    mCoordinator.signalOperationAbort(en, fpe.notification);
        } finally {
            // Also runs on a kill; the session then ends with reset, so the server keeps the
            // messages deleted before it and their tags stay.
            if (isConnected) {
                mProtocol.endSession(reset);
                if (!reset)
                    updateUidLists(mMailbox, deletedItems, deletedMap);
            }
	}
    }

    /**
     * Maps each DeletedUids entry to the Long at the same index in DeletedDocids. The map is empty
     * when either list is missing.
     */
    private Map getDeletedMap() {
        // Lists of different lengths fail this assertion when assertions are enabled.
        assert((mDeleteUidList == null || mDeletedDocidList == null) ||
               mDeleteUidList.length == mDeletedDocidList.length);

        Map deletedMap = new HashMap();

        // For uids {"a", "b"} and docids {5, 9} the map holds a to 5 and b to 9.
        for(int i = 0; mDeleteUidList != null && mDeletedDocidList != null && i < mDeleteUidList.length; i++)
            deletedMap.put(mDeleteUidList[i], new Long(mDeletedDocidList[i]));

        return deletedMap;
    }

/**
 * Removes the deleteFromServer tag from the documents whose messages
 * were deleted from the server and are listed in the deleted map.
 */

    void updateUidLists(String mailbox, ArrayList mes, Map deletedMap) throws KT.KillPendingException {
	if (mes == null || mes.size() <= 0) return;

        int i = 0;
        ArrayList docids = new ArrayList();

        Iterator it = mes.iterator();
        while(it.hasNext()) {
            StorageProtocol.MessageListElement me = (StorageProtocol.MessageListElement)it.next();
            // Only deleted messages whose UID appears in the deleted map contribute a docid; the
            // others have no tag to clear.
            Object docidObj = deletedMap.get(me.uid);

            if(null != docidObj)
                docids.add(docidObj);
        }

        Object[] obj = docids.toArray(new Object[docids.size()]);
        long[] docidList = new long[obj.length];

        // Each value is a Long, so the string round trip turns Long 42 into 42.
        for(i=0; i < obj.length; i++)
            docidList[i] = Long.parseLong(String.valueOf(obj[i]));


	// Clear the deleteFromServer tag on these documents
	if (docidList.length > 0) {
	    // The tag removal runs in its own CHANGETAGS transaction, and only when at least one docid
	    // matched.
	    mRepository.beginTransaction(TransactionData.CHANGETAGS);
	    mRepository.removeTag(docidList, "deleteFromServer");
	    mRepository.commit();
	}
    }

    /**
     * Each stored item gets the account's profile tag, $P_work for profile work, and no tag is
     * removed.
     */
    public TagStrategy getTagStrategy() {
	TagStrategy tagStrategy
	    = new TagStrategy() {
		    public String[] tagsForAddition(BloombaItem item, DocPlusPlus doc) {
			return new String[] {mProfile};
		    }
		    public String[] tagsForRemoval(BloombaItem item, DocPlusPlus doc) {
			return new String[0];
		    }
		};

	return tagStrategy;
    }

    /**
     * A finish counts as clean only when the repository has no open transaction.
     */
    protected boolean cleanFinish() {
        return mRepository.getTransactionMode() == TransactionData.NOTRANSACTION;
    }


    /**
     * Carries the message list element with the queued item so itemProcessed can recover it; the
     * UID comes from that element.
     */
    private class MLEBloombaItem extends BloombaItem {
        public final StorageProtocol.MessageListElement mMLE;
        public final String mProfile;

        public MLEBloombaItem(String doctype, String source, String uid,
                              Item item, StorageProtocol.MessageListElement mle,
                              String profile) {
            super(doctype, source, uid, item, new HashMap());
            mMLE = mle;
            mProfile = profile;
        }

        public String getUid() { return mMLE.uid; }
        public String getProfile() { return mProfile; }
    }

}
