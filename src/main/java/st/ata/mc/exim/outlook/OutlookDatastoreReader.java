/*
 * Reads an Outlook store through a native MAPI wrapper and turns its accounts, SMTP servers,
 * folder tree, contacts, messages and calendar entries into the reader types of the import
 * framework. Settings come from the input AList given to the constructor, and loadImportTypes
 * clears the per-kind flags named in its ignore list; those flags decide which item types are
 * requested from the store and which documents become items. The wrapper is set up lazily by
 * initialize(), which obtainMessageFolders and the count and size queries call first; getItems
 * does not initialize, so one of those calls must come before it. OutlookMessageIterator pulls
 * documents one at a time with nextDoc, writes each into the shared ISFactoryOutputStream, and
 * wraps the bytes in an Item that is linked to the folder found in the array obtainMessageFolders
 * built. close() passes shutdown on to the wrapper.
 */
package st.ata.mc.exim.outlook;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.io.SXConfig;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.calendar.CalBuilder;
import st.ata.mc.calendar.iCalObj;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.BasicDatastoreReader;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.MBoxWriter;
import st.ata.mc.exim.MessageFolder;
import st.ata.mc.exim.SaveCalImporter;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.SmtpServer;
import st.ata.util.AList;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;
import st.ata.util.HashtableAList;
import st.ata.util.X;

/**
 * Class that implmements the importing of outlook contacts and messages in MBox
 * format
 */
public class OutlookDatastoreReader extends BasicDatastoreReader
{

    /**
     * Caller's settings list; it is read for the destination folder, file path, account entries,
     * import-ignore and the store selection keys.
     */
    private AList mInputList;
    /**
     * One output buffer shared by every item: each writer appends to it and done() takes what was
     * written as an input stream with its size, so items must be finished one at a time.
     */
    private ISFactoryOutputStream mISF;
    private final MapiImplWrapper mMapiImpl;
    private final String mRootDestFolder;
    private final String mPathToPSTfile;
    /**
     * Cutoff in milliseconds, sent as seconds in after-date: 1,500,000 becomes 1500. It stays 0 in
     * the code shown.
     */
    private long mAfterTime;
    /**
     * Folder path of the last document, compared with each document's first ftags entry; the
     * iterator constructor resets it to empty.
     */
    private String mCurFullPath;
    /**
     * Null until initialize() runs; afterwards it holds the request sent to the wrapper, and the
     * folders, messages-count, total-size and message keys are read back from it.
     */
    private AList mOutlookInitInfo;
    /**
     * Per-kind switches; loadImportTypes only ever sets them to false, so mImportCalendar keeps
     * its initial false there.
     */
    private boolean mImportMessages = true;
    private boolean mImportContacts = true;
    private boolean mImportAccounts = true;
    private boolean mImportRules = true;
    private boolean mImportFolders = true;
    private boolean mImportCalendar = false;
    /**
     * Set from the importcal system property when the class loads; when true, calendar items are
     * requested and any document not taken as a contact or message goes down the calendar branch.
     */
    private static boolean IMPORTCAL;

    /* Outlook item types */
    private static final String[] ITEM_TYPES = new String[]
    { "MESSAGES", "CALENDAR", "CONTACTS", "TASKS", "JOURNAL", "NOTES" };

    /**
     * Runs once when the class loads: loadLibrary throws UnsatisfiedLinkError if the native
     * library cannot be found. Boolean.getBoolean is true only when the property equals "true"
     * ignoring case, so importcal=yes leaves calendar import off.
     */
    static
    {
        System.loadLibrary("mcoutlook");
        if (System.getProperty("importcal") == null)
            IMPORTCAL = false;
        else
            IMPORTCAL = Boolean.getBoolean("importcal");
    };

    /**
     * Logs under OutlookImporter's class name, so this reader's messages go to that logger.
     */
    private static final Logger LOGGER = Logger.getLogger(OutlookImporter.class.getName());


    /**
     * Ctor to create an outlook messages and contacts importer object.
     * 
     * @param theInputList The input argument whose type is AList, which
     *            specifies the parameters.
     * @param aMapiImpl The MAPI wrapper used to read the Outlook store.
     * @param notifier The OpNotifier instance used by this importer.
     */
    OutlookDatastoreReader(AList theInputList, MapiImplWrapper aMapiImpl, OpNotifier notifier)
    {
        super(notifier, LOGGER);
        mInputList = theInputList;
        mISF = new ISFactoryOutputStream();
        mMapiImpl = aMapiImpl;
        // Both values are only passed on to the wrapper in initialize.
        mRootDestFolder = mInputList.getString("Root-Folder");
        mPathToPSTfile = mInputList.getString("Mbox-Filename");
        mAfterTime = 0;
        mCurFullPath = "";
        // Must come after mInputList is set, because it reads import-ignore from it.
        loadImportTypes();
    }

