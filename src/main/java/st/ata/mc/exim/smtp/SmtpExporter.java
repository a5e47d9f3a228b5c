/*
 * Sends stored messages to one SMTP server. The constructor reads server, port, SSL, timeout,
 * authentication and sender settings from the account list and builds a single SmtpSession. run
 * connects once, then for each document parses its data stream as a CompoundDoc and takes sender
 * and recipients from its headers. It hands the message to the session and, on success, applies
 * the account filter to the stored document inside a tag-change transaction. Failures of each kind
 * are reported to the progress listener in a message naming the server.
 */
package st.ata.mc.exim.smtp;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.exim.Exporter;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * Basic implementation of a Smtp exporter
 */
public class SmtpExporter implements Exporter {

	/**
	 * The logger takes this class's name; the class object is loaded by name once and cached in
	 * smtpExporterClass, which has no initializer of its own, so the value set here stays.
	 */
	private static final Logger LOGGER =
		Logger.getLogger((SmtpExporter.smtpExporterClass == null ?
		(SmtpExporter.smtpExporterClass = loadClass("st.ata.mc.exim.smtp.SmtpExporter")) :
		SmtpExporter.smtpExporterClass).getName());

	private static final Text TO = new Text("To");
	private static final Text CC = new Text("Cc");
	private static final Text BCC = new Text("Bcc");
	private static final Text FROM = new Text("From");
	private static final String STR_FROM = "From";

	/**
	 * One parser is reset and reused by every addAddress call, so those calls must not overlap.
	 */
	private final EmailAddressParser mParser = new EmailAddressParser();

	private final AListIterator mDocs;
	private final String mSender;
	private final Repository mRepository;
	private final Filter mFilter;
	private ProtocolProgressListener mPPL;
	private SmtpSession mSession;

	/**
	 * volatile, so a write made by cancel on another thread is seen by the loop in run.
	 */
	private volatile boolean mCancel;

	// AList value types: 3 = number, 5 = string, 6 = object
	SmtpExporter(AList acct, AListIterator docs, ProtocolProgressListener l) {
		String server = acct.getString("Smtp-Server");
		// A missing or wrongly typed setting falls back to a default: port 25, no SSL, timeout
		// 60000, no authentication, and an empty user name and password.
		int port = (acct.getType("Smtp-Port") == 3 ? acct.getInt("Smtp-Port") : 25);
		boolean useSSL = (acct.getType("Smtp-SSL") == 3 ? acct.getInt("Smtp-SSL") > 0 : false);
		int timeout = (acct.getType("Smtp-Timeout") == 3 ? acct.getInt("Smtp-Timeout") : 60000);
		// When set, this account sender replaces the From header of every message as the envelope
		// sender.
		mSender = (acct.getType(STR_FROM) == 5 ? acct.getString(STR_FROM) : null);
		mRepository = (Repository) acct.getObject("repository");
		mFilter = (acct.getType("filter") == 6 ? (Filter) acct.getObject("filter")
						: null);

		boolean authReq = (acct.getType("Auth-Required") == 3 ?
				        acct.getInt("Auth-Required") != 0 : false);
		String userName = (acct.getType("User-Name") == 5 ? 
						acct.getString("User-Name") : "");
		String password = (acct.getType("Password") == 5 ? acct.getString("Password")
			: "");

		mSession = new SmtpSession(server, port, useSSL, timeout, authReq, 
					   userName, password);

		mPPL = l;
		mDocs = docs;
	}

