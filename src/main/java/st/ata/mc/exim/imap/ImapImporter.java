/*
 * Runs one IMAP download for an account. The constructor reads connection, login, mailbox, profile
 * and deletion settings from the account AList and builds the session through getSession. run
 * records the calling thread and, if the inherited importMessages check passes, hands the deletion
 * options, the progress listener and the UID database to the session's go. cancel, usually called
 * from another thread, aborts the session and interrupts that thread, and the abort flag then
 * decides whether a session error counts as failed or cancelled.
 */
package st.ata.mc.exim.imap;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.Importer;
import st.ata.mc.exim.ImporterBase;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class ImapImporter extends ImporterBase implements Importer {

  private static final Logger LOGGER = Logger.getLogger(Logger.getLogger(ImapImporter.class.getName()).getName());

  private ImapSession mSession;
  private final boolean mDelete;
  private final int mDeleteAfter;
  private final String[] mDeleteUidList;
  private final long[] mDeletedDocidList;
  private ProtocolProgressListener mPPL;
  private UidDB mUidDB;

  /**
   * Volatile so that cancel, running on another thread, sees the thread stored by run; it stays
   * null until run starts.
   */
  private volatile Thread mThread = null;

  ImapImporter(AList accnt, UidDB uiddb, ProtocolProgressListener l) {
    super(accnt);

    String server = accnt.getString("Imap-Server");

    // Port stays 0 unless getType reports 3 for Imap-Port; the same check guards SSL and timeout,
    // whose defaults are false and 60000.
    int port = 0;
    if (accnt.getType("Imap-Port") == 3) {
      port = accnt.getInt("Imap-Port");
    }

    boolean useSSL = false;
    if (accnt.getType("Imap-SSL") == 3) {
      useSSL = accnt.getInt("Imap-SSL") > 0;
    }

    int timeout = 60000;
    if (accnt.getType("Imap-Timeout") == 3) {
      timeout = accnt.getInt("Imap-Timeout");
    }

    String imapId = accnt.getString("Imap-Id");

    String password = accnt.getString("Imap-Password");

    String mailbox = null;
    if (accnt.getType("Mailbox") == 5) {
      mailbox = accnt.getString("Mailbox");
    }

    String profile = "$P_" + accnt.getString("profile");

    mSession = getSession(server, port, useSSL, imapId, password, mailbox, timeout, profile);

    // Boolean.getBoolean reads the ProtocolTrace system property and is true only when its value
    // equals "true", ignoring case.
    final boolean ptFlag = Boolean.getBoolean("ProtocolTrace");

    mSession.setProtocolTraceFlag(ptFlag);

    // Any nonzero Imap-Delete turns deletion on; the other deletion options fall back to 0 or null
    // when their entries lack the expected type code.
    mDelete = accnt.getInt("Imap-Delete") != 0;
    mDeleteAfter = accnt.getType(ImapSession.DELETEAFTER) == 3 ? accnt.getInt(ImapSession.DELETEAFTER):0;
    mDeleteUidList = accnt.getType(ImapSession.DELETEDUIDS) == 133 ? accnt.getStringArray(ImapSession.DELETEDUIDS) : null;
    mDeletedDocidList = accnt.getType(ImapSession.DELETEDDOCIDS) == 132 ? accnt.getLongArray(ImapSession.DELETEDDOCIDS) : null;

    mUidDB = uiddb;
    mPPL = l;

  }

  /**
   * Builds one AList per row holding name, label and type; a default is added only when the fourth
   * column is non-null, and no row here sets one.
   */
  public AList[] getParameters() {
    String[][] params = {
        { "Imap-Server", "Server",  "text", null },
        { "Imap-Port", "Port",  "int", null },
        { "Imap-SSL", "Use SSL",  "int", null },
        { "Imap-Id", "Login id",  "text", null },
        { "Imap-Password", "Password",  "text", null },
        { "Imap-Delete", "Delete Y/N", "int", null }
    };
    AList[] p = new HashtableAList[params.length];
    for (int i = 0; i < p.length; ++i) {
      AList l = new HashtableAList();
      l.putString("name", params[i][0]);
      l.putString("label", params[i][1]);
      l.putString("type", params[i][2]);
      if (params[i][3] != null) {
        l.putString("default", params[i][3]);
      }
      p[i] = l;
    }
    return p;
  }

  private void runImportMessages() {
    try {

      LOGGER.info("IMAP go");

      AList downloadParams = new HashtableAList();
      downloadParams.putInt(ImapSession.DONTLEAVEONSERVER, mDelete ? 1 : 0);
      if (mDeleteUidList != null) {
        downloadParams.putStringArray(ImapSession.DELETEDUIDS, mDeleteUidList);
      }
      if (mDeletedDocidList != null) {
        downloadParams.putLongArray(ImapSession.DELETEDDOCIDS, mDeletedDocidList);
      }
      // DELETEAFTER is passed only when positive, so 0 or a negative value leaves it out.
      if (mDeleteAfter > 0) {
        downloadParams.putInt(ImapSession.DELETEAFTER, mDeleteAfter);
      }

      mSession.go(this, mPPL, downloadParams, mUidDB);
      close(true);

    } catch (ImapSessionException ex) {

      // Once cancel has aborted the session, the resulting exception is reported as a cancellation
      // instead of being logged as a failure.
      if (!mSession.isAborted()) {
        LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        mPPL.failed(ex.getMessage());
      } else {
        mPPL.cancelled();
      }

      close(true);
      return;
    }

    finally {

      close(true);

    }

  }

  public void run() {
    mThread = Thread.currentThread();
    LOGGER.info("Starting IMAP download");
    if (importMessages()) {
      runImportMessages();
    }
  }

  public void cancel() {

    LOGGER.info("Imap import cancelled");

    // Aborting before the interrupt means the session is already marked aborted when the
    // interrupted thread reaches the catch; if run has not started, only the abort happens.
    mSession.abort();

    if (mThread != null) {
      mThread.interrupt();
    }
  }

  /**
   * Protected hook for substituting the session; the constructor calls it, so an override runs
   * before any subclass fields are initialized.
   */
  protected ImapSession getSession(String server, int port, boolean useSSL, String id, String pass, String mailbox, int timeout, String profile) {
    return new ImapSession(server, port, useSSL, id, pass, mailbox, timeout, profile);
  }

}
