/*
 * Imports accounts, SMTP servers, folders and items from a mail datastore reader into the
 * application, as a killable task driven by a coordinator. The static create factory builds the
 * reader, stores the root folder name in a static field and clears per-category flags from the
 * "import-ignore" list. doAction then reports progress steps and sends each account, SMTP server
 * and folder to the coordinator as an attribute list. It then enqueues every item with the folder
 * map built from the coordinator's replies, checking for kill requests between steps and closing
 * the reader in a finally block. getTagStrategy supplies the tag addition and removal rules for
 * imported items.
 */
package st.ata.mc.applimpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderManager;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.MessageFolder;
import st.ata.mc.exim.SmtpServer;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.util.AList;
import st.ata.util.ClosableIterator;
import st.ata.util.HashtableAList;
import st.ata.util.KT;
import st.ata.util.X;

/**
 * Runs once per import under a KillableCoordinator; create must be used to build it so the reader,
 * root folder name and flags are set before doAction runs.
 */
public class Import extends KillableRunnable {
	private static final Logger LOGGER = Logger.getLogger(Import.class.getName());
	private final String mName;
	private final BloombaItemQueue mQueue;
	private final DatastoreReader mReader;
	private int mDuplicateCount = 0;
	/**
	 * Static, so it is shared by every instance and holds whatever the most recent create call
	 * read from "Root-Folder"; getAbsolutePath and getFolderNameUsingCN both read it.
	 */
	private static String mRootFolderName;
	/**
	 * All categories default to on; only create turns them off, one per matching "import-ignore"
	 * entry.
	 */
	private boolean mImportAccounts = true;
	private boolean mImportFolders = true;
	private boolean mImportMessages = true;
	private boolean mImportContacts = true;
	private boolean mImportCalendar = true;
	private boolean mImportRules = true;
	/**
	 * Default ports, used only when an account reports port 0; which one is chosen depends on the
	 * account type and its isSecure flag.
	 */
	private final static int IMAP_PORT = 143;
	private final static int POP3_PORT = 110;
	private final static int SIMAP_PORT = 993;
	private final static int SPOP3_PORT = 995;

	public Import(String name, BloombaItemQueue queue, DatastoreReader reader,
			KillableCoordinator coord) {
		super(coord);
		mName = name;
		mQueue = queue;
		mReader = reader;
	}

	/* (non-Javadoc)
	 * @see st.ata.mc.appl.KillableRunnable#doAction()
	 */
	protected void doAction() throws KT.KillPendingException {
		// The thread handle is kept so KT.checkKillPending can abort between steps with
		// KillPendingException.
		KT kt = KT.currentKTThread();
		// Two progress steps are announced; the second uses the reader's byte total as its
		// maximum, computed with the same three flags later passed to getItems so the total
		// matches the items actually read.
		try {
			//init step for those importers (e.g mbox) which copy
			//the email stores to appl dirs etc before import begins
			mCoordinator.notifyMajorStep(
                "Initializing Importer",   /*title*/
                2,                       /*count*/
                new String []  {"Bytes", "Messages"}, /*attr names*/
                new int [] {0,0},      /*min values*/
                new int [] {-1, -1}  /*max values, unknown*/
  	          );

			// get total size of messages to be imported, although we're going
			// to get an iterator for the messages later.  This allows us
			// to view folders & accounts first before beginning to import messages
			long totalLength = mReader.getItemBytes(mImportMessages, mImportContacts, mImportCalendar);

			//init the signal for sending messages
			mCoordinator.notifyMajorStep(
	                "Importing",   /*title*/
	                2,                       /*count*/
	                new String []  {"Bytes", "Messages"}, /*attr names*/
	                new int [] {0,0},      /*min values*/
	                new int [] {(int)totalLength, -1}  /*max values*/
	  	          );

			// Accounts and SMTP servers share one flag; a kill is checked after each group so a
			// pending kill stops before the next round of coordinator interactions.
			if (mImportAccounts) {
                // get and display all the accounts
                Account[] accounts = mReader.getAccounts();
                interactAccounts(accounts);
                KT.checkKillPending(kt);

                SmtpServer[] smtpServers = mReader.getSmtpServers();
                interactSmtpServers(smtpServers);
                KT.checkKillPending(kt);
            }

            // get and display all the folders
            Map folderMap = null;
            // When folder import is off, folderMap stays null and every BloombaItem is built with
            // a null map.
            if (mImportFolders) {
                MessageFolder[] messageFolders = mReader.getMessageFolders();
                folderMap = interactMessageFolders(messageFolders);
            }
            KT.checkKillPending(kt);

            // The message, contact and calendar flags decide which kinds of items the reader
            // yields.
            ClosableIterator iter = mReader.getItems(mImportMessages, mImportContacts, mImportCalendar);

			// enqueue all the items
			while (iter.hasNext()) {
				// Checked per item, so a kill stops enqueueing between items; the finally block
				// still closes the reader.
				KT.checkKillPending(kt);
				Item item = (Item) iter.next();
                // Every item is wrapped with its content type, this importer's name and the same
                // folder map, so all items resolve folders against one map.
                mQueue.enqueue(new BloombaItem(item.contenttype, mName, null, item, folderMap));
            }
			//wait for the items to finish before we close the iterator
			mQueue.waitForDone();
		}
		catch(DatastoreReader.FatalReaderException e) {
		    // A fatal reader error becomes an abort signal carrying the exception's notification
		    // and is not rethrown; other exceptions, including KillPendingException, propagate
		    // after the reader is closed.
		    mCoordinator.signalOperationAbort(0, e.notification);
		}
		finally {
			// Runs after waitForDone on the normal path, so the reader stays open until the queue
			// has finished with the items.
			mReader.close();
		}
	}

