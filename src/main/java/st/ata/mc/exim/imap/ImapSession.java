/*
 * Downloads the INBOX of an IMAP account into an importer queue, over a plain or SSL socket. go()
 * runs connect, then authenticate, then process, and closes the socket whatever happens. process
 * selects the folder, fetches sizes and UIDs in batches, skips messages already recorded in the
 * UidDB, streams each new body into the queue's output stream and marks chosen messages deleted.
 * It then expunges once and logs out. Every command takes the next value of mCmdTag as its tag,
 * and each reply is read until a line carrying that tag. Reply lines and message bodies are read
 * through the same byte buffer, mBuffer.
 */
package st.ata.mc.exim.imap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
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

import st.ata.io.IOUtil;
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

class ImapSession extends StorageAccountSession implements ImapConstants
{
	private static final Logger LOGGER = Logger.getLogger(ImapSession.class.getName());
	private String mServer, mUserId, mPassword;
    private int mTimeout;
 	private String mMailbox;
	private int mPort;
	private boolean mUseSSL;

    /**
     * Incremented just before each command is built and sent in hex as its tag. The reply parsers
     * are given Integer.toHexString(mCmdTag) afterwards, so the value must not change between
     * sending a command and reading its reply.
     */
    private int mCmdTag = 0x6e010;
    private boolean mEOS;

	private Socket mSocket;
	private InputStream mIn;
	private OutputStream mOut;

	private ProtocolProgressListener mPPL;

	/**
	 * With the property set, the buffers shrink to 128 and 4 bytes, so the refill and growth paths
	 * in read, fillBuffer and getResponseLine run often.
	 */
	private static final boolean DEBUG = System.getProperty("st.ata.mc.exim.pop3.debug") != null;
    private static final int BUFSZ = DEBUG ? 128 : 1024;
	private static final int RESP_BUFSZ = DEBUG ? 4   : 128;

	/**
	 * Unread bytes of mBuffer lie in [mPos, mLast). read() consumes them one at a time for reply
	 * lines, and getMessage copies them in bulk for literals, so the two must agree on these
	 * indices.
	 */
	int mPos, mLast;
	private ImporterBase mQueue;
	private OutputStream mDocument;
	private Response mErrorResponse;
	
	/**
	 * Grows by doubling in getResponseLine and keeps its grown size for later lines.
	 */
	private byte[] mRespBuf = new byte[RESP_BUFSZ];
	private byte[] mBuffer = new byte[BUFSZ];

	/**
	 * Set by abort(), possibly from another thread, and polled by the read loops in
	 * getResponseLine and getMessage.
	 */
	private volatile boolean mAborted;
	/**
	 * Set by cancel() or by an interrupted read. Once set, failure reports to the listener are
	 * suppressed.
	 */
	private boolean mCancelled;
	/**
	 * False when the greeting is pre-authenticated, in which case authenticate() sends nothing.
	 */
	private boolean mAuthRequired;
	/**
	 * True after a successful STORE of the deleted flag. downloadMessages then sends one EXPUNGE
	 * and clears it.
	 */
	private boolean mFlagged;
	/**
	 * EXISTS count from the last SELECT. It bounds the FETCH ranges and the 1:n range of
	 * deleteMessages().
	 */
	private int mNoMsgs;
	private MessageList mMessageList;
	private int mMsgCount, mByteCount;
	/**
	 * One-element tag array attached to every queued message.
	 */
	private final String[] mProfile;
	private static final ProtocolTracer protocolTracer = new ProtocolTracer("IMAP_session", "imap_pt.txt");

	public ImapSession(String server, int port, boolean useSSL, String userId, String password, String mailbox, int timeout, String profileName)
	{
		mServer = server;
		// A port of 0 selects 993 with SSL, else 143.
		mPort = port == 0 ? (useSSL ? 993 : 143) : port;
		mUseSSL = useSSL;
		mUserId = userId;
		mPassword = password;
		mTimeout = timeout;
		mMessageList = new MessageList();
		mProfile= new String[] {profileName};
		mMailbox = mailbox == null ?
					port == 0 || port == 143 ?
						"imap://"+server+"/"+userId :
						"imap://"+server+":"+port+"/"+userId
					:
					"imap://"+mailbox;

	}