    @Override
    public String getDatastoreClient()
    {
        return "ol";
    }

    @Override
    public void obtainAccounts()
    {
        // Accounts are read only when account import is enabled and the "accounts" entry has
        // type code 129. Otherwise no accounts are produced.
        AList[] acc = mImportAccounts && mInputList.getType("accounts") == 129
                ? mInputList.getAListArray("accounts")
                : null;
        // Reset first, so a disabled or missing accounts entry leaves an empty array and not one
        // from an earlier call.
        mAccounts = new Account[0];
        if (acc != null)
        {
            ArrayList al = new ArrayList();
            // Each entry becomes an IMAP account if imap-server has type code 5, else a POP3
            // account if pop-server does; entries with neither are skipped.
            for (int i = 0; i < acc.length; i++)
            {
                AList list = acc[i];
                Account a = new Account();
                if (list.getType("imap-server") == 5)
                {
                    a.type = "imap";
                    a.hostname = list.getString("imap-server");
                    a.port = list.getInt("imap-port");
                    a.isSecure = list.getInt("imap-ssl") != 0;
                    a.username = list.getString("imap-id");
                    a.displayName = list.getString("display-name");
                    a.name = list.getString("name");
                    a.organization = list.getString("organization");
                    a.replyTo = list.getString("reply-to");
                    // A delete value of 0 leaves mail on the server; any other value clears
                    // leaveOnServer.
                    a.leaveOnServer = list.getInt("delete") == 0;
                    a.rememberPassword = list.getInt("remember-password") != 0;
                    a.checkInterval = list.getInt("check-interval");
                    a.checkAtStartup = list.getInt("check-at-startup") != 0;
                    a.specificSmtpServerEnabled = list.getInt("specific-smtp-enabled") != 0;
                    a.specificSmtpServer = list.getString("specific-smtp-server");

                    al.add(a);
                }
                else if (list.getType("pop-server") == 5)
                {
                    a.type = "pop3";
                    a.hostname = list.getString("pop-server");
                    // A port after a colon overrides the default: "pophost:995" gives hostname
                    // "pophost" and port 995, while "pophost" alone gives port 110. A non-numeric
                    // suffix makes parseInt throw NumberFormatException.
                    int sep = a.hostname.indexOf(":");
                    if (sep != -1)
                    {
                        a.port = Integer.parseInt(a.hostname.substring(sep + 1));
                        a.hostname = a.hostname.substring(0, sep);
                    }
                    else
                    {
                        a.port = 110;
                    }

                    a.isSecure = list.getInt("pop-ssl") != 0;
                    a.username = list.getString("pop-id");
                    a.displayName = list.getString("display-name");
                    a.name = list.getString("name");
                    a.organization = list.getString("organization");
                    a.replyTo = list.getString("reply-to");
                    a.leaveOnServer = list.getInt("delete") == 0;
                    a.rememberPassword = list.getInt("remember-password") != 0;
                    a.checkInterval = list.getInt("check-interval");
                    a.checkAtStartup = list.getInt("check-at-startup") != 0;
                    a.specificSmtpServerEnabled = list.getInt("specific-smtp-enabled") != 0;
                    a.specificSmtpServer = list.getString("specific-smtp-server");
                    a.directory = null;
                    al.add(a);
                }
            }
            Account[] a = new Account[al.size()];
            al.toArray(a);
            mAccounts = a;
        }
    }

    @Override
    public void obtainSmtpServers()
    {
        mSmtpServers = new SmtpServer[0];
        AList[] acc = mImportAccounts && mInputList.getType("accounts") == 129
                ? mInputList.getAListArray("accounts")
                : null;
        if (acc != null)
        {
            ArrayList al = new ArrayList();
            for (int i = 0; i < acc.length; i++)
            {
                AList list = acc[i];
                // Uses the same accounts array as obtainAccounts and keeps only the entries whose
                // type is smtp-server.
                if (list.getString("type").equals("smtp-server"))
                {
                    SmtpServer s = new SmtpServer();
                    s.name = list.getString("name");
                    s.port = list.getInt("smtp-port");
                    // No server is marked as the default here.
                    s.isDefault = false;
                    s.isSecure = list.getInt("smtp-ssl") != 0;
                    s.isAuthenticated = list.getInt("smtp-authentication-required") != 0;
                    s.username = list.getString("smtp-user-name");
                    al.add(s);
                }
            }
            SmtpServer[] ss = new SmtpServer[al.size()];
            al.toArray(ss);
            mSmtpServers = ss;
        }
    }

