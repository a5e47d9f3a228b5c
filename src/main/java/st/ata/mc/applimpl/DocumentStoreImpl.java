package st.ata.mc.applimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipOutputStream;

import st.ata.io.FileUtils;
import st.ata.io.SXConfig;
import st.ata.mc.addressmgr.AddressManagerImpl;
import st.ata.mc.appl.Accounts;
import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.Operation;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.appl.RefinedQuery;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.bgtasks.Task;
import st.ata.mc.bgtasks.TaskListener;
import st.ata.mc.bgtasks.TaskManager;
import st.ata.mc.calendar.CalBuilder;
import st.ata.mc.calendar.iCalObj;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactImpl;
import st.ata.mc.documentmgr.DocumentManagerImpl;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.error.FormatException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.Exporter;
import st.ata.mc.exim.Importer;
import st.ata.mc.exim.SaveCalImporter;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.StorageAccountSession;
import st.ata.mc.filter.Filter;
import st.ata.mc.filter.Parser;
import st.ata.mc.filter.PrognFilter;
import st.ata.mc.filter.RemoveAllTagsFilter;
import st.ata.mc.filter.SimpleTaggingFilter;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.LongVectorDocidStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.indexmgr.SimpleIndexManager;
import st.ata.mc.repository.AddressManager;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.DocumentManager;
import st.ata.mc.repository.InUseException;
import st.ata.mc.repository.IndexManager;
import st.ata.mc.repository.MasterPageFile;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.RebuilderFactory;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.RepositoryImpl;
import st.ata.mc.repository.ResourceManagerFactory;
import st.ata.mc.repository.SummaryManager;
import st.ata.mc.repository.TagIndex;
import st.ata.mc.repository.TagManager;
import st.ata.mc.repository.TagMap;
import st.ata.mc.repository.TagStore;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.summarymgr.SummaryManagerImpl;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.mc.tagmgr.TagManagerImpl;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.DiskUtil;
import st.ata.util.HashtableAList;
import st.ata.util.KT;
import st.ata.util.LongVector;
import st.ata.util.Preferences;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * Provides the implementation for all the document store functionality used by
 * the application.
 **/
class DocumentStoreImpl implements DocumentStore {

    private static final String CLASSNAME = DocumentStoreImpl.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

    /**
     * Gives each background task a progress operation whose cancel is forwarded to the task. The
     * operation is registered under this store, so close() cancels it along with the store's other
     * operations.
     */
    public class DocMgrTaskListener implements TaskListener {

        /* (non-Javadoc)
         * @see st.ata.mc.bgtasks.TaskListener#runningTask(st.ata.mc.bgtasks.Task)
         */
        public ProtocolProgressListener runningTask(Task task) {
            ProgressOperationImpl po = new ProgressOperationImpl(1, null, null, mPool);
            po.setCancelListener(task);
            mPool.add(po, DocumentStoreImpl.this);
            return po;
        }

    }

    private static final String FNAME_SYSTEM_PREFS = "System.prefs";
    private final ApplicationImpl mApplication;
    private final DebugPluginManager mPluginManager;
    private final Repository mRepository;
    private final UndoRedo mUndoRedo;
    private final AddressResolver mAddressResolver;
    private final AccountsImpl mAccounts;
    private final File mDocStoreDirectory;
    private final OperationPool mPool;

    /** Parsed rule filters keyed by rule id. */
    private final Hashtable<String, Filter> mFilters = new Hashtable<String, Filter>();
    private static final String PLUGINS_DIR = "plugins";
    private static Preferences sPrefs;

    static {
        // System property "newversion": when it is absent the new code paths are used. When it is
        // set, only a value equal to "true" (ignoring case) selects them, because
        // Boolean.getBoolean reads the property by name.
        String s = System.getProperty("newversion");
        if (s == null) {
            useNewCode = true;
        } else {
            useNewCode = Boolean.getBoolean("newversion");
        }
    }
    /**
     * Assigned by the static block above. Static initializers run in text order, so an initializer
     * on this declaration would overwrite the value set there.
     */
    private static boolean useNewCode;

    public static final int DOES_NOT_EXIST = 0;
    public static final int EXISTS = 1;
    public static final int DONT_KNOW = 2;
    public static final int IN_USE = 3;
    private static final String PURGED = "purged";
    private static final SXConfig mConfigParser = new SXConfig();
    private static final Filter mRemoveFilter = new SimpleTaggingFilter(null, new String[] { "$F_Deleted", "extinct" });
    private static final Filter mRemoveAllFilter = new RemoveAllTagsFilter("$F_Deleted/*");
    private static final FilterTokenListener mQueryNormalizer = new CaseFolderTokenListener(null);

    /**
     * Create a document store implementation
     * 
     * @param app
     *            owning application
     * @param dir
     *            document store directory
     * @param pool
     *            operation pool for this document store
     */
    public DocumentStoreImpl(ApplicationImpl app, File dir, OperationPool pool) {
        mApplication = app;
        mDocStoreDirectory = dir;
        mPool = pool;
        LOGGER.info("document store on " + dir.getPath() + " has " + DiskUtil.availableDiskSpace(dir.getPath()) + " available");
        File prefsFile = new File(dir, FNAME_SYSTEM_PREFS);
        // sPrefs is static and is replaced by every store that is constructed.
        // ApplResourceManagerFactory.openAddressManager reads it, so it is assigned before the
        // repository is opened with that factory.
        sPrefs = new Preferences(prefsFile);
        FilterTokenListener norm = new CaseFolderTokenListener(null);
        // Only this factory instance carries a normalizer. openIndexManager checks that
        // mNormalizer is non-null, and the no-argument instances used by check and create have
        // none.
        ResourceManagerFactory rmf = new ApplResourceManagerFactory(norm);
        RebuilderFactory rbf = new ApplRebuilderFactory();
        mRepository = RepositoryImpl.open(dir, rbf, rmf);
        mUndoRedo = new UndoRedo(mRepository);
        mPluginManager = new DebugPluginManager(new File(mDocStoreDirectory, PLUGINS_DIR).getAbsolutePath(), mRepository);
        // Background tasks run unless the preference enableBackgroundTasks is false. close()
        // aborts the TaskManager in either case.
        if (sPrefs.getBoolean("enableBackgroundTasks", true)) {
            LOGGER.info("Starting TaskManager");
            TaskManager.start(new DocMgrTaskListener());
        }
        // Accounts and the address resolver receive this only after the repository, undo stack and
        // plugin manager are set.
        mAccounts = new AccountsImpl(this);
        mAddressResolver = new AddressResolver(this);
    }

    private static void logEnvironmentDetails() {
        String location = System.getProperty("java.io.tmpdir");
        if (location != null) {
            LOGGER.info("java.io.tmpdir on " + location + " has " + DiskUtil.availableDiskSpace(location) + " available");
        }
    }

    /**
     * Launches a consistency check on the supplied repository.
     * 
     * @param rep
     *            location of repository.
     * @param context
     *            context string for result event info
     * @param clientData
     *            client data for result event info
     * @param pool
     *            operation pool for resulting operation
     * @return unique operation handle
     */
    public static Operation check(File rep, String context, Object clientData, OperationPool pool) {
        ProgressOperationImpl po = new ProgressOperationImpl(8, context, clientData, pool);
        // This factory is built without a normalizer.
        CancelListener cl = RepositoryImpl.check(rep.getAbsolutePath(), po, new ApplRebuilderFactory(),
                new ApplResourceManagerFactory());
        po.setCancelListener(cl);
        // Registered without an owning store, so DocumentStoreImpl.close() never cancels it.
        // rebuild below behaves the same way.
        pool.add(po);
        return po;
    }

    /**
     * Rebuilds all the index components.
     * 
     * @param rep
     *            location of repository.
     * @param context
     *            context for this rebuild call.
     * @param clientData
     *            user data to be associated with this call.
     * @param pool
     *            operation pool for resulting operation
     * @return unique operation handle
     */
    public static Operation rebuild(File rep, String context, Object clientData, OperationPool pool) {
        ProgressOperationImpl po = new ProgressOperationImpl(9, context, clientData, pool);
        CancelListener cl = RepositoryImpl.rebuild(rep.getAbsolutePath(), po, new ApplRebuilderFactory());
        po.setCancelListener(cl);
        pool.add(po);
        return po;
    }

    /**
     * Creates repository with sub-components backed by
     * <code>dataStoreDir</code>.
     * 
     * @param dataStoreDir
     *            directory for new document store.
     */
    public static void create(File dataStoreDir) {
        ResourceManagerFactory rmf = new ApplResourceManagerFactory();
        RepositoryImpl.create(dataStoreDir, rmf);
    }

