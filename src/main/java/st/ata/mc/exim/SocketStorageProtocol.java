package st.ata.mc.exim;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;

/**
 * What POP3 and IMAP share on the download path of Download: the connection, the mailbox name
 * the UidDB keys on, the message being read, and the notes of problems that end the session.
 */
public abstract class SocketStorageProtocol implements StorageProtocol {
    private static final Logger LOGGER = Logger.getLogger(SocketStorageProtocol.class.getName());

    protected final OpNotifier mCoordinator;
    /** Holds each message until its reader closes it. */
    protected final ISFactoryOutputStream mISF = new ISFactoryOutputStream();
    protected InputStream mIn;
    protected OutputStream mOut;
    /** host, or host:port when the port is not the default one; names the server in notes. */
    protected String mServer;
    /** "POP3" or "IMAP": the title of the notes. */
    private final String mName;
    /** "pop" or "imap". */
    private final String mScheme;
    private String mMailbox;
    private Socket mSocket;

    protected SocketStorageProtocol(OpNotifier coordinator, String name, String scheme) {
        mCoordinator = coordinator;
        mName = name;
        mScheme = scheme;
    }

    /** Connects; port 0 means defaultPort, or sslPort when secure (implicit TLS). */
    protected void open(String host, int port, int defaultPort, int sslPort, boolean secure,
            int timeout) throws FatalProtocolException {
        int p = port != 0 ? port : secure ? sslPort : defaultPort;
        mServer = p == defaultPort ? host : host + ":" + p;
        // The UidDB key of the old sessions: the port shows unless it is 0 or the default one.
        mMailbox = mScheme + "://" + (port == 0 || port == defaultPort ? host : host + ":" + port);
        try {
            mSocket = secure ? SecurableConnection.getSSLFactory().createSocket() : new Socket();
            mSocket.connect(new InetSocketAddress(host, p), timeout);
            mSocket.setSoTimeout(timeout);
            if (secure) {
                SecurableConnection.identifyEndpoint((SSLSocket) mSocket);
                ((SSLSocket) mSocket).startHandshake();
            }
            mIn = new BufferedInputStream(mSocket.getInputStream());
            mOut = mSocket.getOutputStream();
        } catch (IOException e) {
            throw fatal(e instanceof UnknownHostException ? "Cannot resolve server" : "Unable to connect", e);
        }
    }

    /** The mailbox becomes the user's on the server, or the account's when given. */
    protected void setUser(String userName, String account) {
        mMailbox = account != null ? mScheme + "://" + account : mMailbox + "/" + userName;
    }

    /** "scheme://host/user", "scheme://host:port/user" or "scheme://<account>". */
    public String getMailBox() {
        return mMailbox;
    }

    /** The message written to mISF, as an item. */
    protected Item message() throws IOException {
        ISFactoryOutputStream.InputStreamAndSize d = mISF.done();
        return new Item("message/rfc822", d.in, d.size, new MessageFolder[0],
            new String[0], new String[0]);
    }

    /** Ends the session with quit, then the connection closes. */
    public void endSession(boolean keepMessages) {
        try {
            quit(keepMessages);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "End of session", e);
        } finally {
            close();
        }
    }

    /** The commands that end the session; keepMessages leaves the deleted messages. */
    protected abstract void quit(boolean keepMessages) throws Exception;

    /** Closes the connection and makes the note of a problem that ends the session. */
    protected FatalProtocolException fatal(String detail, Throwable t) {
        close();
        return new FatalProtocolException(mCoordinator.notifyMajorProblem(0, mName,
            mServer + ": " + detail, t));
    }

    protected void close() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Close", e);
        }
    }
}