    @Override
    public void obtainMessageFolders() throws DatastoreReader.FatalReaderException
    {
        // Triggers the native store scan on first use; the folder list is read from its results.
        initialize();
        mMessageFolders = new MessageFolder[0];

        // Without a folders entry of type code 129 the folder array stays empty.
        if (mOutlookInitInfo.getType("folders") == 129)
        {
            AList[] folders = mOutlookInitInfo.getAListArray("folders");
            ArrayList mf = new ArrayList();
            for (int i = 0; i < folders.length; i++)
            {
                AList f = folders[i];
                // Folders arrive parents first: each parent index is checked to be below the
                // entry's own, so mf.get(p) finds a folder already built. Example: Inbox with
                // parent -1 at index 0 and Sub with parent 0 at index 1 gives Sub the Inbox object
                // as its parent.
                int p = f.getInt("parent");
                X.check(p < i);
                MessageFolder parent = (p != -1) ? (MessageFolder) mf.get(p) : null;
                String outlookFolderName = f.getString("name");
                String initialLogicalName = f.getString("logical-name");
                // The common type is derived from the Outlook name and the logical name together.
                int commontype = OutlookFolder.outlookFolderNameToCommon(outlookFolderName,
                        initialLogicalName);
                mf.add(new OutlookFolder(parent, outlookFolderName, null, commontype));
            }
            mMessageFolders = new MessageFolder[mf.size()];
            mf.toArray(mMessageFolders);
        }
    }

    @Override
    public int getItemCount(boolean messages, boolean cards, boolean events)
            throws DatastoreReader.FatalReaderException
    {
        // Only the message count is available; when messages is false, -1 is returned even if
        // cards or events are asked for.
        if (messages)
        {
            initialize();
            return mOutlookInitInfo.getInt("messages-count");
        }
        return -1;
    }

    @Override
    public long getItemBytes(boolean messages, boolean cards, boolean events)
            throws DatastoreReader.FatalReaderException
    {
        // One total covers every kind; the int from total-size is widened to long. With no kind
        // asked for, -1 is returned.
        if (messages || cards || events)
        {
            initialize();
            return mOutlookInitInfo.getInt("total-size");
        }
        return -1;
    }

    @Override
    public ClosableIterator getItems(boolean messages, boolean cards, boolean events)
    {
        // Contacts, messages and calendar documents all come from the one OutlookMessageIterator;
        // asking for events alone gives an empty iterator.
        if (messages || cards)
            return new OutlookMessageIterator();
        return new EmptyIterator();
    }

    @Override
    public void close()
    {
        // Calls the wrapper's done(); the iterator reads from the same wrapper, so iteration
        // should be finished before this.
        mMapiImpl.done();
    }

    private boolean isCancelled()
    {
        // Cancellation is signalled by interrupting the iterating thread; isInterrupted reads the
        // flag without clearing it.
        return Thread.currentThread().isInterrupted();
    }

    private Object initialize() throws DatastoreReader.FatalReaderException
    {
        // Runs the native setup at most once. mOutlookInitInfo is assigned before the attempt, so
        // after a failure later calls find it non-null and return without retrying or throwing.
        if (mOutlookInitInfo == null)
        {
            mOutlookInitInfo = new HashtableAList();
            boolean success = initialize(mOutlookInitInfo);

            if (!success)
            {
                String msg = "Failed to initialise Outlook module : "
                        + mOutlookInitInfo.getString("message");
                // Saves the failed request and the wrapper's reply to test-init-failed.csx, then
                // reports a major problem and wraps the notifier's result in the fatal exception.
                new SXConfig().setConfig("test-init-failed.csx", mOutlookInitInfo);
                Object note = mNotifier.notifyMajorProblem(0, "outlook", msg);
                throw new DatastoreReader.FatalReaderException(note);
            }
        }
        return null;
    }


    private boolean importMessages()
    {
        return mImportMessages;
    }

    private boolean importContacts()
    {
        return mImportContacts;
    }

    private boolean importCalendar()
    {
        return mImportCalendar;
    }

    /**
     * Iterator that reads one item ahead into mNextResult, so hasNext is only a null test and each
     * next() reads the following document.
     */
    private class OutlookMessageIterator implements ClosableIterator
    {
        private Object mNextResult;
        private MessageFolder mCurFolder;

        public OutlookMessageIterator()
        {
            // The first document is read before mCurFolder and mCurFullPath are reset, so after
            // the reset the second document's folder is looked up again.
            mNextResult = internalNext();
            mCurFolder = null;
            mCurFullPath = "";
        }


