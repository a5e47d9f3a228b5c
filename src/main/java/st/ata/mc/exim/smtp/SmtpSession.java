/*
 * Drives one client-side SMTP conversation over a SecurableConnection: it opens a plain,
 * implicit-SSL or STARTTLS-upgraded link, greets with EHLO or HELO, optionally authenticates with
 * CRAM-MD5, LOGIN or PLAIN, then sends MAIL FROM, RCPT TO and a dot-stuffed DATA body, and finally
 * QUIT. Every command goes through sendCommandLine, which writes the bytes and blocks in
 * getResponse, a byte-level parser that returns the reply code and leaves the reply text in mResp
 * for the caller to inspect. The expected order is one connect overload, then sendMessage (with
 * reset between messages if wanted), then disconnect. Because mAborted is volatile, abort can flag
 * a session that is running in another thread. Progress, failures and cancellation go to the
 * ProtocolProgressListener given to connect, and two optional trace channels, chosen from system
 * properties when the class loads, log the raw exchange.
 */
package st.ata.mc.exim.smtp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import st.ata.io.Base64Encoder;
import st.ata.io.Base64InputStream;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ProtocolTracer;
import st.ata.mc.exim.SecurableConnection;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * Holds the state of one session: the connection, the reply buffer with its parse positions, the
 * shared output buffer, the abort and error flags, and the session byte and document counters.
 * Server, port, SSL choice, timeout and credentials are final, so each instance talks to a single
 * server.
 */
final public
class SmtpSession implements SmtpConstants {
    private static final Logger
        LOGGER = Logger.getLogger(SmtpSession.class.getName());
    private static Logger
        TRACE_LOGGER = null;
    private static boolean
        protocolTrace = false;
    private static ProtocolTracer
	protocolTracer=null;
    static{
	// Protocol tracing is on when the ProtocolTrace property is absent; when it is present,
	// tracing is on only if its value is "true" in any letter case, as Boolean.getBoolean reads
	// it.
	if(System.getProperty("ProtocolTrace")==null){
	    protocolTrace=true;
	}
	else{
	    protocolTrace = Boolean.getBoolean("ProtocolTrace");
	}
	if(protocolTrace){
	    // The tracer exists only when tracing is on, which is why protocolTraceLog checks both the
	    // flag and null.
	    protocolTracer=new ProtocolTracer("smtp_session","smtp");
	}
        // smtp.trace routes the SMTPTRACE lines of traceLog to the class logger; without it
        // TRACE_LOGGER stays null and traceLog does nothing.
        boolean trace = Boolean.getBoolean("smtp.trace");
        if(trace){
            TRACE_LOGGER = LOGGER;
        }
    }

    /**
     * Default port; hosts on this port are shown without ":port", and the connection here is never
     * opened with the SSL flag.
     */
    private static final int
        SMTP_PORT = 25;
    /**
     * Implicit-SSL port: only on this port are first-attempt SSL failures reported, and it is
     * neither retried without SSL nor upgraded with STARTTLS.
     */
    private static final int
        SSL_SMTP_PORT = 465;
    private static final int
        RESP_OK = 250;
    /**
     * Also the expected reply to STARTTLS before the handshake may start.
     */
    private static final int
        RESP_GREETING = 220;
    private static final int
        RESP_DATA = 354;
    private static final int
        RESP_BYE = 221;
    private static final int
        RESP_SYNTAXERROR = 500;
    private static final int
        RESP_MALFORMEDINPUT = 501;
    private static final int
        RESP_CMD_NOT_IMPLEMENTED = 502;
    private static final int
        RESP_AUTH_OK = 235;
    private static final int
        RESP_TLS_FAILED = 454;
    private static final int
        RESP_AUTH_FAILED = 535;
    private static final int
        RESP_AUTH_NOT_SUPPORTED = 504;
    /**
     * Server prompt during AUTH; for CRAM-MD5 the challenge is the Base64 text after this code and
     * a space.
     */
    private static final int
        RESP_PROCEED = 334;
    /**
     * A MAIL FROM rejected with this code makes sendMessage return AUTH_REQUIRED instead of -1.
     */
    private static final int
        RESP_AUTH_REQ = 530;
    private SecurableConnection
        mConnection;
    /**
     * Text of the last reply read by getResponse, covering every line of a multi-line reply but
     * not the final CR LF; callers read it right after each command for error messages and for the
     * EHLO capability list.
     */
    private Text
        mResp = new Text();
    /**
     * mOutBuffer is shared by command formatting, body chunks and the end-of-data marker, so its
     * contents last only until the next send; mInBuffer holds raw server bytes and grows by
     * doubling when a reply fills it.
     */
    private byte[]
        mOutBuffer = new byte[8192],
        mInBuffer = new byte[1024];
    /**
     * mInPos is the index of the first unconsumed reply byte and mInLast is one past the last byte
     * read; bytes between them are kept across calls, so a reply that arrived along with the
     * previous one is parsed without another read.
     */
    int
        mInPos,
        mInLast;
    /**
     * Listener from the latest connect; disconnect sets it to null on its normal path.
     */
    private ProtocolProgressListener
        mPPL;
    private final String
        mServer;
    private final int
        mPort;
    /**
     * On port 25 this asks for STARTTLS; on 465 for SSL from the first byte; on other ports an SSL
     * connection is tried first, then a plain one upgraded with STARTTLS if that attempt fails
     * with an SSL error.
     */
    private final boolean
        mUseSSL;
    private final int
        mTimeout;
    private volatile boolean
        /**
           If this to true, then we do our best to clean up the
           connection and get out quickly.
        */
        mAborted;
    private boolean
        /**
           This is set to true when we hit a remote failure, like
           a MAIL FROM: (or RCPT TO:) command that returned something
           other than 250.
        */
        mError;

    /**
     * When true, connect runs authenticate after the greeting, which still skips authentication if
     * the reply lists no AUTH keyword.
     */
    private boolean
        mAuthReq;

    /**
     * Read by authenticate(String), which fails before sending anything when the user name or
     * password is empty.
     */
    private final String
        mUserName;

    private final String
        mPassword;


    /**
     * Negative results of sendMessage besides -1: AUTH_REQUIRED when MAIL FROM gets 530,
     * SESSION_ERROR when the server has sent data while the body is still being written.
     */
    public static final int
        AUTH_REQUIRED = -2,
        SESSION_ERROR = -3;

    /**
     * Running totals for the whole session, sent with every body chunk as the progress pair
     * {bytes, documents}; the byte count grows in send, the document count only in
     * incrementDocumentCount.
     */
    private int
        mSessionByteCount = 0,
        mSessionDocCount = 0;

    /**
     * Stores settings only; nothing touches the network until connect.
     */
    public
    SmtpSession(String server,
                int port,
                boolean useSSL,
                int timeout,
                boolean authReq,
                String userName,
                String password){

        mServer = server;
        // A port of 0 selects 25, so a session built with port 0 and SSL wanted opens a plain link
        // first and then tries STARTTLS.
        mPort = port == 0 ? SMTP_PORT : port;
        mUseSSL = useSSL;
        mTimeout = timeout;
        mError = false;
        mAuthReq = authReq;
        mUserName = userName;
        mPassword = password;

    } /* constructor */

