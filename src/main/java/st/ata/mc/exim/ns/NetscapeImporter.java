package st.ata.mc.exim.ns;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.MboxInputStream;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.Importer;
import st.ata.mc.exim.ImporterBase;
import st.ata.mc.exim.PrefsParser;
import st.ata.mc.exim.SmtpServer;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.X;

/*******************************************************************************
 * Netscape Importer
 */
public class NetscapeImporter extends ImporterBase implements Importer {
    private static final Logger LOGGER =
	Logger.getLogger(NetscapeImporter.class.getName());

    /**
     * The <code>FilenameFilter</code> to use when finding Netscape
     * folders.
     */
    static FilenameFilter FOLDER_FILTER = new FilenameFilter() {
	// A plain file counts as a folder only when a sibling summary file with ".msf" or ".snm"
	// appended exists. For example, "Inbox" is accepted next to "Inbox.msf", and "Inbox.msf"
	// itself is rejected. A directory counts only if its name ends in ".sbd".
	public boolean accept(File dir, String name) {
	    if (new File(dir, name).isFile() &&
		(new File(dir, name + ".msf").exists() ||
		 new File(dir, name + ".snm").exists()))
	    {
		return true;
	    } else if (name.endsWith(".sbd") &&
		       new File(dir, name).isDirectory())
	    {
		return true;
	    } else {
		return false;
	    }
	}
    };

    /* Attributes */
    private final ProtocolProgressListener mPPL;
    private final File mPrefsFile;
    private final String mRootFolderName;
    private volatile Thread mThread;	// The thread in which run() is invoked

    /* needed for import */
    private static int IMAP_PORT = 143;
    private static int POP3_PORT = 110;
    private static int SIMAP_PORT = 993;
    private static int SPOP3_PORT = 995;

    /* flag bit def */
    private static final int F_EXPUNGED = 0x00000008;
    private static final int F_READ = 0x00000001;
    private static final int F_FLAGGED = 0x00000004;
    /* tag bit def */
    private static final int TAGS_UNREAD = 1;
    private static final int TAGS_FLAGGED = 2;
    private static final int TAGS_UNREAD_FLAGGED = 3;
    private static final int TAGS_DUPLICATES = 4;
    
    /**
     * Sets the parameters for this importer. Also sets up the import
     * queue.
     *
     * @param l AList containing the parameters as described
     * by getParameters()
     * @param ppl listener that receives progress reports
     */
    NetscapeImporter(AList l, ProtocolProgressListener ppl) {
	super(l);

	// Set parameters
	mPrefsFile = new File(l.getString("Prefs-Filename"));
	mRootFolderName = l.getString("Root-Folder");
	// "Root-Folder" must be non-null, because run() calls length() on it. An empty string means no
	// prefix is added.
	X.checkargs(mPrefsFile.exists());

	// Store the progress listener
	mPPL = ppl;
    }