        /*
         * This method reads the next doc from the outlook store and converts
         * it into a contact, message or calendar item
         */
        private Object internalNext()
        {
            AList list = new HashtableAList();
            Object result = null;
            // nextDoc returns -1 when the store has no more documents. Documents that give no
            // item are skipped; a null result ends the iteration.
            int val = mMapiImpl.nextDoc(list);
            while (val != -1)
            {
                try
                {
                    // Categories is optional; without it the item gets an empty array.
                    String[] categories = new String[0];

                    if (list.getObject("Categories") != null)
                        categories = list.getStringArray("Categories");

                    // The folder path is the first ftags entry. setCurFolder is called only when
                    // the path changes, so a run of items from one folder reuses mCurFolder.
                    // Without folder import no folders were obtained, and messages get none.
                    if (importMessages() && mImportFolders && list.getType("ftags") != 0)
                    {
                        String[] folderName = list.getStringArray("ftags");

                        if (!mCurFullPath.equals(folderName[0]))
                            mCurFullPath = setCurFolder(folderName[0], mCurFullPath);
                    }
                    // ItemType indexes ITEM_TYPES; a value outside 0 to 5 throws
                    // ArrayIndexOutOfBoundsException, which the IOException handler below does not
                    // catch.
                    if (importContacts()
                            && ITEM_TYPES[list.getInt("ItemType")].equals("CONTACTS"))
                    {
                        // Contacts are placed in no folder and carry no tags.
                        Contact contact = buildContact(list);
                        // writeDoc appends the contact to the shared buffer, and done() takes
                        // exactly those bytes with their count.
                        SaveContactImporter.writeDoc(mISF, contact);
                        ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
                        result = new Item(
                                "contact",
                                data.in,
                                data.size,
                                new MessageFolder[]
                                {}, categories, new String[]
                                {});

                    }
                    else if (importMessages()
                            && ITEM_TYPES[list.getInt("ItemType")].equals("MESSAGES"))
                    {
                        MBoxWriter writer = new MBoxWriter(mISF);
                        // The size the store reports is kept beside the byte count actually
                        // written.
                        int reportSize = list.getInt("size");

                        writer.writeDoc(list, false, 1);

                        // Tags come from the document's tags entry, while folder placement uses
                        // the ftags lookup above.
                        String[] tags = list.getStringArray("tags");
                        ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
                        // mCurFolder is null when folder import is off or no folder matched the
                        // path.
                        result = new Item("message/rfc822", data.in, data.size, new MessageFolder[]
                                { mCurFolder }
                                , categories, tags, reportSize);
                    }
                    else if ((importCalendar()
                            && ITEM_TYPES[list.getInt("ItemType")].equals("CALENDAR")) ||
                            (IMPORTCAL)) {
                        // With IMPORTCAL set, this branch also takes every document that the two
                        // branches above did not, whatever its ItemType.
                        iCalObj calObj = getCalObj(list);
                        // If the iCal string fails to parse, nothing is written and no Item is
                        // built, so the document is skipped.
                        if(calObj != null) {
                            SaveCalImporter.writeDoc(mISF, calObj);
                        ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
                        result = new Item("calendar", data.in, data.size, new MessageFolder[]
                                { mCurFolder }
                                , categories, new String[]
                                {});
                        }
                    }
                }
                catch (IOException e)
                {

                    // The document is skipped after this report and reading goes on with the next
                    // one.
                    mNotifier.notifyMinorProblem(
                            1,
                            "outlook/messages",
                            "Error processing message",
                            e);

                    // Drops what the failed item left in the stream, so the next item starts clean.
                    try
                    {
                        mISF.done().in.close();
                    }
                    catch (IOException e2)
                    {
                    }
                }

                // Only a built item ends the loop; documents of kinds not being imported fall
                // through and the next one is read.
                if (result != null)
                {

                    return result;
                }
                // A fresh list for each document, so keys from the previous one cannot carry over.
                list = new HashtableAList();
                val = mMapiImpl.nextDoc(list);
            }

            // Reached when nextDoc returns -1, which makes hasNext false from then on.
            return null;
        }