    /**
     * Runs the greeting on an already established connection, without STARTTLS.
     */
    final boolean
    connect(ProtocolProgressListener ppl,SecurableConnection connection,
	    String hostName) throws IOException{
	// Read positions are reset so the greeting is parsed from the start of the input buffer.
	mPPL = ppl;
        mInLast = 0;
        mInPos = 0;
        mAborted = false;
	mPPL.reportMajorStep("Connecting");
	mConnection=connection;
	// The server must open with 220 before anything is sent; any other code, or -1 on end of
	// stream or abort, fails the connect with the reply text.
	int n = getResponse();
	if (n != RESP_GREETING) {
	    mPPL.failed(mResp.toString());
	    return false;
	}
	protocolTraceLog(new StringBuffer().append("Connecting to ").
			 append(hostName).
			 append(mUseSSL ? "(With SSL)" : "(Without SSL)").toString());
	// no TLS
	n = sendCommand(EHLO, hostName);
	if (n != RESP_OK) {
	    LOGGER.warning("EHLO not supported by server");
            protocolTraceLog(new StringBuffer().append(EHLO).
			     append(" not supported by server").toString());
	    if (sendCommand(HELO, hostName) != RESP_OK) {
		mPPL.failed(mResp.toString());
		return false;
	    }
	}
	// authenticate reads the capability list from mResp, so no command may be sent between the
	// greeting and this call.
	if (mAuthReq) {
	    if(!authenticate()) return false;
	}
	mPPL.reportMajorStep("Connected");
	protocolTraceLog("Connected");
	return true;
    }

