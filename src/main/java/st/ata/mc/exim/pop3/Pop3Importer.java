/*
 * Imports mail from a POP3 account. The constructor reads server, port, SSL, timeout, credentials,
 * mailbox and deletion settings from the account AList and builds a Pop3Session. run() executes on
 * the caller's thread and records that thread so cancel() can interrupt it; when importMessages()
 * returns true, it drives the session's download. Each network or runtime failure is logged,
 * turned into a message for the progress listener, and followed by close(true). cancel() may come
 * from another thread: it aborts the session, then interrupts the recorded thread under
 * mThreadLock.
 */
package st.ata.mc.exim.pop3;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.exim.Importer;
import st.ata.mc.exim.ImporterBase;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class Pop3Importer extends ImporterBase implements Importer {

  private static final Logger LOGGER;
  /**
   * True when the account's Pop3-Delete entry is nonzero; sent to the session as
   * DONTLEAVEONSERVER.
   */
  private final boolean mDelete;
  /**
   * Forwarded to the session only when positive; 0 if the entry is absent or not stored as type 3.
   */
  private final int mDeleteAfter;
  /**
   * Taken from the account only when stored with type 133 or 132 respectively, otherwise null and
   * not forwarded.
   */
  private final String mDeleteUidList[];
  private final long mDeletedDocidList[];
  private final Pop3Session mSession;
  private final ProtocolProgressListener mPPL;
  private final UidDB mUidDB;
  /**
   * 995 with SSL, 110 without; failure messages show the port only when the session's port differs
   * from this value.
   */
  public final int DEFAULT_POP_PORT_NUMBER;
  /**
   * Set only while run() executes, so cancel() knows which thread to interrupt.
   */
  private volatile Thread mThread;
  private final Object mThreadLock = new Object();
  
  static {
	LOGGER = Logger.getLogger(Pop3Importer.class.getName());
  }
  

	Pop3Importer(final AList accnt, final UidDB uiddb,
				 final ProtocolProgressListener l) {
		super(accnt);
		mThread               = null;
		final String server   = accnt.getString("Pop3-Server");
		// Each type check guards the get that follows it: a port that is absent or not type 3
		// becomes 0 and is passed to the session unchanged.
		final int port        = (accnt.getType("Pop3-Port") == 3) ? accnt.getInt("Pop3-Port") : 0;
		final boolean useSSL  = (accnt.getType("Pop3-SSL")  == 3) ? accnt.getInt("Pop3-SSL") > 0 : false;
		DEFAULT_POP_PORT_NUMBER = useSSL ? Pop3Constants.SSL_POP3_PORT : Pop3Constants.POP3_PORT;
		// Defaults to 60000 when not stored as type 3.
		final int timeout     = (accnt.getType("Pop3-Timeout") == 3) ? accnt.getInt("Pop3-Timeout") : 60000;
		final String pop3Id   = accnt.getString("Pop3-Id");
		final String password = accnt.getString("Pop3-Password");
		// Used only when stored as type 5, otherwise null.
		final String mailbox  = (accnt.getType("Mailbox") == 5) ? accnt.getString("Mailbox") : null;
		final String profile  = "$P_" + accnt.getString("profile");
		mSession              = getSession(server, port, useSSL, pop3Id, password, mailbox, timeout, profile);
		// Boolean.getBoolean reads the system property ProtocolTrace, so tracing is on only when
		// that property equals "true", ignoring case.
		final boolean ptFlag  = Boolean.getBoolean("ProtocolTrace");
		mSession.setProtocolTraceFlag(ptFlag);
		mDelete               = (accnt.getInt("Pop3-Delete") != 0);
		mDeleteAfter = (accnt.getType(Pop3Session.DELETEAFTER) == 3) ? accnt.getInt(Pop3Session.DELETEAFTER) : 0;
        mDeleteUidList =
				(accnt.getType(Pop3Session.DELETEDUIDS) == 133) ? accnt.getStringArray(Pop3Session.DELETEDUIDS) : null;
        mDeletedDocidList =
				(accnt.getType(Pop3Session.DELETEDDOCIDS) == 132) ? accnt.getLongArray(Pop3Session.DELETEDDOCIDS) : null;
        mUidDB = uiddb;
        mPPL = l;
	}


	/**
	 * Overridable to supply a different session; it is called from the constructor before mDelete
	 * and the fields assigned after it are set.
	 */
	protected Pop3Session getSession(final String server, final int port, final boolean useSSL,
			final String pop3Id, final String password, final String mailbox,
			final int timeout, final String profile) {
		return new Pop3Session(server, port,useSSL, pop3Id, password, mailbox, timeout, profile);
	}

	/**
	 * Describes the six account fields as ALists holding name, label and type; no "default" key is
	 * written, because every fourth column is null.
	 */
	public AList[] getParameters() {
		final String[][] params = {
			{ "Pop3-Server", "Server", "text", null },
			{ "Pop3-Port", "Port", "int", null },
			{ "Pop3-SSL", "Use SSL", "int", null},
			{ "Pop3-Id", "Login id", "text", null },
			{ "Pop3-Password", "Password", "text", null },
			{ "Pop3-Delete", "Delete Y/N", "int", null }
		};
		final AList p[] = new HashtableAList[params.length];
		for (int i = 0; i < p.length; i++) {
			final AList l = new HashtableAList();
			l.putString("name", params[i][0]);
			l.putString("label", params[i][1]);
			l.putString("type", params[i][2]);
			if (params[i][3] != null) l.putString("default", params[i][3]);
			p[i] = l;
		}
		return p;
	}

	/**
	 * Imports the messages from the POP3 server on the current thread.
    */

	public void run() {
		// Cleared in finally under mThreadLock, so a cancel() that arrives after run() ends does
		// not interrupt whatever this thread does next.
		mThread = Thread.currentThread();
		try {
			LOGGER.info("Starting pop3 import");
			if (importMessages()) runImportMessages();
			LOGGER.info("Pop3 import completed");
		} finally {
			synchronized (mThreadLock) {
				mThread = null;
			}
		}
	}


	/**
	 * Passes the deletion settings to the session, runs the download, then closes, flagging a
	 * cancel only if the session reports one. Each catch reports once to the listener and calls
	 * close(true).
	 */
	private void runImportMessages() {
		try {
            final AList downloadParams = new HashtableAList();
            downloadParams.putInt(Pop3Session.DONTLEAVEONSERVER, mDelete ? 1 : 0);
			if(mDeleteUidList != null) downloadParams.putStringArray(Pop3Session.DELETEDUIDS, mDeleteUidList);
			if(mDeletedDocidList != null) downloadParams.putLongArray(Pop3Session.DELETEDDOCIDS, mDeletedDocidList);
			if(mDeleteAfter > 0) downloadParams.putInt(Pop3Session.DELETEAFTER, mDeleteAfter);
			mSession.go(this, mPPL, downloadParams, mUidDB);
            // Passes true only when the session reports that it was cancelled.
            close(mSession.isCancelled());
		} catch (BindException be) {
			LOGGER.log(Level.SEVERE, "Bind Exception occured", be);
			String server;
			// The port is added only when it differs from the default: a host on port 2110 without
			// SSL gives "host:2110: Unable to connect", while on 110 it gives "host: Unable to
			// connect".
			if (mSession.getPort() != DEFAULT_POP_PORT_NUMBER) {
				server = mSession.getServer() + ':' + mSession.getPortString();
			} else {
				server = mSession.getServer();
			}
			mPPL.failed(server + ": " + "Unable to connect");
			close(true);
		} catch (ConnectException ce) {
			LOGGER.log(Level.SEVERE, "Connect Exception occured", ce);
			String server;
			if (mSession.getPort() != DEFAULT_POP_PORT_NUMBER) {
				server = mSession.getServer() + ':' + mSession.getPortString();
			} else {
				server = mSession.getServer();
			}
			mPPL.failed(server + ": " + "Unable to connect");
			close(true);

		} catch (NoRouteToHostException nrte) {
			LOGGER.log(Level.SEVERE, "No Route to Host Exception occured", nrte);
			// Unlike the connect cases, this message never includes the port.
			mPPL.failed(mSession.getServer() + ": " + "Unable to reach server");
			close(true);
		} catch (PortUnreachableException pe) {
			LOGGER.log(Level.SEVERE,"Port Unreachable Exception occured", pe);
			String server;
			if (mSession.getPort() != DEFAULT_POP_PORT_NUMBER) {
				server = mSession.getServer() + ':' + mSession.getPortString();
			} else {
				server = mSession.getServer();
			}
			mPPL.failed(server + ": " + "Unable to reach server");
			close(true);

		} catch (UnknownHostException uoe) {
			LOGGER.log(Level.SEVERE, "Unknown Host Exception occured", uoe);
			mPPL.failed(mSession.getServer() + ": " + "Cannot resolve server");
			close(true);
		} catch (SocketException ioe) {
			if (!mSession.isAborted()) {
				String server;
				if (mSession.getPort() != DEFAULT_POP_PORT_NUMBER) {
					server = mSession.getServer() + ':' + mSession.getPortString();
				} else {
					server = mSession.getServer();
				}
				LOGGER.log(Level.SEVERE, "Socket Exception occured", ioe);
				mPPL.failed(server + ": Network error");
			} else  {
				mPPL.cancelled();
			}
			close(true);
		} catch (SocketTimeoutException ste) {
			if (!mSession.isAborted()) {
				String server;
				if (mSession.getPort() != DEFAULT_POP_PORT_NUMBER) {
					server = mSession.getServer() + ':' + mSession.getPortString();
				} else {
					server = mSession.getServer();
				}
				LOGGER.log(Level.SEVERE, "Socket timeout occured", ste);
				mPPL.failed(server + ": Network timeout error");
			} else  {
				mPPL.cancelled();
			}
			close(true);
		} catch (ProtocolException pe) {
			LOGGER.log(Level.SEVERE, "Protocol Exception occured", pe);
			// This message omits the server.
			mPPL.failed("Network error");
			close(true);
		} catch (IOException ioe) {
			if (!mSession.isAborted()) {
				String server;
				if (mSession.getPort() != DEFAULT_POP_PORT_NUMBER) {
					server = mSession.getServer() + ':' + mSession.getPortString();
				} else {
					server = mSession.getServer();
				}
				LOGGER.log(Level.SEVERE, "Unexpected socket exception occured", ioe);
				mPPL.failed(server + ": Unexpected error");
			} else  {
				mPPL.cancelled();
			}
			close(true);
			// Only this case rethrows after reporting and closing, so the exception leaves run(),
			// whose finally still clears mThread.
			throw new FileWriteException(0, ioe, "Pop3 importer");
		} catch (RuntimeException re) {
			LOGGER.log(Level.SEVERE, "Pop3 thread crashed", re);
			// Appends the exception's toString, which holds its class name and message.
			mPPL.failed("Unexpected internal error:" + re);
			close(true);
		}
	}

	public void cancel() {
		LOGGER.info("Pop3 import canceled");
		// The session is aborted first; if no run() is active, mThread is null and nothing is
		// interrupted.
		mSession.abort();
		synchronized (mThreadLock) {
			final Thread t = mThread;
			if (t != null) t.interrupt();
		}
	}
}