    /**
     * Delete the repository located at <code>rep</code>.
     */
    public static void delete(File rep) {
        LOGGER.info("Deleting repository in directory \"" + rep.getAbsolutePath() + "\"");
        try {
            // Components are deleted in a fixed order, with the master page file after them and
            // then the prefs and .csx files. If MasterPageFile.delete returns false,
            // MailClientException stops the deletion there, and the prefs and .csx files are left
            // in place. Only RuntimeExceptions are logged before being rethrown.
            X.testFailure(CLASSNAME + ".delete.failure.runtime");
            SummaryManagerImpl.delete(rep);
            TagManagerImpl.delete(rep);
            DocumentManagerImpl.delete(rep);
            RepositoryImpl.delete(rep);
            SimpleIndexManager.delete(rep);
            AddressManagerImpl.delete(rep);
            if (!MasterPageFile.delete(rep)) {
                throw new MailClientException(0, "Unable to delete master pf in " + rep.getPath());
            }
            // Delete prefs file
            FileUtils.checkedDelete(new File(rep, FNAME_SYSTEM_PREFS));
            // Delete csx files
            File[] csxFiles = rep.listFiles(new FilenameFilter() {

                // Only names ending in ".csx" match, so the ".bsx" files written by prepareConfig
                // are not removed here.
                public boolean accept(File dir, String name) {
                    return name.endsWith(".csx");
                }

            });
            for (int i = 0; i < csxFiles.length; i++) {
                FileUtils.checkedDelete(csxFiles[i]);
            }
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error deleting repository in directory \"" + rep.getAbsolutePath() + "\"", e);
            throw e;
        }
    }

    /**
     * Checks if the supplied folder refers to a complete repository.
     * 
     * @param rep
     *            folder to be checked for the existence of a repository
     * @return DOES_NOT_EXIST, EXISTS, DONT_KNOW or IN_USE
     * @throws RuntimeException
     *             if <code>rep</code> is not an existing folder
     */
    public static int exists(File rep) {
        // A missing path or a plain file is a caller error, not DOES_NOT_EXIST.
        if (!rep.exists() || !rep.isDirectory()) {
            throw new RuntimeException("Invalid or non-existent folder " + rep.getAbsolutePath());
        }

        int count = 0;
        try {
            // The in-use check comes first, so a locked folder reports IN_USE even when the
            // repository in it is incomplete.
            RepositoryImpl.validateNotInUse(rep);
        } catch (InUseException e) {
            return IN_USE;
        }
        if (RepositoryImpl.exists(rep)) {
            ++count;
        }
        if (MasterPageFile.exists(rep)) {
            ++count;
        }
        // Two markers are counted. For example, a repository present with its master page file
        // missing counts 1 and gives DONT_KNOW.
        if (count == 0) {
            return DOES_NOT_EXIST;
        } else if (count == 2) {
            return EXISTS;
        } else {
            return DONT_KNOW;
        }
    }

    /**
     * Close this document store.
     */
    public void close() {
        // Order: stop background tasks, cancel this store's operations, drop them from the pool,
        // close the repository, and only then notify the application. Each cancel therefore runs
        // while the repository is still open.
        TaskManager.abort();
        Operation[] os = mPool.getAllOperations(this);
        for (int i = 0; i < os.length; ++i) {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning("Operation " + os[i].getContext() + " was not completed");
            }
            os[i].cancel();
        }
        mPool.removeAll(this);
        mRepository.close();
        mApplication.repositoryClosed(this);
    }

    /**
     * Returns a string representation of the path represented by this
     * document store.
     * 
     * @see st.ata.mc.appl.DocumentStore#getPath()
     */
    public String getPath() {
        return mDocStoreDirectory.getAbsolutePath();
    }

    /**
     * Gets the "me addresses" list for this repository.
     */
    public String[] getMeList() {
        X.testFailure(CLASSNAME + ".getmelist.failure.runtime");
        return mRepository.getMeList();
    }

    /**
     * Sets the "me addresses" list for this repository.
     * 
     * @param meList
     *            new me list.
     * @param delete
     *            delete status for each entry
     */
    public void setMeList(String[] meList, boolean[] delete) {
        X.testFailure(CLASSNAME + ".setmelist.failure.runtime");
        mRepository.setMeList(meList, delete);
    }

    /**
     * @param docid
     * @return corresponding contact object
     */
    public Contact getContact(String docid) {
        try {
            X.testFailure(CLASSNAME + ".getcontact.failure.runtime");
            checkPurged(parseDocid(docid));
            AList list = getPart(docid, new int[0]);
            try {
                String doctype = list.getString("doctype");
                // Only doctype "contact" is accepted. Anything else raises MailClientException
                // naming the docid, the doctype and the digest filename, if that field has type 5.
                if (!doctype.equals("contact")) {
                    String digestFilename = (list.getType("_digestFilename") == 5) ? list.getString("_digestFilename") : "<unavailable>";
                    throw new MailClientException(1, "Invalid contact information (docid:" + docid + " doctype:" + doctype + " digestFilename:" + digestFilename + ")");
                }
                InputStream is = list.getInputStream("Body");
                // This contact keeps its docid, whereas the partid overload passes null.
                return new ContactImpl(this, docid, is);
            } finally {
                // The AList is closed once the ContactImpl has been built from its Body stream, on
                // success and on failure alike.
                list.close();
            }
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error getting contact docid = " + docid + ": ", e);
            throw e;
        }
    }

    /**
     * Builds a form used only for logging, with a trailing separator: {1, 2} gives "[1, 2, ]" and
     * an empty array gives "[]".
     */
    private String toString(int[] partid) {
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        for (int i = 0; i < partid.length; ++i) {
            sb.append(partid[i]);
            sb.append(", ");
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Retrieve stored contact object
     * 
     * @param docid
     *            document identifier for contact card.
     * @param partid
     *            part identifier for the vcard part.
     * @return corresponding contact object
     * @see getContact()
     */
    public Contact getContact(String docid, int[] partid) {
        try {
            X.testFailure(CLASSNAME + ".getcontact.failure.runtime");
            checkPurged(parseDocid(docid));
            AList list = getPart(docid, partid);
            try {
                String doctype = list.getString("doctype");
                String mtype = (list.getType("Media-Type") == 5) ? list.getString("Media-Type") : "<unknown>";
                String msubtype = (list.getType("Media-Subtype") == 5) ? list.getString("Media-Subtype") : "<unknown>";
                // Accepted inputs are doctype "contact", or a "message/rfc822" part whose media
                // type is application/vcf or text/x-vcard. && binds tighter than ||, so each media
                // pair belongs with the rfc822 test. Missing media fields read as "<unknown>" and
                // are rejected.
                if (!(doctype.equals("contact")
                        || doctype.equals("message/rfc822")
                        && mtype.equals("application") && msubtype.equals("vcf")
                        || doctype.equals("message/rfc822")
                        && mtype.equals("text") && msubtype.equals("x-vcard"))) {
                    String digestFilename = (list.getType("_digestFilename") == 5) ? list.getString("_digestFilename") : "<unavailable>";
                    throw new MailClientException(1, "Invalid contact information (docid:" + docid + " doctype:" + doctype + " digestFilename:" + digestFilename + ")");
                }
                InputStream is = list.getInputStream("Body");
                // A contact read from a message part is not tied to any stored contact docid.
                return new ContactImpl(this, null, is);
            } finally {
                list.close();
            }
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error getting contact docid = " + docid + "partid = " + toString(partid) + ": ", e);
            throw e;
        }
    }

    /**
     * Deletes the contact at the given <code>docid</code>. Operation melds
     * into
     * <code>modifyTags(new String[] {docid}, new String[] {"extinct"},
     * new String[] {});</code>
     * . Therefore undo will also permit an unextinct operation.
     * 
     * @param docid
     *            docid of contact to be deleted.
     */
    public void deleteContact(String docid) {
        X.testFailure(CLASSNAME + ".deletecontact.failure.runtime");
        // This only adds the "extinct" tag. Nothing is removed from storage here.
        modifyTags(new String[] { docid }, new String[] { "extinct" }, new String[] {});
    }

    /**
     * Deletes the calendar event or todo at the given <code>docid</code>.
     * Operation melds into
     * <code>modifyTags(new String[] {docid}, new String[] {"extinct"},
     * new String[] {});</code>
     * . Therefore undo will also permit an unextinct operation.
     * 
     * @param docid
     *            docid of the item to be deleted.
     */
    public void deleteCalEvent(String docid) {
        X.testFailure(CLASSNAME + ".deletecalevent.failure.runtime");
        modifyTags(new String[] { docid }, new String[] { "extinct" }, new String[] {});
    }

    /**
     * Creates a new contact object for editing.
     * 
     * @return new contact object.
     */
    public Contact newContact() {
        X.testFailure(CLASSNAME + ".newcontact.failure.runtime");
        return new ContactImpl(this);
    }

    /**
     * Checks for the existence of a list alias with the supplied name.
     * 
     * @param alias
     * @return <code>true</code> if alias defined
     */
    public boolean isAliasAssigned(String alias) {
        return mAddressResolver.isAliasAssigned(alias);
    }

    /**
     * Return expansion of named alias.
     */
    public AList expandAlias(String alias) {
        return mAddressResolver.expandAlias(alias);
    }

    /**
     * Check membership of <code>listname</code>.
     * 
     * @param listName
     *            list to be checked for membership
     * @param memberName
     *            membership target
     * @return <code>true</code> if <code>memberName</code> is a member of
     *         <code>listName</code>.
     */
    public boolean isValidListMember(String listName, String memberName) {
        return mAddressResolver.isValidListMember(listName, memberName);
    }

    /**
     * Takes a possible alias or group and explodes it until docids are
     * resolved.
     */
    public String[] resolveToDocids(String name) {
        return mAddressResolver.resolveToDocids(name);
    }

    /**
     * @param prefix
     *            the prefix fragment
     * @param otherAddrs
     *            other addresses in the message being edited
     * @param address
     *            the selected completion
     */
    public void noteAddrCompletion(String prefix, String[] otherAddrs, String address) {
        mRepository.noteAddressCompletion(prefix, otherAddrs, address);
    }

    /**
     * Notes that an address was actually used.
     * 
     * @param addr
     *            used email address
     * @param docid
     *            document in which the address was used.
     */
    public void noteAddressUsed(String addr, String docid) {
        mRepository.noteAddressUsed(addr, parseDocid(docid));
    }

    /**
     * Returns the accounts object for this repository.
     */
    public Accounts getAccounts() {
        return mAccounts;
    }

    /**
     * Get a table/list like summary of a document.
     * 
     * @param docid
     *            document to be summarized
     */
    SummaryImpl getSummary(String docid) {
        long ldocid = parseDocid(docid);
        SummaryRec rec = mRepository.getSummaryRec(ldocid);
        return new SummaryImpl(rec, mRepository);
    }

    SummaryImpl[] getSummary(String[] docids) {
        SummaryImpl[] result = new SummaryImpl[docids.length];
        for (int i = 0; i < docids.length; ++i) {
            long ldocid = parseDocid(docids[i]);
            result[i] = new SummaryImpl(mRepository.getSummaryRec(ldocid), mRepository);
        }
        return result;
    }

    /**
     * Get the raw binary summary information.
     * 
     * @param docid
     *            document for which summary is needed
     * @return resulting raw data
     */
    public Text getRawSummary(String docid) {
        X.testFailure(CLASSNAME + ".getrawsummary.failure.runtime");
        long did = parseDocid(docid);
        return mRepository.getRawSummary(did);
    }

    /**
     * Get the binary summary records.
     * 
     * @param docids
     *            documents for which summary records are requested.
     * @return raw summary records.
     */
    public Text[] getRawSummary(String[] docids) {
        X.testFailure(CLASSNAME + ".getrawsummary.failure.runtime");
        long[] dids = new long[docids.length];
        for (int i = 0; i < dids.length; ++i) {
            dids[i] = parseDocid(docids[i]);
        }
        // Passes the whole array, from index 0 to its length.
        return mRepository.getRawSummary(dids, 0, dids.length);
    }

    /**
     * Get the binary summary information.
     * 
     * @param docids
     *            IN: list of documents to be served.
     * @return encoded binary record containing summary information
     */
    public byte[] getBulkSummary(String[] docids) {
        X.testFailure(CLASSNAME + ".getbulksummary.failure.runtime");
        long[] dids = new long[docids.length];
        for (int i = 0; i < dids.length; ++i) {
            dids[i] = parseDocid(docids[i]);
        }
        return mRepository.getBulkSummary(dids);
    }

    public Operation downloadDocuments(String account, AList acnt, String context, Object clientData) {
        // Uses the new path unless the account name is "rss" or "exchange" (in any case; the new
        // path knows pop3 and imap only) or useNewCode is off.
        // The account AList must hold "name".
        if (useNewCode && !(acnt.getString("name").equalsIgnoreCase("rss") || acnt.getString("name").equalsIgnoreCase("exchange"))) {
            return newDownloadDocuments(account, acnt, context, clientData);
        } else {
            return oldDownloadDocuments(account, acnt, context, clientData);
        }
    }

    public Operation newDownloadDocuments(String account, AList acnt, String context, Object clientData) {
        String profileName;
        LOGGER.info("Downloading messages");
        X.testFailure(CLASSNAME + ".downloaddocuments.failure.runtime");
        final ProgressOperationImpl po = new ProgressOperationImpl(2, context, clientData, mPool);
        try {
            // A missing or unknown filterid gives a null filter, and no rule is applied.
            Filter filter = (acnt.getType("filterid") == 5) ? getFilter(acnt.getString("filterid")) : null;
            profileName = (acnt.getType("profile") == 5) ? acnt.getString("profile") : ("");
            // input of deleteFromServer tagged uids
            long[] docids = null;
            String[] uids = null;
            // Threads start only for pop3 or imap accounts with a non-empty profile. Otherwise
            // nothing runs, and the returned operation is never added to the pool.
            if (!profileName.equals("")) {
                if (acnt.getString("name").equalsIgnoreCase("pop3") || acnt.getString("name").equalsIgnoreCase("imap")) {
                    try {
                        // For example, profile "home" gives the query "tag:$P_home
                        // tag:deleteFromServer".
                        String query = "tag:$P_" + profileName;
                        query = query + " tag:" + "deleteFromServer";
                        long[] docids1 = null;
                        docids1 = getDocids(query, mQueryNormalizer);
                        int uidLength = 0;
                        // uids and docids are parallel arrays of equal length. A null query result
                        // yields two empty arrays.
                        uidLength += (docids1 != null) ? (docids1.length) : 0;
                        uids = new String[uidLength];
                        docids = new long[uidLength];
                        for (int i = 0; ((docids1 != null) && (i < docids1.length)); i++) {
                            uids[i] = mRepository.getProperties(docids1[i]).getProperty("uid");
                            docids[i] = docids1[i];
                        }
                    } catch (InterruptedException e) {
                        LOGGER.fine("Download cancel interrupted");
                        // On interruption the operation is returned before it is registered or
                        // started.
                        return po;
                    }
                    // set the property "deleteFromServer"
                    if ((uids != null) && (uids.length != 0)) {
                        acnt.putStringArray(Download.DELETEDUIDS, uids);
                        acnt.putLongArray(Download.DELETEDDOCIDS, docids);
                    }
                    // setup the Thread for Download
                    final KillableCoordinatorImpl coord = new KillableCoordinatorImpl(po);
                    BloombaItemQueue queue = new BloombaItemQueue();
                    Download downloader = Download.create(acnt, queue, mRepository, coord);
                    KT downloadThread = new KT(downloader, "Downloader");
                    // setup the Thread for Inserter
                    TagStrategy tagStrategy = downloader.getTagStrategy();
                    Insert inserter = Insert.create(queue, null, TransactionData.NEWDOC, tagStrategy, Long.MIN_VALUE, filter, mRepository, coord);
                    // Defaults are a commit every 5 documents or every 1,024,000 bytes,
                    // overridable by the system properties downloadBatchCountMax and
                    // downloadBatchSizeMax. Integer.getInteger falls back to the default when a
                    // property is missing or not a decimal integer.
                    inserter.setCommitFrequency(Integer.getInteger("downloadBatchCountMax", 5));
                    inserter.setCommitSizeBytes(Integer.getInteger("downloadBatchSizeMax", 1024000));
                    KT insertThread = new KT(inserter, "Inserter");
                    // final setup
                    coord.addPeer(downloadThread, downloader);
                    coord.addPeer(insertThread, inserter);
                    // The cancel listener is set and the operation registered before any thread
                    // starts, so a cancel issued as soon as the operation is listed reaches the
                    // coordinator.
                    po.setCancelListener(coord);
                    mPool.add(po, this);
                    // start the Threads
                    insertThread.start();
                    downloadThread.start();
                }
            }

        } catch (MailClientException e) {
            LOGGER.log(Level.SEVERE, "Unable to initialize importer", e);
            throw e;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Unable to initialize importer", e);
            throw new MailClientException(1, "Unable to initialize importer", e);
        }
        return po;
    }

    public Operation oldDownloadDocuments(String account, AList acnt, String context, Object clientData) {
        String profileName;
        ProgressOperationImpl po = new ProgressOperationImpl(2, context, clientData, mPool);
        LOGGER.info("Downloading messages");
        try {
            X.testFailure(CLASSNAME + ".getmessages.failure.runtime");
            Filter filter = (acnt.getType("filterid") == 5) ? getFilter(acnt.getString("filterid")) : null;
            profileName = (acnt.getType("profile") == 5) ? acnt.getString("profile") : ("");
            // input of deleteFromServer tagged uids
            long[] docids = null;
            String[] uids = null;
            if (!profileName.equals("")
                    && (acnt.getString("name").equalsIgnoreCase("pop3") || acnt.getString("name").equalsIgnoreCase("imap"))) {
                try {
                    String query = "tag:$P_" + profileName;
                    query = query + " tag:" + "deleteFromServer";
                    long[] docids1 = null;
                    docids1 = getDocids(query, mQueryNormalizer);
                    int uidLength = 0;
                    uidLength += (docids1 != null) ? (docids1.length) : 0;
                    uids = new String[uidLength];
                    docids = new long[uidLength];
                    for (int i = 0; ((docids1 != null) && (i < docids1.length)); i++) {
                        uids[i] = mRepository.getProperties(docids1[i]).getProperty("uid");
                        docids[i] = docids1[i];
                    }
                } catch (InterruptedException e) {
                    LOGGER.fine("Download cancel interrupted");
                    return po;
                }
                //
                // set the property "deleteFromServer"
                //
                if ((uids != null) && (uids.length != 0)) {
                    if (acnt.getString("name").equalsIgnoreCase("pop3") || acnt.getString("name").equalsIgnoreCase("imap")) {
                        acnt.putStringArray(StorageAccountSession.DELETEDUIDS, uids);
                        acnt.putLongArray(StorageAccountSession.DELETEDDOCIDS, docids);
                    }
                }
            } else if (acnt.getString("name").equalsIgnoreCase("rss")) {
                // rss accounts are given the store's directory path under "docstore".
                acnt.putString("docstore", mDocStoreDirectory.getPath());
            }
            
            // Only when system property "newversion" is "true" (any case) are pop3 and imap
            // accounts renamed to StorageProtocolSession, with the old name kept under "protocol".
            // This changes the caller's AList.
            if(Boolean.getBoolean("newversion")) {
                if (acnt.getString("name").equalsIgnoreCase("pop3") || acnt.getString("name").equalsIgnoreCase("imap")) {
                    acnt.putString("protocol", acnt.getString("name"));
                    acnt.putString("name", "StorageProtocolSession");
                }
            }
            
            final Importer importer = ExIm.makeImporter(acnt, mRepository.getUidDb(), po);
            Thread dlThread = new Thread(importer);
            dlThread.setName("Downloader");
            dlThread.setPriority(Thread.MIN_PRIORITY + 1);
            Runnable r = new Runnable() {

                public void run() {
                    LOGGER.info("Download inserter starting");
                    try {
                        // Commits every 5 documents or every 1024 KB (1,048,576 bytes).
                        insertDocs(importer, po, filter, TransactionData.NEWDOC, 5, 1024, Long.MIN_VALUE);
                    } catch (Throwable e) {
                        LOGGER.log(Level.SEVERE, "Inserter thread crashed", e);
                        // A crash reports a fatal error and then calls importer.done().
                        po.reportFatalError(e);
                        importer.done();
                    }
                    LOGGER.info("Download inserter completed");
                }

            };
            final Thread insertThread = new Thread(r);
            insertThread.setName("Download Inserter");
            CancelListener cl = new CancelListener() {

                public void cancel() {
                    // Stops the importer and waits for the download thread to end before touching
                    // the inserter. An interrupt during the wait abandons the rest of the cancel.
                    importer.cancel();
                    try {
                        dlThread.join();
                    } catch (InterruptedException e) {
                        LOGGER.fine("Download cancel interrupted");
                        return;
                    }
                    try {
                        // setDaemon throws IllegalThreadStateException while the thread is alive.
                        // In that case the inserter is left to finish on its own.
                        insertThread.setDaemon(true);
                    } catch (IllegalThreadStateException e) {
                        // Ignore and let it complete.
                    }
                }

            };
            po.setCancelListener(cl);
            mPool.add(po, this);
            // Here the downloader starts before the inserter, unlike in the new path.
            dlThread.start();
            insertThread.start();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Facade crashed", e);
            throw e;
        }
        return po;
    }

    /**
     * Runs a set of queries in an attempt to execute them using the same
     * snapshot of the index.
     * 
     * @param queries
     *            a set of named queries
     * @param context
     *            a context object
     * @param clientData
     *            optional client data
     * @return operation controlling query counting.
     */
    public Operation runQueryCounter(AList queries, String context, Object clientData) throws QuerySyntaxErrorException {
        LOGGER.info("Creating query counter: \"" + queries + "\"");
        HashMap map = new HashMap();
        QueryCounterOperation op = new QueryCounterOperation(context, clientData, mPool);
        try {
            X.testFailure(CLASSNAME + ".runquerycounter.failure.runtime");
            Iterator itr = queries.getKeys();
            StringBuffer threadName = new StringBuffer();
            // Every query is parsed before any thread exists, so a syntax error reaches the caller
            // and nothing is registered. The thread name lists each pair with a trailing comma:
            // {a: "tag:x"} gives Query Counter: a="tag:x",.
            while (itr.hasNext()) {
                String key = (String) itr.next();
                String q = queries.getString(key);
                threadName.append(key + "=\"" + q + "\",");
                ParsedQuery pq = new ParsedQuery(q, mQueryNormalizer);
                map.put(key, pq);
            }
            QueryCounter qct = null;
            try {
                qct = new QueryCounter(mRepository.getIndexWatcher(), map, op);
            } catch (InterruptedException e) {
                // Expected abort
                throw new TaskInterruptedException(0, e);
            }
            Thread qc = new Thread(qct, "Query Counter: " + threadName);
            // A daemon thread at minimum priority, so it never keeps the JVM alive.
            qc.setDaemon(true);
            qc.setPriority(Thread.MIN_PRIORITY);
            op.setCancelListener(qct);
            mPool.add(op, this);
            qc.start();
            return op;
        } catch (QuerySyntaxErrorException e) {
            LOGGER.log(Level.INFO, "Unable to process query:\"" + queries + "\", reason: " + e.getMessage());
            throw e;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error running query in Facade", e);
            // Runtime failures are both reported on the operation and thrown, while syntax errors
            // are only thrown.
            op.reportFatalError(e);
            throw e;
        }
    }

    /**
     * Post messages in the specified repository via SMTP.
     * 
     * @param smtpServer
     *            unused
     * @param acnt
     *            alist containing other tags
     * @param context
     *            a context object
     * @param clientData
     *            optional client data
     * @param query
     *            the query to select messages to be posted.
     * @return operation controlling the upload.
     */
    public Operation uploadDocuments(String smtpServer, AList acnt, String context, Object clientData, String query) {
        final ProgressOperationImpl po = new ProgressOperationImpl(3, context, clientData, mPool);
        LOGGER.info("Posting messages with query = " + query);
        try {
            X.testFailure(CLASSNAME + ".postmessages.failure.runtime");
            Filter filter = (acnt.getType("filterid") == 5) ? getFilter(acnt.getString("filterid")) : null;
            // The "tags" (type 133) are added to each sent message, before the rule runs.
            if (acnt.getType("tags") == 133) {
                Filter tagger = new SimpleTaggingFilter(acnt.getStringArray("tags"), null);
                filter = (filter == null) ? tagger : new PrognFilter(new Filter[] { tagger, filter });
            }
            // Changes the caller's acnt: "name" is forced to "smtp", "filter" is set only when one
            // resolves, and "repository" is added. smtpServer is not read.
            acnt.putString("name", "smtp");
            if (filter != null) {
                acnt.putObject("filter", filter);
            }
            acnt.putObject("repository", mRepository);
            ParsedQuery q;
            try {
                q = new ParsedQuery(query, new CaseFolderTokenListener(null));
            } catch (QuerySyntaxErrorException e) {
                // A query syntax error reaches the caller as FormatException.
                throw new FormatException(0, e);
            }
            AListIterator m = new PostMessageIterator(mRepository, q);
            final Exporter cl = ExIm.makeExporter(acnt, m, po);
            Thread thread = new Thread(cl);
            thread.setName("PostMessages");
            thread.setPriority(Thread.MIN_PRIORITY + 1);
            po.setCancelListener(cl);
            mPool.add(po, this);
            thread.start();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Facade crashed", e);
            po.reportFatalError(e);
            throw e;
        }
        return po;
    }

    public Operation importDocuments(String importerName, AList importParams, String context, Object clientData) {
        // Uses the new path unless the params name is vcf or netscape4x (any case) or useNewCode
        // is off.
        if (useNewCode && !(importParams.getString("name").equalsIgnoreCase("vcf") || importParams.getString("name").equalsIgnoreCase("netscape4x"))) {
            return newImportDocuments(importerName, importParams, context, clientData);
        } else {
            return oldImportDocuments(importerName, importParams, context, clientData);
        }
    }

    public Operation newImportDocuments(String importerName, AList importParams, final String context, Object clientData) {
        X.testFailure(CLASSNAME + ".importdocuments.failure.runtime");
        ProgressOperationImpl po = new ProgressOperationImpl(4, context, clientData, mPool);
        try {
            final KillableCoordinatorImpl coord = new KillableCoordinatorImpl(po);
            BloombaItemQueue queue = new BloombaItemQueue();
            String name;
            // Any importer name starting with "mbox", ignoring case, selects the "mbox" importer,
            // so "MboxDir" becomes "mbox". Other names pass through as given.
            if( importerName.toLowerCase().startsWith("mbox")) {
                name="mbox";
            } else {
                name = importerName;
            }
            Import importer = Import.create(name, importParams, queue, coord);
            KT importThread = new KT(importer, "Importer");
            importThread.setPriority(Thread.MIN_PRIORITY + 1);
            TagStrategy tagStrategy = importer.getTagStrategy();

            long afterTime;
            // An after-date of type 0 means no cutoff (Long.MIN_VALUE). Type 3 holds seconds,
            // multiplied by 1000L in long arithmetic, so 1,700,000,000 becomes 1,700,000,000,000
            // ms without int overflow. Anything else is read as a Date.
            if (importParams.getType("after-date") == 0) {
                afterTime = Long.MIN_VALUE;
            } else {
                if (importParams.getType("after-date") == 3) {
                    afterTime = importParams.getInt("after-date") * 1000L;
                } else {
                    X.checkargs(importParams.getType("after-date") == 2);
                    afterTime = importParams.getDate("after-date").getTime();
                }
                LOGGER.info("User specified after-date of " + new Date(afterTime).toString());
            }
            // Tags are used only when "tags" has type 133. null adds no tags.
            String[] aTags = (importParams.getType("tags") == 133) ? importParams.getStringArray("tags") : null;
            Filter filter = new SimpleTaggingFilter(aTags, null);
            Insert inserter = Insert.create(queue, TransactionData.IMPORT_MODE, TransactionData.IMPORT, tagStrategy, afterTime, filter, mRepository, coord);
            // By default there is no count limit, and commits happen by size alone at 1,024,000
            // bytes unless importBatchSizeMax is set.
            inserter.setCommitFrequency(Integer.getInteger("importBatchCountMax", Integer.MAX_VALUE));
            inserter.setCommitSizeBytes(Integer.getInteger("importBatchSizeMax", 1024000));
            KT insertThread = new KT(inserter, "Inserter");
            coord.addPeer(importThread, importer);
            coord.addPeer(insertThread, inserter);
            po.setCancelListener(coord);
            mPool.add(po, this);
            // The inserter starts before the importer, so the queue has its consumer first.
            insertThread.start();
            importThread.start();
        } catch (MailClientException e) {
            LOGGER.log(Level.SEVERE, "Unable to initialize importer", e);
            throw e;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Unable to initialize importer", e);
            throw new MailClientException(1, "Unable to initialize importer", e);
        }
        return po;
    }

    public Operation oldImportDocuments(String importerName, AList importParams, String context, Object clientData) {
        final ProgressOperationImpl po = new ProgressOperationImpl(4, context, clientData, mPool);
        LOGGER.info("Importing messages");
        X.testFailure(CLASSNAME + ".importmessages.failure.runtime");
        long afterTime;
        if (importParams.getType("after-date") == 0) {
            afterTime = Long.MIN_VALUE;
        } else {
            if (importParams.getType("after-date") == 3) {
                afterTime = importParams.getInt("after-date") * 1000L;
            } else {
                X.checkargs(importParams.getType("after-date") == 2);
                afterTime = importParams.getDate("after-date").getTime();
            }
            LOGGER.info("User specified after-date of " + new Date(afterTime).toString());
        }
        String[] aTags = (importParams.getType("tags") == 133) ? importParams.getStringArray("tags") : null;
        final Filter filter = new SimpleTaggingFilter(aTags, null);
        final Importer importer = ExIm.makeImporter(importParams, null, po);
        Thread importThread = new Thread(importer);
        importThread.setName(importerName);
        importThread.setPriority(Thread.MIN_PRIORITY + 1);
        Runnable r = new Runnable() {

            public void run() {
                LOGGER.info("Import inserter starting");
                try {
                    // The finally block commits only if the repository is still in IMPORT_MODE, so
                    // it runs after a crash too, but not once another mode is active.
                    mRepository.beginTransaction(TransactionData.IMPORT_MODE);
                    // A frequency of 0 removes the count limit, so commits happen by size alone at
                    // 1024 KB.
                    insertDocs(importer, po, filter, TransactionData.IMPORT, 0, 1024, afterTime);
                } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE, "Inserter thread crashed", t);
                    po.reportFatalError(t);
                    importer.done();
                } finally {
                    if (mRepository.getTransactionMode() == TransactionData.IMPORT_MODE) {
                        mRepository.commit();
                    }
                }
                LOGGER.info("Import inserter completed");
            }

        };
        final Thread insertThread = new Thread(r);
        insertThread.setName("Import Inserter");
        CancelListener cl = new CancelListener() {

            public void cancel() {
                importer.cancel();
                try {
                    importThread.join();
                } catch (InterruptedException e) {
                    LOGGER.fine("Import cancel interrupted");
                    return;
                }
                try {
                    insertThread.setDaemon(true);
                } catch (IllegalThreadStateException e) {
                    // Ignore and let it complete.
                }
            }

        };
        po.setCancelListener(cl);
        mPool.add(po, this);
        importThread.start();
        insertThread.start();
        // There is no try/catch here, so a setup failure reaches the caller without being logged
        // or reported on the operation.
        return po;
    }

    /**
     * Change one or more tag to a new name and reassigns all associated
     * messages and properties.
     * 
     * @param from
     *            names of original tags
     * @param to
     *            names of new tags, corresponding to <code>from</code>
     */
    public void renameTags(String[] from, String[] to) {
        try {
            X.testFailure(CLASSNAME + ".renametags.failure.runtime");
            mRepository.beginTransaction(TransactionData.CHANGETAGS);
            // from[i] is renamed to to[i], and both arrays are applied together in one
            // transaction.
            mRepository.renameTags(from, to);
            mRepository.commit();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Facade crashed", e);
            throw e;
        }
    }

    /**
     * Export messages from the specified repository.
     * 
     * @param exporter
     *            unused name of exporter
     * @param exportParams
     *            alist containing all the additional parameters for the
     *            exporter.
     * @param context
     *            a context object
     * @param clientData
     *            optional client data
     * @param query
     *            the query to select messages to be exported.
     * @return operation controlling the export.
     */
    public Operation exportDocuments(String exporter, AList exportParams, String context, Object clientData, String query) {
        final ProgressOperationImpl po = new ProgressOperationImpl(5, context, clientData, mPool);
        LOGGER.info("Exporting messages with query = " + query);
        try {
            X.testFailure(CLASSNAME + ".exportmessages.failure.runtime");
            // prepare iterator
            AListIterator m = null;
            // Changes the caller's exportParams: "repository" is added and "name" is forced to
            // "mbox". The exporter argument is not read.
            exportParams.putObject("repository", mRepository);
            exportParams.putString("name", "mbox");

            // see if data for spamlearning
            boolean spamLearn = false;
            // Spam learning requires "salearn" of type 3 equal to 1 and a "docids" entry of type
            // 133. Otherwise this is an ordinary export.
            if (exportParams.getType("salearn") == 3 && exportParams.getInt("salearn") == 1) {
                // check if docids are present
                if (exportParams.getType("docids") == 133) {
                    spamLearn = true;
                }
            }

            // There are three sources: the query when no docids list is given, the docids list, or
            // that list wrapped in SpamMessageIterator. messageCount is taken from the chosen
            // iterator before the exporter is built.
            if (!spamLearn) {
                if (exportParams.getType("docids") != 133) {
                    ParsedQuery q;
                    try {
                        q = new ParsedQuery(query, new CaseFolderTokenListener(null));
                    } catch (QuerySyntaxErrorException e) {
                        throw new FormatException(0, e);
                    }
                    PostMessageIterator pm = new PostMessageIterator(mRepository, q);
                    exportParams.putInt("messageCount", pm.count());
                    m = pm;
                } else {
                    MessageIterator mi = new MessageIterator(mRepository, exportParams.getStringArray("docids"));
                    exportParams.putInt("messageCount", mi.count());
                    m = mi;
                }
            } else {
                MessageIterator mi = new MessageIterator(mRepository, exportParams.getStringArray("docids"));
                SpamMessageIterator smi = new SpamMessageIterator(mi, mRepository);
                exportParams.putInt("messageCount", smi.count());
                m = smi;
            }
            final Exporter cl = ExIm.makeExporter(exportParams, m, po);
            Thread thread = new Thread(cl);
            thread.setName("Exporter");
            po.setCancelListener(cl);
            mPool.add(po, this);
            thread.start();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Facade crashed", e);
            po.reportFatalError(e);
            throw e;
        }
        return po;
    }

    /**
     * Return structure for iterative refinement of queries.
     * 
     * @param query
     *            starting query
     * @return a refined query object
     */
    public RefinedQuery newQuery(String query) {
        X.testFailure(CLASSNAME + ".newquery.failure.runtime");
        return new RefinedQueryImpl(this, query);
    }

    private void checkPurged(long docid) {
        String[] tags = mRepository.getTags(docid);
        for (int i = 0; i < tags.length; ++i) {
            // A document tagged exactly "purged" is refused before any of its content is read.
            if (PURGED.equals(tags[i])) {
                throw new MailClientException(1, "Document has been purged");
            }
        }
    }

    /**
     * Get an AList describing a part of a document.
     * 
     * @param docid
     *            raw document or composite document if <code>partid</code>
     *            is
     *            empty.
     * @param partid
     *            for composite documents, this represents the part id necessary
     *            to fetch the desired part. An empty array is allowed.
     */
    public AList getPart(String docid, int[] partid) {
        try {
            // An empty partid selects the whole document. The purged check runs before the
            // repository fetch.
            long did = parseDocid(docid);
            checkPurged(did);
            return mRepository.getPart(did, partid);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error getting document docid = " + docid + "partid = " + toString(partid) + ": ", e);
            throw e;
        }
    }

    /**
     * Gets a configuration alist.
     */
    public synchronized AList getConfig(String name) {
        File f = null;
        // Reads <name>.csx, so "accounts" reads accounts.csx. It is synchronized with setConfig so
        // that a read never interleaves with that method's rename-and-write.
        f = new File(mDocStoreDirectory, name + ".csx");
        try {
            AList result = null;
            X.testFailure(CLASSNAME + ".getconfig.failure.runtime");
            result = mConfigParser.getConfig(f.getPath());
            // A null result is returned to the caller and only logged.
            if ((result == null) && LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning("Could not get the configuration file, " + name);
            }
            return result;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "f=" + f.getAbsolutePath(), e);
            throw e;
        }
    }

    /**
     * Sets a configuration alist.
     *  
     */
    public synchronized void setConfig(String name, AList list) {
        try {
            X.testFailure(CLASSNAME + ".setconfig.failure.runtime");
            // A null list deletes both the .csx and the .bsx file. Otherwise the current .csx is
            // first moved to .bsx, so the previous content survives until the next write.
            if (list == null) {
                File csxFile = new File(mDocStoreDirectory, name + ".csx");
                File bsxFile = new File(mDocStoreDirectory, name + ".bsx");
                if(csxFile.exists()) {
                    FileUtils.checkedDelete(csxFile);
                }
                if (bsxFile.exists()) {
                    FileUtils.checkedDelete(bsxFile);
                }
            } else {
                prepareConfig(name);
                File csxFile = new File(mDocStoreDirectory, name + ".csx");
                mConfigParser.setConfig(csxFile.getPath(), list);
            }
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "name=" + name, e);
            throw e;
        }
    }

    /**
     * Removes the same files as setConfig(name, null), but is not synchronized.
     */
    public void deleteConfig(String name) {
        File csxFile = new File(mDocStoreDirectory, name + ".csx");
        if (csxFile.exists()) {
            FileUtils.checkedDelete(csxFile);
        }
        File bsxFile = new File(mDocStoreDirectory, name + ".bsx");
        if (bsxFile.exists()) {
            FileUtils.checkedDelete(bsxFile);
        }
    }

    /**
     * Rename the config file with a bsx extension if present .
     */
    private void prepareConfig(String name) {
        try {
            File csxFile = new File(mDocStoreDirectory, name + ".csx");
            File bsxFile = new File(mDocStoreDirectory, name + ".bsx");
            // Any old .bsx is removed first so that the rename has a free target. Only one earlier
            // version is ever kept.
            if (bsxFile.exists()) {
                FileUtils.checkedDelete(bsxFile);
            }
            if (csxFile.exists()) {
                FileUtils.checkedRenameTo(csxFile, bsxFile);
            }
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "name=" + name, e);
            throw e;
        }
    }

    public AList newAList() {
        return new HashtableAList();
    }

    /**
     * Assigns definitions to the extended query selector set used by
     * {@link st.ata.mc.search.ParsedQuery}.
     * 
     * @param sels
     *            AList entries of selector directives.
     */
    public void setExtendedQuerySelectors(AList[] sels) {
        X.testFailure(CLASSNAME + ".setextendedqueryselectors.failure.runtime");
        ParsedQuery.setExtendedSelectors(sels);
    }

    /**
     * Defines (or redefines) a rule.
     * <p>
     * The rule is a text string corresponding to Filter syntax; it is parsed
     * immediately and stored under <code>ruleid</code>.
     * 
     * @param ruleid
     *            identifier of rule,
     * @param rulespec
     *            text specification of rule.
     * @throw FilterSyntaxErrorException if the rulespec cannot be parsed
     * @throw QuerySyntaxException for other non-filter expression errors
     */
    public void setRule(String ruleid, String rulespec) throws FilterSyntaxErrorException, QuerySyntaxErrorException {
        try {
            X.testFailure(CLASSNAME + ".setrule.failure.runtime");
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Adding rule: " + ruleid + " = " + rulespec);
            }
            // The spec is parsed before put, so a bad spec leaves the earlier rule under the same
            // id in place. A good spec with an existing id replaces that rule.
            mFilters.put(ruleid, new Parser().parse(rulespec));
        } catch (FilterSyntaxErrorException e) {
            LOGGER.log(Level.WARNING, "Rule = " + rulespec + " at line = " + e.getColumnNumber() + " and token = " + e.getToken(), e);
            throw e;
        } catch (QuerySyntaxErrorException e) {
            LOGGER.log(Level.WARNING, "Rule = " + rulespec, e);
            throw e;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Facade crashed", e);
            throw e;
        }
    }

    /**
     * Parses a string form of a docid into docid type. All exceptions are
     * wrapped up into MailClientExceptions.
     */
    private static long parseDocid(String docid) {
        try {
            // Long.parseLong rejects null, empty and non-numeric text with NumberFormatException,
            // so callers see MailClientException instead. Both "12a" and "" fail.
            return Long.parseLong(docid);
        } catch (NumberFormatException e) {
            throw new MailClientException(0, e);
        }
    }

    private void processRemove(AList command) {
        if ((command.getType("action") == 5) && command.getString("action").equalsIgnoreCase("remove")) {
            String[] uids = null;
            long[] docids = null;
            if (command.getType("uids") == 133) {
                uids = command.getStringArray("uids");
            }
            if (command.getType("docids") == 132) {
                docids = command.getLongArray("docids");
            }
            // Only the docids list is used here: deleteFromServer is removed from those documents
            // in a CHANGETAGS transaction of its own. Without a type-132 docids entry nothing
            // changes.
            if (docids != null) {
                mRepository.beginTransaction(TransactionData.CHANGETAGS);
                mRepository.removeTag(docids, "deleteFromServer");
                mRepository.commit();
            }
        } else {
            assert false;
        }
    }

    private void processCommand(AList command) {
        // A command needs "command" of type 3 greater than 0 and "action" of type 5. Only "remove"
        // (any case) is acted on, and other actions are ignored.
        if ((command.getType("command") == 3 && command.getInt("command") > 0) && (command.getType("action") == 5)) {
            String action = command.getString("action");
            if (action.compareToIgnoreCase("remove") == 0) {
                processRemove(command);
            }
        }
    }

    private void insertDocs(AListIterator q, ProtocolProgressListener ppl, Filter filter, Object mode, int commitFrequency, int commitSize, long afterTime) {
        Repository r = mRepository;
        // Sizes come in as kilobytes and are compared as bytes, so 1024 becomes 1,048,576. Zero or
        // a negative value means no size limit. The same goes for commitFrequency on the next
        // line, so a frequency of 0 commits only when the input ends, a command arrives or the
        // duplicate buffer fills.
        commitSize = commitSize <= 0 ? Integer.MAX_VALUE : commitSize * 1024;
        commitFrequency = commitFrequency <= 0 ? Integer.MAX_VALUE : commitFrequency;
        int countIn = 0;
        int sizeIn = 0;
        int docno = 0;
        int dups = 0;
        // True while no transaction is open. A transaction is begun only when the next document
        // arrives, so a run that yields nothing, or only commands, never opens one.
        boolean newTransaction = true;
        // Holds pairs in a fixed layout: the DocPlusPlus at an even index and its raw AList at the
        // next index. commitChangeTags depends on this layout.
        ArrayList duplicates = new ArrayList();
        try {
            while (true) {
                if (!q.hasNext()) {
                    // this is where all docs are confirmed to be inserted
                    if (!newTransaction) {
                        LOGGER.info("Commited " + countIn + " documents with size:" + sizeIn + " bytes");
                        r.commit();
                        newTransaction = true;
                    }
                    // Pending inserts are committed before duplicates are tagged, because
                    // commitChangeTags begins its own CHANGETAGS transaction. q.done() comes last:
                    // the importer reports done once it returns, and the caller may then close.
                    commitChangeTags(r, duplicates, filter);
                    q.done();
                    return;
                }
                AList raw = q.nextAList();
                // A command entry carries no document. processRemove opens its own transaction, so
                // any open insert transaction is committed first and the counters restart.
                if (raw.getType("command") == 3 && raw.getInt("command") > 0) {
                    if (!newTransaction) { // flush last data
                        r.commit();
                        sizeIn = countIn = 0;
                        newTransaction = true;
                    }
                    processCommand(raw);
                    continue;
                }
                // check to see if any tags need add/del
                if (duplicates.size() > 200) {
                    if (!newTransaction) { // flush last data
                        r.commit();
                        sizeIn = countIn = 0;
                        newTransaction = true;
                    }
                    commitChangeTags(r, duplicates, filter);
                    duplicates.clear();
                }
                if (newTransaction) {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer("Facade begin transaction");
                    }
                    r.beginTransaction(mode);
                    newTransaction = false;
                }
                String uid = (raw.getType("uid") == 5) ? raw.getString("uid") : null;
                // A missing doctype defaults to message/rfc822 and a missing collection to
                // "default", the same defaults saveDoc uses.
                String doctype = raw.getType("doctype") == 5 ? raw.getString("doctype") : "message/rfc822";
                String collection = raw.getType("collection") == 5 ? raw.getString("collection") : "default";
                InputStream in = raw.getInputStream("data");
                DocPlusPlus d;
                try {
                    d = r.newDocument(in, doctype, collection, raw.getInt("size"), raw.getString("source"), uid, afterTime);
                } catch (RuntimeException e) {
                    try {
                        in.close();
                    } catch (IOException e2) {
                        LOGGER.log(Level.WARNING, "Error closing data stream", e2);
                    }
                    throw e;
                }
                // The data stream is closed right after newDocument, whether or not a document
                // came back. A close failure aborts the whole run as FileCloseException.
                try {
                    in.close();
                } catch (IOException e) {
                    throw new FileCloseException(0, e);
                }
                // A null result means newDocument took nothing for this entry. It is not counted,
                // and it gets no tags and no rules.
                if (d == null) {
                    continue;
                }
                if (d.isNew()) {
                    applyFilter(raw, d, filter);
                    sizeIn += raw.getInt("size");
                    // Commits once either limit is reached. With a frequency of 5 and a size of
                    // 1024 KB, five 10,000-byte documents commit on the fifth, while a single 2 MB
                    // document commits at once.
                    if (++countIn < commitFrequency && sizeIn < commitSize) {
                        continue;
                    }
                    LOGGER.info("Commited " + countIn + " documents with size:" + sizeIn + " bytes");
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer("Memory usage = " + Runtime.getRuntime().totalMemory());
                    }
                    r.commit();
                    try {
                        // Short pause after each commit. An interrupt here is swallowed, and
                        // throwing InterruptedException has already cleared the thread's interrupt
                        // status.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // Interruption is ignored; insertion continues normally
                    }
                    sizeIn = countIn = 0;
                    newTransaction = true;
                } else {
                    // Duplicates are not tagged inside the insert transaction. They are queued and
                    // tagged later in a separate CHANGETAGS transaction. The reported count is
                    // cumulative for this run.
                    duplicates.add(d);
                    duplicates.add(raw);
                    ppl.reportDuplicateCount(++dups);
                }
            }
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Facade crashed", e);
            throw e;
        }
    }

    /**
     * Final stage for handling changing of tags on duplicates.
     * 
     * @param r
     *            repository being updated
     * @param duplicates
     *            list of duplicate document info (which will be AList and
     *            DocPlusPlus
     * @param filter
     *            filter for assigning additional tags of duplicates
     */
    private static void commitChangeTags(Repository r, ArrayList duplicates, Filter filter) {
        if (duplicates.size() == 0) {
            return;
        }
        // Entries arrive in (DocPlusPlus, AList) pairs from insertDocs, so the size is always
        // even.
        assert duplicates.size() % 2 == 0 : "size:" + duplicates.size();
        // Every queued pair is tagged inside this one CHANGETAGS transaction, which is committed
        // once after the loop.
        r.beginTransaction(TransactionData.CHANGETAGS);
        for (int i = 0; i < duplicates.size(); i += 2) {
            DocPlusPlus d = (DocPlusPlus) duplicates.get(i);
            AList raw = (AList) duplicates.get(i + 1);
            Filter dupFilter = filter;
            // A duplicate whose raw doctype is "rss" gets neither tags nor rules.
            if ((raw.getType("doctype") == 5) && raw.getString("doctype").equals("rss")) {
            } else {
                // Only the presence of "isImport" with type 3 is tested; its value is never read.
                if (raw.getType("isImport") == 3) {
                    // apply inverse filter if necessary
                    String[] existingTags = d.getTags();
                    String[] newTags;
                    if (raw.getType("tags-for-duplicates") == 133) {
                        newTags = raw.getStringArray("tags-for-duplicates");
                    } else {
                        newTags = new String[0];
                    }
                    // The removal filters are left out only when the incoming tags-for-duplicates
                    // contain $F_Deleted and the stored document already has a tag starting with
                    // $F_Deleted. In every other import case the filter is combined with
                    // mRemoveFilter and mRemoveAllFilter.
                    boolean import_$F_deleted_recognized = 
                        (Arrays.asList(newTags).contains("$F_Deleted") &&
                                startsWith(existingTags, "$F_Deleted"));
                    if (!import_$F_deleted_recognized) {
                        dupFilter = new PrognFilter(new Filter[] { filter, mRemoveFilter, mRemoveAllFilter });
                    }
                }
                applyFilter(raw, d, dupFilter);
            }
        }
        r.commit();
    }

    private static void applyFilter(AList raw, DocPlusPlus d, Filter filter) {
        String[] tags = null;
        // A new document takes "tags". A duplicate, or a new document without a "tags" entry,
        // takes "tags-for-duplicates". With neither, only the filter runs.
        if (d.isNew() && raw.getType("tags") == 133) {
            tags = raw.getStringArray("tags");
        } else if (raw.getType("tags-for-duplicates") == 133) {
            tags = raw.getStringArray("tags-for-duplicates");
        }
        if (tags != null) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("facade add " + tags.length + " tags");
            }
            // A document that already has any $P_ tag receives the incoming tags with all $P_ tags
            // dropped, so this method never gives it a second profile tag.
            if (startsWith(d.getTags(), "$P_") == false) {
                d.addTags(tags);
            } else {
                d.addTags(stripProfile(tags));
            }
        }
        // the rules are applied after the tags are added
        if (filter != null) {
            filter.apply(d);
        }

    }

    /**
     * True when any element begins with the prefix. An empty list gives false.
     */
    private static boolean startsWith(String[] list, String prefix) {
        for (int i = 0; i < list.length; ++i) {
            if (list[i].startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps order: {"$P_home", "inbox"} gives {"inbox"}.
     */
    private static String[] stripProfile(String[] tags) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < tags.length; ++i) {
            if (!tags[i].startsWith("$P_")) {
                list.add(tags[i]);
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Applies a set of subscriptions to the corresponding titled Smart-Groups.
     * The toplevel key of the list is
     * <code>subscriptions</code> which contains an AList array. The array
     * corresponds to the following keys:
     * <ul>
     * <li>title - title of smart group which is used to pick the target
     * documents.
     * <li>rule - the rules which are used to apply actions on the
     * documents
     * <li>time - keep-duration for each rule.
     * <li>exclude - 1 to skip documents carrying a <code>$D_</code> tag.
     * </ul>
     * 
     * @param list
     *            contains subscriptions as defined above.
     * @param context
     *            operation context
     * @param clientData
     *            operation user handle.
     * @return corresponding operation control
     */

    public Operation manageSubscriptions(AList list, String context, Object clientData) {
        X.testFailure(CLASSNAME + ".managesubscriptions.failure.runtime");
        final ProgressOperationImpl po = new ProgressOperationImpl(12, context, clientData, mPool);
        // Runs the subscriptions in order on its own thread. Cancellation is checked between
        // subscriptions and between documents.
        class SubscriptionManager implements Runnable, CancelListener {

            private boolean mCancel = false;

            public void run() {
                AList[] sub = list.getAListArray("subscriptions");
                for (int i = 0; !isCancelled() && (i < sub.length); ++i) {
                    manageSubscription(sub[i]);
                }
                // Reached when the loop ends normally, including after a cancel. An exception from
                // a subscription skips it.
                po.done();
            }

            private void manageSubscription(AList sub) {
                String[] rules = sub.getStringArray("rule");
                int[] time = sub.getIntArray("time"); // duration in days for each rule
                // rule and time are parallel, and time needs at least as many entries as rule. A
                // subscription with no rules is skipped.
                if (rules.length == 0) {
                    return;
                }
                long[] docids;
                try {
                    // For example, title "News" gives -doctype:contact tag:"$G_News" tag:managed
                    // -tag:extinct.
                    String q = "-doctype:contact tag:\"$G_" + sub.getString("title") + "\" tag:managed -tag:extinct";
                    docids = getDocids(q, null);
                } catch (InterruptedException e) {
                    po.reportFatalError(e);
                    throw new TaskInterruptedException(0, e);
                }
                // All rules are parsed before any document is touched, so a bad rule leaves this
                // subscription's documents unchanged.
                Filter[] f = new Filter[rules.length];
                Parser parser = new Parser();
                for (int i = 0; i < rules.length; ++i) {
                    try {
                        f[i] = parser.parse(rules[i]);
                    } catch (QuerySyntaxErrorException e) {
                        po.reportFatalError(e);
                        throw new MailClientException(1, e);
                    } catch (FilterSyntaxErrorException e) {
                        po.reportFatalError(e);
                        throw e;
                    }
                }
                if (docids.length > 0) {
                    boolean exclude = sub.getInt("exclude") == 1;
                    int managed = 0;
                    // One CHANGETAGS transaction per subscription. It is committed after a cancel
                    // as well, so documents handled before the cancel keep their changes.
                    mRepository.beginTransaction(TransactionData.CHANGETAGS);
                    for (int i = 0; !isCancelled() && (i < docids.length); ++i) {
                        boolean b = applyRules(docids[i], f, time, exclude);
                        if (b) {
                            ++managed;
                        }
                    }

                    mRepository.commit();
                    if (managed > 0) {
                        po.reportMajorStep("Managed Smart Group " + sub.getString("title"));
                    }
                }
            }

            /**
             * Apply rules that are active for the given document. Rules are
             * applied in reverse order.
             */
            private boolean applyRules(long docid, Filter[] f, int[] time, boolean exclude) {
                DocPlusPlus dpp = mRepository.makeDocPlus(docid, false);
                long creationTime = dpp.getCreationTime();
                // Rules run from last to first, and the first expired one applies and stops the
                // loop, so later rules take precedence. With time {7, 30}, a 40-day-old document
                // gets rule 1, a 10-day-old one gets rule 0, and a 3-day-old one gets none.
                for (int i = f.length - 1; i >= 0; --i) {
                    // This test does not depend on the rule: with exclude set, a document carrying
                    // a $D_ tag gets no rule at all.
                    if ((exclude && !hasDuckTag(dpp)) || !exclude) {

                        if (hasExpired(creationTime, time[i])) {
                            f[i].apply(dpp);
                            return true;
                        }
                    } else {
                        continue;
                    }
                }
                return false;
            }

            /**
             * 30 days gives 2,592,000,000 ms. When TimeOutInMinutes is set to any value, the same
             * 30 gives 1,800,000 ms. The 1000L keeps the product in long arithmetic.
             */
            private long getTime(int days) {
                String value = System.getProperty("TimeOutInMinutes");
                if (value == null) {
                    // it will be in days
                    return (1000L * 60 * 60 * 24) * days;
                } else {
                    // it will be in minutes
                    return (1000L * 60 * 1) * days;
                }
            }

            private boolean hasExpired(long creationTime, int days) {
                long ttl = getTime(days);
                // Expiry needs strictly more elapsed time than the limit.
                return (System.currentTimeMillis() - creationTime) > ttl;
            }

            private boolean hasDuckTag(DocPlusPlus dpp) {
                String[] tags = dpp.getTags();
                for (int i = 0; i < tags.length; ++i) {
                    if (tags[i].startsWith("$D_")) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * Synchronized so that a flag set from the cancelling thread is seen by the worker.
             */
            public synchronized void cancel() {
                mCancel = true;
            }

            public synchronized boolean isCancelled() {
                return mCancel;
            }

        }
        SubscriptionManager sm = new SubscriptionManager();
        Thread smTh = new Thread(sm);
        smTh.setName("Subscription Management");
        smTh.setPriority(Thread.MIN_PRIORITY + 1);
        po.setCancelListener(sm);
        mPool.add(po, this);
        smTh.start();
        return po;
    }

    /**
     * Creates a new document from the supplied data and assigns the specified
     * tags. (This method blocks!)
     * 
     * @param doc
     *            new document data
     * @param tags
     *            tags to be assigned to the document
     * @return docid for new document
     */
    public String saveDoc(AList doc, String[] tags) {
        String doctype = "";

        Thread t = Thread.currentThread();
        // A LowerPriority of type 3 greater than 0 lowers the calling thread's priority, which is
        // restored in finally.
        boolean lowerPriority = (doc.getType("LowerPriority") == 3) ? doc.getInt("LowerPriority") > 0 : false;
        int priority = t.getPriority();
        if (lowerPriority) {
            t.setPriority(Thread.MIN_PRIORITY + 1);
        }
        try {
            X.testFailure(CLASSNAME + ".savedoc.failure.runtime");
            doctype = (doc.getType("doctype") == 5) ? doc.getString("doctype") : "message/rfc822";

            AListIterator it;
            // doctype defaults to message/rfc822. A doctype outside the three handled ones raises
            // RuntimeException.
            if (doctype.equals("message/rfc822")) {
                it = new SaveDocImporter(doc);
            } else if (doctype.equals("contact")) {
                it = new SaveContactImporter(doc);
            } else if (doctype.equals("calendar")) {
                it = new SaveCalImporter(doc);
            } else {
                throw new RuntimeException("Unknown doctype");
            }
            AList d = it.nextAList();
            long docid;
            // A docid of type 5 updates that document, and the returned docid may differ from it.
            if (doc.getType("docid") == 5) {
                long odid = parseDocid(doc.getString("docid"));
                docid = updateDoc(d.getInputStream("data"), d.getInt("size"), odid);
            } else {
                String uid = (d.getType("uid") == 5) ? d.getString("uid") : null;
                String collection = d.getType("collection") == 5 ? d.getString("collection") : "default";
                docid = insertDoc(d.getInputStream("data"), doctype, collection, d.getInt("size"), d.getString("source"), uid, null);
            }
            // The tags are read from the resulting docid after the save and passed as the removal
            // list, with the given tags to add.
            modifyTags(new String[] { String.valueOf(docid) }, tags, mRepository.getTags(docid));
            return String.valueOf(docid);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Facade crashed", e);
            throw e;
        } finally {
            if (lowerPriority) {
                t.setPriority(priority);
            }
        }
    }

    /**
     * Returns the docids matching the query, using a case folding normalizer.
     * 
     * @param query
     * @throw InterruptedException if interrupted for shutdown
     */
    long[] getDocids(String query) throws InterruptedException {
        return getDocids(query, new CaseFolderTokenListener(null));
    }

    /**
     * Returns the docids matching the query.
     * 
     * @param query
     * @param qn
     *            query normalizer
     * @throw InterruptedException if interrupted for shutdown
     */
    long[] getDocids(String query, FilterTokenListener qn) throws InterruptedException {
        long[] ls;
        // The query is parsed before the index is opened, so a syntax error leaves nothing open.
        ParsedQuery q = new ParsedQuery(query, qn);
        IndexIterator ii = mRepository.getIndexes();
        try {
            PostingStream ps = q.compile(ii);
            try {
                ls = ParsedQuery.execute(ps);
            } finally {
                // The posting stream is closed before the index iterator it was compiled from.
                ps.close();
            }
        } finally {
            try {
                ii.close();
            } catch (RuntimeException e) {
                // A close failure is only logged, so it never replaces the result or an exception
                // already in flight.
                LOGGER.log(Level.SEVERE, "Error closing index iterator", e);
            }
        }
        return ls;
    }

    /**
     * Update document and transactionally move tags if a newer version is
     * detected.<br>
     */
    private long updateDoc(InputStream in, int size, long docid) {
        try {
            // Uses two transactions. When the update yields a new document, that document is
            // tagged $F_Deleted in the first transaction. It loses that tag only after the old
            // docid is marked extinct in the second. A failure between the two commits therefore
            // leaves the old document in place and the new one marked $F_Deleted.
            mRepository.beginTransaction(TransactionData.NEWDOC);
            DocPlusPlus doc = mRepository.updateDocument(in, size, docid);
            // Saving over a document also clears its "extinct" tag, so updating a deleted item
            // brings it back.
            doc.removeTags(new String[] { "extinct" });
            if (doc.isNew()) {
                doc.addTags(new String[] { "$F_Deleted" });
            }
            mRepository.commit();

            mRepository.beginTransaction(TransactionData.CHANGETAGS);
            // The repository may return a different docid for the updated content. The caller
            // receives that docid, not the one passed in.
            if (doc.getDocid() != docid) {
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.info("Replacing document " + docid + " with " + doc.getDocid());
                }
                mRepository.addTags(docid, new String[] { "extinct" });
                if (doc.isNew()) {
                    doc.removeTags(new String[] { "$F_Deleted" });
                }
            }
            mRepository.commit();
            return doc.getDocid();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Crash", e);
            throw e;
        }
    }

    /**
     * Inserts a document into this document store and optionally applies a
     * filter to it.
     * 
     * @param in
     *            input stream containing document
     * @param doctype
     *            a document type corresponding to a registered input filter
     * @param collection
     *            the name of the collection this document should be identified
     *            with
     * @param size
     *            size of the source document
     * @param source
     *            source of incoming document
     * @param uid
     *            unique id associated with this document
     * @param filter
     *            a filter that should be applied to this document.
     * @return docid of the inserted document
     */
    private long insertDoc(InputStream in, String doctype, String collection, int size, String source, String uid, Filter filter) {
        try {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Begin transaction. Inserting new document");
            }
            mRepository.beginTransaction(TransactionData.NEWDOC);
            // Long.MIN_VALUE applies no date cutoff.
            DocPlusPlus d = mRepository.newDocument(in, doctype, collection, size, source, uid, Long.MIN_VALUE);
            assert d != null;
            if (filter != null) {
                filter.apply(d);
            }
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Commited...");
            }
            mRepository.commit();
            return d.getDocid();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Crash", e);
            throw e;
        }
    }

    /**
     * Gets the list of all tags in use.
     * 
     * @return all tags
     */
    public String[] getAllTags() {
        try {
            X.testFailure(CLASSNAME + ".getalltags.failure.runtime");
            return mRepository.getAllTags();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    /**
     * Gets the list of all tags known to repository.
     * 
     * @return all tags
     */
    public String[] getTagList() {
        try {
            X.testFailure(CLASSNAME + ".gettaglist.failure.runtime");
            return mRepository.getTagList();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    /**
     * Looks up the filter defined for a rule id.
     * 
     * @param key
     *            filter id to be looked up
     * @return the filter, or <code>null</code> if <code>key</code> is
     *         <code>null</code> or undefined.
     */
    private Filter getFilter(String key) {
        // Hashtable.get(null) throws NullPointerException, hence the check. An unknown id also
        // yields null.
        return (key == null) ? null : mFilters.get(key);
    }

    /**
     * @throws QuerySyntaxErrorException
     *             if query had issues
     */
    void checkQuery(String query) {
        try {
            ParsedQuery.check(query, mQueryNormalizer);
        } catch (QuerySyntaxErrorException e) {
            LOGGER.info("Checking of query:\"" + e.getQuery() + "\" failed, reason: " + e);
            throw e;
        }
    }

    /**
     * Run a query on the existing repository to see if any messages satisfy the
     * query conditions.
     * 
     * @param rawQuery
     *            encoded query
     * @param max
     *            maximum number of results.
     * @param context
     *            arbitrary string
     * @param clientData
     *            user handle
     * @return operation control for query execution.
     */
    Operation runQuery(String rawQuery, int max, String context, Object clientData) {
        LOGGER.info("Running query:\"" + rawQuery + "\"");
        try {
            X.testFailure(CLASSNAME + ".runQuery.failure.runtime");
            // When the system property of this name is "true", a syntax error is thrown before
            // parsing.
            if (Boolean.getBoolean(CLASSNAME + ".runQuery.failure.querysyntaxerror")) {
                throw new QuerySyntaxErrorException(CLASSNAME + ".runQuery.failure.querysyntaxerror", 0, 0, 0);
            }

            // Parsed on the caller's thread, so syntax errors reach the caller directly.
            ParsedQuery pq = new ParsedQuery(rawQuery, mQueryNormalizer);
            QueryOperationImpl qo = new QueryOperationImpl(context, clientData, mPool);
            QueryRunner cl = new QueryRunner(mRepository, pq, max, qo);
            Thread qr = new Thread(cl, "Query Runner: " + rawQuery);
            qr.setDaemon(true);
            // A daemon thread at MIN_PRIORITY + 3, above the download and import threads at
            // MIN_PRIORITY + 1.
            qr.setPriority(Thread.MIN_PRIORITY + 3);
            qo.setCancelListener(cl);
            mPool.add(qo, this);
            qr.start();
            return qo;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error running query in Facade", e);
            throw e;
        }
    }

    /**
     * Run a query for calendar messages on existing repository to see if any
     * messages satisfy the query conditions.
     * 
     * @param rawQuery
     *            encoded query
     * @param max
     *            maximum number of results.
     * @param context
     *            arbitrary string
     * @param clientData
     *            user handle
     * @param timeRangeStart
     *            start time for the calendar events/todos to be searched
     * @param timeRangeEnd
     *            end time for the calendar events/todos to be searched
     * @return operation control for query execution.
     */
    Operation runCalQuery(String rawQuery, int max, String context, Object clientData, long timeRangeStart, long timeRangeEnd) {
        // The time range is not used; the plain query is run.
        return runQuery(rawQuery, max, context, clientData);
    }

    /**
     * Starts a background purge task on the repository.
     */
    public Operation purge(String context, Object clientData) {
        X.testFailure(CLASSNAME + ".purge.failure.runtime");
        ProgressOperationImpl po = new ProgressOperationImpl(11, context, clientData, mPool);
        PurgeTask pt = new PurgeTask(mRepository, po, mQueryNormalizer);
        po.setCancelListener(pt);
        mPool.add(po, this);
        pt.start();
        return po;
    }

    /**
     * Changes the tags on a set of documents.
     * 
     * @param docids
     *            set of document identifiers that are to be modified.
     * @param aTags
     *            tags to be added if not present.
     * @param rTags
     *            tags to be removed if present.
     * @throw MailClientException
     *            if the parameters are invalid.
     */
    public void modifyTags(String[] docids, String[] aTags, String[] rTags) throws MailClientException {
        // Empty arrays are allowed. The removal list is used as given, unlike in the undoable
        // overload.
        if (docids == null) {
            throw new MailClientException(1, "docids may not be null");
        }
        if (aTags == null) {
            throw new MailClientException(1, "added tags list may not be null");
        }
        if (rTags == null) {
            throw new MailClientException(1, "removed tags list may not be null");
        }
        X.testFailure(CLASSNAME + ".modifytags.failure.runtime");
        modifyTags0(docids, aTags, rTags);
    }

    /**
     * {"inbox"} gives {"inbox", "managed"} and {} gives {"managed"}. Only a lone
     * {"$status_unread"} stays unchanged. Dropping "managed" takes documents out of the query
     * manageSubscriptions runs, which requires tag:managed.
     */
    private static String[] augmentRemoveTags(String[] rTags) {
        if ((rTags.length == 1) && ("$status_unread".equals(rTags[0]))) {
            return rTags;
        }
        String[] result = new String[rTags.length + 1];
        System.arraycopy(rTags, 0, result, 0, rTags.length);
        result[rTags.length] = "managed";
        return result;
    }

    /**
     * Version for
     * {@link #modifyTags(String[], String[], String[])} that
     * supports undo/redo.
     */
    public void modifyTags(String[] docids, String[] aTags, String[] rTags, String undo, String redo) throws MailClientException {
        if (docids == null) {
            throw new MailClientException(1, "docids may not be null");
        }
        if (aTags == null) {
            throw new MailClientException(1, "added tags list may not be null");
        }
        if (rTags == null) {
            throw new MailClientException(1, "removed tags list may not be null");
        }
        X.testFailure(CLASSNAME + ".modifytags.failure.runtime");
        // Explicit removals also remove the 'managed' tag, except for a lone $status_unread
        rTags = augmentRemoveTags(rTags);
        AList list = modifyTags0(docids, aTags, rTags);
        mUndoRedo.modifyTags(list, undo, redo);
    }

    /**
     * @param unparsed_docids
     *            the documents to be acted upon
     * @param aTags
     *            the tags to be added
     * @param rTags
     *            the tags to be removed
     * @return an AList describing the changes which took place
     */
    AList modifyTags0(String[] unparsed_docids, String[] aTags, String[] rTags) {
        try {
            X.testFailure(CLASSNAME + ".modifytags.failure.runtime");
            // All docids are parsed before the transaction begins, so one bad docid means nothing
            // changes.
            long[] docids = new long[unparsed_docids.length];
            for (int i = 0; i < docids.length; ++i) {
                docids[i] = parseDocid(unparsed_docids[i]);
            }

            mRepository.beginTransaction(TransactionData.CHANGETAGS);
            Object[] changeInfo = new Object[3];
            // The repository fills changeInfo: [0] and [1] are string arrays, and [2] holds
            // per-docid flags, with [i][0] for additions and [i][1] for removals.
            try {
                mRepository.modifyTags(docids, aTags, rTags, changeInfo);
            } catch (RuntimeException e) {
                mRepository.abort();
                throw e;
            }
            String[][] additions = new String[docids.length][];
            String[][] removals = new String[docids.length][];
            for (int i = 0; i < docids.length; ++i) {
                boolean[][][] modified = (boolean[][][]) changeInfo[2];
                boolean[] adds = modified[i][0];
                boolean[] rems = modified[i][1];
                UndoRedo.findDifference((String[]) changeInfo[1], rems, (String[]) changeInfo[0], adds, additions, removals, i);
            }
            mRepository.commit();

            // Holds additions, removals and the docids in their original string form, all indexed
            // in the same order.
            AList result = new HashtableAList();
            result.putStringArrayArray("additions", additions);
            result.putStringArrayArray("removals", removals);
            result.putStringArray("docids", unparsed_docids);

            return result;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    /**
     * Take an email address prefix and return a set of suggested completions.
     * 
     * @param prefix
     *            an email address prefix
     * @param otherAddrs
     *            set of other addresses that should be excluded from list
     * @param count
     *            number of suggestions desired.
     * @return suggested completions. The result may contain less than
     *         <code>count</code> suggestions.
     */
    public String[] guessAddr(String prefix, String[] otherAddrs, int count) {
        try {
            X.testFailure(CLASSNAME + ".guessaddr.failure.runtime");
            return mRepository.guessAddress(prefix, otherAddrs, count);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    /**
     * Removes the supplied email address from the repository.
     * 
     * @param addr
     *          email address for removal
     */
    public void removeAddress(String addr) {
        X.testFailure(CLASSNAME + ".removeaddress.failure.runtime");
        mRepository.beginTransaction(TransactionData.CHANGETAGS);
        mRepository.removeAddress(addr);
        mRepository.commit();
    }

    /**
     * Deletes a set of tags from the repository.
     */
    public void deleteTags(String[] tags) {
        try {
            X.testFailure(CLASSNAME + ".deletetags.failure.runtime");
            mRepository.beginTransaction(TransactionData.CHANGETAGS);
            mRepository.deleteTags(tags);
            mRepository.commit();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    /**
     * Applies a rule asynchronously to the documents matching a query.
     * 
     * @param ruleid
     * @param query
     * @param context
     * @param clientData
     * @throws QuerySyntaxErrorException
     */
    public Operation applyRule(final String ruleid, final String query, final String context, final Object clientData) throws QuerySyntaxErrorException {
        LOGGER.info("Applying rule (async) " + ruleid + " for " + query);
        X.testFailure(CLASSNAME + ".applyrule.failure.runtime");
        final ProgressOperationImpl po = new ProgressOperationImpl(26, context, clientData, mPool);
        long[] docids;
        try {
            Filter filter = getFilter(ruleid);
            try {
                // Docids are resolved on the caller's thread before the task starts, so documents
                // that match later are not included. An unknown rule id passes a null filter to
                // the task.
                docids = getDocids(query, mQueryNormalizer);
            } catch (InterruptedException e) {
                throw new TaskInterruptedException(0, e);
            }
            LongVector lv = LongVector.newInstance(docids);
            PostingStream ps = LongVectorDocidStream.newInstance(lv);
            ApplyFilterTask art = new ApplyFilterTask(mRepository, po, filter, ps);
            art.setTotalCount(docids.length);
            po.setCancelListener(art);
            mPool.add(po, this);
            art.start();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error creating apply rule thread", e);
            throw e;
        }
        return po;
    }

    public Operation applyRuleOn(final String ruleid, final String[] docids, final String context, final Object clientData) {
        LOGGER.info("Applying rule (async) " + ruleid + " on " + docids.length + " documents");
        X.testFailure(CLASSNAME + ".applyruleon.failure.runtime");
        final ProgressOperationImpl po = new ProgressOperationImpl(26, context, clientData, mPool);
        try {
            Filter filter = getFilter(ruleid);
            LongVector lv = LongVector.newInstance(docids);
            // Sorted descending and deduplicated: {"5", "9", "5"} gives 9, 5 with a count of 2.
            lv.sortDescending();
            lv.removeDuplicates();
            PostingStream ps = LongVectorDocidStream.newInstance(lv);
            ApplyFilterTask art = new ApplyFilterTask(mRepository, po, filter, ps);
            art.setTotalCount(lv.size());
            po.setCancelListener(art);
            mPool.add(po, this);
            art.start();

        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error creating apply rule thread", e);
            throw e;
        }
        return po;

    }

    public void applyRule(String ruleid, String query) throws QuerySyntaxErrorException {
        LOGGER.info("Applying rule (sync) " + ruleid + " for " + query);
        try {
            X.testFailure(CLASSNAME + ".applyrule.failure.runtime");
            ProtocolProgressListener ppl = new SimpleProtocolProgressListener();
            Filter filter = getFilter(ruleid);
            long[] docids;
            try {
                docids = getDocids(query, mQueryNormalizer);
            } catch (InterruptedException e) {
                throw new TaskInterruptedException(0, e);
            }
            LongVector lv = LongVector.newInstance(docids);
            PostingStream ps = LongVectorDocidStream.newInstance(lv);
            ApplyFilterTask art = new ApplyFilterTask(mRepository, ppl, filter, ps);
            art.setTotalCount(docids.length);
            // Runs on the caller's thread, and the stream is closed afterwards.
            art.applyFilter(true);
            ps.close();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error applying rule", e);
            throw e;
        }
    }

    public void applyRuleOn(String ruleid, String[] docids, String undo, String redo) {
        LOGGER.info("Applying rule (sync) " + ruleid + " on " + docids.length + " documents");
        try {
            X.testFailure(CLASSNAME + ".applyruleon.failure.runtime");
            Filter filter = getFilter(ruleid);
            ProtocolProgressListener ppl = new SimpleProtocolProgressListener();
            LongVector lv = LongVector.newInstance(docids);
            lv.sortDescending();
            lv.removeDuplicates();
            PostingStream ps = LongVectorDocidStream.newInstance(lv);
            ApplyFilterTask art = new ApplyFilterTask(mRepository, ppl, filter, ps);
            art.setTotalCount(lv.size());
            AList result = art.applyUndoableFilter(true);
            ps.close();
            // Records the docids in the order they were processed, as additions and removals are.
            String[] processed = new String[lv.size()];
            for (int i = 0; i < processed.length; i++) processed[i] = String.valueOf(lv.elementAt(i));
            result.putStringArray("docids", processed);
            mUndoRedo.modifyTags(result, undo, redo);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error applying rule", e);
            throw e;
        }
    }

    /**
     * Starts a background maintenance task on the repository.
     * 
     * @param context
     *            user specified context associated with this operation.
     * @param clientData
     *            user data
     * @return Operation handle for this operation
     */
    public Operation maintenance(String context, Object clientData) {
        X.testFailure(CLASSNAME + ".maintenance.failure.runtime");
        final ProgressOperationImpl po = new ProgressOperationImpl(13, context, clientData, mPool);
        MaintenanceTask mt = new MaintenanceTask(mRepository, po);
        po.setCancelListener(mt);
        mPool.add(po, this);
        mt.start();
        return po;
    }

    /**
     * Undoes the last undoable tag change.
     * 
     * @return description for confirmation prompt
     */
    public String undo() {
        X.testFailure(CLASSNAME + ".undo.failure.runtime");
        return mUndoRedo.undoLast();
    }

    /**
     * Redo a 'undo' action
     * 
     * @return description for confirmation prompt
     */
    public String redo() {
        X.testFailure(CLASSNAME + ".redo.failure.runtime");
        return mUndoRedo.redoNext();
    }

    /**
     * Saves the message data indicated by <code>did</code> and
     * <code>partid</code> to the named file.
     * 
     * @param did
     *            document to be used
     * @param partid
     *            part of document to be used
     * @param filename
     *            name of the file where contents will go.
     */
    public void savePartAs(String did, int[] partid, String filename) {
        try {
            X.testFailure(CLASSNAME + ".savepartas.failure.runtime");
            long docid = parseDocid(did);
            mRepository.savePartAs(docid, partid, filename);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "", e);
            throw e;
        }
    }
    
    public AList[] getDebugPlugins() {
        return mPluginManager.getDebugPlugins();
    }
    
    public InputStream executeDebugPlugin(String name, String[] argv) {
        return mPluginManager.executeDebugPlugin(name, argv);
    }

    public void zipPackagedLog(ZipOutputStream zos) {
        StringWriter sWriter = new StringWriter();
        PrintWriter dirListWriter = new PrintWriter(sWriter);
        // The header line ends with the directory path, and each file line follows the header's
        // field order.
        dirListWriter.println("name, length, lastModified, isDirectory, isWriteable, isReadable, isHidden, " + mDocStoreDirectory.getPath());
        File[] files = mDocStoreDirectory.listFiles();
        for (int i=0; i< files.length; i++) {
            File file = files[i];
            dirListWriter.println(file.getName() + ", " + file.length() + ", " + "\"" + new Date(file.lastModified()) + "\", " +
                                  file.isDirectory() + ", " + file.canWrite() + ", " + file.canRead() + ", " + file.isHidden());
        }
        // The listing is encoded with the platform default charset.
        ByteArrayInputStream dirListStream = new ByteArrayInputStream(sWriter.toString().getBytes());
        try {
            ApplicationImpl.zipStream(dirListStream, "directory_listing.txt", zos);
        } catch (IOException e) {
            // If the listing fails to zip, it is logged and skipped, and statistics.csx is still
            // attempted.
            LOGGER.log(Level.WARNING, "Skipping docstore log", e);
        }

        File statsFile = new File(mDocStoreDirectory, "statistics.csx");
        // Only a regular file named statistics.csx is included.
        if (statsFile.exists() && !statsFile.isDirectory()) {
            ApplicationImpl.zipFile(statsFile, zos);
        }
    }
    
    public String[] getTags(String docid) {
        // Uses Long.parseLong directly, so a bad docid raises NumberFormatException rather than
        // MailClientException. There is no purged check.
        return mRepository.getTags(Long.parseLong(docid));
    }
    
    public String getiCalStreamForCalendar(String docid) {
        try {
            int nRead = 0;
            // The body is read in 512-byte chunks and decoded with the platform default charset.
            // Any exception is logged and yields null.
            byte[] vCal = new byte[512];
            checkPurged(parseDocid(docid));
            AList list = getPart(docid, new int[0]);
            try {
                X.check(list.getString("doctype").equals("calendar"));
                InputStream is = list.getInputStream("Body");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while ((nRead = is.read(vCal)) != -1) {
                    bos.write(vCal, 0, nRead);
                }
                return bos.toString();
            } finally {
                list.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error getting calendar for docid = " + docid + ": ", e);
        }
        return null;
    }

    public String saveCalendar(String docid, String iCalString) {
        // A null string returns null without parsing.
        if (iCalString == null) {
            return null;
        }
        try {        
            ByteArrayInputStream bis = new ByteArrayInputStream(iCalString.getBytes());
            CalBuilder builder = new CalBuilder();
            iCalObj calObj = null;
            try {
                calObj = builder.parse(bis);
            } catch (Exception e) {
                // Any parse failure is rethrown as MailClientException.
                throw new MailClientException(1, 
                        "Unable to parse the Calendar Stream (docid:" + docid + " doctype:" + "calendar" + " more ..:" + e.getMessage() + ")");
            }
            if(calObj != null) {
               String[] tags = null;
               AList alist = new HashtableAList();
               alist.putString("doctype", "calendar");
               alist.putObject("calobj", calObj);           
               // A non-blank docid updates that document and keeps its current tags. A null or
               // blank docid creates a new document with no tags.
               if (docid != null && docid.trim().length() > 0) {
                   tags = getTags(docid);
                   alist.putString("docid", docid);
               }
               if (tags == null) {
                   tags = new String[0];
               }
               return saveDoc(alist, tags);
            }
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Unable to save the calendar object " , e);
            throw e;
        }
        return null;
    }
    
    /**
     * Creates, opens and checks the component managers. openIndexManager needs a normalizer, so
     * only the one-argument constructor gives a factory that can open an index.
     */
    public static class ApplResourceManagerFactory implements ResourceManagerFactory {

        public final FilterTokenListener mNormalizer;

        public ApplResourceManagerFactory() {
            mNormalizer = null;
        }

        public ApplResourceManagerFactory(FilterTokenListener normalizer) {
            mNormalizer = normalizer;
        }

        public long createAddressManager(File dir) {
            return -1L;
        }

        public long createDocumentManager(MasterPageFile pf, int vid) {
            return DocumentManagerImpl.create(pf.mPageFile, vid);
        }

        public void createIndexManager(File dir, int vid) {
            SimpleIndexManager.create(dir, vid);
        }

        public long createSummaryManager(MasterPageFile pf, int vid) {
            return SummaryManagerImpl.create(pf.mPageFile, vid);
        }

        public long createTagManager(File dir, MasterPageFile pf, int vid) {
            return TagManagerImpl.create(dir, pf.mPageFile, vid);
        }

        public AddressManager openAddressManager(File dir) {
            // Reads the static sPrefs last assigned by a DocumentStoreImpl constructor. Both
            // limits default to "0", and a non-numeric preference raises NumberFormatException.
            int senderElapseTime = Integer.parseInt(sPrefs.get("senderAddressInvalidateTimeLapseInMonths", "0"));
            int receiverElapseTime = Integer.parseInt(sPrefs.get("receiverAddressInvalidateTimeLapseInMonths", "0"));
            return AddressManagerImpl.open(dir, senderElapseTime, receiverElapseTime);
        }

        public DocumentManager openDocumentManager(File dir, MasterPageFile pf, TransactionData td, long pid) {
            return DocumentManagerImpl.open(dir, pf.mPageFile, td, pid);
        }

        public IndexManager openIndexManager(File dir, TransactionData td, TagMap tm, SummaryManager sm) {
            X.checkstate(mNormalizer != null);
            // tm must also be a TagIndex, or the cast throws ClassCastException.
            return SimpleIndexManager.open(dir, td, tm, (TagIndex) tm, sm, mNormalizer);
        }

        public SummaryManager openSummaryManager(MasterPageFile pf, long pid) {
            return SummaryManagerImpl.open(pf.mPageFile, pid);
        }

        public TagManager openTagManager(File dir, long pid, MasterPageFile pf) {
            return TagManagerImpl.open(dir, pf.mPageFile, pid);
        }

        public void checkAddressManager(File dir, int vid, ProtocolProgressListener l) {
            AddressManagerImpl.check(dir, vid, l);
        }

        public void checkDocumentManager(File dir, long pid, MasterPageFile pf, ProtocolProgressListener l) {
            DocumentManagerImpl.check(dir, pf.mPageFile, pid, l);
        }

        public void checkIndexManager(File dir, int vid, ProtocolProgressListener l) {
            SimpleIndexManager.check(dir, vid, l);
        }

        public void checkSummaryManager(File dir, long pid, MasterPageFile pf, ProtocolProgressListener l) {
            SummaryManagerImpl.check(dir, pf.mPageFile, pid, l);
        }

        public void checkTagManager(
            File dir,
            long pid,
            int vid,
            MasterPageFile pf,
            ProtocolProgressListener l) throws InterruptedException {
            // TagManagerImpl.check takes vid before the page file and pid, not in this method's
            // parameter order.
            TagManagerImpl.check(dir, vid, pf.mPageFile, pid, l);
        }

    }

    public static class ApplRebuilderFactory implements RebuilderFactory {

        public Rebuilder getAddressManagerRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl) {
            return AddressManagerImpl.getRebuilder(repository, rebuildDir, ppl);
        }

        public Rebuilder getDocumentManagerRebuilder(File repository, File rebuildDir, TagStore tm, ProtocolProgressListener ppl) {
            return DocumentManagerImpl.getRebuilder(repository, rebuildDir, tm, ppl);
        }

        public Rebuilder getIndexManagerRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl) {
            return SimpleIndexManager.getRebuilder(repository, rebuildDir, ppl);
        }

        public Rebuilder getSummaryManagerRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl) {
            return SummaryManagerImpl.getRebuilder(repository, rebuildDir, ppl);
        }

        public Rebuilder getTagManagerRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl) {
            return TagManagerImpl.getRebuilder(repository, rebuildDir, ppl);
        }
   
    }

}