        /**
         * Finds the MessageFolder whose chain of parent names spells the given Outlook path. The
         * caller must store the result itself.
         */
        private String setCurFolder(String name, String curFullPath)
        {
            MessageFolder parentFolder;
            String fullName;

            // mMessageFolders must already be filled by obtainMessageFolders; the assert checks
            // this only when assertions are enabled.
            assert mMessageFolders != null;

            // The search runs when no folder is cached or the requested path differs from
            // curFullPath; otherwise curFullPath is returned unchanged.
            if (mCurFolder == null || !name.equals(curFullPath))
            {
                mCurFolder = null;
                // The leading slash lets a top-level name match as a suffix: "Inbox" becomes
                // "/Inbox", and endsWith("/Inbox") holds.
                name = "/" + name;
                // The loop stops at the first folder whose whole chain matches.
                for (int i = 0; mCurFolder == null && i < mMessageFolders.length; i++)
                {
                    if (name.endsWith("/" + mMessageFolders[i].name)
                            || name.equals(mMessageFolders[i].name))
                    {
                        fullName = mMessageFolders[i].name;
                        parentFolder = mMessageFolders[i].parent;
                        // Walks up the parents, prepending each name while the joined path is
                        // still a suffix of name. For the chain B under A, fullName goes from "B"
                        // to "A/B", each step checked as a suffix before moving up.
                        do
                        {
                            if (parentFolder != null)
                            {
                                fullName = parentFolder.name + "/" + fullName;
                                if (name.endsWith("/" + fullName) || name.equals(fullName))
                                    parentFolder = parentFolder.parent;
                                else
                                    break;
                            }
                            else
                            {
                                // At the root only an exact match selects the folder and becomes
                                // the returned path; a mismatch at any level drops this candidate
                                // and the outer loop moves on.
                                if (fullName.equals(name))
                                {
                                    mCurFolder = mMessageFolders[i];
                                    curFullPath = fullName;
                                }
                                break;
                            }
                        }
                        while (mCurFolder == null);
                    }
                }
            }
            // With no match mCurFolder stays null and the old path is returned.
            return curFullPath;
        }

        public void close()
        {
            // do nothing
        }

        public boolean hasNext()
        {
            return mNextResult != null;
        }