	/**
	 * Reports a clean finish unconditionally.
	 */
	protected boolean cleanFinish() {
		return true;
	}

	/**
	 * Sends one "account" attribute list per usable account. An account is skipped if its type,
	 * name or hostname is null, or if its type is neither "pop3" nor "imap".
	 */
	private void interactAccounts(Account[] accounts) {
        Account account;
        AList params;

        for (int i = 0; i < accounts.length; ++i) {
            account = accounts[i];
            if (account.type == null ||
                    account.name == null ||
                    account.hostname == null) {
                continue;
            }
            params = new HashtableAList();

            params.putString("type", "account");
            params.putString("name", account.name);
            params.putString("organization", (account.organization != null) ? account.organization : "");
            params.putString("reply-to", (account.replyTo != null) ? account.replyTo : "");
            params.putInt("check-interval", account.checkInterval);
            params.putInt("check-at-startup", (account.checkAtStartup) ? 1 : 0);
            params.putString("display-name", (account.displayName != null) ? account.displayName : "");

            // "delete" is the inverse of leaveOnServer: leaveOnServer true gives delete 0 plus
            // leave-on-server 1, false gives delete 1 and no leave-on-server entry.
            params.putInt("delete", ((account.leaveOnServer) ? 0 : 1));

            if (account.bccTo != null) {
                params.putString("bcc-to", account.bccTo);
            }

            if (account.deleteOnDelete) {
                params.putInt("delete-on-delete", 1);
            }

            if (account.leaveOnServer) {
                params.putInt("leave-on-server", 1);
            }

            if (account.type.equals("pop3")) {
                params.putString("pop-server", account.hostname);
                params.putString("pop-id", account.username);
                // Port 0 means unset: for example a secure POP3 account with port 0 gets 995, a
                // plain one 110.
                params.putInt("pop-port", (account.port != 0) ? account.port : ((account.isSecure) ? SPOP3_PORT : POP3_PORT));
                params.putInt("pop-ssl", ((account.isSecure) ? 1 : 0));
            } else if (account.type.equals("imap")) {
                params.putString("imap-server", account.hostname);
                params.putString("imap-id", account.username);
                // Same fallback for IMAP: a secure account with port 0 gets 993, a plain one 143.
                params.putInt("imap-port", (account.port != 0) ? account.port : ((account.isSecure) ? SIMAP_PORT : IMAP_PORT) );
                params.putInt("imap-ssl", ((account.isSecure) ? 1 : 0));
            } else {
                // An unrecognized type is dropped after its params are built; nothing is logged or
                // sent for it.
                continue;
            }

            LOGGER.info("Importing account; name=" + account.name + " type=" + account.type + " server=" + account.hostname + ":" + account.port + " id=" +account.username + " leaveOnServer=" + account.leaveOnServer + " displayName=" + account.displayName + " org=" + account.organization + " replyTo:" + account.replyTo + " checkInterval=" + account.checkInterval + " checkAtStartup=" + account.checkAtStartup);

            try {
                // The coordinator's reply is discarded; an interruption is turned into a failure
                // through X.fail.
                mCoordinator.interact(params); // ignore output from UI
            } catch (InterruptedException e) {
                X.fail("interrupted");
            }
        }
	}