    final public boolean
    connect(ProtocolProgressListener ppl){
        // Same reset as the other connect overloads, so the greeting is parsed from the start of
        // the buffer.
        mPPL = ppl;
        mInLast = 0;
        mInPos = 0;
        mAborted = false;
        try{
	    LOGGER.info(new StringBuffer().
			append("Creating SMTP socket connection to ").
			append(mServer).
			append(":").
			append(mPort).toString());
            protocolTraceLog(new StringBuffer().
			     append("Creating SMTP socket connection to ").
			     append(mServer).
			     append(":").
			     append(mPort).
			     append(mUseSSL ? "(With SSL)" : "(Without SSL)").toString());
            // The flag is true only when SSL is wanted and the port is not 25; on port 25 SSL can
            // only come through the STARTTLS step in the connect called below.
            mConnection = new SecurableConnection(mUseSSL && mPort != SMTP_PORT);
            // The timeout is set before connecting, so it already applies to the greeting read.
            mConnection.setSoTimeout(mTimeout);

	    try {
		// SSL errors from this first attempt are caught one by one, and each catch closes the
		// connection so the retry test below sees the failure.
		mConnection.connect(new InetSocketAddress(mServer, mPort));
            }
	    catch(SSLHandshakeException e) {
		// Host label for messages: "host:port" unless the port is 25; for example smtp.example.org
		// on 587 gives "smtp.example.org:587".
		String server;
		if (mPort != SMTP_PORT) {
		    server = new StringBuffer().append(mServer).
			append(':').append(getPortString()).toString();
		}
		else {
		    server = mServer;
		}
		// Only on port 465 is the failure reported and logged here; on other ports the connection
		// is just closed, because the plain retry below can still succeed.
		if (mPort == SSL_SMTP_PORT){
 		    ppl.failed(new StringBuffer().
 			       append(server).
 			       append(": SSL handshake failed").toString());
		    LOGGER.warning(new StringBuffer()
				   .append(server)
				   .append(": SSL handshake failed.").toString());
                    LOGGER.warning(X.getFullDescription(e));
		    protocolTraceLog(new StringBuffer()
				     .append(server)
				     .append(": SSL handshake failed").toString());
		}
		if(!mConnection.isClosed()) {
		    mConnection.close();
		}
	    }
            catch (SSLKeyException e) {
		String server;
		if (mPort != SMTP_PORT) {
		    server = new StringBuffer().append(mServer).
			append(':').append(getPortString()).toString();
		}
		else {
		    server = mServer;
		}
		// As with handshake errors, the listener hears of a bad key only on port 465.
		if (mPort == SSL_SMTP_PORT){
 		    ppl.failed(new StringBuffer().
 			       append(server).
 			       append(": Bad SSL key").toString());
                    LOGGER.warning(new StringBuffer()
				   .append(mServer)
				   .append(": Bad SSL key.").toString());
                    LOGGER.warning(X.getFullDescription(e));
                    protocolTraceLog(new StringBuffer()
				     .append(server)
				     .append(": Bad SSL key").toString());
		}
		//
		// Close and forget about the old conn.
		//
		if(!mConnection.isClosed()) {
		    mConnection.close();
		}
            }
	    catch (SSLPeerUnverifiedException e) {
		String server;
		if (mPort != SMTP_PORT) {
		    server = new StringBuffer().append(mServer).
			append(':').append(getPortString()).toString();
		}
		else {
		    server = mServer;
		}
		// Reported only on port 465, like the other first-attempt SSL errors.
		if (mPort == SSL_SMTP_PORT){
 		    ppl.failed(new StringBuffer().
 			       append(server).
 			       append(": Peer not verifiable").toString());
                    LOGGER.warning(new StringBuffer()
				   .append(server)
				   .append(": Peer not verifiable.").toString());
                    LOGGER.warning(X.getFullDescription(e));
                    protocolTraceLog(new StringBuffer()
				     .append(server)
				     .append(": Peer not verifiable").toString());
		}
		//
		// Close and forget about the old conn.
		//
		if(!mConnection.isClosed()) {
		    mConnection.close();
		}
            }
	    catch (SSLProtocolException e) {
		String server;
		if (mPort != SMTP_PORT) {
		    server = new StringBuffer().append(mServer).
			append(':').append(getPortString()).toString();
		}
		else {
		    server = mServer;
		}
		if (mPort == SSL_SMTP_PORT){
 		    ppl.failed(new StringBuffer().
 			       append(server).
 			       append(": SSL protocol failure").toString());
                    LOGGER.warning(new StringBuffer()
				   .append(server)
				   .append(": SSL protocol failure.").toString());
                    LOGGER.warning(X.getFullDescription(e));
                    protocolTraceLog(new StringBuffer()
				     .append(server)
				     .append(": SSL protocol failure").toString());
		}
		if(!mConnection.isClosed()) {
		    mConnection.close();
		}
            }
	    catch (SSLException e) {
		String server;
		if (mPort != SMTP_PORT) {
		    server = new StringBuffer().append(mServer).
			append(':').append(getPortString()).toString();
		}
		else {
		    server = mServer;
		}
		// Catch-all for other SSL errors of the first attempt, with the same port 465 rule.
		if (mPort == SSL_SMTP_PORT){
 		    ppl.failed(new StringBuffer().
 			       append(server).
 			       append(": General SSL error").toString());
                    LOGGER.warning(new StringBuffer()
				   .append(server)
				   .append(": General SSL error.").toString());
                    LOGGER.warning(X.getFullDescription(e));
                    protocolTraceLog(new StringBuffer()
				     .append(server)
				     .append(": General SSL error").toString());
		}
		if (!mConnection.isClosed()) {
		    mConnection.close();
		}
            }
            // A second connection with the flag false is opened when the first one ended closed,
            // SSL is wanted and the port is not 465; errors from it go to the outer catches.
            if(mConnection.isClosed() &&
	       mUseSSL &&
	       mPort != SSL_SMTP_PORT) {
                // Try without SSL
                mConnection = new SecurableConnection(false);
                mConnection.setSoTimeout(mTimeout);
                mConnection.connect(new InetSocketAddress(mServer, mPort));
            }
            try {
                // Runs greeting, optional STARTTLS and authentication, and its result is this
                // method's result on the success path; SSL errors from the STARTTLS handshake land
                // in the catches below and are reported on every port.
                return connect(ppl, mConnection.getLocalHostName());
            }catch(SSLHandshakeException e) {
		String server;
		if (mPort != SMTP_PORT) {
		    server = new StringBuffer().append(mServer).
			append(':').append(getPortString()).toString();
		}
		else {
		    server = mServer;
		}
		// Detect a certificate failure from the handshake exception's cause.
		if (e.getCause() instanceof CertificateException) {
 		    ppl.failed(new StringBuffer().
			       append(server).append(": Untrusted certificate.").toString());
		    LOGGER.warning(new StringBuffer()
				   .append(server)
				   .append(": Untrusted certificate.").toString());
		    protocolTraceLog(new StringBuffer()
				     .append(server)
				     .append(": Untrusted certificate.").toString());
		}
		else {
 		    ppl.failed(new StringBuffer().
			       append(server).
			       append(": SSL handshake failed").toString());
                    LOGGER.warning(new StringBuffer()
				   .append(server)
				   .append(": SSL handshake failed.").toString());
		    protocolTraceLog(new StringBuffer()
				     .append(server)
				     .append(": SSL handshake failed.").toString());
		}
                // The full exception goes to the log for both the certificate and the general
                // handshake case.
                LOGGER.warning(X.getFullDescription(e));
		if (!mConnection.isClosed()) {
		    mConnection.close();
		}
            }
            catch (SSLKeyException e) {
		String server;
		if (mPort != SMTP_PORT) {
		    server = new StringBuffer().append(mServer).
			append(':').append(getPortString()).toString();
		}
		else {
		    server = mServer;
		}
 		ppl.failed(new StringBuffer().
			   append(server).
			   append(": Bad SSL key").toString());
                LOGGER.warning(new StringBuffer()
			       .append(mServer)
			       .append(": Bad SSL key.").toString());
                LOGGER.warning(X.getFullDescription(e));
                protocolTraceLog(new StringBuffer()
				 .append(mServer)
				 .append(": Bad SSL key.").toString());
            }
	    catch (SSLPeerUnverifiedException e) {
		String server;
		if (mPort != SMTP_PORT) {
		    server = new StringBuffer().append(mServer).
			append(':').append(getPortString()).toString();
		}
		else {
		    server = mServer;
		}
 		ppl.failed(new StringBuffer().
			   append(server).
			   append(": Peer not verifiable").toString());
                LOGGER.warning(new StringBuffer()
			       .append(server)
			       .append(": Peer not verifiable.").toString());
                LOGGER.warning(X.getFullDescription(e));
                protocolTraceLog(new StringBuffer()
				 .append(server)
				 .append(": Peer not verifiable.").toString());
            }
            catch (SSLProtocolException e) {
		String server;
		if (mPort != SMTP_PORT) {
		    server = new StringBuffer().append(mServer).
			append(':').append(getPortString()).toString();
		}
		else {
		    server = mServer;
		}
 		ppl.failed(new StringBuffer().
			   append(server).
			   append(": SSL protocol failure").toString());
                LOGGER.warning(new StringBuffer()
			       .append(server)
			       .append(": SSL protocol failure.").toString());
                LOGGER.warning(X.getFullDescription(e));
                protocolTraceLog(new StringBuffer()
				 .append(server)
				 .append(": SSL protocol failure.").toString());
            }
            catch (SSLException e) {
		String server;
		if (mPort != SMTP_PORT) {
		    server = new StringBuffer().append(mServer).
			append(':').append(getPortString()).toString();
		}
		else {
		    server = mServer;
		}
		ppl.failed(new StringBuffer().
			   append(server).
			   append(": General SSL error").toString());
                LOGGER.warning(new StringBuffer()
			       .append(server)
			       .append(": General SSL error.").toString());
                LOGGER.warning(X.getFullDescription(e));
                protocolTraceLog(new StringBuffer()
				 .append(server)
				 .append(": General SSL error.").toString());
            }
        } catch (BindException be) {
	    // Each outer catch turns one socket-level failure into a listener message and a log entry;
	    // all but the unreachable-port case fall through to the final return.
	    String server;
	    if (mPort != SMTP_PORT) {
		server = new StringBuffer().append(mServer).
		    append(':').append(getPortString()).toString();
	    }
	    else {
		server = mServer;
	    }
            mPPL.failed(new StringBuffer().
                    append(server).
                    append(": Unable to connect").toString());
            LOGGER.warning(new StringBuffer().
                           append(server).
                           append(": Unable to connect.").toString());
            LOGGER.warning(X.getFullDescription(be));
	    protocolTraceLog(new StringBuffer().
			     append(server).
			     append(": Unable to connect.").toString());
	}
        catch (ConnectException e) {
	    String server;
	    if (mPort != SMTP_PORT) {
		server = new StringBuffer().append(mServer).
		    append(':').append(getPortString()).toString();
	    }
	    else {
		server = mServer;
	    }
 	    ppl.failed(new StringBuffer().
                       append(server).
                       append(": Could not connect").toString());
            LOGGER.warning(new StringBuffer()
			   .append(server)
			   .append(": Unable to connect.").toString());
            LOGGER.warning(X.getFullDescription(e));
	    protocolTraceLog(new StringBuffer()
			     .append(server)
			     .append(": Unable to connect.").toString());
        }
        catch (NoRouteToHostException nrte) {
            // No route to the host is reported with the bare server name, without the port.
            mPPL.failed(new StringBuffer().
                    append(mServer).
                    append(": Unable to reach server").toString());
            LOGGER.warning(new StringBuffer().
                           append(mServer).
                           append(": Unable to reach server.").toString());
            LOGGER.warning(X.getFullDescription(nrte));
	    protocolTraceLog(new StringBuffer().
			     append(mServer).
			     append(": Unable to reach server.").toString());
        }
        catch (PortUnreachableException pe) {
	    String server;
	    if (mPort != SMTP_PORT) {
		server = new StringBuffer().append(mServer).
		    append(':').append(getPortString()).toString();
	    }
	    else {
		server = mServer;
	    }
	    mPPL.failed(new StringBuffer().
			append(server).
			append(": Unable to reach server").toString());
	    LOGGER.warning(new StringBuffer()
			   .append(server)
			   .append(": Unable to reach server.").toString());
	    LOGGER.warning(X.getFullDescription(pe));
	    protocolTraceLog(new StringBuffer()
			     .append(server)
			     .append(": Unable to reach server.").toString());
	    // This case alone returns at once instead of falling through to the final return.
	    return false;
	}
        catch (UnknownHostException e) {
            // A name that cannot be resolved is reported as unknown host.
            ppl.failed(new StringBuffer().
                    append(mServer).
                    append(": Unknown host").toString());
            LOGGER.warning(new StringBuffer()
		    .append(mServer)
		    .append(": Cannot resolve server.").toString());
            LOGGER.warning(X.getFullDescription(e));
	    protocolTraceLog(new StringBuffer()
			     .append(mServer)
			     .append(": Unknown host")
			     .toString());
        }
	catch (SocketException e) {
	    // After abort a SocketException is expected, since abort closes the connection under a
	    // blocked read, so the listener hears cancelled instead of failed.
	    if (!mAborted) {
		String server;
		if (mPort != SMTP_PORT) {
		    server = new StringBuffer().append(mServer).
			append(':').append(getPortString()).toString();
		}
		else {
		    server = mServer;
		}
		ppl.failed(new StringBuffer().
			   append(server).
			   append(": Network error").toString());
		LOGGER.warning(new StringBuffer().
			       append(server).
			       append(": Network error.").toString());
		protocolTraceLog(new StringBuffer()
				 .append(server)
				 .append(": Network error.").toString());
	    }
	    else {
		ppl.cancelled();
	    }
	    LOGGER.warning(X.getFullDescription(e));
        }
	catch (SSLException e) {
	    String server;
	    if (mPort != SMTP_PORT) {
		server = new StringBuffer().append(mServer).
		    append(':').append(getPortString()).toString();
	    }
	    else {
		server = mServer;
	    }
            mPPL.failed(new StringBuffer().
                    append(server).
                    append(": General SSL error").toString());
            LOGGER.warning(new StringBuffer()
		    .append(server)
		    .append(": General SSL error.").toString());
            LOGGER.warning(X.getFullDescription(e));
            protocolTraceLog(new StringBuffer()
			     .append(server)
			     .append(": General SSL error.").toString());
        }
        catch (IOException e) {
	    String server;
	    if (mPort != SMTP_PORT) {
		server = new StringBuffer().append(mServer).
		    append(':').append(getPortString()).toString();
	    }
	    else {
		server = mServer;
	    }
            mPPL.failed(new StringBuffer().
                    append(server).
                    append(": General error").toString());
            LOGGER.warning(new StringBuffer()
		    .append(server)
		    .append(": General error.").toString());
            LOGGER.warning(X.getFullDescription(e));
	    protocolTraceLog(new StringBuffer()
			     .append(server)
			     .append(": General error.").toString());
        }
	catch (Throwable t) {
	    // Any other throwable is reported with its toString text.
	    mPPL.failed(t.toString());
	    LOGGER.warning(X.getFullDescription(t));
	}
	// Result for paths that did not return inside the try: true only while the connection is still
	// open.
	return !mConnection.isClosed();
    }

