/*
 * Imports an Outlook store through a native MAPI wrapper: accounts, folders, contacts, messages
 * and calendar entries. run sends any accounts first, then, if any item kind is requested,
 * initialize fills an AList and opens the store, and runImport pulls items with nextDoc until it
 * returns -1 or the import is cancelled. Each item is written to the shared output stream:
 * messages in mbox form, contacts as contact documents and calendar entries as parsed iCal
 * objects. An AList of tags is also queued for the consumer. Folder and category names go to the
 * listener's interact for confirmation, and confirmed categories are cached for the rest of the
 * run. run then closes the consumer, waits for it and reports done, failed or cancelled, and
 * always releases the MAPI session.
 */
package st.ata.mc.exim.outlook;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.calendar.CalBuilder;
import st.ata.mc.calendar.iCalObj;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.Importer;
import st.ata.mc.exim.ImporterBase;
import st.ata.mc.exim.MBoxWriter;
import st.ata.mc.exim.SaveCalImporter;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class OutlookImporter extends ImporterBase implements Importer {

    /**
     * When set, the calendar type is added to ImportTypes, and runImport takes its calendar branch
     * for every item that the contact and message branches did not take, whatever its ItemType.
     */
    private static boolean IMPORTCAL;
    static {
	// Runs once when the class is initialised, before any importer exists; if the native library
	// cannot be found, class initialisation fails with UnsatisfiedLinkError.
	System.loadLibrary("mcoutlook");
	// Boolean.getBoolean reads the system property and is true only when its value equals "true"
	// ignoring case, so -Dimportcal=yes gives false.
	if(System.getProperty("importcal") == null) IMPORTCAL=false;
		else 
        	IMPORTCAL = Boolean.getBoolean("importcal");
    }

    private static final Logger LOGGER = Logger.getLogger(OutlookImporter.class.getName());

    /** reference to thread running the importer */
    private volatile Thread mThread;

    /**
     * Serves for progress reports, for interact round trips (accounts, folders, categories) and
     * for the final done, failed or cancelled report.
     */
    private final ProtocolProgressListener mPPL;

    /**
     * Native session: init must succeed before nextDoc is called, cancel may be called from
     * another thread, and done is called in run's finally block.
     */
    private final MapiImplWrapper mapiImpl;

    /**
     * Names as confirmed by the user, searched case-insensitively in createCategory.
     */
    private final Vector mAddedCategories;//list of added categories

    /**
     * Keys are the cleaned category names in lower case; values are the names returned after the
     * user confirmed them.
     */
    private final Map mConfirmedCategories = new HashMap();//category names as found, mapped to confirmed names

    /**
     * One stream shared by MBoxWriter, SaveContactImporter and SaveCalImporter, so all documents
     * land in it in the order MAPI returns the items.
     */
    private final OutputStream mOut;

    /** < Mailbox writer */
    private final MBoxWriter mBoxWriter;

    /** < internal item types */
    private static final String[] ITEM_TYPES = {"MESSAGES", "CALENDAR", "CONTACTS", "TASKS", "JOURNAL", "NOTES"};

    /** < list of arguments */
    private final AList mInfo; //parameters supplied to importer initialization routine

    /**
     * Value of "Root-Folder"; the value "<top>" makes runImportFolders drop the "/Personal
     * Folders" level.
     */
    private final String mRootFolder; /** the root folder to import **/
    /**
     * Read from "outlook-root" in runImport before runImportFolders uses it; it stays null until
     * then.
     */
    private String mOutlookRoot; /** actual root folder in the pst file **/	

    private final String mPST;

    /**
     * Stays null unless the "accounts" entry has type code 129; runImportAccounts then passes each
     * entry to interact.
     */
    private final AList[] mAccounts; //array of Scan Info

    /** the time after which messages must be imported */
    private long mAfterTime;

    // pattern of a valid category name
    private static final String REGEX = "[^<>&*:\"\\s-][^:\"&*\\s]*";

    /**
     * One disallowed character followed by any run of ':', '"', '&', '*' or whitespace; each such
     * match becomes a single "_".
     */
    private static final String REPLACE_REGEX = "[<>&*:\"\\s-][:\"&*\\s]*";

    /**
     * Matches underscores at the start or end, which are removed.
     */
    private static final String PRUNE_UNDERSCORE_REGEX = "(^_+)|(_+$)";

    /**
     * Collapses each run of underscores to one.
     */
    private static final String REPLACE_MULTI_UNDERSCORE = "[_]+";

    /**
     * Constructs a new Outlook importer
     * 
     * @param info: the parameters for import
     */
    OutlookImporter(AList info, ProtocolProgressListener progressListener) {

        super(info);

        this.mInfo = info;
        this.mPPL = progressListener;
        // Each importer owns its own native wrapper.
        this.mapiImpl = new MapiImplWrapper();
        this.mAddedCategories = new Vector();
        try {

            // Comes from ImporterBase; an IOException here or from the MBoxWriter below makes the
            // constructor throw MailClientException with code 0.
            this.mOut = getOutputStream();


            this.mBoxWriter = new MBoxWriter(mOut);


            this.mRootFolder = mInfo.getString("Root-Folder");
            this.mPST = mInfo.getString("Mbox-Filename");

            // 129 is the type code the accounts array must carry; any other type means no accounts
            // are imported.
            this.mAccounts = (mInfo.getType("accounts") == 129 ? mInfo.getAListArray("accounts") : null);

            // Nothing in this class changes the value afterwards, so initialize always sends an
            // after-date of 0.
            this.mAfterTime = 0L;


        } catch (IOException e) {

            throw new MailClientException(0, e);
        }
    }

    /** get Parameters */
    public AList[] getParameters() {
        // No parameters are offered; callers get null, not an empty array.
        return null;
    }

    /** cancels the importer */
    @Override
    public void cancel() {
        LOGGER.info("Outlook import canceled");
        super.cancel();

        // After the base cancel, the native scan is told to stop and the importer thread is
        // interrupted, so that calls declared to throw InterruptedException can end early. mThread
        // is null if run has not started yet.
        mapiImpl.cancel();
        if (mThread != null)
            mThread.interrupt();
    }

    public void run() {
        // Recorded so cancel can interrupt this thread; the field is volatile because cancel runs
        // on a different thread.
        mThread = Thread.currentThread();

        try {

            // Accounts go through interact before the store is opened, and they do not depend on
            // which item kinds are selected.
            if (importAccounts()) {
                runImportAccounts();
            }

            // The Outlook store is opened only when at least one item kind is requested.
            if (importContacts() || importMessages() || importCalendar() || IMPORTCAL) {
                final AList initInfo = new HashtableAList();

                // On failure, initialize has already closed the consumer and reported failed, so
                // run only returns; the finally block still calls mapiImpl.done.
                if (!initialize(initInfo)) {
                    LOGGER.log(Level.WARNING, "Failed to initialise Outlook module");
                    return;
                }
                if (isCancelled()) {
                    // Cancel during the store scan: the consumer is closed with true and the user
                    // interface is notified before returning.
                    close(isCancelled()); // close the consumer thread
                    mPPL.cancelled(); // notify the user interface

                    return;
                }
                // initInfo now holds what the native init filled in (folders, counts,
                // outlook-root), which runImport reads.
                runImport(initInfo);

            }

            // The flag passed tells close whether the run was cancelled.
            close(isCancelled()); // done with import, close the thread
            // wait until the consumer finishes
            if (waitUntilDone() == false) {
                mPPL.failed("Consumer did not consume all messages");
            }

            else if (!isCancelled()) {
                // notify the user interface that importing is done
                mPPL.done();
            }

            // if importer was cancelled use cancelled() protocol
            if (isCancelled()) {
                // Checked apart from the branches above, so a cancelled run whose consumer also
                // fell short reports both failed and cancelled.
                mPPL.cancelled();
            }

        } catch (InterruptedException ie) {
            // importer thread was cancelled
            mPPL.cancelled();
        } catch (Throwable t) {
            // Any other error, including FileWriteException from runImport, is logged and reported
            // as fatal.
            LOGGER.log(Level.SEVERE, "Importer crashed", t);
            // notify the user that importer crashed
            mPPL.reportFatalError(t);

        } finally {
            // Releases the native session on every exit path, including the early returns above.
            mapiImpl.done();
        }
    }// end run

    /*
     * prepare the outlook connection, scan the store and seek to the "after" time
     */
    private boolean initialize(AList initInfo) {
        LOGGER.info("Initializing Outlook module...");

        // /////////////////////
        // prepare the list(initInfo) for passing to native import
        // /////////////////////
        initInfo.putString("Root-Folder", mRootFolder);
        // Root folder and mailbox file are passed under the same keys the importer received them
        // under.
        initInfo.putString("Mbox-Filename", mPST);

        // Milliseconds become whole seconds in an int, e.g. 1,500,000 ms becomes 1500.
        initInfo.putInt("after-date", (int) (mAfterTime / 1000));

        // Only a value of 1 counts as the default store; any other value makes entryid and storeid
        // be forwarded to choose the store.
        boolean isDefault = (mInfo.getInt("default") == 1) ? true : false;
        initInfo.putInt("default", mInfo.getInt("default"));

        if (!isDefault) {
            initInfo.putString("entryid", mInfo.getString("entryid"));
            initInfo.putString("storeid", mInfo.getString("storeid"));
        }

        // Types are added in the order contacts, messages, calendar as indexes into ITEM_TYPES, so
        // selecting all three gives [2, 0, 1].
        ArrayList types = new ArrayList();
        if (importContacts()) {
            types.add(new Integer(getItemType("CONTACTS")));
        }
        if (importMessages()) {
            types.add(new Integer(getItemType("MESSAGES")));
        }
        if (importCalendar() || IMPORTCAL) {
            types.add(new Integer(getItemType("CALENDAR")));
        }
        int[] importTypes = new int[types.size()];
        for (int i = 0; i < importTypes.length; i++) {
            importTypes[i] = ((Integer) types.get(i)).intValue();
        }
        initInfo.putIntArray("ImportTypes", importTypes);

        mPPL.reportMajorStep("Scanning outlook store....");

        // A result of -1 means failure, and the native side puts the reason under "message"; the
        // consumer is closed before failed is reported.
        if (mapiImpl.init(initInfo, mPPL, LOGGER) == -1) {
            close(true);
            mPPL.failed(initInfo.getString("message"));
            return false;
        }
        return true;

    }

    /* utility function to get the index to the item types array */
    private static int getItemType(String type) {
        // Linear search over ITEM_TYPES; it returns -1 for an unknown name, which the callers here
        // never pass.
        for (int i = 0; i < ITEM_TYPES.length; i++) {
            if (ITEM_TYPES[i].equals(type)) {
                return i;
            }
        }
        return -1;
    }

    /* builds a contact card or a distribution list from an item returned by MAPI */
    private Contact buildContact(AList list) {
        ContactBuilder builder = new ContactBuilder();

        // Cards and distribution lists are told apart by MessageClass; any other class yields the
        // contact of an empty builder.
        if (list.getString("MessageClass").equals("IPM.Contact")) {
            // Name and address parts are turned from "" into null before they reach the builder;
            // the other fields are passed as they come.
            builder.setVal("X-BLOOMBA-CONTACTTYPE", null, null, new String[] { "CARD" });

            // name
            builder.setName(list.getString("LastName").equals("") ? null : list.getString("LastName"),
                    list.getString("FirstName").equals("") ? null : list.getString("FirstName"),
                    list.getString("MiddleName").equals("") ? null : list.getString("MiddleName"),
                    list.getString("Title").equals("") ? null : list.getString("Title"),
                    list.getString("Suffix").equals("") ? null : list.getString("Suffix"));
            // An empty parameter array is passed here, where the builder calls above get null.
            builder.setVal("FN", new String[0], null, new String[] { list.getString("FullName") });
            builder.setVal("NICKNAME", null, null, new String[] { list.getString("NickName") });

            // home address
            String streetAddress = list.getString("HomeAddressStreet").equals("") ? null : list.getString("HomeAddressStreet");
            // Both addresses carry the QUOTED-PRINTABLE parameter; only the street goes through
            // ContactBuilder.normalize.
            builder.setAddress(new String[] { "HOME", "QUOTED-PRINTABLE" },
                    list.getString("HomeAddressPostOfficeBox").equals("") ? null : list.getString("HomeAddressPostOfficeBox"),
                    null,
                    ContactBuilder.normalize(streetAddress),
                    list.getString("HomeAddressCity").equals("") ? null : list.getString("HomeAddressCity"),
                    list.getString("HomeAddressState").equals("") ? null : list.getString("HomeAddressState"),
                    list.getString("HomeAddressPostalCode").equals("") ? null : list.getString("HomeAddressPostalCode"),
                    list.getString("HomeAddressCountry").equals("") ? null : list.getString("HomeAddressCountry"));

            // business address
            streetAddress = list.getString("BusinessAddressStreet").equals("") ? null : list.getString("BusinessAddressStreet");
            builder.setAddress(new String[] { "WORK", "QUOTED-PRINTABLE" },
                    list.getString("BusinessAddressPostOfficeBox").equals("") ? null : list.getString("BusinessAddressPostOfficeBox"),
                    null,
                    ContactBuilder.normalize(streetAddress),
                    list.getString("BusinessAddressCity").equals("") ? null : list.getString("BusinessAddressCity"),
                    list.getString("BusinessAddressState").equals("") ? null : list.getString("BusinessAddressState"),
                    list.getString("BusinessAddressPostalCode").equals("") ? null : list.getString("BusinessAddressPostalCode"),
                    list.getString("BusinessAddressCountry").equals("") ? null : list.getString("BusinessAddressCountry"));

            // telephone numbers
            builder.setVal("TEL", new String[] { "WORK" }, null,
                    new String[] { list.getString("BusinessTelephoneNumber"), list.getString("Business2TelephoneNumber") });
            // Both home numbers go into one TEL value, as the two business numbers did above.
            builder.setVal("TEL", new String[] { "HOME" }, null,
                    new String[] { list.getString("HomeTelephoneNumber"), list.getString("Home2TelephoneNumber") });
            builder.setVal("TEL", new String[] { "WORK", "FAX" }, null, new String[] { list.getString("BusinessFaxNumber") });
            builder.setVal("TEL", new String[] { "HOME", "FAX" }, null, new String[] { list.getString("HomeFaxNumber") });
            builder.setVal("TEL", new String[] { "PAGER" }, null, new String[] { list.getString("PagerNumber") });
            builder.setVal("TEL", new String[] { "CELL" }, null, new String[] { list.getString("MobileTelephoneNumber") });

            // other telephone numbers, each described by a comment
            Map map = new HashMap();
            // The same map is updated before each call: TYPE stays X-BLOOMBA-OTHER and only the
            // comment changes.
            map.put("TYPE", "X-BLOOMBA-OTHER");
            map.put("X-BLOOMBA-COMMENT", "Car Telephone Number");
            builder.setVal("TEL", null, map, new String[] { list.getString("CarTelephoneNumber") });
            map.put("X-BLOOMBA-COMMENT", "Other Telephone Number");
            builder.setVal("TEL", null, map, new String[] { list.getString("OtherTelephoneNumber") });
            map.put("X-BLOOMBA-COMMENT", "Radio Telephone Number");
            builder.setVal("TEL", null, map, new String[] { list.getString("RadioTelephoneNumber") });
            map.put("X-BLOOMBA-COMMENT", "TTY/TDD Telephone Number");
            builder.setVal("TEL", null, map, new String[] { list.getString("TTYTDDTelephoneNumber") });
            map.put("X-BLOOMBA-COMMENT", "Assistant Telephone Number");
            builder.setVal("TEL", null, map, new String[] { list.getString("AssistantTelephoneNumber") });
            map.put("X-BLOOMBA-COMMENT", "Callback Telephone Number");
            builder.setVal("TEL", null, map, new String[] { list.getString("CallbackTelephoneNumber") });
            map.put("X-BLOOMBA-COMMENT", "Company main Telephone Number");
            builder.setVal("TEL", null, map, new String[] { list.getString("CompanyMainTelephoneNumber") });
            map.put("X-BLOOMBA-COMMENT", "Primary Telephone Number");
            builder.setVal("TEL", null, map, new String[] { list.getString("PrimaryTelephoneNumber") });
            map.put("X-BLOOMBA-COMMENT", "Telex Number");
            builder.setVal("TEL", null, map, new String[] { list.getString("TelexNumber") });
            map.put("X-BLOOMBA-COMMENT", "ISDN Number");
            builder.setVal("TEL", null, map, new String[] { list.getString("ISDNNumber") });
            map.put("X-BLOOMBA-COMMENT", "Other Fax Number");
            builder.setVal("TEL", null, map, new String[] { list.getString("OtherFaxNumber") });

            // organization
            builder.setVal("TITLE", new String[0], null, new String[] { list.getString("JobTitle") });
            String company = list.getString("CompanyName").trim();
            company = (company == null) ? "" : company;
            String dept = list.getString("Department").trim();
            dept = (dept == null) ? "" : dept;
            // Company and department become the two components of a single ORG value.
            builder.setVal("ORG", new String[0], null, new String[] { company, dept });

            // birthday: the date is the second token, formatted as month/date/year
            StringTokenizer st1 = new StringTokenizer(list.getString("Birthday"), " ");
            // The first token is skipped and the second is read as the date. For example, "x
            // 03/14/1980" gives month 03, date 14, year 1980, stored as "1980-03-14". With a
            // single token, the date is "", so BDAY becomes "--".
            if (st1.hasMoreTokens()) {
                String bDayDate = st1.hasMoreTokens() ? st1.nextToken() : "";
                bDayDate = st1.hasMoreTokens() ? st1.nextToken() : "";
                if (!bDayDate.equals("01/01/4501")) { // no birthday set
                    st1 = new StringTokenizer(bDayDate, "/");
                    String month = st1.hasMoreTokens() ? st1.nextToken() : "";
                    String date = st1.hasMoreTokens() ? st1.nextToken() : "";
                    String year = st1.hasMoreTokens() ? st1.nextToken() : "";
                    String bday = year + "-" + month + "-" + date;
                    builder.setVal("BDAY", new String[0], null, new String[] { bday.trim() });
                }
            }

            // e-mail addresses; the first non-empty one becomes the preferred address
            String pemail = list.getString("Email1Address").trim();
            // Only one shift happens. With Email1 "", Email2 "b" and Email3 "c", the result is
            // PREF "b", an empty second value and "c" as the third. With Email1 and Email2 both
            // "", Email3 moves to PREF.
            String semail = list.getString("Email2Address").trim();
            String temail = list.getString("Email3Address").trim();
            if (pemail.equals("")) {
                if (!semail.equals("")) {
                    pemail = semail;
                    semail = "";
                } else {
                    pemail = temail;
                    temail = "";
                }
            }
            builder.setVal("EMAIL", new String[] { "PREF" }, null, new String[] { pemail });
            builder.setVal("EMAIL", new String[0], null, new String[] { semail });
            builder.setVal("EMAIL", new String[0], null, new String[] { temail });

            // web pages
            String url1 = list.getString("PersonalHomePage");
            String url2 = list.getString("WebPage");
            // Both URLs go into one X-BLOOMBA-WEB value.
            builder.setVal("X-BLOOMBA-WEB", new String[0], null, new String[] { url1, url2 });

            // The nickname is also stored here, besides NICKNAME.
            builder.setVal("X-BLOOMBA-NICKNAME", new String[0], null, new String[] { list.getString("NickName") });
            builder.setVal("NOTE", new String[] { "QUOTED-PRINTABLE" }, null,
                    new String[] { ContactBuilder.normalize(list.getString("Note")) });
        }
        // distribution list
        else if (list.getString("MessageClass").equals("IPM.DistList")) {
            // A list keeps its name as NICKNAME, its description as NOTE and its members'
            // addresses in X-BLOOMBA-DL.
            builder.setVal("X-BLOOMBA-CONTACTTYPE", null, null, new String[] { "LIST" });
            builder.setVal("NICKNAME", null, null, new String[] { list.getString("ListName") });
            builder.setVal("NOTE", new String[] { "QUOTED-PRINTABLE" }, null,
                    new String[] { ContactBuilder.normalize(list.getString("ListDescription")) });
            builder.setVal("X-BLOOMBA-DL", null, null, list.getStringArray("MemberEmailAddresses"));
        }
        return builder.getContact();
    }

    /**
     * main function for interacting with MAPI module. It scans the items and processes them one by one based on
     * the item type returned by MAPI.
     */
    private void runImport(AList list) {

        LOGGER.info("Starting Outlook Import");

        try {
            String[] foldersList = null;
            AList[] OriginalFolderList;

            // Folder entries from the native init; item folder names are matched against them by
            // index to find the confirmed tag folder.
            OriginalFolderList = list.getAListArray("folders"); /* for finding out the root folder */

            // /////////////////////
            // Scan folders
            // /////////////////////
            int count = list.getInt("messages-count");
            int size = list.getInt("total-size");
            // Must be set before runImportFolders, which compares it with mRootFolder.
            mOutlookRoot = list.getString("outlook-root");

            LOGGER.info("Total number of Items to import " + count + " Size is " + size);

            // On false it returns without closing; run then closes the consumer and waits as
            // usual.
            if (!checkSize(size, mPPL)) {
                return;
            }

            // runImportFolders returns one name per input folder, so foldersList lines up by index
            // with OriginalFolderList.
            if (importFolders()) {
                foldersList = runImportFolders(list.getAListArray("folders"));
            }

            // /////////////////////
            // Import contacts & messages
            // /////////////////////
            mPPL.reportMajorStep("Importing Outlook", 2, new String[] { "Bytes", "Outlook Items" }, new int[] { 0, 0 }, new int[] { size,
                    count });

            // vals[0] is the running byte total and vals[1] the number of queued items, matching
            // the two counters given to reportMajorStep.
            int[] vals = new int[2];
            int i = 0;
            int bytes = 0;
            String curFolder = null;
            String curTagFolder = null;

            // A fresh AList is filled for each item, and cancellation is checked before each
            // fetch.
            while (!isCancelled() && mapiImpl.nextDoc(list = new HashtableAList()) != -1) {


                int pointer = 0;
                // The level stays 1 for every message passed to writeDoc.
                int level = 1;

                // update bytes
                bytes += list.getInt("size");

                String fName = list.getString("folder-name");
                // The lookup runs only when the folder changes. It takes the first entry whose
                // name ends with fName: with folders ["Inbox", "Sent"] and fName "Sent", index 1
                // picks foldersList[1]. If nothing matches, or folders were not imported, the raw
                // fName is used.
                if (curFolder == null || !fName.equals(curFolder)) {
                    int index = 0;
                    for (index = 0; index < OriginalFolderList.length; index++) {
                        if (OriginalFolderList[index].getString("name").endsWith(fName))
                            break;
                    }
                    if (foldersList != null && index < foldersList.length) {
                        curTagFolder = foldersList[index];// the current tag-folder
                    } else {
                        curTagFolder = fName;
                    }

                    curFolder = fName;
                    LOGGER.info("Processing folder " + curFolder);
                }

                // Contact
                if (importContacts() && ITEM_TYPES[list.getInt("ItemType")].equals("CONTACTS")) {
                    Contact contact = buildContact(list);

                    // writes Contacts imported to Datastore
                    SaveContactImporter.writeDoc(mOut, contact);

                    String[] categories = list.getStringArray("Categories");
                    AList l = new HashtableAList();
                    // Contacts get an empty folder name, so their folder tag is "$F_".
                    l.putStringArray("tags", consolidateTags(new String[0], categories, ""));

                    l.putString("source", "outlook");
                    l.putString("doctype", "contact");

                    // Items are counted and queued only while not cancelled; every 20th item also
                    // triggers vmMemory.
                    if (!isCancelled()) {
                        addToQueue(l);
                        vals[0] = bytes;
                        i++;
                        vals[1] = i;
                        if (i % 20 == 0)
                            vmMemory(i);
                        mPPL.reportMinorStep(vals); // some of tasks completed
                    }
                }
                // Messages
                else if (importMessages() && ITEM_TYPES[list.getInt("ItemType")].equals("MESSAGES")) {

                    String[] tags = list.getStringArray("tags");

                    String[] categories = list.getStringArray("categories");

                    String fTags = curTagFolder;
                    // The message AList itself is written to the mbox and then queued, with
                    // isImport set to 1.
                    list.putInt("isImport", 1);
                    list.putStringArray("tags", consolidateTags(tags, categories, fTags));
                    // The second consolidateTags call finds every category already in
                    // mConfirmedCategories, so the user is not asked again.
                    list.putStringArray("tags-for-duplicates", ExIm.getFolderTags(consolidateTags(tags, categories, fTags)));
                    mBoxWriter.writeDoc(list, false, level);

                    if (!isCancelled()) {
                        // this 'AList' is fed to the consumer
                        // thread
                        addToQueue(list);
                        vals[0] = bytes;
                        i++;
                        vals[1] = i;
                        if (i % 20 == 0)
                            vmMemory(i);
                        mPPL.reportMinorStep(vals); // some of tasks completed
                    }
                }
                // Calendar
                else if ((importCalendar() && ITEM_TYPES[list.getInt("ItemType")].equals("CALENDAR")) || IMPORTCAL) {

                    String[] categories = list.getStringArray("Categories");
                    String iCalString = list.getString("iCalString");

                    // set categories
                    AList l = new HashtableAList();
                    l.putStringArray("tags", consolidateTags(new String[0], categories, ""));
                    // A stream that cannot be parsed is only logged in writeiCalToDS, and the item
                    // is still queued and counted below.
                    writeiCalToDS(iCalString);

                    l.putString("source", "outlook");
                    l.putString("doctype", "calendar");

                    if (!isCancelled()) {
                        addToQueue(l);
                        vals[0] = bytes;
                        i++;
                        vals[1] = i;
                        if (i % 20 == 0)
                            vmMemory(i);
                        mPPL.reportMinorStep(vals); // some of tasks completed
                    }

                    // Recurring occurrences sit under RecEvent1 to RecEventN. Each one's iCal is
                    // written and the same tag list is queued again, so RecEvCount 2 gives three
                    // writes and three queue entries.
                    int nrecCount = list.getInt("RecEvCount");

                    for (int n = 1; n <= nrecCount; n++) {
                        String str = "RecEvent";
                        str += String.valueOf(n);
                        AList tmpList = list.getAList(str);

                        String iCalStr = tmpList.getString("iCalString");
                        writeiCalToDS(iCalStr);

                        if (!isCancelled()) {
                            addToQueue(l);
                            vals[0] = bytes;
                            i++;
                            vals[1] = i;
                            if (i % 20 == 0)
                                vmMemory(i);
                            mPPL.reportMinorStep(vals); // some of tasks completed
                        }

                    }

                }

            }

        } catch (InterruptedException ie) {
            // Caught here, so run does not see the interrupt; its status report then depends on
            // isCancelled.
            LOGGER.log(Level.SEVERE, "Outlook importer thread interrupted", ie);
        }

        catch (RuntimeException re) {
            // After reporting and closing, the method returns normally, and run still goes on with
            // its own close, wait and status report.
            LOGGER.log(Level.SEVERE, "Outlook importer thread crashed", re);
            mPPL.reportFatalError(re); // notify the user interface
            close(true); // close the consumer thread
        }

        catch (IOException ioe) {
            // Write failures become unchecked FileWriteException, which run reports as a fatal
            // error.
            throw new FileWriteException(0, ioe, "Outlook importer");
        }

        LOGGER.info("Outlook import completed");
    }

    /* append tags to each item */
    private String[] consolidateTags(String[] tags, String[] categories, String fTags) throws InterruptedException {
        // The order is the given tags, then "$category_" plus each confirmed category, then "$F_"
        // plus the folder. For example, ["a"], ["Work"] and "Inbox" give ["a", "$category_Work",
        // "$F_Inbox"].
        ArrayList lst = new ArrayList();

        for (int j = 0; j < tags.length; j++) {
            lst.add(tags[j]); // add all tags for this message
        }
        if (categories.length > 0) {
            for (int j = 0; j < categories.length; j++) {
                lst.add("$category_" + createCategory(categories[j])); // add all categories for this message
            }

        }

        // name of the folder to save the message to
        String folderPrefix = "$F_";

        lst.add(folderPrefix + fTags); // add appropriate folder tag for this message

        // Sized to the exact count, so toArray fills and returns this array.
        String[] s = new String[tags.length + categories.length + 1];
        return (String[]) lst.toArray(s);
    }

    /**
     * Run Import of the Folders We send the folder structure name in the standard format so that Folders are created...
     **/
    private String[] runImportFolders(AList[] fList) throws InterruptedException {
        AList l;
        // Starts with the raw names, so skipped folders keep their raw name in the result.
        String[] newFolders = new String[fList.length];
        int[] newFolderIndex = new int[fList.length];
        for (int i = 0; i < fList.length; i++) {
            newFolders[i] = fList[i].getString("name");
        }

        for (int i = 0; i < fList.length; i++) {
            // Slashes inside one folder name become '-', since '/' separates path levels.
            String fname = fList[i].getString("name").replaceAll("/", "-");
            // parent indexes this same array, and -1 marks a top folder. With [0: "Personal
            // Folders" parent -1, 1: "Inbox" parent 0], entry 1 becomes "Personal Folders/Inbox".
            int parent = fList[i].getInt("parent"); // get the value of the parent index

            while (parent != -1) {
                // prefix the names of the parent folders up to the top
                fname = fList[parent].getString("name").replaceAll("/", "-") + "/" + fname;
                parent = fList[parent].getInt("parent");

            }

            // When the PST root differs from the requested root, the path is prefixed with it. For
            // example, "<top>/Personal Folders/Inbox" then becomes "<top>/Inbox" in the step
            // below.
            fname = (mOutlookRoot.equals(mRootFolder)) ? fname : mRootFolder + "/" + fname; /* mOutlookRoot is the root folder of the PST file (top of the outlook tree **/
            if (mRootFolder.equals("<top>")) {
                // /skip the "Personal Folder" level
                fname = fname.replaceFirst("/Personal Folders", "");
            }

            // The "<top>" entry and any path containing "Deleted Items" are not reported.
            if ((!fname.equals("<top>")) && (fname.indexOf("Deleted Items") == -1)) {
                l = new HashtableAList();

                l.putString("type", "folder");
                l.putString("name", fname);
                l.putString("client-name", "Outlook");

                /* for read folders - putting the selection for Sent and Outbox folder to be "Sent" */
                String dt;
                // A path ending in Outbox or Sent is shown as "sent", one ending in Inbox as
                // "default", and all others as "mixed".
                dt = (fname.endsWith("Outbox") || fname.endsWith("Sent")) ? "sent" : fname.endsWith("Inbox") ? "default" : "mixed";
                l.putString("display-type", dt);
                l.putString("refresh", "no");

                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer("Report Folder = " + fname);
                }
                // The user may rename the folder; the name returned is what runImport uses as the
                // folder tag.
                l = mPPL.interact(l);

                assert l != null;

                newFolders[i] = l.getString("name");
            }
        }
        // After every folder, a "folderscomplete" message with empty fields tells the listener the
        // list is finished.
        l = new HashtableAList();

        l.putString("type", "folderscomplete");
        l.putString("name", "");
        l.putString("display-type", "");
        l.putString("refresh", "");
        l.putString("client-name", "Outlook");
        mPPL.interact(l);
        return newFolders;

    }

    /**
     * Run Import of the accounts
     **/
    private void runImportAccounts() throws InterruptedException {

        if (mAccounts != null) {
            for (int i = 0; i < mAccounts.length; i++) {
                // Each account AList is passed as is; the return value is not used.
                mPPL.interact(mAccounts[i]);
            }
        }

    }// end runImportAccounts()

    /** Creates a Valid Mail Client Category ***/
    private String createCategory(String category) throws InterruptedException {

        // A valid name may not start with '<', '>', '&', '*', ':', '"', '-' or whitespace, and
        // REPLACE_REGEX rewrites these as well. For example, " Work: Home " becomes "_Work_Home_"
        // and then "Work_Home".
        if (!Pattern.matches(REGEX, category)) {
            // replace any other sequence of characters with '_'
            category = Pattern.compile(REPLACE_REGEX).matcher(category).replaceAll("_");
            // prune starting and ending _s from category
            category = Pattern.compile(PRUNE_UNDERSCORE_REGEX).matcher(category).replaceAll("");
            // merge adjacent __s
            category = Pattern.compile(REPLACE_MULTI_UNDERSCORE).matcher(category).replaceAll("_");
        }
        // Matching ignores case, and the first stored spelling is returned. Names are stored after
        // user confirmation, and each name as found is mapped to its confirmed name.
        String confirmed = (String) mConfirmedCategories.get(category.toLowerCase());
        // A name already confirmed is reused without asking the user again.
        if (confirmed != null) {
            return confirmed;
        }
        // Also matches a confirmed spelling reached from a different source name. If "Job" was
        // confirmed as "Work", a later "WORK" returns "Work" here, but no new map entry is added.
        for (int i = 0; i < mAddedCategories.size(); i++) { /* check if catgory is present */
            String cat = (String) mAddedCategories.get(i);

            if (cat.toLowerCase().equals(category.toLowerCase())) { /* present in the vector */
                return cat;

            }
        }
        // notify the ui about the category to be created
        AList l = new HashtableAList();

        l.putString("type", "category");
        l.putString("name", category);
        // The return value is ignored; the confirmed name is read back from l, so interact is
        // expected to update "name" in place.
        mPPL.interact(l); // allow the user to verify the category name given
        // fetch the user's confirmed name
        String newValue = l.getString("name");
        mAddedCategories.add(newValue); /* add to the added category vector */
        // Keyed by the cleaned, lower-cased name so later items with the same category skip the
        // prompt.
        mConfirmedCategories.put(category.toLowerCase(), newValue);
        return newValue;
    }



    private static void vmMemory(int i) {
        // Forces a collection first so the logged figure (total minus free heap) reflects live
        // data more closely.
        System.gc();
        long tm = Runtime.getRuntime().totalMemory();
        long fm = Runtime.getRuntime().freeMemory();
        LOGGER.info("JVM used memory :" + (tm - fm) + " MESSAGE NO:" + i);
    }


    private void writeiCalToDS(String iCalString) {
        try {
            // getBytes with no argument uses the platform default charset.
            ByteArrayInputStream bis = new ByteArrayInputStream(iCalString.getBytes());

            CalBuilder builder = new CalBuilder();
            iCalObj calObj = null;

            try {
                calObj = builder.parse(bis);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Unable to parse the Calendar stream ", e);
            }

            if (calObj != null) {
                AList alist = new HashtableAList();

                alist.putString("doctype", "calendar");
                alist.putObject("calobj", calObj);

                // Written only when parsing succeeded.
                SaveCalImporter.writeDoc(mOut, calObj);
            }
        } catch (IOException ioe) {
            // A write failure becomes unchecked FileWriteException, which runImport does not
            // catch.
            throw new FileWriteException(0, ioe, "Outlook importer");
        }

    }// end writeiCalToDS(String iCalString);
}