    /**
     * Returns a list of parameters for this importer.
     *
     * @return AList[] of parameters.  Each parameter is an AList with
     * the following elements:
     *
     *   "name",    String - Name of the parameter
     *   "label",   String - Label for display (i.e., prompt)
     *   "type",    String - "file" or "text"
     *   "default", Any    - (optional) default value
     */
    public AList[] getParameters() {
	// Each row is name, label, type, default. A null default leaves the "default" key out.
	String[][] params = {
	    {"Prefs-Filename", "Prefs.js filename", "file", null},
	    {"Root-Folder", "Root folder", "text", null},
	};
	AList[] p = new HashtableAList[params.length];
	for (int i=0; i<p.length; i++) {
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

    /**
     * Runs the import process.
     */
    public void run() {
	/* Netscape logic:
	 *   - Parse prefs.js file
	 *   - For each account
	 *       - Recursively find folders (*.sbd)
	 *   - For each folder
	 *       - Import each message that is not marked expunged
	 */

	// Initialization
	LOGGER.info("Starting Netscape import");
	// The thread is stored so cancel() can interrupt it.
	mThread = Thread.currentThread();
	try {
	    // Parse the prefs file
	    PrefsParser parser = new PrefsParser(mPrefsFile);

	    // If accounts are requested process them
	    if (importAccounts()) {
		runImportAccounts(parser);
	    }

	    // If contacts are requested process them
	    if (importContacts()) {
		runImportContacts();
	    }

	    // Get list of accounts
	    String[] accounts = parser.getAccounts();
	    // vals[0] counts bytes and vals[1] counts messages. Both run across every folder and match
	    // the two counters given to reportMajorStep.
	    int[] vals = new int[2];
	    // Process account if present
	    if (accounts != null && accounts.length != 0) {
		// Vectors for names and files
		Vector folderNames = new Vector();
		Vector folderFiles = new Vector();
		
		// Iterate through each account
		int totalBytes = 0;
		// Folders of all accounts are collected before any message is read, so the byte total is
		// known for the disk check and the progress bar.
		for (int i=0; i<accounts.length; i++) {
		    if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("Importing account " + accounts[i]);
		    }

		    // Find root directory for this account
		    String root = parser.getRootDirectory(accounts[i]);
		    if (root == null) {
			// No root -- don't interact
		    } else {
			// Set up generator for this account
			st.ata.mc.exim.MboxFilenameGenerator g = null;
			g = new st.ata.mc.exim.
			    MboxFilenameGenerator(new File(root),
						  ".sbd",
						  FOLDER_FILTER,
						  mPPL);
			// Get the name and file of each folder
			File file;
			while ((file = g.next()) != null) {
			    String fname = g.getRelativePath();
			    assert fname != null;

			    // Prepend external folder
			    if (mRootFolderName.length() > 0) {
				fname = mRootFolderName + "/" + fname;
			    }

			    // Create folder in interactive mode for user
			    AList l = new HashtableAList();
			    l.putString("client-name", "Netscape");
			    l.putString("type", "folder");
			    // The rename happens before the display type is chosen, so the renamed folder gets
			    // "sent".
			    if (fname.equals("<top>/Unsent Messages")) {
				fname = "<top>/Outbox";
			    }
			    // For example, "<top>/Sent/Old" gives "sent", "<top>/Inbox" gives "default", and
			    // anything else gives "mixed".
			    String dt = (fname.endsWith("Outbox") ||
				fname.endsWith("Sent") ||
				(fname.indexOf("Sent/") != -1))
				? "sent"
				: fname.endsWith("Inbox")
				? "default"
				: "mixed";
			    // Only the first "Sent" is replaced. For example, "<top>/Sent/Archive" becomes
			    // "<top>/Sent Items/Archive".
			    if (fname.equals("<top>/Sent") ||
				(fname.indexOf("<top>/Sent/") != -1))
			    {
				fname = fname.replaceFirst("Sent","Sent Items");
			    }
			    l.putString("name", fname);
			    l.putString("display-type", dt);
			    l.putString("refresh","yes");
			    LOGGER.info("Creating folder name=" + fname);

			    // Let the UI create the folder and report its name
			    if (importFolders()) {
				// Without folder import, l stays this local list, so the name read back equals
				// fname.
				l = mPPL.interact(l);
			    }
			    assert(l!=null);
			    String uifname = l.getString("name");
			    // When the names differ, the UI's name wins and is used for tagging.
			    if (uifname == null || !uifname.equals(fname)) {
				LOGGER.warning("Inconsistent folder name " +
					       "btw UI and backend, " +
					       "ui:" + uifname +
					       " backend:" + fname +
					       " - using UI folder name.");
			    }

			    // Stash away for later
			    if (uifname != null) {
				folderNames.add(uifname);
				folderFiles.add(file);
				totalBytes += (int) file.length();
			    }
			}
		    }
		}
		// The space check runs before any message is written.
		if (!checkSize(totalBytes,mPPL)) {
		    mPPL.failed("Insufficient disk space");
		    return;
		}

		// Trigger the post folder action required.
		AList l = new HashtableAList();	
		l.putString("type", "folderscomplete");
		l.putString("client-name", "Netscape");
		l.putString("name", "");
		l.putString("display-type","");
		l.putString("refresh","");
		mPPL.interact(l);
				
		// Import each message
		if (importMessages()) {
		    // The total of -1 means the message count is unknown in advance.
		    mPPL.reportMajorStep("Importing messages",
					 2,
					 new String[] {"Bytes", "Messages"},
					 new int[] {0, 0},
					 new int[] {totalBytes, -1});
		    // Cancellation is checked between folders here, and per chunk inside processMbox.
		    for (int j=0; !isCancelled() && j<folderNames.size(); j++) {
			// Import mail from a single file
			String fname = (String)folderNames.elementAt(j);
			if (LOGGER.isLoggable(Level.FINE)) {
			    LOGGER.fine("Importing folder: " + fname);
			}
			String[] tags;
			if (importFolders()) {
			    String ftag = "$F_" + fname;
			    // Need to set the sent tag appropriately.
			    if (fname.endsWith("Sent Items") ||
				(fname.indexOf("Sent Items/") != -1) ||
				fname.endsWith("Sent") ||
				(fname.indexOf("Sent/") != -1))
			    {
				tags = new String[] {"sent", ftag};
			    } else {
				tags = new String[] {ftag};
			    }
			} else {
			    tags = new String[0];
			}
			if (!processMbox((File)folderFiles.elementAt(j), tags, vals)) {
			    // processMbox has already closed and reported the outcome
			    return;
			}
		    }
		}
		// The byte counter is forced to the total, because skipped messages never add their bytes
		// to vals[0].
		if (!isCancelled()) {
		    vals[0] = totalBytes;
		    mPPL.reportMinorStep(vals);
		}
	    } else {
		if (LOGGER.isLoggable(Level.FINE)) {
		    LOGGER.fine("No accounts");
		}
	    }

		close(isCancelled());

		// Check if we're done, wait for consumers
		if (waitUntilDone()) {
		    mPPL.done();
		} else {
		    mPPL.failed("Consumer did not consume all messages");
		}

	    // Called cancel?
	    if (isCancelled()) {
		mPPL.cancelled();
	    }
	} catch (InterruptedException ie) {
	    LOGGER.log(Level.SEVERE, "Netscape importer thread interrupted", ie);
	    mPPL.cancelled();
	    close(true);
	} catch (MailClientException mce) {
	    // Disposition 1 is handled as a cancel rather than an error.
	    if (mce.getDisposition() == MailClientException.ED_CONTINUE) {
		mPPL.cancelled();
		close(true);
	    } else {
		LOGGER.info("Netscape import cancelled by mce=");
		mPPL.reportFatalError(mce);
		close(true);
		throw mce;
	    }
	} catch (RuntimeException re) {
	    LOGGER.log(Level.SEVERE, "Netscape importer thread crashed", re);
	    mPPL.reportFatalError(re);
	    close(true);
	} catch (IOException ioe) {
	    mPPL.reportFatalError(ioe);
	    close(true);
	    throw new FileWriteException(0, ioe, "Netscape importer") ;
	} catch (Error e) {
	    mPPL.failed("Unknown error");
	    throw e;
	}
	LOGGER.info("Netscape import completed");
    }

    private void runImportContacts() throws IOException {
	// Check if a contact database is present
	File parent = mPrefsFile.getParentFile();
	File addressBook = new File(parent, "abook.mab");
	// A missing abook.mab next to the prefs file means no contacts, and this returns silently.
	if (!addressBook.exists() || !addressBook.isFile()) {
	    // No address book to import
	    return;
	}

	// Open the address book
	MABParser parser = new MABParser(addressBook.getAbsolutePath());
	parser.parse();
	OutputStream out = getOutputStream();

	// Write each contact
	MABParser.Record[] recs = parser.getContacts();
	// Each record is written to the output stream before its queue entry is added. Mailing lists
	// use the same writer and doctype.
	for (int i=0; i<recs.length; i++) {
	    // Write contact to stream
	    NetscapeContactWriter.writeContact(out, recs[i]);

	    // Send to consumer
	    HashtableAList l = new HashtableAList();
	    l.putString("source", "netscape");
	    l.putString("doctype", "contact");
	    addToQueue(l);
	}

	// Write each list
	MABParser.Record[] lists = parser.getMailingLists();
	for (int i=0; i<lists.length; i++) {
	    // Write mailing list to stream
	    NetscapeContactWriter.writeContact(out, lists[i]);

	    // Send to consumer
	    HashtableAList l = new HashtableAList();
	    l.putString("source", "netscape");
	    l.putString("doctype", "contact");
	    addToQueue(l);
	}
    }

    private void runImportAccounts(PrefsParser parser)
	throws InterruptedException
    {
	// Get SMTP servers
	String[] smtpServers = parser.getSmtpServers();
	if (smtpServers != null) {
	    for (int i=0; i<smtpServers.length; i++) {
		SmtpServer s = parser.getSmtpServerInfo(smtpServers[i]);
		// Servers without a name are skipped.
		if (s.name != null) {
		    AList l = new HashtableAList();
		    l.putString("type", "smtp-server");
		    l.putString("name", s.name);
		    l.putInt("is-default", (s.isDefault) ? 1 : 0);
		    // Port 0 means unspecified, and the key is then omitted.
		    if (s.port != 0) {
			l.putInt("smtp-port", s.port);
		    }
		    l.putInt("smtp-ssl", (s.isSecure) ? 1 : 0);
                    LOGGER.info("Importing SMTP account; name=" + s.name + ":" +
                        s.port + " isDefault=" + s.isDefault);
		    mPPL.interact(l);
		}
	    }
	}

	// Get POP3 and IMAP accounts
	String[] accounts = parser.getAccounts();
	if (accounts != null) {
	    for (int i=0; i<accounts.length; i++) {
		Account a = parser.getAccountInfo(accounts[i]);
		// Incomplete accounts are skipped before anything is sent to the UI.
		if (a.type == null || a.name == null || a.hostname == null) {
		    continue;
		}

		AList l = new HashtableAList();
		l.putString("type", "account");
		l.putString("name", a.name);
		l.putString("organization", (a.organization != null) 
			    ? a.organization
			    : "");
		l.putString("reply-to", (a.replyTo != null) ? a.replyTo : "");
		l.putInt("check-interval", a.checkInterval);
		l.putInt("check-at-startup", (a.checkAtStartup) ? 1 : 0);
		l.putString("display-name", (a.displayName != null)
			    ? a.displayName
			    : "");		
		// Delete from server if we don't leave it there.
		l.putInt("delete", a.leaveOnServer ? 0 : 1); 
		if (a.bccTo != null) {
		    l.putString("bcc-to", a.bccTo);
		}
		if (a.deleteOnDelete) {
		    l.putInt("delete-on-delete",1);
		}
		if (a.leaveOnServer) {
		    l.putInt("leave-on-server",1);
		}
		// Only "pop3" and "imap" are sent. Other types are skipped before logging.
		if (a.type.equals("pop3")) {
		    l.putString("pop-server", a.hostname);
		    l.putString("pop-id", a.username);
		    // For example, a secure POP3 account with port 0 gets 995, and a plain one gets 110.
		    l.putInt("pop-port", (a.port != 0)
			     ? a.port
			     : ((a.isSecure) ? SPOP3_PORT : POP3_PORT));
		    l.putInt("pop-ssl", (a.isSecure) ? 1 : 0);
		} else if (a.type.equals("imap")) {
		    l.putString("imap-server", a.hostname);
		    l.putString("imap-id", a.username);
		    l.putInt("imap-port", (a.port != 0)
			     ? a.port
			     : ((a.isSecure) ? SIMAP_PORT : IMAP_PORT));
		    l.putInt("imap-ssl", (a.isSecure) ? 1 : 0);
		} else {
		    // Not supported
		    continue;
		}
                LOGGER.info("Importing account; name=" + a.name +
                    " type=" + a.type +
                    " server=" + a.hostname + ":" + a.port +
                    " id=" + a.username +
                    " leaveOnServer=" + a.leaveOnServer +
                    " displayName=" + a.displayName +
                    " org=" + a.organization +
                    " replyTo:" + a.replyTo +
                    " checkInterval=" + a.checkInterval +
                    " checkAtStartup=" + a.checkAtStartup);
		mPPL.interact(l);
	    }    
	}
    }

    /**
     * Imports messages from the specified file
     */
    private boolean processMbox(File file, String[] tags, int[] vals)
	throws IOException
    {
	// Open an input stream and wrap with MboxInputStream
	if (LOGGER.isLoggable(Level.FINE)) {
	    LOGGER.fine("Importing: " + file.getAbsolutePath());
	}
	FileInputStream in = new FileInputStream(file);
	BufferedInputStream bis = new BufferedInputStream(in);
	MboxInputStream mis = new MboxInputStream(bis);
	try {

	// Process each message
	while (mis.next()) {
	    // Let's see if we need to import this message or not
	    // We examin the message header to see if we can skip this message
	    mis.mark(Integer.MAX_VALUE);
	    int sts = 0;
	    try {
		CompoundDoc cd = new CompoundDoc(mis);
		String status = cd.getFirstHeader(new Text("X-Mozilla-Status"));
		if (status != null) {
		    try {
			// An unparsable status skips the message, just like an expunged one. A missing header
			// leaves sts at 0, so the message is tagged unread.
			sts = Integer.parseInt(status, 16);
			if ((sts & F_EXPUNGED) != 0) {
			    // This message was expunged, we don't
			    // want to import it
			    continue;
			}
		    } catch (NumberFormatException e) {
			continue;
		    }
		}
		// The rewind means the copied bytes include the headers that were just parsed.
		mis.reset();
	    } finally {
		// This runs even on continue, dropping the mark before mis.next().
		mis.mark(0);
	    }

	    // Read message and write to stream
	    int totalLen = 0;
	    // The message is copied in 4096-byte chunks, and a read shorter than the buffer is taken
	    // as its end. The copy stops after the first chunk that pushes totalLen past MAX_MSG_SZ,
	    // so up to 4096 bytes over the limit can be written.
	    while (true) {
		byte[] buf = new byte[4096];
		if (isCancelled()) {
		    close(true);
		    mPPL.failed(isCancelled()? "Cancelled" : "Internal Error");
		    return false;
		}
		int n = mis.read(buf);
		if (n > 0) {
		    vals[0] += n;
		    getOutputStream().write(buf, 0, n);
		    totalLen += n;
		}
		if (n != buf.length || totalLen > MAX_MSG_SZ) {
		    // We're done with this message
		    break;
		}
		mPPL.reportMinorStep(vals);
	    }
	    HashtableAList l = new HashtableAList();
	    l.putString("source", "netscape");
	    l.putInt("isImport", 1);  // it should always be set to 1
	    // setting duplicate flag
	    String[] temp = tags;
	    temp = ExIm.getFolderTags(tags);
	    temp = getSentTag(tags, temp);
	    l.putStringArray("tags-for-duplicates", temp);
	    // setting the messages tags accordingly:
	    l.putStringArray("tags",(sts & (F_READ + F_FLAGGED)) == 
		             (F_READ + F_FLAGGED) ? getTags(TAGS_FLAGGED, tags):
		             ((sts & F_READ) != 0) ? tags :
		             ((sts & F_FLAGGED) != 0) ? 
		             getTags(TAGS_UNREAD_FLAGGED, tags) :
		             getTags(TAGS_UNREAD, tags));
	    LOGGER.warning("totalLen =" + totalLen);
	    addToQueue(l);
	    // vals[1] has not been incremented yet, so this is the zero-based index across all
	    // folders.
	    if (totalLen > MAX_MSG_SZ) {
		LOGGER.warning("Possibly Truncated Message " + vals[1] + 
			       " from " +
			       file.getAbsolutePath() +
			       " for being too big (" + 
			       totalLen + " bytes)");

	    }

	    // Update counters
	    vals[1] += 1;
	    mPPL.reportMinorStep(vals);
	}
	} finally {
	    mis.close();
	}

	return true;
    }

    // adding sent tag appropriately
    String[] getSentTag(String[] tag, String[] cur_tag) {
	String[] ret = null;
	int i;
	for ( i = 0; i< tag.length; i++)
	    if ((tag[i]).equals("sent")) {
		ret = new String[cur_tag.length + 1];
		System.arraycopy(cur_tag, 0, ret, 0, cur_tag.length);
		ret[cur_tag.length] = "sent";
		break;
	    }
	if (i == tag.length) {
	    ret = cur_tag;
	}
	return ret;
	    
    }
    //setting tag for various message status combinations met.
    private String[] getTags (int id, String[] tags) {
	String[] ret = null;
	switch (id) {
	case TAGS_UNREAD:
	    ret = new String[tags.length + 1];
	    System.arraycopy(tags, 0, ret, 0, tags.length);
	    ret[tags.length] = "$status_unread";
	    break;
	case TAGS_FLAGGED:
	    ret = new String[tags.length + 1];
	    System.arraycopy(tags, 0, ret, 0, tags.length);
	    ret[tags.length] = "$M_flagged";
	    break;
	case TAGS_UNREAD_FLAGGED:
	    ret = new String[tags.length + 2];
	    System.arraycopy(tags, 0, ret, 0, tags.length);
	    ret[tags.length] = "$status_unread";
	    ret[tags.length + 1] = "$M_flagged";
	    break;
	case TAGS_DUPLICATES:
	    ret = tags;
	default: 
	    throw new RuntimeException("Unknown id " + id);
	}
	return ret;
	
    }
    
    /**
     * Cancels the import.
     */
    public void cancel() {
	LOGGER.info("Netscape import canceled");
	super.cancel();
	// The interrupt wakes a run() thread that is blocked waiting, and run() reports that as
	// cancelled.
	if (mThread != null) {
	    mThread.interrupt();
	}
    }
}
