package st.ata.mc.exim;

import java.io.IOException;

import st.ata.mc.error.MailClientException;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 *
 * Base class for retrieval account session state.
 *
 */

public class StorageAccountSession {

  /**
   * Key constant String indicating whether or not messages should be removed
   * from the server.
   */
  public static String DONTLEAVEONSERVER = "DontLeaveOnServer";

  /**
   * Key constant String indicating the number of days to leave messages
   * before removing them from the server.
   */
  public static String DELETEAFTER = "DeleteAfter";

  /**
   * Key constant String for the deleted uids.
   */
  public static String DELETEDUIDS = "DeletedUids";

  /**
   * Key constant String for the deleted docids.
   */
  public static String DELETEDDOCIDS = "DeletedDocids";

  private boolean mPTFlag = false;

  /**
   * Creates a new <code>StorageAccountSession</code> instance.
   */
  protected StorageAccountSession() {
  }

  /**
   * Determines if the specified message is older than the currently defined
   *  number of days to keep messages.
   * @param dontLeaveOnServer <code>boolean</code> whether or not messages
   *  should be deleted from the server.
   * @param deleteAfter <code>int</code> the number of days to keep messages
   *  on the server before deleting them.
   * @param account <code>String</code> the unique account identifier.
   * @param uid <code>String</code> the unique identifier for the message.
   * @param uidDB <code>UidDB</code> the UID database.
   * @return boolean True if the message was received more than deleteAfter
   *  days ago.  If dontLeaveOnServer is false return true unconditionally;
   *  if deleteAfter is zero return false.
   */
  protected boolean isMessageOlderThanDeleteAfter(boolean dontLeaveOnServer,
    int deleteAfter, String account, String uid, UidDB uidDB)
  {
    if (!dontLeaveOnServer) // do nothing special for default case
      return true;

    // check if deleteAfter size is zero
    if (deleteAfter == 0)
      return false;

    // check if message was received more than deleteAfter days ago
    long theresholdDocID = 
    	System.getProperty("TimeOutInMinutes") == null
            ? System.currentTimeMillis()-(deleteAfter*24L*60*60*1000L)
            : System.currentTimeMillis()-(deleteAfter*60L*1000L);

    long docID = uidDB.getDocid(account, uid);
    return docID != Long.MIN_VALUE && docID < theresholdDocID;
  }

  /**
   * Removes the spoecified uids and tags the given docids as
   *  ready to be deleted.
   * @param delayedRequestQueue a delayed request queue for the account.
   * @param account the account identifier.
   * @param uids uids to be removed.
   * @param docids docids to be deleted.
   */
  protected void removeUidsUntagDocids(ImporterBase delayedRequestQueue,
    String account, String[] uids, long[] docids)
  {
    AList remove = new HashtableAList();
    remove.putInt("command", 1);
    remove.putString("action", "remove");
    remove.putString("account", account);

    if (uids != null)
      remove.putStringArray("uids", uids);
    if (docids != null)
      remove.putLongArray("docids", docids);
    try {
      delayedRequestQueue.addToQueue(remove);
    } catch (IOException cause) {
      throw new MailClientException(0, cause);
    }
  }

  /**
   * Sets the <tt>protocolTraceFlag</tt> associated with this session.
   */
  public void setProtocolTraceFlag(boolean newMode) {
    mPTFlag = newMode;
  }

  /**
   * Gets the <tt>protocolTraceFlag</tt> associated with this session.
   */
  public boolean getProtocolTraceFlag() {
    return mPTFlag;
  }

};