    /**
     * Base64-encodes bytes for an AUTH line: every CR and LF the encoder inserted is squeezed out
     * in place, and when at least one was removed a single CR LF is appended to end the command
     * line. For example encoder output "ABCD\r\nEFGH\r\n" (12 bytes) compacts to 8 bytes and
     * becomes a 10-byte array ending in 13, 10.
     */
    private static byte[] base64Encode(byte[] bytearray)throws IOException{
	InputStream in=new ByteArrayInputStream(bytearray);
	ByteArrayOutputStream out = new ByteArrayOutputStream();
 	Base64Encoder.encode(in,out);
	byte[] encoded=out.toByteArray();
	out.close();
	in.close();
	int j=0;
	for (int i = 0; i < encoded.length; i++) {
	    if(encoded[i] != 13 && encoded[i] != 10) { // skip line breaks
		if (i != j) {
		    encoded[j] = encoded[i]; // sequence the chars, without linebreaks
		}
		j++;
	    }
	}
	if (j != encoded.length) {
	    //
	    // There were linebreaks
	    //
	    byte[] temp = new byte[j + 2];
	    System.arraycopy(encoded, 0, temp, 0, j);
	    temp[j++] = 13;
	    temp[j++] = 10;
	    encoded = temp;
	}
	return encoded;
    }

    /**
     * Runs one SASL exchange after the server answers AUTH with 334, and returns true only on 235;
     * each failure path tells the listener why. Empty credentials stop before anything is sent,
     * and a mechanism other than PLAIN, CRAM-MD5 or LOGIN sends the AUTH command and then returns
     * false.
     */
    private final boolean authenticate(String mechanism){
	try{
	    if(mUserName.length()==0){
		mPPL.authenticationFailed("Not a valid username");
		return false;
	    }
	    if(mPassword.length()==0){
		mPPL.authenticationFailed("Not a valid password");
		return false;
	    }
	    int n=sendCommand(AUTH,mechanism);
	    if(n!=RESP_PROCEED){
		mPPL.authenticationFailed(mResp.toString());
		return false;
	    }
	    /*
	      The method will return from the following to if
	      statements if it encounters an authentication failure.
	    */
	    if(mechanism.equals("PLAIN")){
		// The PLAIN payload is NUL, user, NUL, password in the platform default charset; user "ab"
		// and password "cd" give the 6 bytes 0,'a','b',0,'c','d'.
		byte[] userBytes=mUserName.getBytes();
		byte[] passBytes=mPassword.getBytes();
		byte[] auth=new byte[userBytes.length+passBytes.length+2];
		System.arraycopy(userBytes,0,auth,1,userBytes.length);
		auth[0]=0;
		auth[userBytes.length+1]=0;
		System.arraycopy(passBytes,0,
				 auth,userBytes.length+2,
				 passBytes.length);
		byte[] encodedAuth=base64Encode(auth);
		// Sent masked, so every log shows asterisks instead of the credentials.
		n=sendCommandLineMasq(encodedAuth,encodedAuth.length);
		if(n==RESP_AUTH_OK){
                    return true;
		}
                else {
                    String err;
                    switch(n){
                        case RESP_MALFORMEDINPUT:
                            err = "Malformed input";
                            break;
                        case RESP_AUTH_FAILED:
                            err = "Authentication failed";
                            break;
                        default:
                            err = "Not a valid username or password";
                            break;
                    }
                    mPPL.authenticationFailed(err);
                    protocolTraceLog(err);
			return false;
                }
	    }
            else {
		if(mechanism.equals("CRAM-MD5")){
                    // The challenge is the Base64 text of the 334 reply after its first four
                    // characters, the code and a space; mResp.start and mResp.end bound that reply
                    // inside its buffer.
                    byte[] challenge=decode(mResp.buf, mResp.start + 4, mResp.end - mResp.start - 4);
                    String MD5=getCRAM_MD5(mPassword,challenge);
		    // Null means MD5 or UTF-8 support is missing; that is logged in the helper and not
		    // reported to the listener.
		    if (MD5 == null)
			return false;
		    // The response line is the user name, a space and the 32 lowercase hex digits of the
		    // digest, Base64-encoded from UTF-8.
		    String authenticateStr = new StringBuffer().append(mUserName).
			append(' ').append(MD5).toString();
		    byte[] cramMD5=base64Encode(authenticateStr.getBytes("UTF-8"));
		    n=sendCommandLine(cramMD5,cramMD5.length);
		    if(n==RESP_AUTH_OK) return true;
                    else {
                        String err;
                        switch(n){
                            case RESP_MALFORMEDINPUT:
                                err = "Malformed input";
                                break;
                            case RESP_AUTH_FAILED:
                                err = "Authentication failed";
                                break;
                            default:
                                err = "Not a valid password";
                                break;
                        }
                        mPPL.authenticationFailed(err);
                        protocolTraceLog(err);
                        return false;
                    }
		}
                else {
		    if(mechanism.equals("LOGIN")){
			// LOGIN sends user name and password as two separate Base64 lines; the server must
			// answer the first with 334 and the second with 235.
			byte[] userName=base64Encode(mUserName.getBytes());
			n=sendCommandLine(userName,userName.length);
			if(n!=RESP_PROCEED){
			    mPPL.authenticationFailed("Not a valid username");
                            protocolTraceLog("Not a valid username");
			    return false;
			}
			else{
			    byte[] password=base64Encode(mPassword.getBytes());
			    n=sendCommandLineMasq(password,password.length);
			    if(n==RESP_AUTH_OK) return true;
			    else{
                                String err;
                                switch(n){
                                    case RESP_MALFORMEDINPUT:
                                        err = "Malformed input";
                                        break;
                                    case RESP_AUTH_FAILED:
                                        err = "Authentication failed";
                                        break;
                                    default:
                                        err = "Not a valid password";
                                        break;
                                }
				mPPL.authenticationFailed(err);
                                protocolTraceLog(err);
				return false;
			    }
			}
		    }
		}
	    }
	}
	catch(IOException e){
	    // A network error anywhere in the exchange is reported as a general failure, not as an
	    // authentication failure.
	    LOGGER.warning(X.getFullDescription(e));
	    mPPL.failed("Network error");
	    return false;
	}
	return false;
    }

    private byte[] decode(byte[] b) {
	return decode(b, 0, b.length);
    }
    /**
     * Decodes Base64 from a slice of a buffer one byte at a time; an IOException ends decoding and
     * the bytes produced so far are returned.
     */
    private byte[] decode(byte[] b, int start, int length) {
	String decodedStr = null;
	InputStream is = new Base64InputStream(new ByteArrayInputStream(b, start, length));
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	try {
	    int read;
	    while((read=is.read()) != -1) {
		baos.write(read);
	    }
	}
	catch (IOException e) {
	}
	return baos.toByteArray();
    }
    
    /**
     * Computes HMAC-MD5 of the challenge keyed by the password: the inner digest is MD5 of the key
     * block XORed with 0x36 followed by the challenge, the outer digest is MD5 of the key block
     * XORed with 0x5c followed by the inner digest, returned as lowercase hex. Returns null if MD5
     * or UTF-8 is unavailable.
     */
    private String getCRAM_MD5(String password,byte [] challenge) {
	String md5String = null;
	try {
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    byte[] buffer = doXOR(password,0x36,md);
	    if (buffer == null)
		return null;
	    byte[] buffer1 = concatBytes(buffer,challenge);
	    md.update(buffer1);
	    byte[] raw = md.digest();
	    buffer = doXOR(password,0x5c,md);
	    if (buffer == null)
		return null;
	    buffer1 = concatBytes(buffer,raw);
	    md.reset();
	    md.update(buffer1);
	    raw = md.digest();
	    md5String = getString(raw);
	}
	catch(NoSuchAlgorithmException ne) {
	    LOGGER.log(Level.WARNING,"No support for MD5 algorithm",ne);
            protocolTraceLog("No support for MD5 algorithm");
	    return null;
	}
	return md5String;
    }
    