        /**
         * Synchronized so two callers cannot take the same read-ahead item. When the thread is
         * interrupted it calls cancelled() and returns null without advancing, so hasNext stays
         * true.
         */
        public synchronized Object next()
        {
            if (!hasNext())
                throw new NoSuchElementException();

            if (!isCancelled())
            {
                Object result = mNextResult;
                // Cleared before reading ahead, so if internalNext throws, hasNext becomes false
                // and the same item is not handed out again.
                mNextResult = null;
                // Reading ahead here means a runtime exception from the following document comes
                // out of this call.
                mNextResult = internalNext();
                return result;
            }

            cancelled();
            return null;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * This method builds Contct object from a AList and gives Contact
         * Object
         * 
         * @return Contact
         * @param list The AList object in which contact information can be
         *            fetched and Contact object can be built.
         * 
         */
        private Contact buildContact(AList list)
        {
            Map m;
            ContactBuilder builder = new ContactBuilder();

            // Only IPM.Contact and IPM.DistList fill the builder; any other class gives a contact
            // with none of these values set.
            if (list.getString("MessageClass").equals("IPM.Contact"))
            {
                builder.setVal("X-BLOOMBA-CONTACTTYPE", null, null, new String[]
                { "CARD" });
                // Empty name parts become null, so only the parts present reach setName.
                builder.setName(
                        list.getString("LastName").equals("") ? null : list.getString("LastName"),
                        list.getString("FirstName").equals("") ? null : list.getString("FirstName"),
                        list.getString("MiddleName").equals("") ? null : list.getString("MiddleName"),
                        list.getString("Title").equals("") ? null : list.getString("Title"),
                        list.getString("Suffix").equals("") ? null : list.getString("Suffix"));
                builder.setVal("FN", new String[]
                {}, null, new String[]
                { list.getString("FullName") });
                builder.setVal("NICKNAME", null, null, new String[]
                { list.getString("NickName") });

                // Street lines go through ContactBuilder.normalize; the other address parts are
                // passed as null when empty.
                String streetAddress = list.getString("HomeAddressStreet").equals("") ? null
                        : list.getString("HomeAddressStreet");

                builder.setAddress(
                        new String[]
                        { "HOME", "QUOTED-PRINTABLE" },
                        (list.getString("HomeAddressPostOfficeBox").equals("") ? null
                                : list.getString("HomeAddressPostOfficeBox")),
                        null,
                        ContactBuilder.normalize(streetAddress),
                        (list.getString("HomeAddressCity").equals("") ? null
                                : list.getString("HomeAddressCity")),
                        (list.getString("HomeAddressState").equals("") ? null
                                : list.getString("HomeAddressState")),
                        (list.getString("HomeAddressPostalCode").equals("") ? null
                                : list.getString("HomeAddressPostalCode")),
                        (list.getString("HomeAddressCountry").equals("") ? null
                                : list.getString("HomeAddressCountry")));
                streetAddress = list.getString("BusinessAddressStreet").equals("") ? null
                        : list.getString("BusinessAddressStreet");

                builder.setAddress(
                        new String[]
                        { "WORK", "QUOTED-PRINTABLE" },
                        (list.getString("BusinessAddressPostOfficeBox").equals("") ? null
                                : list.getString("BusinessAddressPostOfficeBox")),
                        null,
                        ContactBuilder.normalize(streetAddress),
                        (list.getString("BusinessAddressCity").equals("") ? null
                                : list.getString("BusinessAddressCity")),
                        (list.getString("BusinessAddressState").equals("") ? null
                                : list.getString("BusinessAddressState")),
                        (list.getString("BusinessAddressPostalCode").equals("") ? null
                                : list.getString("BusinessAddressPostalCode")),
                        (list.getString("BusinessAddressCountry").equals("") ? null
                                : list.getString("BusinessAddressCountry")));
                // Both business numbers go as one TEL value list; here, unlike the name fields,
                // empty strings are passed as they are.
                builder.setVal(
                        "TEL",
                        new String[]
                        { "WORK" },
                        null,
                        new String[]
                        { list.getString("BusinessTelephoneNumber"),
                                list.getString("Business2TelephoneNumber") });
                builder.setVal(
                        "TEL",
                        new String[]
                        { "HOME" },
                        null,
                        new String[]
                        { list.getString("HomeTelephoneNumber"), list.getString("Home2TelephoneNumber") });
                builder.setVal(
                        "TEL",
                        new String[]
                        { "WORK", "FAX" },
                        null,
                        new String[]
                        { list.getString("BusinessFaxNumber") });
                builder.setVal(
                        "TEL",
                        new String[]
                        { "HOME", "FAX" },
                        null,
                        new String[]
                        { list.getString("HomeFaxNumber") });
                builder.setVal(
                        "TEL",
                        new String[]
                        { "PAGER" },
                        null,
                        new String[]
                        { list.getString("PagerNumber") });
                builder.setVal(
                        "TEL",
                        new String[]
                        { "CELL" },
                        null,
                        new String[]
                        { list.getString("MobileTelephoneNumber") });

                // One map object is reused for the remaining TEL entries: TYPE stays
                // X-BLOOMBA-OTHER and only the comment is replaced before each call.
                m = new HashMap();
                m.put("TYPE", "X-BLOOMBA-OTHER");
                m.put("X-BLOOMBA-COMMENT", "Car Telephone Number");
                builder.setVal("TEL", null, m, new String[]
                { list.getString("CarTelephoneNumber") });
                m.put("X-BLOOMBA-COMMENT", "Other Telephone Number");
                builder.setVal("TEL", null, m, new String[]
                { list.getString("OtherTelephoneNumber") });
                m.put("X-BLOOMBA-COMMENT", "Radio Telephone Number");
                builder.setVal("TEL", null, m, new String[]
                { list.getString("RadioTelephoneNumber") });
                m.put("X-BLOOMBA-COMMENT", "TTY/TDD Telephone Number");
                builder.setVal("TEL", null, m, new String[]
                { list.getString("TTYTDDTelephoneNumber") });
                m.put("X-BLOOMBA-COMMENT", "Assistant Telephone Number");
                builder.setVal("TEL", null, m, new String[]
                { list.getString("AssistantTelephoneNumber") });
                m.put("X-BLOOMBA-COMMENT", "Callback Telephone Number");
                builder.setVal("TEL", null, m, new String[]
                { list.getString("CallbackTelephoneNumber") });
                m.put("X-BLOOMBA-COMMENT", "Company main Telephone Number");
                builder.setVal("TEL", null, m, new String[]
                { list.getString("CompanyMainTelephoneNumber") });
                m.put("X-BLOOMBA-COMMENT", "Primary Telephone Number");
                builder.setVal("TEL", null, m, new String[]
                { list.getString("PrimaryTelephoneNumber") });
                m.put("X-BLOOMBA-COMMENT", "Telex Number");
                builder.setVal("TEL", null, m, new String[]
                { list.getString("TelexNumber") });
                m.put("X-BLOOMBA-COMMENT", "ISDN Number");
                builder.setVal("TEL", null, m, new String[]
                { list.getString("ISDNNumber") });
                m.put("X-BLOOMBA-COMMENT", "Other Fax Number");
                builder.setVal("TEL", null, m, new String[]
                { list.getString("OtherFaxNumber") });
                builder.setVal("TITLE", new String[]
                {}, null, new String[]
                { list.getString("JobTitle") });
                String company = list.getString("CompanyName").trim();
                company = (company == null) ? "" : company;
                String dept = list.getString("Department").trim();
                dept = (dept == null) ? "" : dept;
                // ORG gets the company and the department as two components.
                builder.setVal("ORG", new String[]
                {}, null, new String[]
                { company, dept });

                // Birthday is split on spaces and its second token is the date: "Mon 03/14/1980"
                // gives "03/14/1980", reordered below to "1980-03-14". A single-token value leaves
                // the date empty, and BDAY then becomes "--".
                StringTokenizer tokens = new StringTokenizer(list.getString("Birthday"), " ");
                if (tokens.hasMoreTokens())
                {
                    String bDayDate = tokens.hasMoreTokens() ? tokens.nextToken() : "";
                    bDayDate = tokens.hasMoreTokens() ? tokens.nextToken() : "";
                    // A date equal to 01/01/4501 is skipped and no BDAY is written.
                    if (!bDayDate.equals("01/01/4501"))
                    {
                        tokens = new StringTokenizer(bDayDate, "/");
                        String month = tokens.hasMoreTokens() ? tokens.nextToken() : "";
                        String date = tokens.hasMoreTokens() ? tokens.nextToken() : "";
                        String year = tokens.hasMoreTokens() ? tokens.nextToken() : "";
                        String bday = year + "-" + month + "-" + date;
                        builder.setVal("BDAY", new String[]
                        {}, null, new String[]
                        { bday.trim() });
                    }

                }

                String pemail = list.getString("Email1Address").trim();
                String semail = list.getString("Email2Address").trim();
                String temail = list.getString("Email3Address").trim();
                // The first non-empty address becomes PREF: ("", B, C) gives PREF B, an empty
                // second and C third; ("", "", C) gives PREF C; all empty leaves PREF as "".
                if (pemail.equals(""))
                {
                    // set the pemail to first non-empty email
                    if (!semail.equals(""))
                    {
                        pemail = semail;
                        semail = ""; // set the semail to empty
                    }
                    else
                    {
                        pemail = temail;
                        temail = "";
                    }
                }

                builder.setVal("EMAIL", new String[]
                { "PREF" }, null, new String[]
                { pemail });
                builder.setVal("EMAIL", new String[]
                {}, null, new String[]
                { semail });
                builder.setVal("EMAIL", new String[]
                {}, null, new String[]
                { temail });

                // Personal and business web pages go into one X-BLOOMBA-WEB value list.
                String url1 = list.getString("PersonalHomePage");
                String url2 = list.getString("WebPage");
                builder.setVal("X-BLOOMBA-WEB", new String[]
                {}, null, new String[]
                { url1, url2 });
                // NickName is written twice, as NICKNAME above and under X-BLOOMBA-NICKNAME.
                builder.setVal("X-BLOOMBA-NICKNAME", new String[]
                {}, null, new String[]
                { list.getString("NickName") });
                builder.setVal(
                        "NOTE",
                        new String[]
                        { "QUOTED-PRINTABLE" },
                        null,
                        new String[]
                        { ContactBuilder.normalize(list.getString("Note")) });
            }
            else if (list.getString("MessageClass").equals("IPM.DistList"))
            {
                // Distribution lists use ListName as their nickname and MemberEmailAddresses as
                // the member list.
                builder.setVal("X-BLOOMBA-CONTACTTYPE", null, null, new String[]
                { "LIST" });
                builder.setVal("NICKNAME", null, null, new String[]
                { list.getString("ListName") });
                builder.setVal(
                        "NOTE",
                        new String[]
                        { "QUOTED-PRINTABLE" },
                        null,
                        new String[]
                        { ContactBuilder.normalize(list.getString("ListDescription")) });
                builder.setVal("X-BLOOMBA-DL", null, null,
                        list.getStringArray("MemberEmailAddresses"));
            }

            return builder.getContact();
        }

        /**
         * This method parses the iCal string of an AList object
         * into a calendar object
         * @return iCalObj, or null if the stream could not be parsed
         * @param list The AList object in which iCal information can be fetched.
         */
        private iCalObj getCalObj(AList list)
        {
            String icalendar;
            
            CalBuilder cb;
            iCalObj ical;
            
            String[] categories = new String[0];
            if(list.getObject("Categories") != null)
                categories = list.getStringArray("Categories");

            // getBytes uses the platform default charset, and CalBuilder parses those bytes.
            icalendar = list.getString("iCalString");
            final ByteArrayInputStream bis = new ByteArrayInputStream(icalendar.getBytes());
            cb = new CalBuilder();
            ical = null;
            try
            {
                ical = cb.parse(bis); 
                return ical;
            }
            catch (IOException e) {
                // A parse failure is reported as major with code 1 but does not stop the import;
                // the null returned makes the caller skip the document.
                mNotifier.notifyMajorProblem(
                        1,
                        "outlook/calendar",
                        "Unable to parse the Calendar stream",
                        e);
            }
            return null;
        }
    }
    