	/**
	 * Opens the socket, checks SSL for SSL connections, and reads one greeting line. Nearly every
	 * failure is reported to the listener and returns false; only an IOException not caught by a
	 * more specific handler is rethrown as ImapSessionException. The specific SocketException
	 * subclasses must stay above the SocketException catch, which must stay above IOException, or
	 * Java rejects the later catches as unreachable.
	 */
	private boolean connect() throws ImapSessionException
	{
		mPPL.reportMajorStep("Connecting");
		Text t = null;
		try
		{
		    if(mUseSSL)
		    {
				mSocket = SecurableConnection.getSSLFactory().createSocket();
		    }
	    	else
	    	{
				mSocket = new Socket();
	    	}

			// Set before connecting, so the handshake and the greeting read also time out after
			// mTimeout milliseconds.
			mSocket.setSoTimeout(mTimeout);
			protocolTraceLog("Connecting to "+mServer+":"+mPort+(mUseSSL?"(With SSL)":"(Without SSL)"));
			mSocket.connect(new InetSocketAddress(mServer, mPort), mTimeout);
			
			if(mUseSSL)
			{				
				// Check the certificate		
				try
				{
			      	// identifyEndpoint is called before startHandshake, so whatever it sets on the
			      	// socket is in place when the handshake runs.
			      	SecurableConnection.identifyEndpoint((SSLSocket)mSocket);
			      	((SSLSocket)mSocket).startHandshake();
				}
			    catch(SSLHandshakeException e)
				{
					// SSLHandshakeException, SSLKeyException, SSLPeerUnverifiedException and
					// SSLProtocolException are subclasses of SSLException and must stay above its
					// catch.
					if(e.getCause() instanceof CertificateException)
					{
						mPPL.failed(mServer+": Untrusted certificate");
						LOGGER.warning(mServer+": Untrusted certificate.");
						protocolTraceLog(mServer+": Untrusted certificate.");
					}
			        else
			        {
						mPPL.failed(mServer+": SSL handshake failed");
						LOGGER.warning(mServer+": SSL handshake failed.");
						protocolTraceLog(mServer+": SSL handshake failed.");
			        }
					LOGGER.warning(X.getFullDescription(e));
					return false;
				}
				catch(SSLKeyException e)
				{
					mPPL.failed(mServer+": Bad SSL key");
					LOGGER.warning(mServer+": Bad SSL key.");
					protocolTraceLog(mServer+": Bad SSL key.");
					LOGGER.warning(X.getFullDescription(e));
					return false;
				}
				catch(SSLPeerUnverifiedException e)
				{
					mPPL.failed(mServer+": Peer not verifiable");
					LOGGER.warning(mServer+": Peer not verifiable.");
					protocolTraceLog(mServer+": Peer not verifiable.");
					LOGGER.warning(X.getFullDescription(e));
					return false;
				}
				catch(SSLProtocolException e)
				{
					mPPL.failed(mServer+": SSL protocol failure");
					LOGGER.warning(mServer+": SSL protocol failure.");
					protocolTraceLog(mServer+": SSL protocol failure.");
					LOGGER.warning(X.getFullDescription(e));
					return false;
				}
				catch(SSLException e)
				{
					if(e.getCause() instanceof CertificateException)
					{
						mPPL.failed(mServer+": Untrusted certificate");
						LOGGER.warning(mServer+": Untrusted certificate.");
						protocolTraceLog(mServer+": Untrusted certificate.");
					}
			        else
			        {
						mPPL.failed(mServer+": General SSL error");
						LOGGER.warning(mServer+": General SSL error.");
						protocolTraceLog(mServer+": General SSL error.");
			        }
					LOGGER.warning(X.getFullDescription(e));
					return false;
				}
			}

			mOut = mSocket.getOutputStream();
			mIn  = mSocket.getInputStream();

			t = getResponseLine();
		}
		catch(BindException be)
		{
			String server;
			LOGGER.log(Level.WARNING, "Bind Exception occured", be);
			// The shown host gets ":port" unless the port is 143, so an SSL session on the default
			// 993 shows "server:993".
			if (getPort() != 143)
			{
				server = getServer() + ':' + getPortString();
			}
			else
			{
				server = getServer();
			}
			mPPL.failed(server + ": " + "Unable to connect");
			protocolTraceLog(server + ": " + "Unable to connect");
			return false;
		}
		catch(ConnectException ce)
		{
			String server;
			LOGGER.log(Level.WARNING, "Connect Exception occured", ce);
			if (getPort() != 143)
			{
				server = getServer() + ':' + getPortString();
			}
			else
			{
				server = getServer();
			}
			mPPL.failed(server + ": " + "Unable to connect");
			protocolTraceLog(server + ": " + "Unable to connect");
			return false;
		}
		catch(NoRouteToHostException nrte)
		{
			String server;
			LOGGER.log(Level.WARNING, "No Route to Host Exception occured", nrte);
			if (getPort() != 143)
			{
				server = getServer() + ':' + getPortString();
			}
			else
			{ 
				server = getServer();
			}
			mPPL.failed(server + ": " + "Unable to reach server");
			protocolTraceLog(server + ": " + "Unable to reach server");
			return false;
		}
		catch(PortUnreachableException pe)
		{
			String server;
			LOGGER.log(Level.WARNING, "Port Unreachable Exception occured", pe);
			if (getPort() != 143)
			{
				server = getServer() + ':' + getPortString();
			}
			else
			{
				server = getServer();
			}
			mPPL.failed(server + ": " + "Unable to reach server");
			protocolTraceLog(server + ": " + "Unable to reach server");
			return false;
		}
		catch(UnknownHostException uoe)
		{
			String server;
			LOGGER.log(Level.WARNING, "Unknown Host Exception occured", uoe);
			if (getPort() != 143)
			{
				server = getServer() + ':' + getPortString();
			}
			else
			{
				server = getServer();
			}
			mPPL.failed(server + ": " + "Cannot resolve server");
			protocolTraceLog(server + ": " + "Cannot resolve server");
			return false;
		}
		catch(SocketException ioe)
		{
			// abort() closes the socket from another thread, which makes a blocked connect or read
			// throw SocketException. When the abort flag is set, that exception is reported as a
			// cancellation rather than a network error.
			if(!isAborted())
			{
				LOGGER.log(Level.WARNING, "Socket Exception occured", ioe);
				mPPL.failed("Network error");
				protocolTraceLog("Network error");
			}
			else
			{
				mPPL.cancelled();
			}
			return false;
		}
		catch(SocketTimeoutException ste)
		{
			if(!isAborted())
			{
				LOGGER.log(Level.WARNING, "Socket timeout occured", ste);
				mPPL.failed("Network timeout error");
				protocolTraceLog("Network timeout error");
			}
			else
			{
				mPPL.cancelled();
			}
			return false;
		}
		catch(IOException ex)
		{
			LOGGER.warning("IOException at connect");
			throw new ImapSessionException("Connect Failed");
		}
		catch(Throwable tt)
		{
			mPPL.failed(tt.toString());
			LOGGER.warning(X.getFullDescription(tt));
			return false;
		}

		// The greeting is parsed as a one-line reply. If the read ended the stream,
		// getResponseLine has already reported the failure and returned an empty line.
		Vector v = new Vector();
		v.addElement(t);
		GreetingResponse gr = new GreetingResponse(v);
		if (gr.isSuccessfull())
		{
			mAuthRequired = !gr.isPreAuth();
			
			mPPL.reportMajorStep("Connected");
			protocolTraceLog("Connected");
			return true;
		}
		if(!mCancelled)
		{
			mPPL.failed("Invalid response: ");
		}
		protocolTraceLog("Invalid response:");
		return false;
	}