	public void run() {
		InputStream in = null;
		try {
			int n;
			if (mDocs.hasNext()) {
				if (mCancel) throw new InterruptedException();

				// connect
				if (!mSession.connect(mPPL)) {
					// If connecting fails, the first document's stream is closed and run returns
					// without going through the catch blocks.
					mDocs.nextAList().getInputStream("data").close();
					return;
				}
	
				// report major step
				mPPL.reportMajorStep("Uploading", 2, new String[]{"Bytes","Messages"},
	                            	new int[]{0,0}, new int[]{-1, -1});

				// upload all messages
				do {
					AList l = mDocs.nextAList();
					in = l.getInputStream("data");
					CompoundDoc cd = new CompoundDoc(in);
					String[] recips = getRecipients(cd);

					String sender = (mSender != null ? mSender 
						: getSender(cd));

					if (sender == null) {			  	// toss the invalid message and warn
						l.close();
						in = null;
						mPPL.reportMinorProblem("No sender", null);
						if(LOGGER.isLoggable(Level.WARNING))
							LOGGER.warning("No sender found " + 
							String.valueOf(l.getLong("docid")));
						// continue in a do-while jumps to the loop condition, so the next document
						// is still tried unless a cancel is set or none remain.
						continue;
					}

					// The count is raised before the send, so it includes messages that then fail.
					mSession.incrementDocumentCount();
					n = mSession.sendMessage(sender, 
							recips, cd.getRFC2822Stream(true));
					// Clearing in after the close keeps the finally block from aborting a session
					// that finished this message normally.
					in.close();
					in = null;

					if (n == -2)	  		// quit request
						return;
					else if (n == -1) {  	// failure
						// The listener gets a list with type "docid" and the failed id; after that
						// the loop stops if a cancel is set or the session cannot be reset, and
						// otherwise goes on to the next document.
						String docId = String.valueOf(l.getLong("docid"));
						AList interactList = new HashtableAList();
						interactList.putString("type","docid");
						interactList.putString("docid",docId);
 						mPPL.interact(interactList);
						if(mCancel == true || mSession.reset() == false)
							break;
						continue;
					} else if (n == -3)   	// process interrupt error
						return;

					long docid = l.getLong("docid");

					// tag
					mRepository.beginTransaction(TransactionData.CHANGETAGS);
					// Only sent messages reach this point; the transaction is begun and committed
					// even when there is no filter to apply.
					DocPlusPlus d = mRepository.makeDocPlus(docid, false);
					if (mFilter != null)
						mFilter.apply(d);
					mRepository.commit();
				} while (!mCancel && mDocs.hasNext());

				// say goodbye to the server
				mSession.disconnect();
			} else {
				// nothing to send
				mPPL.done();
			}
		} catch (BindException be) {
			// The specific SocketException subclasses come before SocketException and IOException
			// so each keeps its own message; the port is added only when it is not 25, so port 587
			// gives "server:587: Unable to connect".
			String serverString = mSession.getServer();
			// Port 25 is left out of the server string.
			if (mSession.getPort() != 25)
				serverString += (":" + mSession.getPortString());
			        
			mPPL.failed(serverString + ": " + "Unable to connect");
			LOGGER.warning(serverString + ": " + 
			            "Unable to connect.");
			LOGGER.warning(X.getFullDescription(be));
		} catch (ConnectException ce) {
			String serverString = mSession.getServer();
			if (mSession.getPort() != 25)
				serverString += (":" + mSession.getPortString());
			        
			mPPL.failed(serverString + ": " + "Unable to connect");
			LOGGER.warning(serverString + ": " + 
			            "Unable to connect.");
			LOGGER.warning(X.getFullDescription(ce));
		} catch (NoRouteToHostException nrte) {
			String serverString = mSession.getServer();
			if (mSession.getPort() != 25)
				serverString += (":" + mSession.getPortString());
			        
			mPPL.failed(serverString + ": " + "Unable to reach server");
			LOGGER.warning(serverString + ": " + 
			              "Unable to reach server.");
			LOGGER.warning(X.getFullDescription(nrte));
		} catch (PortUnreachableException pe) {
			String serverString = mSession.getServer();
			if (mSession.getPort() != 25)
				serverString += (":" + mSession.getPortString());
			        
			mPPL.failed(serverString + ": " + "Unable to reach server");
			LOGGER.warning(serverString + ": " + "Unable to reach server.");
			LOGGER.warning(X.getFullDescription(pe));
		} catch (UnknownHostException uoe) {
			mPPL.failed(mSession.getServer() + ": " + "Cannot resolve server");
			LOGGER.warning(mSession.getServer() + ": " + 
			             "Cannot resolve server.");
			LOGGER.warning(X.getFullDescription(uoe));
		} catch (SocketException e) {
			String serverString = mSession.getServer();
			if (mSession.getPort() != 25)
				serverString += (":" + mSession.getPortString());
			        
			mPPL.failed(serverString + ": " + "Network error");
			LOGGER.warning(serverString + ": " + "Network error.");
			LOGGER.warning(X.getFullDescription(e));
		} catch (SSLException e) {
			String serverString = mSession.getServer();
			if (mSession.getPort() != 25)
				serverString += (":" + mSession.getPortString());
			        
			mPPL.failed(serverString + ": " + "General SSL error");
			LOGGER.warning(serverString + ": " + "General SSL error.");
			LOGGER.warning(X.getFullDescription(e));
		} catch (SocketTimeoutException ste) {
			String serverString;
			if (mSession.getPort() != 25)
				serverString = mSession.getServer() + ':' + mSession.getPortString();
			else
				serverString = mSession.getServer();
			LOGGER.log(Level.SEVERE, "Socket timeout occured", ste);
			mPPL.failed(serverString + ": " + "Network timeout error");
			LOGGER.warning(X.getFullDescription(ste));
		} catch (ProtocolException pe) {
			mPPL.failed("Network error");
			LOGGER.log(Level.SEVERE, "Protocol Exception occured", pe);
			LOGGER.warning(X.getFullDescription(pe));
		} catch (IOException e) {
			String serverString;
			if (mSession.getPort() != 25)
				serverString = mSession.getServer() + ':' + mSession.getPortString();
			else
				serverString = mSession.getServer();
			mPPL.failed(serverString + ": " + "General error");
			LOGGER.warning(serverString + ": " + "General error.");
			LOGGER.warning(X.getFullDescription(e));
		} catch (InterruptedException e) {
			mPPL.cancelled();
		} catch (RuntimeException e) {	// catch all runtime exceptions
			mPPL.failed(e.toString());
			LOGGER.log(Level.SEVERE,"Smtp exporter thread crashed",e);
		} catch (Throwable t) {
			mPPL.failed(t.toString());
			LOGGER.warning(X.getFullDescription(t));
		} finally {
			// A non-null stream means an exception struck while a message was being parsed or
			// sent; close errors are ignored so that the session abort still runs.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
				mSession.abort();
			}
		}
	}

	/**
	 * Returns the first address from the first From header, or null if none parses, in which case
	 * run skips the message.
	 */
	private String getSender(CompoundDoc d) throws IOException {
		Vector v = new Vector();
		addAddress(v, d, FROM);
		if (v.size() > 0) {
			return (String)v.elementAt(0);
		} else {
			return null;
		}
	}

	/**
	 * Gathers the To, then Cc, then Bcc addresses in that order and keeps duplicates; if none are
	 * present the result is an empty array.
	 */
	private String[] getRecipients(CompoundDoc d) throws IOException {
		Vector v = new Vector();
		addAddress(v, d, TO);
		addAddress(v, d, CC);
		addAddress(v, d, BCC);
		return (String[])v.toArray(new String[v.size()]);
	}

	/**
	 * Parses only the first header with this name into plain local@domain strings; on a parse
	 * error, the addresses read before it stay in v and the problem is reported as minor.
	 */
	private void addAddress(Vector v, CompoundDoc d, Text name)
	throws IOException {
		String t = d.getFirstHeader(name);
		if (t != null) {
			mParser.reset(new Text(t));
			try {
				EmailAddress next;
				while ( (next = mParser.getNext()) != null ) {
					v.addElement(next.localPart + "@" + next.domain);
				}
			} catch (ParseException e) {
				mPPL.reportMinorProblem("Error in parsing " + t + " "
				+ e.getMessage(), null);
			}
		}
	}

	/**
	 * The flag ends the loop after the current message, and abort acts on the session right away.
	 */
	public void cancel() {
		mCancel = true;
		mSession.abort();
	}

	static Class smtpExporterClass;

	/**
	 * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the logger's static
	 * initializer needs no catch.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