    /**
     * Maps a kind name to its index in ITEM_TYPES, the numeric type used with the wrapper:
     * MESSAGES 0, CALENDAR 1, CONTACTS 2. An unknown name gives -1.
     */
    private static int getItemType(String type)
    {
        for (int i = 0; i < ITEM_TYPES.length; i++)
        {
            if (ITEM_TYPES[i].equals(type))
                return i;
        }

        return -1;
    }


    private boolean initialize(AList initInfo)
    {
        LOGGER.info("Initializing Outlook module...");
        // Destination, file path and cutoff go to the wrapper with the request.
        initInfo.putString("Root-Folder", mRootDestFolder);
        initInfo.putString("Mbox-Filename", mPathToPSTfile);
        initInfo.putInt("after-date", (int) (mAfterTime / 1000));

        // default is copied as it is; only when it is not 1 is a specific store chosen, by the
        // root-folder path when present, else by entryid and storeid.
        boolean isDefault = mInputList.getInt("default") == 1;

        initInfo.putInt("default", mInputList.getInt("default"));

        if (!isDefault)
        {
            if (mInputList.getType("root-folder") != 0)
            {
                initInfo.putStringArray("root-folder",
                        mInputList.getStringArray("root-folder"));
            }
            else
            {
                initInfo.putString("entryid", mInputList.getString("entryid"));
                initInfo.putString("storeid", mInputList.getString("storeid"));
            }
        }

        // Types are added in a fixed order: contacts, messages, then calendar. With contacts and
        // messages on, ImportTypes is {2, 0}.
        ArrayList types = new ArrayList();
        if (importContacts())
            types.add(new Integer(getItemType("CONTACTS")));
        if (importMessages())
            types.add(new Integer(getItemType("MESSAGES")));
        if(importCalendar() || IMPORTCAL)
            types.add(new Integer(getItemType("CALENDAR")));

        int[] importTypes = new int[types.size()];

        for (int i = 0; i < importTypes.length; i++)
            importTypes[i] = ((Integer) types.get(i)).intValue();

        initInfo.putIntArray("ImportTypes", importTypes);

        initInfo.putInt("NewVersion", 1);
        mNotifier.notifyMajorStep("Scanning outlook store....");

        // mNotifier is cast to ProtocolProgressListener, so a notifier that does not implement it
        // throws ClassCastException here. Only a -1 result counts as failure.
        if (mMapiImpl.init(initInfo, (ProtocolProgressListener)mNotifier, LOGGER) == -1)
            return false;
        return true;
    }

