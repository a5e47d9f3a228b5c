/*
 * Downloads mail from a POP3 server into an ImporterBase queue, reporting progress, failure and
 * cancellation to a ProtocolProgressListener. A run begins in go, which either connects a plain or
 * SSL socket or takes caller-supplied streams. process then sends USER and PASS, then LIST, and
 * UIDL when a UidDB is given. It skips, and may DELE, messages whose UIDs are already stored,
 * RETRs the rest smallest first, and finishes with RSET on failure and then QUIT. Every byte from
 * the server passes through one shared buffer indexed by mPos and mLast, which getResponse, the
 * LIST and UIDL parsers and getMessage consume in turn, so each command must be followed by
 * reading its whole reply before the next is sent.
 */
package st.ata.mc.exim.pop3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ImporterBase;
import st.ata.mc.exim.ProtocolTracer;
import st.ata.mc.exim.SecurableConnection;
import st.ata.mc.exim.StorageAccountSession;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * Per-run state is set at the start of go and cleared in its finally block, so one instance can
 * run go again once a run has returned. abort may be called from another thread; it relies on the
 * volatile flags and on closing the socket.
 */
public class Pop3Session extends StorageAccountSession implements Pop3Constants {

	// Params to the POP3 Object.
	/** The POP3 server name/IP */
	private final String mServer;

	/** The POP3 server port number. */
	private final int mPort;

	/** Use SSL? */
	private final boolean mUseSSL;

	/** The Socket timeout to use for read operations. */
	private final int mTimeout;

	/** The mailbox name. */
	private final String mMailbox;

	/** The Message List. */
	private MessageList mMessageList;

	/** The connection to the POP3 server. */
	private Socket mSocket;

	/** The Socket input stream. */
	private InputStream mIn;

	/** The Socket out stream. */
	private OutputStream mOut;

	/** The output stream to save the document to. */
	private OutputStream mDocument;

	/** The response buffer. */
	private byte[] mRespBuf = new byte[RESP_BUFSZ];

	/** The buffer. */
	private byte[] mBuffer = new byte[BUFSZ];

	/** The start & end positions in <code>mBuffer</code>. */
	int mPos, mLast;

	/** Saved POP3 Protocol response. */
	private Text mResp = new Text();

	/** Message Queue. */
	private ImporterBase mQueue;

	/** The progress listener. */
	private ProtocolProgressListener mPPL;

	/** The User name. */
	private String mUserId;

	/** The Password. */
	private String mPassword;

	// Connection States.
	/** End of the input stream reached. */
	private boolean mEOS;

	/** Message Count. */
	private int mMsgCount;

	/** Byte count. */
	private int mByteCount;

	/** Cancellation support. */
	private volatile boolean mCancelled = false;

	/** Trace messages. */
	private String mTr = "";

	/** The profile tag to be applied to the Document. */
	private final String[] mProfile;

	/** Abort support */
	private volatile boolean mAborted;

	/** POP3 default port number (110/995) based on whether SSL enabled */
	private final int DEFAULT_POP_PORT_NUMBER;

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(Pop3Session.class.getName());

	/** "pop3.trace" enables trace messages to parent log file */
	private static Logger TRACE_LOGGER;

	static {
		// Boolean.getBoolean is true only when the system property "pop3.trace" is set to "true".
		// Only then does traceLog write through the class logger; otherwise TRACE_LOGGER stays
		// null and traceLog does nothing.
		boolean trace = Boolean.getBoolean("pop3.trace");

		if (trace) {
			TRACE_LOGGER = LOGGER;
		} else {
			TRACE_LOGGER = null;
		}
	}

	/** The Protocol Tracer. */
	private static final ProtocolTracer protocolTracer = new ProtocolTracer("new_session",
																			"pop3_pt.txt");

	/** Buffer Size */
	private static final int BUFSZ = 1024;

	/** Response size */
	private static final int RESP_BUFSZ = 128;

	/** Parser constant */
	private static final int ST_START = 1;

	/** Parser constant */
	private static final int ST_MSGNO = 2;

	/** Parser constant */
	private static final int ST_SPACE = 3;

	/** Parser constant */
	private static final int ST_UID = 4;

	/** Parser constant */
	private static final int ST_CR = 5;

	/** Parser constant */
	private static final int ST_DOT = 6;

	/** Parser constant */
	private static final int ST_DOTCR = 7;

	/** Parser constant */
	private static final int ST_END = 8;

	/**
	 * Constructs a Pop3Session: does not do anything - <code>go</code>
	 * actually starts the download.
	 * 
	 * @param server server name/IP.
	 * @param port port number or 0 (zero) for the default port number 110.
	 * @param useSSL if SSL is to be enabled
	 * @param userId POP3 user ID.
	 * @param password e-mail account password.
	 * @param mailbox name of the message source (may be <code>null</code>).
	 * @param timeout the socket timeout.
	 * @param profileName Document profile tag.
	 */
	public Pop3Session(	String server,
						int port,
						boolean useSSL,
						String userId,
						String password,
						String mailbox,
						int timeout,
						String profileName) {
		mServer = server;
		// A port of 0 becomes 995 with SSL, else 110. DEFAULT_POP_PORT_NUMBER only decides
		// whether error messages show the port.
		mPort = port == 0 ? (useSSL ? SSL_POP3_PORT : POP3_PORT) : port;
		mUseSSL = useSSL;
		DEFAULT_POP_PORT_NUMBER = (mUseSSL) ? SSL_POP3_PORT : POP3_PORT;
		mUserId = userId;
		mPassword = password;
		mTimeout = timeout;
		// The profile is wrapped in a one-element array because each queued document receives it
		// as its "tags" string array.
		mProfile = new String[] {profileName};
		mMailbox = mailbox == null ? (port == 0 || port == POP3_PORT
			? "pop://" + server + "/" + userId
			: "pop://" + server + ":" + port + "/" + userId) : ("pop://" + mailbox);
	}