    /**
     * Sends one "smtp-server" attribute list per server with no filtering. A null name becomes "",
     * and unlike accounts no default port is filled in: smtp-port is present only when nonzero.
     */
    private void interactSmtpServers(SmtpServer[] smtpServers) {
        SmtpServer smtpServer;
        AList params;

        for (int i = 0; i < smtpServers.length; ++i) {
            smtpServer = smtpServers[i];
            params = new HashtableAList();

            params.putString("type", "smtp-server");
            params.putString("name", (smtpServer.name != null) ? smtpServer.name : "");
            params.putInt("is-default", (smtpServer.isDefault) ? 1 : 0);
            if (smtpServer.port != 0) {
                params.putInt("smtp-port", smtpServer.port);
			}
            params.putInt("smtp-ssl", (smtpServer.isSecure ? 1 : 0));
			LOGGER.info("Importing SMTP account; name=" + smtpServer.name + ":" + smtpServer.port + " isDefault=" + smtpServer.isDefault);

            try {
                mCoordinator.interact(params); // ignore output from UI
            } catch (InterruptedException e) {
                X.fail("interrupted");
            }
        }
    }

    /**
     * Builds the map from MessageFolder to the stored folder name. Each folder's path is built
     * from its parent chain, client-specific root prefixes are stripped and root folders skipped,
     * the root folder prefix is applied, and the name the coordinator sends back is recorded.
     * Folders with a null path (null folder or null name) are skipped.
     */
    private Map interactMessageFolders(MessageFolder[] messageFolders) throws KT.KillPendingException {
        KT kt = KT.currentKTThread();
        MessageFolder folder;
        AList params;
        Map folderMap = new HashMap();

        for (int i = 0; i < messageFolders.length; ++i) {
            folder = messageFolders[i];

            String fname = getHierarchyPath(folder);
            if (fname != null) {
                // After stripping, "" marks a root folder or one the client's rules exclude, and
                // that folder is left out of the map.
                fname = updateFolderName(fname);
                // ignore root folder
                if (fname.equals(""))
                    continue;
                fname = getAbsolutePath(fname);

                params = new HashtableAList();

                params.putString("client-name", mName);
                params.putString("type", "folder");
                params.putString("name", fname);

                String displayType;
                // Display types: commontype 0 gives "mixed", 2, 3 and 6 give "sent", anything else
                // gives "default".
                if (folder.commontype == 0)
                    displayType = "mixed";
                else if (folder.commontype == 2)
                    displayType = "sent";
                else if (folder.commontype == 3)
                    displayType = "sent";
                else if (folder.commontype == 6)
                    displayType = "sent";
                else
                    displayType = "default";
                params.putString("display-type", displayType);

                params.putString("refresh", "no");

                try {
                    // The reply replaces params, so the name stored below is the one the
                    // coordinator returns, which may differ from the name sent.
                    params = mCoordinator.interact(params);
                } catch (InterruptedException e) {
                    X.fail("interrupted");
                }

                // Keys are the MessageFolder objects themselves, so items are expected to
                // reference the same folder instances the reader returned here.
                folderMap.put(folder, params.getString("name"));
                // A kill is checked only after a folder has been sent, so at most one folder
                // interaction completes after a kill is requested.
                KT.checkKillPending(kt);
            }
        }

        // signal that the folder list is complete, for updating the
        // display message
        AList list = new HashtableAList();
        // A "folderscomplete" entry with empty fields tells the coordinator the folder list is
        // done; its reply is not used.
        list.putString("client-name", mName);
        list.putString("type", "folderscomplete");
        list.putString("name", "");
        list.putString("display-type", "");
        list.putString("refresh", "");
        try {
            list = mCoordinator.interact(list);
        } catch (InterruptedException e) {
            X.fail("interrupted");
        }

        // The map also holds a String key "Root-Folder" alongside the MessageFolder keys, giving
        // consumers the root name through the same map.
        folderMap.put("Root-Folder", mRootFolderName);
        return folderMap;
    }

    // if we brought in a separate root folder, folder names are
    // prefixed with it.
    private String getAbsolutePath(String fname) {
        // An empty root name leaves the path unchanged. With root "Imported", "Inbox/Sub" becomes
        // "Imported/Inbox/Sub" and "Trash" becomes "<top>/Trash". For the "mbox" client every
        // folder collapses to the root name.
        if (mRootFolderName.length() > 0) {
            // mbox always throws the messages in the root folder;
            // make sure that it is the root folder name and not
            // mbox
            if (mName.equals("mbox")) {
                fname = mRootFolderName;
            } else if (fname.startsWith("Trash")) {
                // prefix Trash with <top>/
                fname = "<top>" + "/" + fname;
            } else {
                fname = mRootFolderName + "/" + fname;
            }
        }
        return fname;
    }