    /**
     * Reads import-ignore when it has type code 133 and turns off each kind it names; any other
     * type code is passed to X.check as the test type == 0.
     */
    void loadImportTypes()
    {
        int type = mInputList.getType("import-ignore");

        if (type == 133)
        {
            String[] importIgnore = mInputList.getStringArray("import-ignore");

            for (int i = 0; i < importIgnore.length; i++)
            {
                X.check(importIgnore[i] != null);
                if (importIgnore[i].equals("accounts"))
                {
                    LOGGER.info("User specified no account import");
                    mImportAccounts = false;
                }
                else if (importIgnore[i].equals("folders"))
                {
                    LOGGER.info("User specified no folder import");
                    mImportFolders = false;
                }
                else if (importIgnore[i].equals("messages"))
                {
                    LOGGER.info("User specified no message import");
                    mImportMessages = false;
                }
                else if (importIgnore[i].equals("contacts"))
                {
                    LOGGER.info("User specified no contacts to import");
                    mImportContacts = false;
                }
                else if (importIgnore[i].equals("calendar"))
                {
                    LOGGER.info("User specified no calendar to import");
                    mImportCalendar = false;
                }
                else
                {
                    // The last branch logs the rules message first and then tests the name with
                    // X.check, so every name other than the five above ends up here.
                    LOGGER.info("User specified no rule import");
                    X.check(importIgnore[i].equals("rules"));
                    mImportRules = false;
                }
            }
        }
        else
            X.check(
                    type == 0,
                    type + "");
    }

    /*
     * Invoked when the iteration is cancelled; currently does nothing.
     */
    private void cancelled()
    {
        
    }
}
