package st.ata.mc.exim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The SecurableConnection class will, by default, return a regular (non-SSL) Socket. The
 * connection by be "upgraded" to an SSL connection if need be. If a connection is upgraded to
 * SSL, the InputStream and OutputStreams will change. Any subsequent read / write operations
 * will be on the new streams.
 */

public class SecurableConnection {
	private static final Logger LOGGER =
		Logger.getLogger(SecurableConnection.class.getName());

	private Socket mSocket;
	private String mAddress;
	private int mPort;

	/**
	 * SecurableConnection constructor.
	 *
	 * @param isSecure The connection type to connect to.
	 */

	public SecurableConnection(boolean isSecure) throws IOException {
		super();

		if (isSecure) {
			SSLSocketFactory factory = getSSLFactory();
			mSocket = factory.createSocket();
		} else {
			mSocket = new Socket();
		}
	}
	public static SSLSocketFactory getSSLFactory() {
		if (Boolean.getBoolean("st.ata.mc.EnableUntrustedCertificates")) {
			// Create a trust manager that does not validate certificate chains
			TrustManager trustManager =
				new X509TrustManager() {

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public void checkClientTrusted(
					X509Certificate[] certs,
					String authType) throws CertificateException {
				}

				public void checkServerTrusted(
					X509Certificate[] certs,
					String authType) throws CertificateException {
				}
			};

			SSLSocketFactory factory = null;
			try {
				SSLContext context = SSLContext.getInstance("SSL");
				context.init(
					null,
					new TrustManager[] { trustManager },
					new SecureRandom());

				factory = context.getSocketFactory();
			} catch (NoSuchAlgorithmException e) {
				LOGGER.log(Level.SEVERE, "Error starting ssl: ", e);
			} catch (KeyManagementException e) {
				LOGGER.log(Level.SEVERE, "Error starting ssl: ", e);
			}

			return factory;
		} else {
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
	}
	/**
	 * Unless untrusted certificates are enabled, the handshake of socket checks the certificate's
	 * host name against the server address.
	 */
	public static void identifyEndpoint(SSLSocket socket) {
		if (!Boolean.getBoolean("st.ata.mc.EnableUntrustedCertificates")) {
			SSLParameters params = socket.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			socket.setSSLParameters(params);
		}
	}
	/**
	 * SecurableConnection constructor.
	 *  
	 * @param secure The connection type to connect to.
	 * @param address The address to connect to.
	 * @param port The port to connect to.
	 */

	public SecurableConnection(boolean secure, String address, int port) throws IOException {
		this(secure);
		mAddress = address;
		mPort = port;
		connect(new InetSocketAddress(address, port));
	}

	public void connect(InetSocketAddress addr) throws IOException {
		mAddress = addr.getHostName();
		mPort = addr.getPort();
		// A read timeout set before connecting bounds the connect as well.
		mSocket.connect(addr, mSocket.getSoTimeout());
		if (mSocket instanceof SSLSocket) {
			identifyEndpoint((SSLSocket)mSocket);
			((SSLSocket)mSocket).startHandshake();
		}
	}
	public String getLocalHostName() {
			return mSocket.getLocalAddress().getHostName();
	}
	public void setSoTimeout(int timeout) throws SocketException {
		mSocket.setSoTimeout(timeout);
	}

	/**
	 * Return the number of bytes available for reading.
	 *
	 * @return The number of bytes available.
	 */

	public int available() throws IOException {
		return getInputStream().available();
	}

	/**
	 * Read in a byte from the input stream.
	 *
	 * @return The byte that was read from the input stream or -1 if the end of the stream
	 * 	   was reached.
	 */

	public int read() throws IOException {
		return getInputStream().read();
	}

	/**
	 * Read bytes from the input stream.
	 *
	 * @param buffer The buffer to read the data into.
	 *
	 * @return The number of bytes read from the input stream or -1 if the end of the
	 *	   stream is reached.
	 */

	public int read(byte[] buffer) throws IOException {
		return getInputStream().read(buffer);
	}

	/**
	 * Read bytes from the input stream.
	 *
	 * @param buffer Buffer to read the bytes into.
	 * @param offset The offset to begin writing data to the buffer.
	 * @param len The length of the read.
	 *
	 * @return The number of bytes read or -1 if the end of stream is reached.
	 */

	public int read(byte[] buffer, int offset, int len) throws IOException {
		return getInputStream().read(buffer, offset, len);
	}

	/**
	 * Flush the socket's output stream.
	 */

	public void flush() throws IOException {
		getOutputStream().flush();
	}

	/**
	 * Write a byte to the socket's output stream.
	 *
	 * @param data The byte to write out.
	 */

	public void write(int data) throws IOException {
		getOutputStream().write(data);
	}

	/**
	 * Write bytes to the socket's output stream.
	 *
	 * @param data The bytes to write out.
	 * @param offset The offset into the buffer to begin writing.
	 * @param len The length of the write.
	 */

	public void write(byte[] data, int offset, int len) throws IOException {
		getOutputStream().write(data, offset, len);
	}

	/**
	 * Write bytes to the socket's output stream.
	 *
	 * @param data The bytes to write out.
	 */

	public void write(byte[] data) throws IOException {
		getOutputStream().write(data);
	}
	/**
	 * Close the the SecurableConnection.
	 */

	public void close() throws IOException {
		mSocket.close();
	}
	/**
	 * Returns true if the SecurableConnection is closed, false otherwise.
	 *
	 * @return True if the SecurableConnection is closed, false otherwise.
	 */

	public boolean isClosed() {
		return mSocket.isClosed();
	}

	/**
	 * Returns true if the current connection is an SSL connection false otherwise.
	 *
	 * @return true If the current connection is using an SSL connection, false otherwise.
	 */

	public boolean isSecure() {
		return (mSocket instanceof SSLSocket);
	}

	/**
	 * This will upgrade the existing connection and secure it. If the connection is already
	 * secure, this method will return quietly.
	 */

	public void secureConnection() throws IOException {
		if (mSocket instanceof SSLSocket) {
			return;
		}
		getOutputStream().flush();

		Socket temp = mSocket;
		try {
			SSLSocketFactory factory = getSSLFactory();
			mSocket =
				factory.createSocket(
					mSocket,
					mAddress,
					mPort,
					true);

			identifyEndpoint((SSLSocket) mSocket);
			((SSLSocket) mSocket).startHandshake();
		} catch (IOException e) {
			mSocket = temp;
			throw e;
		}
	}

	protected InputStream getInputStream() throws IOException {
		return mSocket.getInputStream();
	}

	protected OutputStream getOutputStream() throws IOException {
		return mSocket.getOutputStream();
	}

}