    // outlook express root folder has String "Outlook Express/Local Folders"
    // and outlook's root folder has "Personal Folders". Strip these
    // strings off from the beginning.
    private String updateFolderName(String fname) {
        String oelf1;
        String oelf2;
        String oe;
        String olpf1;
        String olpf2;

        // For "outlookexpress", "Outlook Express/Local Folders/Inbox" becomes "Inbox" and "Outlook
        // Express/Local Folders" becomes "". Any name not starting with the Local Folders prefix
        // also becomes "", so it is skipped.
        if (mName.equals("outlookexpress")) {
            oelf1 = "Outlook Express/Local Folders/";
            oelf2 = "Outlook Express/Local Folders";
            if (!fname.startsWith(oelf2)) {
                return ""; // only the local folders are imported
            }
            oe  = "Outlook Express";
            if (fname.startsWith(oelf1)) {
                fname = fname.substring(oelf1.length());
            } else if (fname.equals(oelf2)) {
                // this IS the root folder, make the name == ""
                fname = "";
            } else if (fname.equals(oe)) {
                // the local folder name is not available
                fname = "";
            }
        } else if (mName.equals("outlook")) {
            // For "outlook", "Personal Folders/Drafts" becomes "Drafts" and "Personal Folders"
            // becomes ""; names for any other client are returned unchanged.
            olpf1 = "Personal Folders/";
            olpf2 = "Personal Folders";
            if (fname.startsWith(olpf1)) {
                fname = fname.substring(olpf1.length());
            } else if (fname.equals(olpf2)) {
                // this IS the root folder, make the name == ""
                fname = "";
            }
        }
        return fname;
    }

    /**
     * Builds a slash-separated path by recursing up the parent chain. With a root named "Inbox"
     * and a child "a/b", the child yields "Inbox/a-b". The root's own name keeps any slashes, and
     * a parent path that is null or "" leaves the child's name alone.
     */
    private String getHierarchyPath(MessageFolder folder) {
        String fname = null;
        if (folder == null || folder.name == null)
            return null;

        // A name derived from commontype takes priority over the folder's own name.
        fname = getFolderNameUsingCN(folder);
        if (fname == null)
            fname = folder.name;
        
        if (folder.parent == null)
            return fname;
        else {
            // slashes are path separators, so turn them into dashes
            if (fname.indexOf("/") != -1)
                fname = fname.replaceAll("/", "-");
            String pathName = getHierarchyPath(folder.parent);
            if (pathName != null && !pathName.equals(""))
                fname = pathName + "/" + fname;
            return fname;
        }
    }

    private String getFolderNameUsingCN(MessageFolder folder) {
        // commontype 4 is always named "Trash", whatever the root folder name.
        if (folder.commontype == 4)
            return "Trash";

        // when the root folder is <top>, name the special folders
        // by their common type
        if (mRootFolderName.equals("<top>") &&
                folder.commontype != 0) {
            if (folder.commontype == 6)
                return "Drafts";
            else if (folder.commontype == 1)
                return "Inbox";
            else if (folder.commontype == 2)
                return "Outbox";
            else if (folder.commontype == 3)
                return "Sent Items";
            else
                assert false;
        }
        return null;
    }