    /**
     * Gives two lowercase hex digits per byte, high nibble first; the >>> 4 and the mask keep
     * negative bytes in range, so (byte)0xA7 gives "a7" and a 16-byte MD5 digest gives 32
     * characters.
     */
    private String getString(byte[] b) {
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < b.length; i++) {
	    buf.append(getString((byte)((b[i] >>> 4) & 0x0f)));
	    buf.append(getString((byte)(b[i] & 0x0f)));
	}
	return buf.toString();
    }
    
    /**
     * Maps a nibble from 0 to 15 to '0'..'9' or 'a'..'f'; 11 gives 'b'.
     */
    private  char getString(byte b) {
	return (char)(b < 10? (int)'0' + b : (int)'a' + b - 10);
    }
    
    private byte[] concatBytes(byte[] first, byte[] second) {
	byte[] cat = new byte[first.length + second.length];
	System.arraycopy(first,0,cat,0,first.length);
	System.arraycopy(second,0,cat,first.length, second.length);
	return cat;
    }

    /**
     * Builds the 64-byte HMAC key block XORed with bx: a key of up to 64 UTF-8 bytes is
     * zero-padded, a longer one is first replaced by its 16-byte MD5 digest and then padded. A
     * 5-byte password gives 5 password bytes and 59 zeros, each then XORed with 0x36 or 0x5c.
     */
    private byte[] doXOR(String str, int bx, MessageDigest md) { 
	byte[] b = null;
	try {
	    byte[] first = str.getBytes("UTF-8");
	    // Reset so no earlier input in md can enter the long-key hash.
	    md.reset();
	    if (first.length <= 64) {
		b = new byte[64];
		System.arraycopy(first, 0, b, 0, first.length);
		for (int i = first.length; i < 64; i++) {
		    b[i] = 0;
		}
	    }
	    else {
		md.update(first);
		// long keys are hashed, then zero-padded to the block size
		byte[] digest = md.digest();
		b = new byte[64];
		System.arraycopy(digest, 0, b, 0, digest.length);
	    }
	    for (int i = 0; i < 64; i++)
		b[i] ^= bx;
	}
	catch(UnsupportedEncodingException uee) {
	    LOGGER.log(Level.WARNING,"No support for UTF-8 charset",uee);
            protocolTraceLog("No support for UTF-8 charset");
	    return null;
	}
	return b;
    }

    /**
     * Picks a mechanism from mResp, which holds the reply to the last EHLO or HELO, and returns
     * true when the server offers no AUTH or one mechanism succeeds.
     */
    private final boolean authenticate(){
	// Splitting on space and hyphen turns a line such as "250-AUTH LOGIN" into bare tokens, so
	// AUTH is found on both continuation and last lines; without it the session goes on
	// unauthenticated.
	StringTokenizer tokenizer = new StringTokenizer(mResp.toString()," -");
	boolean authFound = false;
	while(tokenizer.hasMoreTokens()){
	    String token=tokenizer.nextToken();
	    if(token.equals("AUTH")) {
		authFound = true;
		break;
	    }
	}
	if(!authFound){
	    LOGGER.info("Does not require Authentication");
            protocolTraceLog("Does not require Authentication");
	    return true;
	}
	mPPL.reportMajorStep("Authenticating");
	// Because hyphen is a delimiter, "CRAM-MD5" arrives as separate CRAM and MD5 tokens, hence the
	// two contains checks; if CRAM-MD5 fails, LOGIN is tried when listed, and otherwise PLAIN is
	// tried whether or not it was advertised.
	Vector v=collectAvailableAuthenicateMechanisms(mResp);
	// We prefer CRAM-MD5
	if(v.contains("CRAM")&&v.contains("MD5")&&authenticate("CRAM-MD5")) return true;
	else{
	    if(v.contains("LOGIN")){
		if(!authenticate("LOGIN")) return false;
		else return true;
	    }
	    else{
		if(!authenticate("PLAIN")) return false;
		else return true;
	    }
	}
    }

    /**
     * Collects the tokens of the reply, split on space, hyphen, CR and LF, in order; the result is
     * only queried with contains.
     */
    private static Vector collectAvailableAuthenicateMechanisms(Text response){
	Vector returnVect = new Vector();
	StringTokenizer tokenizer = new StringTokenizer(response.toString()," -\r\n");
	while(tokenizer.hasMoreElements()){
	    String token = tokenizer.nextToken();
	    if(token.equals("250") && token.equals("AUTH")) continue;
	    returnVect.add(token);
	}
	return returnVect;
    }

    /**
     * Greets like the overload that takes a connection, but upgrades with STARTTLS when SSL is
     * wanted, the port is not 465 and the connection is not yet secure.
     */
    final boolean
    connect(ProtocolProgressListener ppl, final String hostName)throws IOException{
	mPPL = ppl;
	mInLast = 0;
	mInPos = 0;
	mAborted = false;

	mPPL.reportMajorStep("Connecting");
	int n = getResponse();
	if (n != RESP_GREETING) {
	    mPPL.failed(mResp.toString());
	    return false;
	}
	protocolTraceLog(new StringBuffer().
			 append("Connecting to ").
			 append(hostName).
			 append(mUseSSL ? "(With SSL)" : "(Without SSL)").toString());
	// This EHLO code is only checked when no STARTTLS follows; otherwise the EHLO repeated after
	// the handshake decides.
	n = sendCommand(EHLO, hostName);
	// now go secure
	if (mUseSSL && mPort != SSL_SMTP_PORT && !mConnection.isSecure()) {
	    n = sendCommand(STARTTLS);
	    // A reply other than 220 means the server will not start TLS, and the session fails rather
	    // than continuing in plain text.
	    if (n != RESP_GREETING) {
		String server;
		if (mPort != SMTP_PORT) {
		    server = new StringBuffer().append(mServer).
			append(':').append(getPortString()).toString();
		}
		else {
		    server = mServer;
		}
		// 500 or 502 means the server does not know STARTTLS and is reported as no secure
		// connection; any other code reports the server's own text.
		if (n == RESP_SYNTAXERROR || n == RESP_CMD_NOT_IMPLEMENTED) {
 		    mPPL.failed(new StringBuffer().
				append(server).
				append(": Secure connection not available").toString());
		    LOGGER.warning(new StringBuffer()
				   .append(server)
				   .append(": Secure connection not available.").toString());
		    protocolTraceLog(new StringBuffer()
				     .append(server)
				     .append(": Secure connection not available.").toString());
		}
                else {
		    mPPL.failed(mResp.toString());
 		    LOGGER.warning(new StringBuffer()
				   .append(server)
				   .append(": ")
				   .append(mResp.toString()).toString());
		    protocolTraceLog(new StringBuffer()
				     .append(server)
				     .append(": ")
				     .append(mResp.toString()).toString());
                }
                LOGGER.warning(new StringBuffer().
			       append("Could not start TLS session :").
			       append(mResp).toString());
		protocolTraceLog(new StringBuffer().
				 append("Could not start TLS session :").
				 append(mResp).toString());
		return false;
	    } else {
		// Pending output is flushed before the handshake begins on the same connection.
		mConnection.flush();
		try {
		    mConnection.secureConnection();
		}catch(SSLHandshakeException e) {
		    // Detect a certificate failure from the handshake exception's cause.
		    if (e.getCause() instanceof CertificateException) {
			// Only a handshake failure caused by CertificateException is handled here; any other
			// handshake error is rethrown to connect(ppl), which reports it.
			mPPL.failed(new StringBuffer()
				    .append(mServer)
				    .append(": Untrusted certificate.")
				    .toString());
			LOGGER.warning(new StringBuffer()
				       .append(mServer)
				       .append(": Untrusted certificate.")
				       .toString());
			LOGGER.warning(X.getFullDescription(e));
			protocolTraceLog(new StringBuffer()
					 .append(mServer)
					 .append(": Untrusted certificate.").toString());
			return false;
		    }else {
			throw e;
		    }
		}

		//
		// Repeat EHLO after STARTTLS.
		//
		try{
		    // Capabilities announced before TLS are discarded by the upgrade, so the new EHLO
		    // reply in mResp is what the HELO fallback and authenticate use.
		    n = sendCommand(EHLO, hostName);
		}
		catch(SocketException e){
		    e.getMessage();
		    throw e;
		}
	    }
	}
	if (n != RESP_OK) {
	    LOGGER.warning("EHLO not supported by server");
            protocolTraceLog("EHLO not supported by server");
	    // HELO fallback as in the other overload, with its failure also logged.
	    if (sendCommand(HELO, hostName) != RESP_OK) {
		// if greeting fails, hosed
                LOGGER.warning(new StringBuffer().
			       append("Response of HELO command is unsuccessful : ").
			       append(mResp).toString());
              protocolTraceLog(new StringBuffer().
			     append("Response of HELO command is unsuccessful : ").
			     append(mResp).toString());
		mPPL.failed(mResp.toString());
		return false;
	    }
	}
	if (mAuthReq) {
	    if(!authenticate()) return false;
	}
	mPPL.reportMajorStep("Connected");
	protocolTraceLog("Connected");
	return true;
    }

    final public void
    abort(){
        // The flag is set before the close so the exception raised in a blocked read is treated as
        // a cancel; getResponse and send also check it and return -1.
        mAborted = true;
        // A user abort is not an error on our part, so no failure is reported here.
        if (mConnection != null) {
            try{
                mConnection.close();
            }
            catch(IOException e){
                LOGGER.log(Level.SEVERE,"Unable to close socket",e);
                protocolTraceLog("Unable to close socket");
            }
        }
    } /* abort */

    public void
    disconnect() throws IOException {

        try {
        // QUIT is sent only when not aborted; a 221 reply still ends as failed when an earlier
        // MAIL FROM, RCPT TO or DATA step set mError, and the finally block closes the connection
        // even if QUIT throws.
        if(!mAborted){
            int n = sendCommand(QUIT);
            if (n != RESP_BYE) {
                mPPL.failed(mResp.toString());
            }
            else{
		if (mError) {
		    mPPL.failed("Failed");
		    protocolTraceLog("Failed to disconnect");
		}
		else
	            mPPL.done();
            }
        }
        else{
            mPPL.cancelled();
        }

        mPPL = null;
        } finally {
        if (mConnection != null) {
            mConnection.close();
        }
        }

    }

    /**
     * Sends one message in one transaction: MAIL FROM, one RCPT TO per recipient stopping at the
     * first rejection, then the body through send. Returns the body's byte count on success,
     * AUTH_REQUIRED when MAIL FROM gets 530, SESSION_ERROR from send, or -1 otherwise.
     */
    final public int
    sendMessage(String sender, String[] recips, InputStream in)
        throws IOException {

        StringBuffer r = new StringBuffer();

        for(int i = 0; i < recips.length; i++){
            if(i != 0) r.append(", ");
            r.append(recips[i]);
        }

	int resp;
	if ((resp = from(sender)) != RESP_OK) {
            LOGGER.warning(new StringBuffer().
			   append("Response of FROM command is unsuccessful : ").
			   append(mResp).toString());
	    protocolTraceLog(new StringBuffer().
			     append("Response of FROM command is unsuccessful : ").
			     append(mResp).toString());
	    mError = true;
	    if (resp == RESP_AUTH_REQ) {
		mPPL.failed(mResp.toString());
		protocolTraceLog(mResp.toString());
		return AUTH_REQUIRED;
	    }
	    else
		return -1;
	}

	// to reports a rejection to the listener itself, so only logging happens here.
	if(to(recips)){
	    int result = send(in);
	    // Negative results, -1 or SESSION_ERROR, are reported with the last reply text.
	    if (result < 0) {
		mPPL.failed(mResp.toString());
		protocolTraceLog(mResp.toString());
	    }
            return result;
	}else{
            LOGGER.warning(new StringBuffer().
			   append("Response of TO command is unsuccessful : ").
			   append(mResp).toString());
	    protocolTraceLog(new StringBuffer().
			     append("Response of TO command is unsuccessful : ").
			     append(mResp).toString());
	    return -1;
	}
    }

	/**
	 * RSET succeeds only on 250; it ends the server-side transaction but leaves mError unchanged.
	 */
	public final boolean reset()
			throws IOException {
	return (sendCommand(RSET) == RESP_OK);
	}

	public final String getServer(){
		return mServer;
	}

	public final int getPort(){
		return mPort;
	}

	/**
	 * Used to build the "host:port" labels of the failure messages.
	 */
	public final String getPortString() {
	    return String.valueOf(mPort);
	}


    private final int from(String sender)
        throws IOException {
	return sendAddress(MAIL_FROM, sender);
    } /* from */


    /**
     * Formats cmd, a space, arg and CR LF into mOutBuffer and sends them; req counts those parts,
     * so a 4-byte command with a 9-character argument needs 4 + 1 + 9 + 2 = 16 bytes. Each char is
     * cast to a byte, keeping only its low 8 bits.
     */
    private final int
    sendCommand(Text cmd, String arg)
        throws IOException {
        int pos = cmd.length();
        int req = pos + 3 + arg.length();

        // expandOutBuffer drops old contents, which is harmless because the line is built from
        // position 0 right after.
        if(req > mOutBuffer.length) expandOutBuffer(req);
        System.arraycopy(cmd.buf, cmd.start, mOutBuffer, 0, pos);

        mOutBuffer[pos++] = ' ';

        for(int i = 0 ; i < arg.length(); i++)
            mOutBuffer[pos++] = (byte) arg.charAt(i);

        mOutBuffer[pos++] = '\r';
        mOutBuffer[pos++] = '\n';

        return sendCommandLine(mOutBuffer, pos);

    } /* sendCommand */

    /**
     * A command without argument is just cmd plus CR LF, so req is its length plus 2.
     */
    private final int
    sendCommand(Text cmd)
        throws IOException {
        int pos = cmd.length();
        int req = pos + 2;

        if(req > mOutBuffer.length) expandOutBuffer(req);
        System.arraycopy(cmd.buf, cmd.start, mOutBuffer, 0, pos);

        mOutBuffer[pos++] = '\r';
        mOutBuffer[pos++] = '\n';

        return sendCommandLine(mOutBuffer, pos);

    } /* sendCommand */

    private final int
    sendAddress(Text cmd, String arg)
        throws IOException {

        int pos = cmd.length();
        int req = pos + 5 + arg.length();

        if(req > mOutBuffer.length) expandOutBuffer(req);
        System.arraycopy(cmd.buf, cmd.start, mOutBuffer, 0, pos);

        mOutBuffer[pos++] = ':';
        mOutBuffer[pos++] = '<';

        for(int i = 0 ; i < arg.length(); i++)
            mOutBuffer[pos++] = (byte) arg.charAt(i);

        mOutBuffer[pos++] = '>';
        mOutBuffer[pos++] = '\r';
        mOutBuffer[pos++] = '\n';

        return sendCommandLine(mOutBuffer, pos);

    } /* sendAddress */

    /**
     * Returns len asterisks, so logs show the length but not the text; len 0 gives an empty
     * string.
     */
    private String masqPassword(int  len) {
	StringBuffer b = new StringBuffer(len);
	while (len-- > 0) {
	    b.append('*');
	}
	return new String(b);
    }

    /**
     * Same as sendCommandLine, except that every log line shows asterisks in place of the bytes.
     */
    int sendCommandLineMasq(byte[] encodedAuth, int len) throws IOException {
	return sendCommandLine(encodedAuth, len, true);
    }

    int sendCommandLine(byte[] encodedAuth, int len) throws IOException {
	return sendCommandLine(encodedAuth, len, false);
    }

    /**
     * Logs the outgoing line to up to three places, masked when masq is set, writes it, and blocks
     * in getResponse for the reply; the code is returned and the text left in mResp. Codes of 400
     * and above are logged as warnings with the request, and -1 comes back on end of stream or
     * abort.
     */
    private final int
    sendCommandLine(byte[] buf, int len, boolean masq)
        throws IOException {

        traceLog(new StringBuffer().append("Send: ").
                append(masq ? masqPassword(len) : X.printable(buf, 0, len)).toString(), Level.INFO);
        if (masq) {
            protocolTraceLog(new StringBuffer()
                             .append("Send request: ")
                             .append(masqPassword(len)).toString());
        }
        else{
            protocolTraceLog(new StringBuffer()
                             .append("Send request: ")
                             .append(X.printable(buf, 0, len)).toString());
        }
        if(LOGGER.isLoggable(Level.FINER))
            LOGGER.finer(new StringBuffer().
                    append("Client: ").
                    append(masq ? masqPassword(len) : X.printable(buf, 0, len)).
		    toString());

        mConnection.write(buf, 0, len);
	int result = getResponse();
	protocolTraceLog(new StringBuffer()
			 .append("Get response: \"")
			 .append(escape(mResp.toString())).append("\"").toString());
	if (result >= 400) {
	    LOGGER.warning(new StringBuffer().append("Got: \"")
			   .append(escape(mResp.toString()))
			   .append("\" for \"")
			   .append(masq ? masqPassword(len) : escape(new String(buf, 0, len))).append("\"").toString());
	}
        return result;

    }

    /**
     * Parses one complete reply from mInBuffer, reading more as needed, and returns its code or
     * -1. Digits at a line start build the code; a hyphen after them marks a continuation, so
     * after that line's CR LF the code is reset and the next line parsed; a space marks the last
     * line. For "250-a\r\n250 b\r\n" it returns 250, with mResp covering both lines minus the
     * final CR LF.
     */
    private final int
    getResponse()
        throws IOException {

        final int ST_START        = 1;
        final int ST_NORESPCODE   = 1;
        final int ST_RESPCODE     = 3;
        final int ST_PASTRESPCODE = 4;
        final int ST_CR           = 5;
        final int ST_CRLF         = 6;

        byte b;
        int i = mInPos;
        int state = ST_START;
	int respCode = 0;
        boolean toContinue = false;

        while(true){

            // Out of buffered bytes: i is made relative to mInPos because fillInBuffer moves
            // unconsumed bytes to index 0 before reading.
            if(i >= mInLast){

                i -= mInPos;

                if(fillInBuffer() == false){

                    if(LOGGER.isLoggable(Level.FINER))
                        LOGGER.finer(new StringBuffer().
			   append("Server: ").
			   append(X.printable(mInBuffer, mInPos, i)).
			   toString());
                    traceLog(new StringBuffer()
                            .append("Resp: ")
                            .append(X.printable(mInBuffer, mInPos,i)).toString(), Level.INFO);
		    protocolTraceLog(new StringBuffer()
				     .append("Get Resp: \"")
				     .append(X.printable(mInBuffer, mInPos,i)).append("\"").toString());

                    // At end of stream, leftover bytes become the reply and their code is returned
                    // only if the code had been read in full; otherwise -1, with a fixed message
                    // in mResp when nothing was left.
                    if(i != mInPos){
                        mResp.assign(mInBuffer, mInPos, i);
                        mInPos = i;
                        if(state == ST_PASTRESPCODE) return respCode;
                    }
		    else{
                        mResp.assign(UNEXPECTED_END_OF_STREAM);
		    }
		    return -1;
		}

                continue;
            }

            b = mInBuffer[i];

            // The abort flag is checked per byte, so an abort stops parsing even while buffered
            // data remains.
            if(mAborted){
                if(LOGGER.isLoggable(Level.FINER))
                    LOGGER.finer("Aborting");
                protocolTraceLog("Aborting");
                return -1;
            }

            traceLog(new StringBuffer().append("State = ").append(state).append(", input = ").append(b).toString(), Level.FINE);

            switch (b){

            case '-' : {
                // A hyphen counts only right after the code digits; anywhere else it is ordinary
                // text.
                if(state == ST_RESPCODE){
                    state = ST_PASTRESPCODE;
		    toContinue = true;
		}
                break;
            }

            case ' ' : {
                if(state == ST_RESPCODE){
                    state = ST_PASTRESPCODE;
		    toContinue = false;
		}
                break;
            }

            case '\r' : {
                state = ST_CR;
                break;
            }

            case '\n' : {
                if(state == ST_CR){
		    //
		    // We got the CRLF but if we have just read the
		    // first line of a multi-line SMTP response, then we
		    // must keep looking for the last line which starts
		    // with a space.  Otherwise, if we were not reading
		    // a multi-line response, we are done now.
		    //
		    if (toContinue) {
		      state = ST_START;
                      respCode = 0;
		    }
		    else {
                        if(LOGGER.isLoggable(Level.FINER))
                            LOGGER.finer(new StringBuffer().
					 append("Server: ").
					 append(X.printable(mInBuffer, mInPos, i+1)).
                                         toString());
                        traceLog(new StringBuffer()
                                 .append("Resp: ")
                                 .append(X.printable(mInBuffer, mInPos, i+1)).toString(), Level.INFO);
			protocolTraceLog(new StringBuffer()
					 .append("Resp: \"")
					 .append(X.printable(mInBuffer, mInPos, i+1)).append("\"").toString());
			//
			// The line terminator is a crlf,
			// 
			mResp.assign(mInBuffer, mInPos, i - 1);
			mInPos = i + 1;
			return respCode;
		    }
                }
                break;
            }

            default : {
                // Digits extend the code only in ST_RESPCODE, so numbers later in the text leave
                // it alone; any non-digit right after the digits also ends the code.
                if(b >= '0' && b <= '9'){
                    if(state == ST_START) state = ST_RESPCODE;
                    if(state == ST_RESPCODE){
                        respCode *= 10;
                        respCode += b - '0';
                    }
                }
                else{
                    if(state == ST_RESPCODE){
                        state = ST_PASTRESPCODE;
                    }
                    else if(state == ST_CR){
                        state = ST_START;
                    }
                    else if(state == ST_START){
                        state = ST_START;
                    }
                }
                break;
            }

            } /* end switch */

            i++;

        } /* end while forever */

    } /* end getResponse */

    /**
     * Makes room and reads at least one byte: unconsumed bytes move to the front, the buffer
     * doubles if still full, and with nothing available it blocks on a single-byte read instead of
     * spinning; otherwise it reads what is available, capped at the free space. For mInPos 1000
     * and mInLast 1024, 24 bytes move to the front and mInLast becomes 24. Returns false only on
     * end of stream.
     */
    private final boolean
    fillInBuffer()
        throws IOException {

        if(mInPos != 0){
            if(mInLast != mInPos)
                System.arraycopy(mInBuffer, mInPos,
                                 mInBuffer, 0,
                                 mInLast - mInPos);
            mInLast -= mInPos;
            mInPos = 0;
        }

        // Still full after compaction means one reply is larger than the buffer; 1024 bytes double
        // to 2048.
        if(mInLast == mInBuffer.length) expandInBuffer(mInBuffer.length * 2);

        int avl = mConnection.available();

        if(avl == 0){
            int n = mConnection.read();
            if(n == -1) return false;
            mInBuffer[mInLast++] = (byte) n;
            return true;
        }

        if(avl > mInBuffer.length - mInLast)
            avl = mInBuffer.length - mInLast;

        mInLast += mConnection.read(mInBuffer, mInLast, avl);
        return true;

    }

    /**
     * Sends one RCPT TO per recipient in order, stopping at the first reply other than 250, which
     * is reported as a minor problem and sets mError; an empty array sends nothing and returns
     * true.
     */
    private final boolean
    to(String[] recips)
        throws IOException {

        int n;

        for(int i = 0; i < recips.length; i++){
            n = sendAddress(RCPT_TO, recips[i]);
            if(n != RESP_OK){
                mPPL.reportMinorProblem(mResp.toString(), null);
                mError = true;
                return false;
            }
        }

        return true;

    }

    /**
     * The document half of the progress pair changes only here.
     */
    void incrementDocumentCount() {
	mSessionDocCount++;
    }

    /**
     * Sends DATA, streams the body with SMTP transparency, ends it with the dot line and waits for
     * 250. A dot at a line start gets a second dot and a bare LF gets a CR: the unchanged run is
     * written, then the extra byte, and the next run starts at the special byte. For example
     * "a\n.b" goes out as "a\r\n..b" followed by "\r\n.\r\n".
     */
    private final int
    send(InputStream in)
        throws IOException {

        final int ST_START = 1;
        final int ST_CR = 2;
        final int ST_CRLF = 3;

        int start = 0;
	int messageSize = 0;

        if (sendCommand(DATA) != RESP_DATA) {
	    mError = true;
	    LOGGER.warning(new StringBuffer()
			   .append("Response of DATA command is unsuccessful : ")
			   .append(mResp)
			   .toString());
	    protocolTraceLog(new StringBuffer()
			   .append("Response of DATA command is unsuccessful : ")
			   .append(mResp)
			   .toString());
            return(-1);
        }

        int read;
        int i;
	// Starting in ST_CRLF treats the start of the body as a line start, so a leading dot is
	// doubled too.
	int state = ST_CRLF;

        // Chunks are read straight into mOutBuffer; the loop ends when read returns 0 or -1.
        while ((read = in.read(mOutBuffer)) > 0) {
	    messageSize += read;
            mSessionByteCount += read;
            // Progress is reported once per chunk with the running session totals, before the
            // chunk is written.
            mPPL.reportMinorStep(new int[] {mSessionByteCount, mSessionDocCount});

	    for (i = 0; i < read; i++) {
		// On abort the body is abandoned mid-stream with -1.
		if (mAborted) {
                    return -1;
		}
                switch (mOutBuffer[i]) {

		case '\r':  {
                    state = ST_CR;
                    break;
                }

		case '\n': {
		    if (state == ST_CR) {
			state = ST_CRLF;
		    }
		    else {
			// bare LF: send CR before it, so a line end was written
			if (!write(mOutBuffer, start, i - start) || !write((byte)'\r')) {
			    return SESSION_ERROR;
			}
			start = i;
			state = ST_CRLF;
		    }
		    break;
		}

		case '.': {
		    if (state == ST_CRLF) {
			if (!write(mOutBuffer, start, i - start) || !write((byte)'.')) {
			    return SESSION_ERROR;
			}
			start = i;
		    }
		    state = ST_START;
		    break;
		} 
                default:
		    state = ST_START;
                } //switch
            } //for

            // Writes the rest of the chunk; a CR at its very end leaves state ST_CR, so an LF at
            // the start of the next chunk still counts as part of CR LF.
            if (!write(mOutBuffer, start, read - start)) {
		return SESSION_ERROR;
	    }

	    start = 0;

        } // while

        // The terminator is built at the start of mOutBuffer: CR LF first if the body ended
        // mid-line, only LF after a lone CR, nothing extra after CR LF or for an empty body, which
        // sends just ".\r\n".
        i = 0;

        if (state == ST_START) {
            mOutBuffer[i++] = '\r';
	    mOutBuffer[i++] = '\n';
	}
        else if (state == ST_CR) {
	    mOutBuffer[i++] = '\n';
	}
	mOutBuffer[i++] = '.';
        mOutBuffer[i++] = '\r';
        mOutBuffer[i++] = '\n';

        if (write(mOutBuffer, 0, i) == false) {
	    return SESSION_ERROR;
	}

        // The final reply must be 250; the returned size counts body bytes as read from the input,
        // before any added dots or CRs.
        if (getResponse() != RESP_OK) {
	    mError = true;
	    LOGGER.warning(new StringBuffer().
			   append("Error while writing data : ").
			   append(mResp).toString());
	    protocolTraceLog(new StringBuffer().
			     append("Error while writing data : ").
			     append(mResp).toString());
            return -1;
        }

        return messageSize;

    } /* send */

    /**
     * Doubles the length until it holds req bytes, so 8192 with req 9000 gives 16384; old contents
     * are not kept, so it is only called before a line is written from position 0.
     */
    private final void
    expandOutBuffer(final int req){

        X.checkargs(req > 0);

        int n = mOutBuffer.length;
        while(n < req) n *= 2;

        mOutBuffer = new byte[n];

    }

    /**
     * Doubles the length until it holds req bytes and moves the unconsumed bytes to the front of
     * the new buffer; fillInBuffer calls it only after compaction, when mInPos is already 0.
     */
    private final void
    expandInBuffer(final int req){

        X.checkargs(req > 0);

        int n = mInBuffer.length;
        while(n < req) n *= 2;

        final byte[] buf = new byte[n];

        System.arraycopy(mInBuffer, mInPos,
                         buf, 0,
                         mInLast - mInPos);

        mInPos = 0;
        mInLast -= mInPos;
        mInBuffer = buf;

    }

    /**
     * Writes one byte unless the server has input pending; in that case the reply is read into
     * mResp and false is returned, which send turns into SESSION_ERROR.
     */
    private boolean write(byte c) throws IOException {
        traceLog(new StringBuffer()
                .append("Writing <<<")
                .append(X.printable(new byte[] {c})).append(">>>").toString(), Level.FINE);
	if (mConnection.available() == 0) {
	    mConnection.write(c);
	    return true;
	}
	else {
	    getResponse();
	    return false;
	}
    }

    /**
     * Same check for a run of bytes, also logging the reply as unexpected; len may be 0, as when a
     * special byte starts the chunk.
     */
    private boolean write(byte[] b, int start, int len) throws IOException {
        traceLog(new StringBuffer()
                .append("Writing <<<")
                .append(X.printable(b, start, start+len)).append(">>>").toString(), Level.FINE);
        
	if (mConnection.available() == 0) {
	    mConnection.write(b, start, len);
	    return true;
	}
	else {
	    getResponse();
	    LOGGER.warning(new StringBuffer().append("Unexpected response from server: ").append(mResp).toString());
	    protocolTraceLog(new StringBuffer().append("Unexpected response from server: ").append(mResp).toString());
	    return false;
	}
    }

    /**
     * Shows CR and LF as backslash-r and backslash-n, so a multi-line reply fits on one log line.
     */
    private String escape(String s) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0;i < s.length(); i++) {
	    char ch = s.charAt(i);
	    if (ch == '\r') {
		sb.append("\\r");
	    }
	    else if (ch == '\n') {
		sb.append("\\n");
	    }
	    else {
		sb.append(ch);
	    }
	}
	return sb.toString();
    }

    /**
     * Active only when smtp.trace was set at class load; messages carry an SMTPTRACE prefix at the
     * given level.
     */
    private void traceLog(String message, Level level) {
        if (TRACE_LOGGER != null) {
            TRACE_LOGGER.log(level,new StringBuffer()
                              .append("SMTPTRACE ")
                              .append(message).toString());
        }
    }

    /**
     * Forwards to the shared tracer only when protocol tracing was enabled at class load.
     */
    private void protocolTraceLog(String message) {
	if (protocolTrace&&protocolTracer!=null) {
	    protocolTracer.logProtocolTracing(message);
	}
    }

} /* final public class SmtpSession */