	/**
	 * The listener and queue must be set before connect, which reports through mPPL. The && chain
	 * authenticates only after a successful connect and processes only after both succeed. The
	 * finally block closes the socket on every path, including exceptions.
	 */
	public void go(ImporterBase ib, ProtocolProgressListener pl, AList downloadParams, UidDB uiddb) throws ImapSessionException
	{
		mPPL = pl;
		mQueue = ib;
		try
		{
			if (connect() && authenticate())
			{
				process(downloadParams, uiddb);
			}
		}
		finally
		{
			if (mSocket != null)
			{
				try
				{
					mSocket.close();
				}
				catch(IOException e)
				{
					LOGGER.log(Level.SEVERE, "Unable to close socket", e);
				}
			}
		}
	}

	/**
	 * Builds "tag CMD arg1 arg2\r\n". When parentheziseArgs is true, all arguments share one pair
	 * of parentheses, and an empty argument is sent as "". For example, cmd "FETCH 1:51" with
	 * arguments SIZE and UID gives "<tag> FETCH 1:51 (<SIZE> <UID>)\r\n", with each constant's
	 * text in place of its name. The pre-increment makes the new tag equal to
	 * Integer.toHexString(mCmdTag) once this returns.
	 */
	private byte[] buildCommandLine(Text cmd, String[] arg, boolean parentheziseArgs)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Integer.toHexString(++mCmdTag));
		sb.append(' ');
		sb.append(cmd.toString());
		boolean done = false;
		for(int i = 0; i < arg.length; i++)
		{
			sb.append(' ');
			if(parentheziseArgs && !done)
			{
				sb.append('(');
				done = true;
			}
			String s = arg[i];
			sb.append(s.length() == 0 ? "\"\"" : s);
		}
		if(parentheziseArgs)
		{
			sb.append(')');
		}
		sb.append("\r\n");
		return sb.toString().getBytes();
	}

	/**
	 * Returns len asterisks, or an empty string when len is 0 or less.
	 */
	private String masqPassword(int len)
	{
		StringBuffer b = new StringBuffer(len);
		while(len-- > 0)
		{
			b.append('*');
		}
		return b.toString();
	}

	/**
	 * Makes an IMAP quoted string by wrapping s in double quotes and putting a backslash before
	 * each quote or backslash, so a"b becomes "a\"b".
	 */
	private static String quote(String s)
	{
		StringBuffer sb = new StringBuffer("\"");
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(c == '"' || c == '\\')
			{
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append('"').toString();
	}
		 
	/**
	 * Sends an untagged continuation line, such as a base64 credential, followed by CRLF. The
	 * logged mask has the length of the line without the CRLF.
	 */
	private void sendCommandContinuation(Text cmd) throws IOException
	{
		String c = cmd.toString();
		// continuation lines carry credentials, so only a mask is logged
		String masked = masqPassword(c.length());
		c = c.concat("\r\n");
		byte[] tosend = c.getBytes();

		if(LOGGER.isLoggable(Level.FINER))
		{
			LOGGER.finer("Client: " + masked);
		}
		protocolTraceLog("Send request: \""+ masked +"\"");

		mOut.write(tosend);
	}
	
	/**
	 * Commands other than LOGIN are logged in full. For LOGIN, everything up to and including the
	 * space before the password is logged, and asterisks stand for the rest.
	 */
	private void sendCommand(Text cmd, String[] args, boolean parentheziseArgs) throws IOException
	{
		byte[] line = buildCommandLine(cmd, args, parentheziseArgs);
		int pos;
		if(!cmd.equals("LOGIN"))
		{
			if (LOGGER.isLoggable(Level.FINER))
			{
				LOGGER.finer("Client: " + new String(line));
			}
			protocolTraceLog("Sent request: \""+ X.printable(line) +"\"");
		}
		else
		{
			// For LOGIN the password is the last argument. The mask also covers its quotes and the
			// trailing CRLF, so a 3-character password is logged as 7 asterisks.
			String str = new String(line);
			// The last argument is the quoted password. Subtracting it and the 2-byte CRLF from
			// the line length gives the length up to and including the preceding space.
			// Subtracting 1 more turns that length into the space's index.
			pos = str.length() - args[args.length - 1].length() - 3;
			String pass = masqPassword(str.length() - (pos + 1));
			if (LOGGER.isLoggable(Level.FINER))
			{
				LOGGER.finer("Client: " + str.substring(0, pos + 1) + pass);
			}
			protocolTraceLog("Sent request: \""+ X.printable((str.substring(0, pos + 1)).getBytes()) + pass+"\"");
		}
		mOut.write(line);
	}

	/**
	 * Puts the message set right after the command word, so the text becomes for example "STORE
	 * 5:5" or "FETCH 3" before the tag is added.
	 */
	private void sendCommand(Text cmd, Text msgSet, String[] args, boolean parentheziseArgs) throws IOException
	{
		sendCommand(new Text(cmd+" "+msgSet), args, parentheziseArgs);
	}

	/**
	 * Plain LOGIN with the quoted user and password, used when no SASL mechanism was tried or the
	 * SASL attempt failed.
	 */
	private boolean login() throws ImapSessionException
	{
		String[] str = new String[2];
		str[0] = quote(mUserId);
		str[1] = quote(mPassword);
		Vector r = null;

		try
		{
			sendCommand(LOGIN, str, false);
			r = getResponse();
		}
		catch (IOException ex)
		{
			throw new ImapSessionException("Error while authenticating");
		}

		// mCmdTag still holds the tag of the LOGIN just sent, so the parser matches the tagged
		// completion line.
		LoginResponse lr = new LoginResponse(Integer.toHexString(mCmdTag), r);
		if(lr.isSuccessfull())
		{
			mPPL.reportMajorStep("Authenticated");
			return true;
		}

		LOGGER.info("Login failed");
		if(!mCancelled)
		{
			String s = lr.getReasonForFailure();
			mPPL.authenticationFailed(s);
		}

		return false;
	}
	
	/**
	 * Asks the server for its capabilities and returns the mechanism chosen by CapabilityResponse.
	 * On a failed reply it returns "", which makes authenticate() go straight to LOGIN.
	 */
	private String getAuthenticationType() throws ImapSessionException
	{
		Vector r = null;
		try
		{
			sendCommand(CAPABILITY, new String[]{}, false);
			r = getResponse();
		}
		catch (IOException ex)
		{
			LOGGER.warning("IOException when trying to send CAPABILITY command");
			throw new ImapSessionException("Error while authenticating");
		}

		CapabilityResponse resp = new CapabilityResponse(Integer.toHexString(mCmdTag), r);
		
		String type = "";
		if(resp.isSuccessfull())
		{
			type = resp.getAuthenticationType();
		}
		else
		{
			if(!mCancelled)
			{
				String s = resp.getReasonForFailure();
				LOGGER.warning("CAPABILITY command failed : " + s);
			}
		}
		return type;
	}

	/**
	 * AUTHENTICATE LOGIN takes two rounds: the base64 user name answers the first "+" prompt, and
	 * the base64 password answers the second. getResponse stops at a "+" line, so each prompt ends
	 * a read. Each later reply is added to the same parser.
	 */
	private boolean authenticateUsingLogin() throws ImapSessionException
	{
		String[] arg = new String[1];
		arg[0] = "LOGIN";

		Vector v = null;
		try
		{
			sendCommand(AUTHENTICATE, arg, false);
			v = getResponse();
			AuthenticationResponse ar = new AuthenticationResponse(Integer.toHexString(mCmdTag), v);

			if(ar.isCommandContinuation())
			{
				byte[] userName = IOUtil.base64Encode(mUserId.getBytes());
				sendCommandContinuation(new Text(userName));
				ar.addResponse(getResponse());
				if(ar.isCommandContinuation())
				{
					byte[] password = IOUtil.base64Encode(mPassword.getBytes());
					sendCommandContinuation(new Text(password));
					ar.addResponse(getResponse());
					if(ar.isSuccessfull())
					{
						mPPL.reportMajorStep("Authenticated");
						return true;
					}
				}
			}

			LOGGER.info("login authentication failed");
			if(!mCancelled)
			{
				String s = ar.getReasonForFailure();
				mPPL.authenticationFailed(s);
				LOGGER.info(s != null ? s : "Failure reason unknown");
			}
			return false;
		}
		catch(IOException e)
		{
			LOGGER.warning("IOException when trying to send AUTHENTICATE(LOGIN) command");
			throw new ImapSessionException("Error while authenticating");
		}
	}

	/**
	 * AUTHENTICATE PLAIN sends one base64 token made of NUL, the user, NUL and the password, with
	 * the authorization identity left empty. For example, user "ab" and password "cd" give the six
	 * bytes 0 a b 0 c d before encoding.
	 */
	private boolean authenticateUsingPlain() throws ImapSessionException
	{
		String[] arg = new String[1];
		arg[0] = "PLAIN";

		Vector v = null;
		try
		{
			sendCommand(AUTHENTICATE, arg, false);
			v = getResponse();
			AuthenticationResponse ar = new AuthenticationResponse(Integer.toHexString(mCmdTag), v);

			if(ar.isCommandContinuation())
			{
				byte[] user = mUserId.getBytes();
				byte[] pass = mPassword.getBytes();
				byte[] auth = new byte[user.length + pass.length + 2];
				System.arraycopy(user, 0, auth, 1, user.length);
				auth[0] = 0;
				auth[user.length + 1] = 0;
				System.arraycopy(pass, 0, auth, user.length + 2, pass.length);
				byte[] encodedAuth = IOUtil.base64Encode(auth);
				sendCommandContinuation(new Text(encodedAuth));
				ar.addResponse(getResponse());
				if(ar.isSuccessfull())
				{
					mPPL.reportMajorStep("Authenticated");
					return true;
				}
			}

			LOGGER.info("plain authentication failed");
			if(!mCancelled)
			{
				String s = ar.getReasonForFailure();
				mPPL.authenticationFailed(s);
				LOGGER.info(s != null ? s : "Failure reason unknown");
			}
			return false;
		}
		catch(IOException e)
		{
			LOGGER.warning("IOException when trying to send AUTHENTICATE(PLAIN) command");
			throw new ImapSessionException("Error while authenticating");
		}
	}

	/**
	 * Chooses a SASL mechanism by name, ignoring case. Any other name returns false without
	 * sending anything.
	 */
	private boolean authenticate(String type) throws ImapSessionException
	{
		if(type.compareToIgnoreCase("login") == 0)
		{
			return authenticateUsingLogin();
		}
		if(type.compareToIgnoreCase("plain") == 0)
		{
			return authenticateUsingPlain();
		}
		return false;
	}

	/**
	 * If the SASL mechanism fails, this falls back to LOGIN. The failed attempt has already
	 * reported authenticationFailed to the listener by then.
	 */
	private boolean authenticate() throws ImapSessionException
	{
		if(!mAuthRequired)
		{
			return true;
		}
		
		mPPL.reportMajorStep("Authenticating");
		LOGGER.info("Authenticating : " + mUserId);

		String s = getAuthenticationType();
		if(s != null && (s.compareToIgnoreCase("Login") == 0 || s.compareToIgnoreCase("plain") == 0))
		{
			if(authenticate(s))
			{
				return true;
			}
		}
		
		return login();
	}

	/**
	 * A single message is sent as the range n:n, for example 5:5.
	 */
	private boolean deleteMessage(int msgNo) throws ImapSessionException
	{
		String msgString = new Integer(msgNo).toString();
		Text msgSeq = new Text(msgString+":"+msgString);
		return deleteMessages(msgSeq);
	}

	/**
	 * Marks the messages deleted silently; downloadMessages expunges them. The reason for a failed
	 * step is kept in mErrorResponse for handleError.
	 */
	private boolean deleteMessages(Text msgSeq) throws ImapSessionException
	{
		String str[] = new String[2];
		str[0] = PLUSFLAGSSILENT.toString();
		str[1] = "("+DELETED.toString()+")";
		try
		{
			sendCommand(STORE, msgSeq, str, false);
			// The STORE reply goes through FetchMessageResponse, which is given the same argument
			// array that was sent.
			FetchMessageResponse fr = new FetchMessageResponse(Integer.toHexString(mCmdTag), str, getResponse());
			if(fr.isSuccessfull())
			{
				// Expunged after the fetches: an EXPUNGE here would renumber the messages still to fetch.
				return mFlagged = true;
			}
			mErrorResponse = fr;
			return false;
		}
		catch(IOException ex)
		{
			throw new ImapSessionException("Error while deleting message");
		}
	}

	/**
	 * Collects reply lines until the line starting with the current tag, a "+" continuation, or an
	 * empty line. getResponseLine also returns an empty line on abort or end of stream, so the
	 * loop always stops there. Untagged lines are kept in order ahead of the final line.
	 */
	private Vector getResponse() throws IOException
	{
		Vector v = new Vector();
		while(true)
		{
			Text t = new Text(getResponseLine(), true);
			v.addElement(t);

			if(t.isEmpty())
			{
				break;
			}
			else if(t.toString().startsWith(Integer.toHexString(mCmdTag)))
			{
				break;
			}
			else if(t.toString().startsWith("+"))
			{
				break;
			}
		}
		return v;
	}

	/**
	 * Returns only INBOX, so process handles that single folder.
	 */
	private Vector gatherFolderList() throws ImapSessionException
	{
		Vector v = new Vector();
 		v.addElement("INBOX");
		return (v);
	}

	/**
	 * Sends SELECT and records the EXISTS count in mNoMsgs. On failure, the server's reason goes
	 * to the listener as a minor problem, and process then reports the failure.
	 */
	private boolean selectFolder(String s) throws ImapSessionException
	{
		SelectResponse sr = null;
		String f[] = new String[1];
		f[0] = s;

		try
		{
			mPPL.reportMajorStep("Selecting "+s);
			sendCommand(SELECT, f, false);
			sr = new SelectResponse(Integer.toHexString(mCmdTag), getResponse());
		}
		catch(IOException ex)
		{
			throw new ImapSessionException("Error while selecting folder");
		}

		if(sr.isSuccessfull())
		{
			LOGGER.finer("Selected : "+s);
			mPPL.reportMajorStep("Selected "+s);
			mNoMsgs=sr.getExists();
			LOGGER.info("NO OF MESSAGES: "+mNoMsgs);
			return true;
		}
		else
		{
			mErrorResponse = sr;
			handleError("Select "+s+" Failed");
			LOGGER.info(s+"cannot be selected:");
			return false;
		}
	}

	/**
	 * Fetches size and UID in batches of 51 messages, followed by one range for the rest. With 120
	 * messages the ranges are 1:51 and 52:102, then 103:120. With exactly 51 messages only 1:51 is
	 * sent, because msgseq becomes 52. With 0 messages nothing is sent and an empty list comes
	 * back. On a failed reply it returns null, with the reply kept in mErrorResponse.
	 */
	private MessageList gatherMessageEntries() throws ImapSessionException
	{
		MessageList ml = new MessageList();

        if (mNoMsgs > 0)
        {
            int msgseq = 1;
            Text msgSet;
            String str[] = new String[2];
            str[0] = SIZE.toString();
            str[1] = UID.toString();

            mPPL.reportMajorStep("Calculating the sizes");

            try
            {
                for( ; msgseq + 50 <= mNoMsgs; msgseq += 51)
                {
                    msgSet = new Text(msgseq+":"+(msgseq+50));
                    sendCommand(FETCH, msgSet, str, true);
        			FetchMessageResponse fr = new FetchMessageResponse(Integer.toHexString(mCmdTag), str, getResponse());				
                    if (fr.isSuccessfull())
                    {
                    	fr.getDetails(ml);
                    }
                    else
                    {
                    	mErrorResponse = fr;
                        return null;
                    }
                }

                if (msgseq <= mNoMsgs)
                {
                    msgSet = new Text(msgseq+":"+mNoMsgs);
                    sendCommand(FETCH, msgSet, str, true);
					FetchMessageResponse fr = new FetchMessageResponse(Integer.toHexString(mCmdTag), str, getResponse());
					if (fr.isSuccessfull())
					{
                    	fr.getDetails(ml);
					}
					else
					{
						mErrorResponse = fr;
						return null;
					}
                }
            }
            catch (IOException ex)
            {
                throw new ImapSessionException("Error while gathering the message entries in the folder");
            }
        }
		
		return ml;
	}

	/**
	 * Sends FETCH n with BODYPEEK and reads only the first reply line, which must announce a
	 * literal of count octets. The literal is copied straight from mBuffer to mDocument, refilling
	 * the buffer as needed. A queue entry is added once the last piece has been written.
	 */
	private boolean getMessage(int msgNo, String uid) throws ImapSessionException
	{
		try
		{
			String[] args = new String[1];
			args[0] = BODYPEEK.toString();
			sendCommand(FETCH, new Text(new Integer(msgNo).toString()), args, true);
			Text t = getResponseLine();
			Vector v =new Vector();
			v.addElement(t);
			
			// The parser is given BODY instead of BODYPEEK because an IMAP server answers a
			// BODY.PEEK fetch under the BODY item name.
			args[0] =  BODY.toString();
			FetchInteractionResponse fir = new FetchInteractionResponse(Integer.toHexString(mCmdTag), args, v);
			if(fir.isWaitingForOctet())
			{
				int count = fir.getOctetCount();
				LOGGER.finer("COUNT"+count);
				int done = 0;
				while(done < count)
				{
					if(mAborted)
					{
						cancel();
						return false;
					}
					int start = mPos;
					int tt = mLast - mPos;
					LOGGER.finer("AVAILABLE IN BUFFER"+tt);
					// Suppose count is 3000 and 984 bytes are buffered. Those 984 bytes are
					// written, the buffer is refilled from index 0, and the loop repeats. The last
					// pass writes only count - done bytes and leaves mPos on the first byte after
					// the literal, which the following getResponseLine reads.
					if(tt >= count - done)
					{
						if(saveData(start, count - done))
						{
							AList l = new HashtableAList();
							l.putString("source", mMailbox);
							l.putStringArray("tags", mProfile);
							if(uid != null)
							{
								l.putString("uid", uid);
							}
							mQueue.addToQueue(l);
							mPos += (count - done);
							done = count;
							mByteCount += count;
							mMsgCount++;
							mPPL.reportMinorStep(new int[]{mByteCount, mMsgCount});
						}
						else
						{
							mPPL.failed("Internal Error");
							return false;
						}
					}
					else
					{
						LOGGER.finer("SAVE DATA"+(mLast - start));
						if(saveData(start, mLast - start))
						{
						    // mPos is reset before fillBuffer, which fills from mPos. If the
						    // refill reads nothing, mLast equals mPos and the stream has ended.
						    mPos = 0;
							done += (mLast - start);
							fillBuffer();
							if(mPos >= mLast)
							{
								mPPL.failed("Unexpected end of stream");
								return false;
							}
						}
						else
						{
							mPPL.failed("Internal Error");
							return false;
						}
					}
				}

				// The rest of the line after the literal, such as the closing parenthesis,
				// completes the BODY item. Further lines are read until the parser reports the
				// reply complete.
				Text text = getResponseLine();
				fir.receiveOctetsDone(fir.msgDataItemWaitingFor(),text);
				for(;!fir.isComplete() && !mCancelled;)
				{
					Text tt = getResponseLine();
					LOGGER.finer("REMAINING DATA "+ tt);
					fir.addResponseLine(tt);
				}

				if(fir.isSuccessfull())
				{
					return true;
				}
			}
			mErrorResponse = fir;
			return false;
		}
		catch(SocketTimeoutException e)
		{
			LOGGER.log(Level.WARNING, "Socket timeout occured", e);
			return false;
		}
		catch(InterruptedIOException e)
		{
			mAborted = mCancelled = true;
			return false;
		}
		catch(IOException ex)
		{
			throw new ImapSessionException("Error while getting the message");
		}
	}


	
	private MessageList getMessagesForDelete(MessageList ml, UidDB uiddb)
	{
		return null;
	}
	
	
	private MessageList getMessagesForExpunge(MessageList ml, UidDB uiddb)
	{
		return null;
	}
	
	/**
	 * Each parameter is used only when getType returns the code checked here. Otherwise the
	 * defaults are no deletion, no deleted-UID or docid lists, and deleteAfter 0. The deleted UIDs
	 * and docids are parallel arrays, so the i-th UID pairs with the i-th docid. Messages whose
	 * UID the UidDB already holds for mMailbox are not downloaded again. Among those, a message is
	 * flagged for deletion when its UID is in the deleted list or when
	 * isMessageOlderThanDeleteAfter returns true. Messages without a UID, or not yet recorded, go
	 * to the download list.
	 */
	private MessageList getMessagesForDownload(MessageList ml, UidDB uiddb, AList downloadParams, List deletedUidList) throws ImapSessionException
	{
		boolean del = downloadParams.getType(DONTLEAVEONSERVER) == 3 ?
			(downloadParams.getInt(DONTLEAVEONSERVER) > 0) : false;
		String[] deletedUids = downloadParams.getType(DELETEDUIDS) == 133 ?
			downloadParams.getStringArray(DELETEDUIDS) : null;
		long[] deletedDocids = downloadParams.getType(DELETEDDOCIDS) == 132 ?
			downloadParams.getLongArray(DELETEDDOCIDS) : null;			
		int deleteAfter =	downloadParams.getType(DELETEAFTER) == 3 ?
			downloadParams.getInt(DELETEAFTER) :
			0;
		assert deletedUids == null || deletedDocids == null || deletedUids.length == deletedDocids.length : deletedUids.length + "==" + deletedDocids.length;

		Map uidMap = new HashMap();
		for(int i = 0; deletedUids != null && i < deletedUids.length; i++)
		{
			uidMap.put(deletedUids[i], new Long(deletedDocids[i]));
		}
		MessageList downloadMessageList = new MessageList();
		
		if(uiddb != null)
		{
			for(Iterator it = ml.iterator(); it.hasNext();)
			{
				MessageEntry me = (MessageEntry)it.next();
				if(me.mUid != null &&
					uiddb.isPresent(mMailbox, me.mUid))
				{
					if(LOGGER.isLoggable(Level.FINER))
					{
						LOGGER.finer("Document already present: (" +
							me +
							", " + mMailbox + ", " +
							me.mUid + ")");
					}
					if(uidMap.get(me.mUid) != null)
					{
						String msgString = new Integer(me.mMessageNo).toString();
						if(deleteMessage(me.mMessageNo))
						{
							deletedUidList.add(me.mUid);
						}
					}
					else if(isMessageOlderThanDeleteAfter(!del, deleteAfter, mMailbox, me.mUid, uiddb))
					{
						if(deleteMessage(me.mMessageNo))
						{
							deletedUidList.add(me.mUid);
						}	
					}
				}
				else
				{
					downloadMessageList.addElement(me);	
				}
			}
	
			return downloadMessageList;
		}
		return downloadMessageList;
	}


	/**
	 * Fetches the new messages in order and stops at the first failure or at an abort. After each
	 * successful fetch, the message may be flagged for deletion under the same age rule. Then
	 * comes the single EXPUNGE, then the UidDB and docid cleanup, and finally the queue is closed
	 * and the outcome reported.
	 */
	private boolean downloadMessages(MessageList ml, AList downloadParams, UidDB uiddb, List deletedUidList) throws ImapSessionException
	{
		int deleteAfter = downloadParams.getType(DELETEAFTER) == 3 ?
					downloadParams.getInt(DELETEAFTER) :
					0;
		boolean del = downloadParams.getType(DONTLEAVEONSERVER) == 3 ?
			downloadParams.getInt(DONTLEAVEONSERVER) > 0 : false;
		long[] deletedDocids = downloadParams.getType(DELETEDDOCIDS) == 132 ?
				downloadParams.getLongArray(DELETEDDOCIDS) : null;			
		mMsgCount = mByteCount = 0;

		if(ml.size() > 0)
		{
			int downloadsize = ml.getTotalSize();
			int msgcount = ml.size();
			if(LOGGER.isLoggable(Level.FINER)) LOGGER.finer("To download: (" + downloadsize + " bytes " + msgcount + " messages )");
			mPPL.reportMajorStep("Downloading", 2, new String[]{"Byte", "Message"}, new int[]{0,0}, new int[]{downloadsize,msgcount});
			// Sorts ascending by size, so the smallest messages are downloaded first.
			ml.sort(0, ml.size());
		}

		boolean result = true;
		for(Iterator it = ml.iterator(); !mAborted && it.hasNext();)
		{
			MessageEntry me = (MessageEntry)it.next();
			if(getMessage(me.mMessageNo, me.mUid))
			{
				if(isMessageOlderThanDeleteAfter(!del, deleteAfter, mMailbox, me.mUid, uiddb))
				{
					if(deleteMessage(me.mMessageNo))
					{
						deletedUidList.add(me.mUid);
					}	
				}
			}	
			else
			{
				result = false;
				break;
			}
		}
		// One EXPUNGE once all are fetched, before done: an earlier one would renumber the rest.
		if(result && mFlagged)
		{
			try
			{
				sendCommand(EXPUNGE, new String[]{}, false);
				ExpungeResponse er = new ExpungeResponse(Integer.toHexString(mCmdTag), getResponse());
				mFlagged = false;
				if(!er.isSuccessfull())
				{
					mErrorResponse = er;
					result = false;
				}
			}
			catch(IOException ex)
			{
				throw new ImapSessionException("Error while deleting message");
			}
		}
		// Deletions flagged earlier by getMessagesForDownload are in deletedUidList too, so the
		// cleanup covers them as well.
		if(result && (deletedUidList.size() > 0 || deletedDocids != null && deletedDocids.length > 0))
		{
			removeUidsUntagDocids(
				mQueue,
				mMailbox, 
				(String[])deletedUidList.toArray(new String[deletedUidList.size()]),
				deletedDocids);
		}

		// The queue is closed with true when the session failed. waitUntilDone decides, together
		// with result, whether done or failed is reported.
		mQueue.close(!result);
		if(!mCancelled)
		{
			try
			{
				if(result && mQueue.waitUntilDone())
				{
					mPPL.done();
					return true;
				}
				else
				{
					String str = null;
					if(mErrorResponse != null)
					{
						str = mErrorResponse.getReasonForFailure();
					}
					mPPL.failed(str != null ? str : "Failed");
				}

			}
			catch(InterruptedException e)
			{
				mPPL.cancelled();
			}
		}

		return false;
	}
	
	/**
	 * Flags every message from 1 to mNoMsgs of the selected folder. With no messages it sends
	 * nothing and returns true.
	 */
	private boolean deleteMessages() throws ImapSessionException
	{
		if (mNoMsgs > 0)
		{
			Text msgseq = new Text("1:" + mNoMsgs);
			if (!deleteMessages(msgseq))
			{
				handleError("Error while deleting messages");
				return false;
			}
			LOGGER.finer("DELETED");
		}
		return true;
	}

	/**
	 * Uses the server's reason from mErrorResponse when there is one, and defMsg otherwise. Both
	 * are reported as minor problems, not as failures.
	 */
	private void handleError(String defMsg)
	{
		if (mErrorResponse != null)
		{
			String str = mErrorResponse.getReasonForFailure();
			if (str != null)
			{
				mPPL.reportMinorProblem(str, new int[]{});
				return;
			}
		}
		mPPL.reportMinorProblem(defMsg, new int[]{});
		return;
	}
		
	/**
	 * Only the folders from gatherFolderList are processed. The first failure is reported as failed
	 * and returns without sending LOGOUT.
	 */
	private void process(AList downloadParams, UidDB uiddb) throws ImapSessionException
	{
		try
		{
			// Every message body is written to this one stream, and the queue gets one entry per
			// message to mark its extent.
			mDocument = mQueue.getOutputStream();
		}
		catch (IOException ioe)
		{
			throw new ImapSessionException(ioe.getMessage());
		}
		Vector v = gatherFolderList();

	    for(Iterator it = v.iterator(); it.hasNext();)
		{
			String foldername = (String)it.next();
			if(selectFolder(foldername))
			{
				MessageList ml = gatherMessageEntries();
				if(ml == null)
				{
					handleError("Error while gathering message entries");
					if(!mCancelled)
						mPPL.failed("Error while gathering message entries");
					return;
				}
				List deletedUidList = new Vector();
				MessageList msgListToDownload = getMessagesForDownload(ml, uiddb, downloadParams, deletedUidList);
				if(!downloadMessages(msgListToDownload, downloadParams, uiddb, deletedUidList))
				{
					return;
				}
			}
			else
			{
				if(!mCancelled)
					mPPL.failed("Select " + foldername + " Failed");
				return;
			}
		}
		logout();
	}

	private void logout() throws ImapSessionException
	{
		try
		{
			sendCommand(LOGOUT, new String[]{}, false);
			LogoutResponse lr = new LogoutResponse(Integer.toHexString(mCmdTag), getResponse());
			if(lr.isSuccessfull())
			{
				LOGGER.finer("Successfully logged out");
			}
			else
			{
				mErrorResponse = lr;
				LOGGER.info("Logout Failed");
				handleError("Logout Failed");
			}
		}
		catch (IOException ex)
		{
			throw new ImapSessionException("Error while logging out");
		}
	}

	/**
	 * Reads one line byte by byte through read() and returns it without the LF or a CR just before
	 * it. For "a1 OK\r\n" the LF is at index 6; the CR at index 5 drops i to 5, so "a1 OK" is
	 * returned. On abort or end of stream it returns an empty Text, which stops getResponse.
	 */
	private Text getResponseLine() throws IOException
	{
		int i = 0;
		int b;
		while(true)
		{
			// When full, the buffer doubles; for example, a 200-byte line grows the 128-byte
			// buffer to 256. The continue retries the same index, so no byte is lost.
			if(i >= mRespBuf.length)
			{
				byte[] newBuf = new byte[mRespBuf.length * 2];
				System.arraycopy(mRespBuf, 0, newBuf, 0, i);
				mRespBuf = newBuf;
				continue;
			}
			if(mAborted)
			{
				cancel();
				return new Text();
			}
			b = read();
			if(b == -1)
			{
				if(LOGGER.isLoggable(Level.FINER))
				{
					LOGGER.finer("Server: " + X.printable(mRespBuf, 0, i));
				}

				protocolTraceLog("Get response: \""+ X.printable(mRespBuf, 0, i) +"\"");
				mPPL.failed("Unexpected end of stream");
				return new Text();
			}
			mRespBuf[i] = (byte)b;
			if(mRespBuf[i] == '\n')
			{
				break;
			}
			i++;
		}

		if(LOGGER.isLoggable(Level.FINER))
		{
			LOGGER.finer("Server: " + X.printable(mRespBuf, 0, i + 1));
		}

		protocolTraceLog("Get response: \""+ X.printable(mRespBuf, 0, i + 1) +"\"");
		if(i > 0 && mRespBuf[i - 1] == '\r')
		{
			i--;
		}
		return new Text(mRespBuf, 0, i);
	}

    /**
     * Reads into mBuffer starting at mPos and sets mLast to the end of the new data. When nothing
     * is available, a blocking single-byte read waits, up to SO_TIMEOUT, instead of returning
     * nothing. Otherwise it reads what is available, limited to the space left. At end of stream
     * mLast equals mPos, which callers take as no data.
     */
    private final void fillBuffer() throws IOException
    {
        int b, avl = mIn.available();
        if(avl == 0)
        {
			b = mIn.read();
			if(b < 0)
			{
				mEOS = true;
				mLast = mPos;
			}
			else
			{
				mBuffer[mPos] = (byte)b;
				mLast = mPos + 1;
			}
		}
		else
		{
			if(avl > mBuffer.length - mPos)
			{
				avl = mBuffer.length - mPos;
			}
			int n = mIn.read(mBuffer, mPos, avl);
			if(n <= 0)
			{
				mEOS = true;
				mLast = mPos;
			}
			else
			{
				mLast = mPos + n;
			}
		}
	}

	/**
	 * Returns the next byte as 0 to 255, refilling from index 0 when the window is empty, or -1 at
	 * end of stream.
	 */
	private final int read() throws IOException
	{
	    if(mPos < mLast)
	    {
			return mBuffer[mPos++] & 0xFF;
		}
		mPos = 0;
		fillBuffer();
	    return mPos < mLast ? mBuffer[mPos++] & 0xFF : -1;
	}
    
	/**
	 * Always returns true; write errors propagate as IOException.
	 */
	private boolean saveData(int start, int length) throws IOException
	{
		mDocument.write(mBuffer, start, length);
		return true;
	}

	/**
	 * Reports the cancellation only once, however often it is called, and closes the socket so
	 * that nothing more is read.
	 */
	private void cancel()
	{
		if (!mCancelled)
		{
			mCancelled = true;
			mPPL.cancelled();
		}
		if (mSocket != null)
		{
			try
			{
				mSocket.close();
			}
			catch(IOException e)
			{
				LOGGER.log(Level.SEVERE, "Unable to close socket", e);
			}
		}
	}

	/**
	 * Intended for another thread. Closing the socket unblocks a read stuck in this session, and
	 * the flag makes the read loops call cancel().
	 */
	public final void abort()
	{
		mAborted = true;
		LOGGER.finer("ABORTED");
		if(mSocket != null)
		{
			try
			{
				mSocket.close();
			}
			catch(IOException e)
			{
				LOGGER.log(Level.SEVERE, "Unable to close socket", e);
			}
		}
	}
	
	public boolean isCancelled()
	{
		return mCancelled;
	}
	
	public boolean isAborted()
	{
		return mAborted;
	}

	public final String getServer()
	{
		return mServer;
	}

	public final int getPort()
	{
		return mPort;
	}

	public final String getPortString()
	{
		return String.valueOf(mPort);
	}

	/**
	 * Tracing happens only when the inherited trace flag is on.
	 */
	private void protocolTraceLog(String message)
	{
		if(protocolTracer != null && getProtocolTraceFlag())
		{
			protocolTracer.logProtocolTracing(message);
		}
	}
	
	/**
	 * A Vector of MessageEntry. sort works on the inherited elementData array in place, over the
	 * index range [start, end).
	 */
	private static class MessageList extends Vector
	{
		public void sort(int start, int end)
		{
			Arrays.sort(elementData, start, end, new Comparator() {
				public int compare(Object o1, Object o2)
				{
					if(o1 == null)
					{
						return -1;
					}
					if(o2 == null)
					{
						return 1;
					}
					// Ascending by size, with null entries first. For example, sizes 500 and 200
					// give 300, so the 200-byte entry comes first.
					return ((MessageEntry)o1).mSize - ((MessageEntry)o2).mSize;
				}
			});
        }

       	/**
       	 * Sum of mSize over all entries, used as the byte total for download progress.
       	 */
       	public int getTotalSize()
       	{
       		int size = 0;

       		for(Iterator it = iterator(); it.hasNext();)
       		{
       			MessageEntry me = (MessageEntry)it.next();
       			size += me.mSize;
       		}
       		return size;
       	}
    }
}