    /**
     * Returns a fresh anonymous strategy each call; it reads no state of this importer.
     */
    public TagStrategy getTagStrategy() {
        TagStrategy tagStrategy = new TagStrategy() {
            public String[] tagsForAddition(BloombaItem item, DocPlusPlus doc) {
                Set result = new HashSet();
                // New documents get the item's marks and folder tags; existing ones get only
                // folder tags. The HashSet drops duplicates before conversion to an array.
                if (doc.isNew()) {
                    addMarks(result, item.getMarks());
                    addFolders(result, item);
                } else
                    addFolders(result, item);
                return (String[]) result.toArray(new String[result.size()]);
            }

            public String[] tagsForRemoval(BloombaItem item, DocPlusPlus doc) {
                Set result = new HashSet();
                // Nothing is removed from new documents; the result is then an empty array.
                if (!doc.isNew()) {
                    // remove folders
                    boolean deletedInImport = false;
                    // Deleted in the import means a "trash" mark or, failing that, any folder with
                    // commontype 4.
                    String[] marks = item.getMarks();
                    for (int i = 0; i < marks.length; ++i) {
                        if (marks[i].equals("trash")) {
                            deletedInImport = true;
                            break;
                        }
                    }
                    
                    if (!deletedInImport) {
                        MessageFolder[] folders = item.getMessageFolders();
                        for (int i = 0; i < folders.length; ++i) {
                            if (folders[i].commontype == 4) {
                                deletedInImport = true;
                                break;
                            }
                        }
                    }
                    
                    // Deleted locally means a tag "$F_Deleted" or one beneath it, such as
                    // "$F_Deleted/x".
                    boolean deletedLocally = false;
                    String[] tags = doc.getTags();
                    for (int i = 0; i < tags.length; ++i) {
                        if (tags[i].equals("$F_Deleted") ||
                                tags[i].startsWith("$F_Deleted/")) {
                            deletedLocally = true;
                            break;
                        }
                    }

                    // "extinct" goes into the removal set unless the item is deleted both in the
                    // import and locally; for example, trashed in the import but not locally still
                    // yields "extinct".
                    if (!deletedInImport || !deletedLocally) {
                        // unless deleted both in the import and locally,
                        // the doc is marked extinct
                        result.add("extinct");
                    }
                    
                    // Every "$F_" tag on the document, including any "$F_Deleted" tag, is returned
                    // for removal; tags without that prefix are never returned.
                    for (int i = 0; i < tags.length; ++i) {
                        if (tags[i].startsWith("$F_"))
                            result.add(tags[i]);
                    }
                    // anything else stays the same
                }
                return (String[]) result.toArray(new String[result.size()]);
            }};
        return tagStrategy;
    }
	/**
	 * @param name name of import datastore
	 * @param params hold params specific to that datastore
	 * @param queue BloombaItem queue where the importer will dump the items
	 * @param coord KillableCoordinator
	 * @return the importer
	 */
	public static Import create(String name, AList params, BloombaItemQueue queue, KillableCoordinator coord) {
		// The cast requires coord to also implement ProtocolProgressListener, otherwise create
		// throws ClassCastException.
		ProtocolProgressListener listener = (ProtocolProgressListener) coord;
		DatastoreReader reader = null;
		try {
		    // A reader that fails to initialize is reported as a MailClientException with code 1,
		    // so no importer is built.
		    reader = DatastoreReaderManager.create(name, params, coord);
		}
		catch (DatastoreReader.FatalReaderException e) {
		    throw new MailClientException(1, "Unable to initalize importer " + e, e);
		}
		// Set before the importer exists and read later by folder handling, so a second create
		// call changes the root name for every existing importer.
		mRootFolderName = params.getString("Root-Folder");
        Import importer = new Import(name, queue, reader, coord);

		// With type code 133 the value is read as a string array; any other code must be 0, and
		// otherwise X.check fails with the code in its message.
		int type = params.getType("import-ignore");
		if (type == 133) {

		    String[] importIgnore = params.getStringArray("import-ignore");
		    for (int i = 0; i < importIgnore.length; i++) {
		        // Each entry must be non-null, and an entry that is not one of the five listed
		        // categories must be "rules".
		        X.check(importIgnore[i] != null);
		        if (importIgnore[i].equals("accounts")) {
		            LOGGER.info("User specified no account import");
		            importer.importAccounts(false);
		        }
		        else if (importIgnore[i].equals("folders")) {
		            LOGGER.info("User specified no folder import");
		            importer.importFolders(false);
		        }
		        else if (importIgnore[i].equals("messages")) {
                    LOGGER.info("User specified no message import");
		            importer.importMessages(false);
		        }
		        else if (importIgnore[i].equals("contacts")) {
		            LOGGER.info("User specified no contacts to import");
		            importer.importContacts(false);
		        }
		        else if (importIgnore[i].equals("calendar")) {
                    LOGGER.info("User specified no calendar to import");
                    importer.importCalendar(false);
                }
		        else {
                    // The log line runs before the check, so an unknown entry is logged as a rule
                    // exclusion before X.check fails.
                    LOGGER.info("User specified no rule import");
		            X.check(importIgnore[i].equals("rules"));
		            importer.importRules(false);
                }
            }
		}
		else {
		    X.check(type == 0, "" + type);
		}
		return importer;
	}

	/**
	 * These setters are private and only create calls them, which happens before doAction can run.
	 */
	private void importRules(boolean b) {
        mImportRules = b;
    }

	private void importCalendar(boolean b) {
        mImportCalendar = b;
    }

    private void importContacts(boolean b) {
        mImportContacts = b;
    }

    private void importMessages(boolean b) {
        mImportMessages = b;
    }

    private void importFolders(boolean b) {
        mImportFolders = b;
    }

    private void importAccounts(boolean b) {
        mImportAccounts = b;
    }

}