	/**
	 * Downloads documents.
	 * 
	 * @param ib the message and document queue to write to.
	 * @param pl the progress listener.
	 */
	public void go(ImporterBase ib,
					ProtocolProgressListener pl,
					AList downloadParams,
					UidDB uiddb)
					throws IOException {
		// Because the finally block always nulls mSocket, this check only fails while another go
		// on the same instance still holds a socket.
		X.checkstate(mSocket == null);
		mCancelled = false;

		mQueue = ib;
		mPPL = pl;
		mPos = 0;
		mLast = 0;
		mEOS = false;
		mMessageList = new MessageList();

		boolean result = false;

		try {
			if (connect()) {
				// Setting the system property "<class name>.go.failure.io" simulates a socket
				// error right after a successful connect, which exercises the cleanup in the
				// finally block.
				if (Boolean.getBoolean(Pop3Session.class.getName() + ".go.failure.io")) {
					throw new IOException(Pop3Session.class.getName()
											+ ".go.failure.io"
											+ " Simulated Socket Error in Pop3Session.process()"
											+ " after successful connect.");
				}

				LOGGER.info("Connected-POP3");
				result = process(downloadParams, uiddb);
			}
		} finally {
			// Runs on every exit, including a failed connect, where the socket may exist but be
			// unconnected, and exceptions thrown out of process.
			mQueue = null;
			mPPL = null;
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException ioe) {
				}
			}

			mSocket = null;
			mIn = null;
			mOut = null;
			mMessageList = null;
			// Setting mEOS to true marks the streams as unusable until the next go resets it.
			mEOS = true;
		}
	}

	/** abort support */
	public final void abort() {
		// mAborted is volatile, so the reading thread sees it on its next loop check and calls
		// cancel. Closing the socket makes a read that is blocked on it fail instead of waiting
		// for the timeout.
		mAborted = true;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Unable to close socket", e);
			}
		}
	}

	/** Cancellation support. */
	public boolean isCancelled() {
		return mCancelled;
	}

	/** Abort support. */
	public boolean isAborted() {
		return mAborted;
	}

	/**
	 * Downloads documents over the given streams.
	 * 
	 * @param ib the message and document queue to write to.
	 * @param pl the progress listener.
	 * @param in the input stream
	 * @param out the outstream
	 */
	public void go(ImporterBase ib, ProtocolProgressListener pl, InputStream in, OutputStream out)
			throws IOException {
		// No connect and no greeting read happen here. process starts with USER at once, so the
		// first line on in must be the reply to USER.
		mQueue = ib;
		mPPL = pl;
		mPos = 0;
		mLast = 0;
		mMessageList = new MessageList();
		mEOS = false;
		mCancelled = false;

		try {
			mIn = in;
			mOut = out;
			AList downloadParams = new HashtableAList();
			// Forcing DONTLEAVEONSERVER to 1 makes del true. With no UidDB passed, every listed
			// message counts as new and is downloaded.
			downloadParams.putInt(DONTLEAVEONSERVER, 1);
			process(downloadParams, null);
		} finally {
			mQueue = null;
			mPPL = null;
			// mSocket is never set on this path; clearing it keeps the state the same as after a
			// socket run.
			mSocket = null;
			mIn = null;
			mOut = null;
			mMessageList = null;
			mEOS = true;
		}
	}

	/**
	 * Processes POP commands once <code>go</code> has established the
	 * connection and allocated the needed resources.
	 * 
	 * @return <code>true</code> on success, <code>false</code> on failure.
	 */
	private final boolean process(AList downloadParams, UidDB uiddb)
			throws IOException {
		// A single output stream is fetched per run. All messages are written to it in turn, and
		// each is closed off by an addToQueue call.
		mDocument = mQueue.getOutputStream();
		// mAborted is reset here, at the start of each run's command phase.
		mAborted = false;
		boolean result = true;
		// 3: int value
		boolean del = (downloadParams.getType(DONTLEAVEONSERVER) == 3)
											? downloadParams.getInt(DONTLEAVEONSERVER) > 0
											: false;

		// 133: string array value
		String[] deletedUids = (downloadParams.getType(DELETEDUIDS) == 133)
												? downloadParams.getStringArray(DELETEDUIDS)
												: null;
		// 132: long array value
		long[] deletedDocids = (downloadParams.getType(DELETEDDOCIDS) == 132)
													? downloadParams.getLongArray(DELETEDDOCIDS)
													: null;

		assert deletedUids == null || deletedDocids == null || deletedUids.length == deletedDocids.length : deletedUids.length
																											+ "=="
																											+ deletedDocids.length;

		// Maps each caller-deleted UID to its docid as a Long, or to Boolean.TRUE when no docid
		// array was passed. Only whether a lookup result is non-null matters later.
		Map deletedMap = new HashMap();

		for (int i = 0; deletedUids != null && i < deletedUids.length; i++) {
			deletedMap.put(deletedUids[i], deletedDocids != null ? (Object) new Long(deletedDocids[i]) : Boolean.TRUE);
		}

		// deleteAfter falls back to 0 when the parameter is absent or is not an int.
		int deleteAfter = (downloadParams.getType(DELETEAFTER) == 3)
													? downloadParams.getInt(DELETEAFTER)
													: 0;

		if (authenticate()) {
			List deletedUidList = new Vector();

			try {
			if (getMessageList()) {
				// UIDL is sent only when a UidDB exists and LIST returned at least one entry. If
				// it fails, result becomes false, which stops the download loop before its first
				// message.
				if (uiddb != null && mMessageList.size() > 0 && !getUidl()) {
					result = false;
				}

				mMsgCount = 0;
				mByteCount = 0;

				// Without a UidDB, every listed message is counted as new. With one, the count
				// starts at 0 and grows once per entry whose UID is unknown.
				int toDownload = uiddb == null ? mMessageList.size() : 0;

				if (uiddb != null) {
					long start = System.currentTimeMillis();
					int uidPresentCount = 0;

					for (int i = 0; i < mMessageList.size(); i++) {
						if (mAborted) {
							cancel();
							return false;
						}

						MessageEntry me = (MessageEntry) mMessageList.elementAt(i);

						// An entry without a UID, one that UIDL did not list, is treated as new
						// and left in the list for download.
						if (me.uid == null || !uiddb.isPresent(mMailbox, me.uid)) {
							toDownload++;
							continue;
						}

						uidPresentCount++;

						if (LOGGER.isLoggable(Level.FINER)) {
							LOGGER.finer("Document already present: ("
											+ ((MessageEntry) mMessageList.elementAt(i)).messageNo
											+ ", " + mMailbox
											+ ", "
											+ me.uid
											+ ")");
						}

						// If the caller reported this UID as deleted locally, the message is
						// deleted on the server. Otherwise the inherited age test decides. A UID
						// is recorded only when DELE got a positive reply.
						if (deletedMap.get(me.uid) != null) {
							if (deleteMessage(me.messageNo)) {
								deletedUidList.add(me.uid);
							}
						} else if (isMessageOlderThanDeleteAfter(	!del,
																	deleteAfter,
																	mMailbox,
																	me.uid,
																	uiddb)) {
							if (deleteMessage(me.messageNo)) {
								deletedUidList.add(me.uid);
							}
						}

						// The slot is set to null rather than removed, so index i stays aligned
						// with the loop. Later loops skip null slots, and the sort puts them
						// first.
						mMessageList.setElementAt(null, i);
					}

					if (LOGGER.isLoggable(Level.FINE)) {
						long end = System.currentTimeMillis();
						LOGGER.fine("Resolved "
									+ uidPresentCount
									+ " uids in "
									+ (end - start)
									+ " ms");
					}
				}

				if (toDownload > 0) {
					int totalBytes = 0;

					for (int j = 0; j < mMessageList.size(); j++) {
						MessageEntry me = (MessageEntry) mMessageList.elementAt(j);
						if (me == null) {
							continue;
						}

						// totalBytes is the sum of the LIST sizes of the entries still in the
						// list. It becomes the goal of the Byte counter.
						totalBytes += ((MessageEntry) mMessageList.elementAt(j)).size;
					}

					if (LOGGER.isLoggable(Level.FINER)) {
						LOGGER.finer("To download: ("
										+ totalBytes
										+ " bytes "
										+ toDownload
										+ " messages )");
					}

					// The two counters, Byte then Message, match the order in which saveData
					// reports mByteCount and mMsgCount.
					mPPL.reportMajorStep("Downloading", 2, new String[] {"Byte", "Message"},
											new int[] {0, 0}, new int[] {totalBytes, toDownload});
					// Sorts ascending by size, with nulls first. Each entry keeps its own
					// messageNo, so RETR still names the right message. Example: sizes 500, null,
					// 120 become null, 120, 500.
					mMessageList.sort(0, mMessageList.size());
				}

				// Stops at the first failed retrieval, on abort, or when the stream has ended.
				for (int i = 0; result && !mAborted && !mEOS && i < mMessageList.size(); i++) {
					MessageEntry me = (MessageEntry) mMessageList.elementAt(i);

					if (me == null) {
						continue;
					}

					try {
						if (!getMessage(me.messageNo, me.uid)) {
							result = false;
							break;
						}

						// After a successful retrieval the same age test can delete the message.
						// Its UID may be null here when no UidDB was given.
						if (isMessageOlderThanDeleteAfter(	!del,
															deleteAfter,
															mMailbox,
															me.uid,
															uiddb)) {
							if (deleteMessage(me.messageNo)) {
								deletedUidList.add(me.uid);
							}
						}
					} catch (InterruptedException ie) {
						// Setting both flags makes the code below skip the failure report and skip
						// RSET and QUIT.
						mAborted = true;
						mCancelled = true;
						result = false;
					}
				}
			}
			} catch (IOException e) {
				// The queue is closed as failed before the exception propagates. RSET and QUIT are
				// not sent on this path.
				mQueue.close(true);
				throw e;
			}

			// Only a successful run updates the UID store. It does so when this run deleted
			// messages or when the caller passed docids to untag.
			if (result
				&& (deletedUidList.size() > 0 || (deletedDocids != null && deletedDocids.length > 0))) {
				removeUidsUntagDocids(mQueue, mMailbox,
										(String[]) deletedUidList.toArray(new String[deletedUidList.size()]),
										deletedDocids);
			}

			// close receives true when the run failed.
			mQueue.close(!result);

			if (!mCancelled) {
				try {
					// waitUntilDone blocks until the queue has handled the documents; a false
					// return is reported as a failure.
					if (!result || !mQueue.waitUntilDone()) {
						mPPL.failed("Failed");
					}
				} catch (InterruptedException e) {
					result = false;
					mPPL.cancelled();
				}
			}
		} else if (!mCancelled) {
			mPPL.failed("Authentication failed: " + mResp.toString());
			result = false;
		}

		// RSET and QUIT are sent only while the stream is still open and the run was not aborted.
		// On failure RSET goes first; under POP3 it unmarks every DELE of this session, since
		// deletions take effect only at QUIT.
		if (!mEOS && !mAborted) {
			if (!result) {
				reset();
			}

			endSession();
		}

		if (result) {
			// done is reported only for a successful run, after QUIT.
			mPPL.done();
		}

		return result;
	}

	/**
	 * Connects to the POP server.
	 * 
	 * @return <code>true</code> if connected.
	 */
	private boolean connect() throws IOException {
		// Each handled exception reports a message to the listener, logs it and returns false.
		// go's finally block then closes the socket. The catch order runs from subclasses to
		// IOException, and the final Throwable also catches runtime errors from the factory or
		// connect.
		mPPL.reportMajorStep("Connecting");
		try {
			if (mUseSSL) {
				// The factory socket is created unconnected so that connect can apply mTimeout.
				mSocket = SecurableConnection.getSSLFactory().createSocket();
			} 
			else {
				mSocket = new Socket();
			}
			protocolTraceLog(	"Connecting to "
								+ mServer
								+ ":"
								+ mPort
								+ (mUseSSL ? "(With SSL)"
											: "(Without SSL)"));
			
			// mTimeout bounds the connect as well as the reads.
			mSocket.connect(new InetSocketAddress(this.mServer, this.mPort), mTimeout);
			mSocket.setSoTimeout(mTimeout);
		} catch (BindException be) {
			String server;
			// The port is shown only when it differs from the default for the chosen mode.
			// Example: SSL on port 110 reports "server:110", while SSL on SSL_POP3_PORT reports
			// just the server name.
			if (mPort != DEFAULT_POP_PORT_NUMBER) {
				server = mServer + ':' + getPortString();
			} else {
				server = mServer;
			}
			mPPL.failed(server + ": Unable to connect");
			LOGGER.warning(server
							+ ": Unable to connect.");
			LOGGER.warning(X.getFullDescription(be));
			protocolTraceLog(server
								+ ": Unable to connect");
			return false;
		} catch (ConnectException ce) {
			String server;
			if (mPort != DEFAULT_POP_PORT_NUMBER) {
				server = mServer + ':' + getPortString();
			} else {
				server = mServer;
			}
			mPPL.failed(server + ": Unable to connect");
			LOGGER.warning(server
							+ ": Unable to connect.");
			LOGGER.warning(X.getFullDescription(ce));
			protocolTraceLog(server
								+ ": Unable to connect");
			return false;
		} catch (NoRouteToHostException nrte) {
			mPPL.failed(mServer + ": Unable to reach server");
			LOGGER.warning(mServer
							+ ": Unable to reach server.");
			LOGGER.warning(X.getFullDescription(nrte));
			protocolTraceLog(mServer
								+ ": Unable to reach server.");
			return false;
		} catch (PortUnreachableException pe) {
			String server;
			if (mPort != DEFAULT_POP_PORT_NUMBER) {
				server = mServer + ':' + getPortString();
			} else {
				server = mServer;
			}
			mPPL.failed(server + ": Unable to reach server");
			LOGGER.warning(server
							+ ": Unable to reach server.");
			LOGGER.warning(X.getFullDescription(pe));
			protocolTraceLog(server
								+ ": Unable to reach server.");
			return false;
		} catch (UnknownHostException uoe) {
			mPPL.failed(mServer + ": Cannot resolve server");
			LOGGER.warning(mServer
							+ ": Cannot resolve server.");
			LOGGER.warning(X.getFullDescription(uoe));
			protocolTraceLog(mServer
								+ ": Unable to resolve server.");
			return false;
		} catch (SocketException e) {
			String server;
			if (mPort != DEFAULT_POP_PORT_NUMBER) {
				server = mServer + ':' + getPortString();
			} else {
				server = mServer;
			}
			mPPL.failed(server + ": Network error");
			LOGGER.warning(server
							+ ": Network error.");
			LOGGER.warning(X.getFullDescription(e));
			protocolTraceLog(server
								+ ": Network error");
			return false;
		} catch (SSLException e) {
			String server;
			if (mPort != DEFAULT_POP_PORT_NUMBER) {
				server = mServer + ':' + getPortString();
			} else {
				server = mServer;
			}
			mPPL.failed(server + ": General SSL error");
			LOGGER.warning(server
							+ ": General SSL error.");
			LOGGER.warning(X.getFullDescription(e));
			protocolTraceLog(server
								+ ": General SSL error.");
			return false;
		} catch (SocketTimeoutException ste) {
			String server;
			if (mPort != DEFAULT_POP_PORT_NUMBER) {
				server = mServer + ':' + getPortString();
			} else {
				server = mServer;
			}
			LOGGER.log(Level.SEVERE, "Socket timeout occured", ste);
			mPPL.failed(server + ": Network timeout error");
			protocolTraceLog(server
								+ ": Socket timeout occured");
			return false;
		} catch (ProtocolException pe) {
			LOGGER.log(Level.SEVERE, "Protocol Exception occured", pe);
			mPPL.failed("Network error");
			protocolTraceLog("Protocol Exception occured");
			return false;
		} catch (IOException e) {
			String server;
			if (mPort != DEFAULT_POP_PORT_NUMBER) {
				server = mServer + ':' + getPortString();
			} else {
				server = mServer;
			}
			mPPL.failed(server + ": General error");
			LOGGER.warning(server
							+ ": General error.");
			LOGGER.warning(X.getFullDescription(e));
			protocolTraceLog(server
								+ ": General error");
			return false;
		} catch (Throwable t) {
			mPPL.failed(t.toString());
			LOGGER.warning(X.getFullDescription(t));
			return false;
		}

		// The SSL socket was created unconnected, so the handshake is
		// started explicitly after connecting.
		if (mUseSSL) {
			try {
				// identifyEndpoint runs before the handshake so that whatever it sets on the
				// socket applies to that handshake.
				SecurableConnection.identifyEndpoint((SSLSocket) mSocket);
				((SSLSocket) mSocket).startHandshake();
			} catch (SSLHandshakeException e) {
				// A CertificateException cause separates a trust failure from other handshake
				// failures.
				if (e.getCause() instanceof CertificateException) {
					mPPL.failed(mServer + ": Untrusted certificate");

					LOGGER.warning(mServer
									+ ": Untrusted certificate.");

					protocolTraceLog(mServer
										+ ": Untrusted certificate.");
				} else {
					mPPL.failed(mServer + ": SSL handshake failed");

					LOGGER.warning(mServer
									+ ": SSL handshake failed.");

					protocolTraceLog(mServer
										+ ": SSL handshake failed");
				}

				LOGGER.warning(X.getFullDescription(e));

				return false;
			} catch (SSLKeyException e) {
				mPPL.failed(mServer + ": Bad SSL key");
				LOGGER.warning(mServer
								+ ": Bad SSL key.");
				LOGGER.warning(X.getFullDescription(e));
				protocolTraceLog(mServer
									+ ": Bad SSL key.");

				return false;
			} catch (SSLPeerUnverifiedException e) {
				mPPL.failed(mServer + ": Peer not verifiable");
				LOGGER.warning(mServer
								+ ": Peer not verifiable.");
				LOGGER.warning(X.getFullDescription(e));
				protocolTraceLog(mServer
									+ ": Peer not verifiable.");

				return false;
			} catch (SSLProtocolException e) {
				mPPL.failed(mServer + ": SSL protocol failure");
				LOGGER.warning(mServer
								+ ": SSL protocol failure.");
				LOGGER.warning(X.getFullDescription(e));
				protocolTraceLog(mServer
									+ ": SSL protocol failure.");

				return false;
			} catch (SSLException e) {
				if (e.getCause() instanceof CertificateException) {
					mPPL.failed(mServer + ": Untrusted certificate");

					LOGGER.warning(mServer
									+ ": Untrusted certificate.");

					protocolTraceLog(mServer
										+ ": Untrusted certificate.");
				} else {
					mPPL.failed(mServer + ": General SSL error");

					LOGGER.warning(mServer
									+ ": General SSL error.");
					protocolTraceLog(mServer
										+ ": General SSL error.");
				}

				LOGGER.warning(X.getFullDescription(e));

				return false;
			}
		}

		// The streams are taken only after a successful handshake, so every read and write goes
		// over the finished session.
		mOut = mSocket.getOutputStream();
		mIn = mSocket.getInputStream();

		// The greeting line is read through the shared buffer. Only a positive reply counts as
		// connected.
		if (getResponse()) {
			mPPL.reportMajorStep("Connected");
			protocolTraceLog("Connected");
			return true;
		} else if (!mCancelled) {
			mPPL.failed("Invalid response: " + mResp);
			protocolTraceLog("Invalid response: \""
								+ mResp
								+ "\"");
		}

		return false;
	}

	/**
	 * Sends the POP user id and password.
	 * 
	 * @return <code>true</code> if accepted.
	 */
	private boolean authenticate() throws IOException {
		mPPL.reportMajorStep("Authenticating");
		LOGGER.info("Authenticating: " + mUserId);

		// A null or empty password is replaced by "X", so PASS always has an argument and
		// masqPassword always gets a non-null one.
		String pass = (mPassword == null || mPassword.length() == 0) ? "X" : mPassword;

		// Short-circuit: PASS is not sent if USER is rejected, and mResp then holds the text of
		// the reply that was rejected.
		if (!sendCommand(USER, mUserId) || !sendCommand(PASS, pass)) {
			mPPL.authenticationFailed(mResp.toString());
			return false;
		}

		mPPL.reportMajorStep("Authenticated");

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("Authenticated");
		}

		return true;
	}

	/**
	 * Sends a simple POP3 command line (without argument).
	 */
	private final boolean sendCommand(Text cmd) throws IOException {
		return sendCommand(cmd, null);
	}

	/**
	 * Masq password for trace logs
	 */
	String masqPassword(int len) {
		// Returns len asterisks; for example, 3 gives "***". Logs then show the password's length
		// but not its characters.
		StringBuffer b = new StringBuffer(len);
		while (len-- > 0)
			b.append('*');
		return new String(b);
	}

	/**
	 * Sends a simple POP3 command line (with argument).
	 */
	private final boolean sendCommand(Text cmd, String arg) throws IOException {
		// Clearing mResp first means that a reply which is neither positive nor negative, or an
		// end of stream, leaves empty text rather than the previous reply.
		mResp.assign(mRespBuf, 0, 0);

		byte[] line = buildCommandLine(cmd, arg);

		if (LOGGER.isLoggable(Level.FINER)) {
			// For PASS the line is rebuilt with a masked argument, so the real password never
			// reaches any log. arg is non-null here because authenticate always supplies one.
			LOGGER.finer("Client: "
							+ X.printable(cmd.equals(Pop3Constants.PASS)
								? buildCommandLine(cmd, masqPassword(arg.length()))
								: line));
		}

		traceLog("Send: "
					+ X.printable(cmd.equals(Pop3Constants.PASS)
						? buildCommandLine(cmd, masqPassword(arg.length()))
						: line), Level.INFO);
		protocolTraceLog("Send request: \""
							+ X.printable(cmd.equals(Pop3Constants.PASS)
								? buildCommandLine(cmd, masqPassword(arg.length()))
								: line)
							+ "\"");

		// Exactly one command line is written, and then exactly one reply line is read.
		mOut.write(line);

		return getResponse();
	}

	/**
	 * Get and parse the POP3 response to a command.
	 */
	private final boolean getResponse() throws IOException {
		int i = 0;

		while (true) {
			// The buffer doubles whenever it fills up, 128 to 256 and so on, so long reply lines
			// are kept whole.
			if (i >= mRespBuf.length) {
				byte[] newBuf = new byte[mRespBuf.length * 2];
				System.arraycopy(mRespBuf, 0, newBuf, 0, i);
				mRespBuf = newBuf;
			}

			if (mAborted) {
				cancel();
				return false;
			}

			// Reading goes through the shared buffer, so any bytes after this line stay there for
			// the next parser.
			int b = read();

			if (b == -1) {
				// End of stream before a complete line: log what was received.

				if (LOGGER.isLoggable(Level.FINER)) {
					LOGGER.finer("Server: " + X.printable(mRespBuf, 0, i));
				}

				traceLog("Resp: " + X.printable(mRespBuf, 0, i), Level.INFO);

				protocolTraceLog("Get Resp: \""
									+ X.printable(mRespBuf, 0, i)
									+ "\"");
				mPPL.failed("Unexpected end of stream");
				return false;
			}

			mRespBuf[i] = (byte) b;

			if (mRespBuf[i] == 0x0a) {
				if (LOGGER.isLoggable(Level.FINER)) {
					LOGGER.finer("Server: " + X.printable(mRespBuf, 0, i + 1));
				}

				traceLog("Resp: " + X.printable(mRespBuf, 0, i + 1), Level.INFO);

				protocolTraceLog("Get Resp: \""
									+ X.printable(mRespBuf, 0, i + 1)
									+ "\"");

				// Dropping a trailing CR leaves i as the line length without its line ending.
				if (i > 0 && mRespBuf[i - 1] == 0x0d) {
					--i;
				}

				break;
			}

			++i;
		}

		boolean result;
		int len = OK.length();

		if (len <= i && OK.equals(mRespBuf, 0, len)) {
			// The text after the indicator and one separator byte becomes mResp. Example: an
			// indicator of length 3 on a 10-byte line gives bytes 4 to 9. If the line is only the
			// indicator, or the indicator plus one byte, the start is clamped to i and mResp is
			// empty.
			mResp.assign(mRespBuf, len + 1 < i ? len + 1 : i, i);
			result = true;
		} else if ((len = ERR.length()) <= i && ERR.equals(mRespBuf, 0, len)) {
			mResp.assign(mRespBuf, len + 1 < i ? len + 1 : i, i);
			result = false;
		} else {
			// Any other line counts as failure, and mResp stays empty.
			result = false;
		}

		return result;
	}

	/**
	 * Refills the buffer from the input stream, starting at <code>mPos</code>.
	 */
	private final void fillBuffer() throws IOException {
		// When nothing is available, one blocking single-byte read waits for data. Otherwise it
		// reads at most what is available and what fits after mPos. Callers must leave room at
		// mPos, because a zero-length read is treated as end of stream.
		int avl = mIn.available();

		if (avl == 0) {
			int b = mIn.read();

			if (b < 0) {
				mEOS = true;
				// At end of stream mLast equals mPos, so callers see no new bytes.
				mLast = mPos;
			} else {
				mBuffer[mPos] = (byte) b;
				mLast = mPos + 1;
			}
		} else {
			if (avl > mBuffer.length - mPos) {
				avl = mBuffer.length - mPos;
			}

			int n = mIn.read(mBuffer, mPos, avl);

			if (n <= 0) {
				mEOS = true;
				mLast = mPos;
			} else {
				mLast = mPos + n;
			}
		}
	}

	/**
	 * Reads a byte off the stream.
	 * @return The byte read, -1 for EOF.
	 */
	private final int read() throws IOException {
		if (mPos < mLast) {
			// Masking with 0xff returns 0 to 255, so -1 can only mean end of stream.
			return mBuffer[mPos++] & 0xff;
		}

		// Only called when the buffer is fully used, so refilling from index 0 discards nothing.
		mPos = 0;
		fillBuffer();
		return mPos < mLast ? mBuffer[mPos++] & 0xff : -1;
	}

	/**
	 * Build POP command line.
	 */
	private final byte[] buildCommandLine(Text cmd, String arg) {
		StringBuffer sb = new StringBuffer();
		sb.append(cmd.toString());

		if (arg != null) {
			sb.append(' ');
			sb.append(arg);
		}

		sb.append("\r\n");
		// getBytes uses the platform default charset, so non-ASCII user names or passwords are
		// encoded per platform.
		return sb.toString().getBytes();
	}

	/**
	 * Get message list.
	 * <ol>
	 * <li>Find message count.
	 * <li>Find each message size.
	 * </ol>
	 */
	private final boolean getMessageList() throws IOException {
		if (!sendCommand(LIST)) {
			mPPL.failed(mResp + "");
			return false;
		}

		// These local constants shadow the class ones; here state 4 is ST_MSGSZ.
		final int ST_START = 1;
		final int ST_MSGNO = 2;
		final int ST_SPACE = 3;
		final int ST_MSGSZ = 4;
		final int ST_CR = 5;
		final int ST_DOT = 6;
		final int ST_DOTCR = 7;
		final int ST_END = 8;

		// Parses lines of the form "number size" CRLF until a line that is only "." CRLF. Other
		// characters are ignored. Example: "1 120\r\n2 500\r\n.\r\n" adds entries (1,120) and
		// (2,500). Entries are added in reply order, and getUidl relies on entry k-1 holding
		// message k.
		int state = ST_START;
		int msgNo = 0;
		int msgSize = 0;

		int b = -1;

		while (state != ST_END && (b = read()) != -1) {
			if (mAborted) {
				cancel();
				return false;
			}

			traceLog("state = "
						+ state
						+ "; read = "
						+ b, Level.FINE);

			switch (b) {
				case '0' :
				case '1' :
				case '2' :
				case '3' :
				case '4' :
				case '5' :
				case '6' :
				case '7' :
				case '8' :
				case '9' :
					if (state == ST_START || state == ST_SPACE) {
						state = state == ST_START ? ST_MSGNO : ST_MSGSZ;
					}

					if (state == ST_MSGNO) {
						msgNo *= 10;
						msgNo += b - '0';
					} else if (state == ST_MSGSZ) {
						msgSize *= 10;
						msgSize += b - '0';
					}
					break;

				case ' ' :
					if (state == ST_MSGNO) {
						state = ST_SPACE;
					}
					break;

				case '\r' :
					// A CR that ends neither a size nor a "." line falls into the LF and dot
					// checks below.
					if (state == ST_MSGSZ || state == ST_DOT) {
						state = state == ST_MSGSZ ? ST_CR : ST_DOTCR;
						break;
					}

					// Fall through.
				case '\n' :
					if (state == ST_CR) {
						state = ST_START;
						mMessageList.add(new MessageEntry(msgNo, msgSize));
						msgSize = msgNo = 0;
						break;
					}

					if (state == ST_DOTCR) {
						state = ST_END;
						break;
					}

					// Fall through.
				case '.' :
					if (state == ST_START) {
						state = ST_DOT;
						break;
					}

					// Fall through.
				default :
					break;
			}
		}

		// End of stream before the terminating line reports b, which is then -1.
		if (state != ST_END) {
			mPPL.failed("Unexpected char " + b);
			return false;
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("Found: " + mMessageList.size() + " messages");
		}

		return true;
	}

	private String debugString(Text t) {
		StringBuffer r = new StringBuffer(t.length() + ":");

		for (int i = 0; i < t.length(); i++) {
			if (Character.isIdentifierIgnorable((char) t.buf[i])) {
				r.append("\\" + t.buf[i] + "\\");
			} else {
				r.append(t.buf[i]);
			}
		}

		return r.toString();
	}

	/**
	 * Gets the message UIDs.
	 */
	private final boolean getUidl() throws IOException {
		long start = System.currentTimeMillis();

		if (sendCommand(UIDL)) {
			// Parses lines of the form "number uid" CRLF. A UID may contain any printable byte
			// from 33 to 126. Example: "1 abc.9\r\n.\r\n" sets the UID of entry 0 to "abc.9".
			int ST_START = 1;
			int ST_MSGNO = 2;
			int ST_SPACE = 3;
			int ST_MSGUID = 4;
			int ST_CR = 5;
			int ST_DOT = 6;
			int ST_DOTCR = 7;
			int ST_END = 8;

			int state = ST_START;
			int msgNo = 0;
			int uidCount = 0;

			int b = -1;
			StringBuffer uid = new StringBuffer();

			while (state != ST_END && (b = read()) != -1) {
				if (mAborted) {
					cancel();
					return false;
				}

				traceLog("state = "
							+ state
							+ "; read = "
							+ b, Level.FINE);

				switch (b) {
					case '0' :
					case '1' :
					case '2' :
					case '3' :
					case '4' :
					case '5' :
					case '6' :
					case '7' :
					case '8' :
					case '9' :
						if (state == ST_START) {
							state = ST_MSGNO;
						}

						// Digits fall through to default, so in ST_MSGUID they are appended to the
						// UID. In ST_MSGNO the default checks do nothing.
						if (state == ST_MSGNO) {
							msgNo *= 10;
							msgNo += b - '0';
						}
						// Fall through.
					default :
						if (state == ST_SPACE && ((33 <= b) && (b <= 126))) {
							state = ST_MSGUID;
						}

						if (state == ST_MSGUID && ((33 <= b) && (b <= 126))) {
							uid.append((char) b);
						}
						break;

					case ' ' :
						if (state == ST_MSGNO) {
							state = ST_SPACE;
						}

						break;

					case '\r' :
						if (state == ST_MSGUID || state == ST_DOT) {
							state = state == ST_MSGUID ? ST_CR : ST_DOTCR;
							break;
						}

						// Fall through.
					case '\n' :
						if (state == ST_CR) {
							state = ST_START;
							// Uses msgNo - 1 as a list index. A number larger than the LIST count
							// throws ArrayIndexOutOfBoundsException.
							MessageEntry me = (MessageEntry) mMessageList.elementAt(msgNo - 1);
							me.uid = uid.toString();
							uid.delete(0, uid.length());
							msgNo = 0;
							uidCount++;
							break;
						}

						if (state == ST_DOTCR) {
							state = ST_END;
							break;
						}
						// Fall through.
					case '.' :
						if (state == ST_START) {
							state = ST_DOT;
							break;
						}

						// A dot inside a UID reaches here because the '.' case tests for ST_START
						// first.
						if (b == '.' && (state == ST_SPACE || state == ST_MSGUID)) {
							state = ST_MSGUID;
							uid.append('.');
						}
						// Fall through.
				}
			}

			if (state != ST_END) {
				mPPL.failed("Unexpected char " + b);
			}

			if (LOGGER.isLoggable(Level.FINE)) {
				long end = System.currentTimeMillis();
				LOGGER.fine("Downloaded "
							+ uidCount
							+ " uids in "
							+ (end - start)
							+ " ms");
			}

			return state == ST_END;
		} else {
			mPPL.failed(mResp.toString());
		}

		return false;
	}

	/**
	 * Gets a message from the server.
	 * 
	 * @param msgNo message number.
	 * @return true for success.
	 */
	private boolean getMessage(int msgNo, String uid) throws IOException,
			InterruptedException {
		// The body is scanned directly in mBuffer rather than through read(), so bytes are saved
		// in runs. start marks the first byte not yet saved.
		if (!sendCommand(RETR, new Integer(msgNo).toString())) {
			mPPL.failed(mResp.toString());
			return false;
		}

		// States.
		int ST_START = 0;
		int ST_CR = 1;
		int ST_CRLF = 2;
		int ST_CRLFDOT = 3;
		int ST_CRLFDOTCR = 4;

		// The body begins right after the RETR reply line that getResponse consumed from the same
		// buffer.
		int start = mPos;
		int state = 0;

		while (true) {
			if (mPos >= mLast) {
				// Buffer exhausted: save what has been read and refill. A
				// pending "." or ".\r" is kept at the start of the buffer.
				if (state == ST_CRLFDOT || state == ST_CRLFDOTCR) {
					// Example: the buffer ends in "\r\n.". Everything before the dot is saved, the
					// dot is copied to index 0, and mPos becomes 1, so refilling appends after it.
					// Because start is then 0, the pending dot stays unsaved until the next byte
					// decides its fate.
					int toSave = state == ST_CRLFDOT ? 1 : 2;
					int len = (mPos - toSave) - start;

					if (!saveData(start, len)) {
						mPPL.failed("Internal Error");
						return false;
					}

					mBuffer[0] = (byte) '.';
					mBuffer[1] = (byte) '\r';
					mPos = toSave;
				} else {
					int len = mPos - start;

					if (!saveData(start, len)) {
						mPPL.failed("Internal Error");
						return false;
					}

					mPos = 0;
				}

				fillBuffer();

				if (mPos >= mLast) {
					mPPL.failed("Unexpected end of stream");
					return false;
				}

				start = 0;
			}

			if (mAborted) {
				cancel();
				return false;
			}

			int b = mBuffer[mPos++];

			switch (b) {
				case '\r' :
					state = (state == ST_CRLFDOT) ? ST_CRLFDOTCR : ST_CR;
					break;

				case '\n' :
					if (state == ST_CR) {
						++state;
						break;
					}

					if (state == ST_CRLFDOTCR) {
						// Subtracting 3 leaves out the ".\r\n" terminator but keeps the CRLF
						// before it, so each saved document ends with a line ending.
						int len = mPos - start - 3;
						// The count goes up before saveData, so the progress reported for this
						// last run of bytes already includes this message.
						++mMsgCount;

						if (saveData(start, len)) {
							AList l = new HashtableAList();
							l.putString("source", mMailbox);
							l.putStringArray("tags", mProfile);
							if (uid != null) {
								l.putString("uid", uid);
							}
							mQueue.addToQueue(l);
							return true;
						}

						mPPL.failed("Internal Error");
						return false;
					}

					state = ST_START;
					break;

				case '.' :
					if (state == ST_CRLF) {
						state = ST_CRLFDOT;
					} else if (state == ST_CRLFDOT) {
						// Undoes dot-stuffing. On "\r\n..", the bytes up to the first dot are
						// saved, and start moves to the second dot, so the next save begins with a
						// single dot.
						int len = mPos - start - 2;

						if (!saveData(start, len)) {
							mPPL.failed("Internal Error");
							return false;
						}

						start = mPos - 1;
						state = ST_START;
					}
					break;

				default :
					if (state == ST_CRLFDOT) {
						// A lone dot followed by another byte is dropped. The bytes before the dot
						// are saved, and start moves to the byte after it.
						int len = (mPos - start) - 2;

						if (!saveData(start, len)) {
							mPPL.failed("Internal Error");
							return false;
						}

						start = mPos - 1;
					}
					state = ST_START;
			}
		}
	}

	/**
	 * Deletes a message on the server.
	 * 
	 * @param msgNo message number.
	 * @return true for success.
	 */
	private boolean deleteMessage(int msgNo) throws IOException {
		// DELE only marks the message on the server. process records the UID only when this
		// returns true.
		return sendCommand(DELE, new Integer(msgNo).toString());
	}

	/**
	 * Reset the session.
	 * 
	 * @return true for success.
	 */
	private boolean reset() throws IOException {
		return sendCommand(RSET);
	}

	/**
	 * End session.
	 * 
	 * @return true for success.
	 */
	private boolean endSession() throws IOException {
		return sendCommand(QUIT);
	}

	/** Save data */
	private boolean saveData(int start, int length) throws IOException {
		// Always returns true; a failed write surfaces as an IOException. Each call reports the
		// running totals of bytes and messages.
		mDocument.write(mBuffer, start, length);
		mByteCount += length;
		mPPL.reportMinorStep(new int[] {mByteCount, mMsgCount});
		return true;
	}

	/** Cancel message fetches. */
	private void cancel() {
		// Reports cancellation at most once per run. Closing the socket ends the session without
		// QUIT.
		if (!mCancelled) {
			mCancelled = true;
			mPPL.cancelled();
		}

		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Unable to close socket", e);
			}
		}
	}

	/**
	 * gets the server name.
	 */
	public final String getServer() {
		return mServer;
	}

	/**
	 * gets the port.
	 */
	public final int getPort() {
		return mPort;
	}

	/**
	 * gets the port.
	 */
	public final String getPortString() {
		// Used for the "server:port" form in connect's error messages.
		return String.valueOf(mPort);
	}

	/**
	 * Log trace messages.
	 */
	private void traceLog(String message, Level level) {
		if (TRACE_LOGGER != null) {
			TRACE_LOGGER.log(level, "POP3TRACE " + message);
		}
	}

	/**
	 * Write trace log to protocol tracer file.
	 */
	private void protocolTraceLog(String message) {
		// getProtocolTraceFlag is inherited and decides whether the shared tracer writes anything.
		if (protocolTracer == null || !getProtocolTraceFlag()) {
			return;
		}

		protocolTracer.logProtocolTracing(message);
		return;
	}

	/**
	 * uid stays null until UIDL lists the message.
	 */
	private static class MessageEntry {
		public final int messageNo;
		public final int size;
		public String uid;

		public MessageEntry(int no, int sz) {
			messageNo = no;
			size = sz;
		}
	}

	private static class MessageList extends Vector {
		public void sort(int start, int end) {
			// Sorts the range of the Vector's internal array in place. Null slots sort before all
			// entries, and the rest sort by ascending LIST size.
			Arrays.sort(elementData, start, end, new Comparator() {
				public int compare(Object o1, Object o2) {
					if (o1 == null) {
						return o2 == null ? 0 : -1;
					}

					if (o2 == null) {
						return 1;
					}

					return ((MessageEntry) o1).size - ((MessageEntry) o2).size;
				}
			});
		}
	}
}
