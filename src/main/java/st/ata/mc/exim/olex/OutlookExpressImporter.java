/*
 * Imports Outlook Express data in up to three phases run in order by run(): account settings go to
 * the progress listener, address-book entries become contacts, and mail is read from Folders.dbx
 * and the per-folder .dbx files. Each contact or message body is written to the one output stream
 * from ImporterBase, and a small record is queued after it. Which phases run, the queue, close and
 * the final wait come from ImporterBase. cancel() can be called from another thread: it sets the
 * cancelled state, which every loop checks, and interrupts the thread running run().
 */
package st.ata.mc.exim.olex;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.Importer;
import st.ata.mc.exim.ImporterBase;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.X;

public class OutlookExpressImporter
  extends ImporterBase
  implements Importer
{
  /**
   * Set at the start of run(); volatile so that cancel() on another thread sees it and can
   * interrupt that thread.
   */
  private volatile Thread mThread;

  private static final Logger LOGGER = Logger.getLogger(OutlookExpressImporter.class.getName());
  private final ProtocolProgressListener mPPL;
  /**
   * Taken once from ImporterBase; contacts and message bodies are both written here, in the same
   * order as their queued records.
   */
  private final OutputStream mOut;
  private final AList mInfo;
  /**
   * Each list is handed to the listener unchanged; null when "accounts" does not have type 129,
   * and then no accounts are imported.
   */
  private final AList[] mAccounts;
  /**
   * Put in front of every selected folder path with a "/" between; an empty string adds no prefix.
   */
  private final String mRootFolder;
  private final String mDir;
  /**
   * Cutoff in Java milliseconds since 1970, compared with each converted message date; 0 turns the
   * cutoff off.
   */
  private long mAfterDate;
  private String mOutlookRoot;
  
  OutlookExpressImporter(AList server, ProtocolProgressListener ppl)
  {
    super(server);
    mInfo = server;
    mPPL = ppl;
    try
    {
      mOut = getOutputStream();
      mRootFolder = mInfo.getString("Root-Folder");
      mDir = mInfo.getString("olex-directory");
      // When "after-date" has type 4 it is read with getLong, otherwise with getInt.
      mAfterDate = server.getType("after-date") == 4 ? server.getLong("after-date") : server.getInt("after-date");
      mAccounts = server.getType("accounts") == 129 ? mInfo.getAListArray("accounts") : null;

    }
    catch(IOException e)
    {
      // An IOException while opening the stream is rethrown as the unchecked MailClientException
      // with code 0.
      throw new MailClientException(0, e);
    }
  }
  public AList[] getParameters()
  {
    return null;
  }
  
  /**
   * Synchronized; marks the import cancelled first, then interrupts the run() thread so a blocking
   * call there that throws InterruptedException ends early and run() reports cancelled. Before
   * run() starts, mThread is null and only the flag is set.
   */
  public synchronized void cancel()
  {
    LOGGER.info("Outlook Express import canceled");
    super.cancel();
    if (mThread != null) {
      mThread.interrupt();
    }
  }
  
  /**
   * Turns one address-book record into a Contact: a distribution list when "distribution-list" is
   * present, otherwise a card with name, addresses, phones, notes, dates, organization, web pages,
   * nickname and emails. Only string-typed values are used, through AListHelper.
   */
  static Contact buildContact(AList doc)
  {
    AListHelper alistHelper = new AListHelper(doc);
    // When no name part is a string, the display name is written into doc as "given-name", so the
    // card still gets a name; this changes the caller's record.
    if ((alistHelper.getString("surname") == null) && (alistHelper.getString("given-name") == null) && (alistHelper.getString("middle-name") == null))
    {
      String dn = alistHelper.getString("display-name");
      if (dn != null)
      {
        doc.putString("given-name", dn);
        alistHelper = new AListHelper(doc);
      }
    }
    ContactBuilder cb = new ContactBuilder();
    // Any type other than 0 for "distribution-list" makes this a LIST, with the display name as
    // its nickname.
    if (doc.getType("distribution-list") != 0)
    {
      cb.setVal("X-BLOOMBA-CONTACTTYPE", null, null, new String[] { "LIST" });
      cb.setVal("NICKNAME", null, null, new String[] { alistHelper.getString("display-name") });
      AList[] dlist = alistHelper.getAListArray("distribution-list");
      String[] emails = new String[dlist.length];
      // emails keeps the length and order of dlist; a member whose "email-address" is not a string
      // leaves null at its index.
      for (int i = 0; i < dlist.length; i++)
      {
        AList l = dlist[i];
        if (l.getType("email-address") == 5) {
          emails[i] = l.getString("email-address");
        }
      }
      cb.setVal("X-BLOOMBA-DL", null, null, emails);
    }
    else
    {
      cb.setVal("X-BLOOMBA-CONTACTTYPE", null, null, new String[] { "CARD" });
      cb.setName(alistHelper.getString("surname"), alistHelper.getString("given-name"), alistHelper.getString("middle-name"), alistHelper.getString("display-name-prefix"), null);
      cb.setVal("FN", new String[0], null, new String[] { alistHelper.getString("display-name") });
      // Only the street goes through ContactBuilder.normalize; the home and work addresses are
      // both passed to setAddress even when every part is null.
      cb.setAddress(new String[] { "HOME", "QUOTED-PRINTABLE" }, null, null, ContactBuilder.normalize(alistHelper.getString("home-street")), alistHelper.getString("home-city"), alistHelper.getString("home-state"), alistHelper.getString("home-zipcode"), alistHelper.getString("home-country"));

      cb.setAddress(new String[] { "WORK", "QUOTED-PRINTABLE" }, null, null, ContactBuilder.normalize(alistHelper.getString("work-street")), alistHelper.getString("work-city"), alistHelper.getString("work-state"), alistHelper.getString("work-zipcode"), alistHelper.getString("work-country"));

      // Each phone kind is added only when present, tagged with its own TYPE parameters, e.g. a
      // work fax gets WORK and FAX.
      String value = alistHelper.getString("business-telephone");
      if (value != null) {
        cb.setVal("TEL", new String[] { "WORK" }, null, new String[] { value });
      }
      value = alistHelper.getString("home-telephone");
      if (value != null) {
        cb.setVal("TEL", new String[] { "HOME" }, null, new String[] { value });
      }
      value = alistHelper.getString("home-fax");
      if (value != null) {
        cb.setVal("TEL", new String[] { "HOME", "FAX" }, null, new String[] { value });
      }
      value = alistHelper.getString("work-fax");
      if (value != null) {
        cb.setVal("TEL", new String[] { "WORK", "FAX" }, null, new String[] { value });
      }
      value = alistHelper.getString("mobile-number");
      if (value != null) {
        cb.setVal("TEL", new String[] { "CELL" }, null, new String[] { value });
      }
      value = alistHelper.getString("pager-telephone");
      if (value != null) {
        cb.setVal("TEL", new String[] { "PAGER" }, null, new String[] { value });
      }
      value = alistHelper.getString("comments");
      if (value != null)
      {
        value = ContactBuilder.normalize(value);
        cb.setVal("NOTE", new String[] { "QUOTED-PRINTABLE" }, null, new String[] { value });
      }
      value = alistHelper.getString("job-title");
      if (value != null) {
        cb.setVal("TITLE", new String[0], null, new String[] { value });
      }
      // The birthday string holds a Windows FILETIME as a decimal number; a non-numeric value
      // makes Long.parseLong throw NumberFormatException and the record fails.
      value = alistHelper.getString("birthday");
      if (value != null)
      {
        long bday = Long.parseLong(value);
        Date date = new Date(fileTimeToJavaTime(bday));
        // Formatted in the default time zone, so FILETIME 116444736000000000, which is 0 ms,
        // prints 1970-01-01 in UTC but 1969-12-31 in zones west of it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        StringBuffer sb = new StringBuffer();
        sdf.format(date, sb, new FieldPosition(0));
        cb.setVal("BDAY", new String[0], null, new String[] { sb.toString() });
      }
      String company = alistHelper.getString("company-name");
      // ORG is always set; a missing company or department becomes an empty string, e.g. only a
      // department "Sales" gives ["", "Sales"].
      company = company == null ? "" : company.trim();
      String dept = alistHelper.getString("department-name");
      dept = dept == null ? "" : dept.trim();
      cb.setVal("ORG", new String[0], null, new String[] { company, dept });
      
      String wwp = alistHelper.getString("buisness-home-page");
      String hwp = alistHelper.getString("personal-home-page");
      if (hwp != null) {
        cb.setVal("X-BLOOMBA-WEB", new String[] { "HOME" }, null, new String[] { hwp });
      }
      if (wwp != null) {
        cb.setVal("X-BLOOMBA-WEB", new String[] { "WORK" }, null, new String[] { wwp });
      }
      value = alistHelper.getString("nickname");
      if (value != null) {
        cb.setVal("NICKNAME", new String[0], null, new String[] { value });
      }
      // The primary address gets PREF and is trimmed before it is stored.
      String pemail = alistHelper.getString("email-address");
      if (pemail != null) {
        cb.setVal("EMAIL", new String[] { "PREF" }, null, new String[] { pemail.trim() });
      }
      String[] emailAddresses = alistHelper.getStringArray("email-addresses");
      if (emailAddresses != null) {
        for (int i = 0; i < emailAddresses.length; i++) {
          // The other addresses skip an exact match with the untrimmed primary, so a copy that
          // differs only by spaces is added a second time.
          if (!emailAddresses[i].equals(pemail)) {
            cb.setVal("EMAIL", new String[0], null, new String[] { emailAddresses[i].trim() });
          }
        }
      }
    }
    return cb.getContact();
  }
  
  /**
   * Reads a value only when its stored type code matches the expected one; otherwise it returns
   * null, so a missing key and a value of another type look the same.
   */
  private static class AListHelper
  {
    private final AList mAList;
    
    public AListHelper(AList list)
    {
      mAList = list;
    }
    
    String getString(String key)
    {
      return mAList.getType(key) == 5 ? mAList.getString(key) : null;
    }
    
    String[] getStringArray(String key)
    {
      return mAList.getType(key) == 133 ? mAList.getStringArray(key) : null;
    }
    
    AList[] getAListArray(String key)
    {
      return mAList.getType(key) == 129 ? mAList.getAListArray(key) : null;
    }
  }
  /**
   * Reads address-book entries through OutlookExpressContactsWrapper until nextDoc returns -1 or
   * the import is cancelled. Each entry is written as a contact to mOut and followed by a queued
   * record holding only source and doctype. If the wrapper cannot start, a minor problem is
   * reported and no contacts are imported.
   */
  private void runImportContacts()
  {
    LOGGER.info("importing contacts");
    
    HashtableAList doc = new HashtableAList();
    OutlookExpressContactsWrapper oew = new OutlookExpressContactsWrapper(doc, mPPL, LOGGER);
    if (!oew.isValid())
    {
      mPPL.reportMinorProblem("Error initializing Windows Addressbook", null);
      
      return;
    }
    LOGGER.info("mcwab initialized...");
    try
    {
      // A new list for each entry keeps fields from the previous entry from carrying over.
      while ((!isCancelled()) && (oew.nextDoc(doc = new HashtableAList()) != -1)) {
        if (doc.getType("display-name") == 5) {
          LOGGER.info("test++ " + doc.getString("display-name"));
        }
        SaveContactImporter.writeDoc(mOut, buildContact(doc));
        HashtableAList record = new HashtableAList();
        
        record.putString("source", "outlookexpress");
        record.putString("doctype", "contact");
        addToQueue(record);
      }
    }
    catch (IOException e)
    {
      throw new MailClientException(0, e);
    }
    finally
    {
      // Runs whether the loop ends normally, by cancel, or by an exception.
      oew.done();
    }
  }
  
  /**
   * Runs the phases in order: accounts, contacts, then messages, skipping each once cancelled. It
   * then closes, waits for the consumer and reports exactly one of failed, cancelled or done. An
   * interrupt reports cancelled and closes with true; any other Throwable, including
   * MailClientException, closes with true and is reported as fatal.
   */
  public void run()
  {
    // Stored before any work so cancel() can interrupt this thread.
    mThread = Thread.currentThread();
    try
    {
      if ((!isCancelled()) && (importAccounts())) {
        runImportAccounts();
      }
      if ((!isCancelled()) && (importContacts())) {
        runImportContacts();
      }
      if ((!isCancelled()) && (importMessages())) {
        runImportMessages();
      }
      // Closing before the wait lets waitUntilDone finish; the argument tells close whether the
      // import was cancelled.
      close(isCancelled());
      if (!waitUntilDone()) {
        mPPL.failed("Consumer did not consume all messages");
      } else if (isCancelled()) {
        mPPL.cancelled();
      } else {
        mPPL.done();
      }
    }
    catch (InterruptedException e)
    {
      LOGGER.log(Level.SEVERE, "OutlookExpress importer thread interrupted", e);
      mPPL.cancelled();
      close(true);
    }
    catch (Throwable t)
    {
      LOGGER.log(Level.SEVERE, "Importer crashed", t);
      close(true);
      mPPL.reportFatalError(t);
    }
  }
  
  /**
   * Sums the file lengths of folders that have both a selected path and a file name; e.g. two such
   * files of 1000 and 2500 bytes give 3500. File.length returns 0 for a missing file.
   */
  private static int getTotalBytesToDownload(String dir, FolderStruct[] fnames, String[] ufnames)
  {
    int bytes = 0;
    for (int i = 0; i < fnames.length; i++) {
      if ((ufnames[i] != null) && (fnames[i].fname != null))
      {
        LOGGER.info("name " + fnames[i].fname);
        File dbxFile = new File(dir, fnames[i].fname);
        bytes = (int)(bytes + dbxFile.length());
      }
    }
    return bytes;
  }
  
  // Converts a Windows FILETIME (100ns units since 1601) to Java milliseconds since 1970.
  private static long fileTimeToJavaTime(long ftTime)
  {
    ftTime -= 116444736000000000L;
    // Example: 116444736000010000 minus the offset is 10000 units of 100 ns, which divides to 1
    // ms; integer division drops any remainder below 1 ms.
    ftTime /= 10000L;
    return ftTime;
  }
  
  /**
   * Locates Folders.dbx, builds each folder's path, optionally reports folders to the listener,
   * which may rename them, checks disk space against the total file size, and then reads each
   * selected folder's .dbx file. Each kept message body is written to mOut and a record with its
   * tags is queued. Progress counts bytes in counts[0] and messages in counts[1].
   */
  private void runImportMessages()
    throws IOException, InterruptedException
  {
    LOGGER.info("Starting Outlook Express import");
    mPPL.reportMajorStep("Scanning Outlook Express Store....");
    
    String[] fnames = null;
    FolderStruct[] fs = null;
    {
      File f = new File(mDir, "Folders.dbx");
      if (!f.exists())
      {
        mPPL.failed("Could not locate Folders.dbx in " + f);
        return;
      }
      LOGGER.info("Folder Open");
      fs = Olex.getFolders(Olex.open(f));
      // fnames runs parallel to fs: a null entry means the folder is outside Local Folders and is
      // skipped.
      fnames = getFolderPath(fs, mRootFolder);
      LOGGER.info("After getFolder");
      if (fnames == null)
      {
        mPPL.failed("Could not locate Local Folders in Outllook Express");
        return;
      }
      if (importFolders()) {
        // Entries may be replaced by names chosen by the listener; those names become the $F_ tags
        // below.
        fnames = runImportFolders(fnames);
      }
      LOGGER.info("After Folder import");
    }
    // Reads fs and fnames, which are set by the folder scan above.
    int totalSize = getTotalBytesToDownload(mDir, fs, fnames);
    
    LOGGER.info("Total number of bytes to import : " + totalSize);
    // The disk check is skipped once cancelled; if space is short, nothing is imported.
    if ((!isCancelled()) && (!checkSize(totalSize, mPPL)))
    {
      mPPL.reportMajorStep("Diskspace not sufficient ");
      return;
    }
    // Two counters: bytes against totalSize, and messages against -1.
    mPPL.reportMajorStep("Importing messages ", 2, new String[] { "Bytes", "Messages" }, new int[] { 0, 0 }, new int[] { totalSize, -1 });
    
    int bytes = 0;int msgCount = 0;
    
    int fileSizeScanned = 0;
    for (int i = 0; (i < fs.length) && (!isCancelled()); i++) {
      if ((fnames[i] != null) && (fs[i].fname != null))
      {
        LOGGER.info("Processing folder " + fs[i].fname);
        // counts is new for each folder, while bytes and msgCount run across all folders.
        int[] counts = new int[2];
        File dbxFile = new File(mDir, fs[i].fname);
        Olex dbx;
        try
        {
          dbx = new Olex(dbxFile);
        }
        catch (IOException e)
        {
          LOGGER.log(Level.WARNING, "Could not open " + dbxFile.getAbsolutePath(), e);
          mPPL.reportMinorProblem("Could not open " + dbxFile.getAbsolutePath(), null);
          // A folder that fails to open is skipped, but its size still counts toward progress.
          fileSizeScanned = (int)(fileSizeScanned + dbxFile.length());
          counts[0] = fileSizeScanned;
          bytes = fileSizeScanned;
          mPPL.reportMinorStep(counts);
          continue;
        }
        // An empty store imports no messages; its file size is still added so byte progress keeps
        // pace with the total.
        if (dbx.isNull())
        {
          LOGGER.warning(dbxFile.getAbsolutePath() + " is null!!");
          if (dbxFile.exists())
          {
            fileSizeScanned = (int)(fileSizeScanned + dbxFile.length());
            counts[0] = fileSizeScanned;
            bytes = fileSizeScanned;
            mPPL.reportMinorStep(counts);
          }
        }
        else
        {
          mPPL.reportMajorStep("Importing folder " + fs[i].name);
          LOGGER.info("Number of Messages in " + fs[i].name + " is " + dbx.itemCount());
          EmailStruct ms = null;
          int count = 0;
          try
          {
          while ((!isCancelled()) && ((ms = (EmailStruct)dbx.next(1)) != null))
          {
            // Entries without an associated file are skipped and not counted.
            if (ms.associatedFile == null) {
              continue;
            }
            // The date is converted in place, so it is in Java milliseconds both for the cutoff
            // test and for later use.
            ms.date = fileTimeToJavaTime(ms.date);
            if ((this.mAfterDate != 0L) && (ms.date < this.mAfterDate))
            {
              LOGGER.finer("mail with subject [" + ms.subject + "] on date " + new Date(ms.date).toString() + " ignored");
            }
            else
            {
              if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.finer(++count + " Message: " + ms);
              }
              HashtableAList doc = new HashtableAList();
              doc.putString("source", "outlookexpress");
              // Example: in folder "Sent Items" with flag 0x80080, bit 0x80 is set so no
              // $status_unread and bit 0x80000 adds "replied", giving ["sent", "$F_" + path,
              // "replied"].
              ArrayList tags = new ArrayList();
              if ("Sent Items".equals(fs[i].name)) {
                tags.add("sent");
              }
              tags.add("$F_" + fnames[i]);
              if ((ms.flag & 0x20) != 0) {
                tags.add("$M_flagged");
              }
              if ((ms.flag & 0x80) == 0) {
                tags.add("$status_unread");
              }
              if ((ms.flag & 0x80000) != 0) {
                tags.add("replied");
              }
              if ((ms.flag & 0x100000) != 0) {
                tags.add("forwarded");
              }
              if ((ms.flag & 0x8) != 0) {
                tags.add("draft");
              }
              doc.putStringArray("tags", (String[])tags.toArray(new String[tags.size()]));
              
              // Built from a second copy of the same tags through ExIm.getFolderTags.
              doc.putStringArray("tags-for-duplicates", ExIm.getFolderTags((String[])tags.toArray(new String[tags.size()])));
              
              doc.putInt("isImport", 1);
              // The body is written before the cancel check, so a body written just as the import
              // is cancelled gets no queued record.
              bytes += ms.writeBody(this.mOut);
              if (!isCancelled())
              {
                addToQueue(doc);
                counts[0] = bytes;
                msgCount++;
                counts[1] = msgCount;
                mPPL.reportMinorStep(counts);
              }
            }
          }
          }
          finally
          {
            dbx.close();
          }
          // A cancelled folder returns at once, without adding its size to the byte progress.
          if (isCancelled()) {
            return;
          }
          // After each folder the byte counter is reset to the total size of the files scanned so
          // far, so it ends equal to totalSize however many body bytes were written.
          fileSizeScanned = (int)(fileSizeScanned + dbxFile.length());
          
          bytes = fileSizeScanned;
          counts[0] = bytes;
          mPPL.reportMinorStep(counts);
        }
      }
    }
  }
  
  /**
   * Returns a path for each folder, indexed like fs, or null when no "Local Folders" sits directly
   * under a root. Any "/" in a folder name becomes "-" (changing fs) so that "/" only separates
   * path levels. A root is a folder whose parent id is its own id.
   */
  private static String[] getFolderPath(FolderStruct[] fs, String rootFolder)
  {
    String[] ret_fnames = new String[fs.length];
    HashMap map = new HashMap();
    for (int i = 0; i < fs.length; i++)
    {
      if (fs[i].name.indexOf("/") != -1) {
        fs[i].name = fs[i].name.replaceAll("/", "-");
      }
      map.put(new Integer(fs[i].id), fs[i]);
    }
    String oeRootFolder = null;
    // HashMap order is unspecified, so if several roots hold a "Local Folders", any one of them
    // may be chosen.
    Iterator it = map.keySet().iterator();
    while (it.hasNext())
    {
      FolderStruct f1 = (FolderStruct)map.get((Integer)it.next());
      if (f1.name.equalsIgnoreCase("Local Folders"))
      {
        FolderStruct par = (FolderStruct)map.get(new Integer(f1.parentid));
        if (par.parentid == par.id)
        {
          oeRootFolder = par.name + "/" + f1.name;
          LOGGER.info("OE Root Folder " + oeRootFolder);
          break;
        }
      }
    }
  
    if (oeRootFolder == null) {
      return null;
    }    
    // Example: root "R" (id 1, parent 1), "Local Folders" (id 2, parent 1) and "Inbox" (id 3,
    // parent 2) give "R/Local Folders/Inbox", which becomes "X/R/Local Folders/Inbox" when
    // rootFolder is "X"; "R" alone gives "R", which lacks the prefix and becomes null.
    for (int i = 0; i < fs.length; i++)
    {
      FolderStruct t = fs[i];
      String path = fs[i].name;
      while ((t = (FolderStruct)map.get(new Integer(t.parentid))) != null)
      {
        // The test is on the starting folder, so a root gets no parent prefix even though its
        // parent lookup finds itself.
        if (fs[i].parentid != fs[i].id) {
          path = t.name + "/" + path;
        }
        if (t.parentid == t.id) {
          break;
        }
      }
      if (path.startsWith(oeRootFolder)) {
        ret_fnames[i] = ((rootFolder.length() > 0) ? rootFolder + "/" + path : path);
      } else {
        LOGGER.finer("ignoring folder " + path);
        ret_fnames[i] = null;
      }
    }
    return ret_fnames;
  }
  
  /**
   * Reports each selected folder to the listener as a "folder" request and replaces its entry with
   * the name in the reply, then sends one "folderscomplete" request. Each path first loses
   * "/Outlook Express/Local Folders"; an entry whose path becomes exactly "<top>", or starts with
   * "<top>" and still contains "Local Folders/Deleted Items", is not reported and keeps its path.
   */
  private String[] runImportFolders(String[] fnames)
    throws InterruptedException
  {
    for (int i = 0; (i < fnames.length) && (!isCancelled()); i++)
    {
      String fname = fnames[i];
      if ((fname != null) && ((fname = fname.replaceAll("/Outlook Express/Local Folders", "")).equals("<top>"))) {
        continue;
      }
      if ((fname != null) && ((!fname.startsWith("<top>")) || (fname.indexOf("Local Folders/Deleted Items") == -1)))
      {
        AList req = new HashtableAList();
        // "Deleted Items" anywhere in the path is renamed to "Trash".
        if (fname.indexOf("Deleted Items") != -1) {
          fname = fname.replaceAll("Deleted Items", "Trash");
        }
        req.putString("client-name", "Outlook Express");
        req.putString("type", "folder");
        req.putString("name", fname);
        // The request keeps the "<top>/" prefix while the stored entry drops it; both are
        // overwritten by the reply's name below.
        if (fname.startsWith("<top>")) {
          fnames[i] = fname.replaceFirst("<top>/", "");
        } else {
          fnames[i] = fname;
        }
        // Example: "<top>/Inbox" ends with "Inbox" and gets "default"; paths ending with "Outbox"
        // or "Sent" get "sent", and all others "mixed".
        String dt = (fname.endsWith("Outbox")) || (fname.endsWith("Sent")) ? "sent" : fname.endsWith("Inbox") ? "default" : "mixed";
        
        req.putString("display-type", dt);
        req.putString("refresh", "no");
        if (LOGGER.isLoggable(Level.FINER)) {
          LOGGER.finer("Report Folder = " + fname);
        }
        req = mPPL.interact(req);
        X.check(req != null);
        X.check(req.getString("name") != null);
        fnames[i] = req.getString("name");
      }
    }
    // Sent only when not cancelled; the reply is not used.
    if (!isCancelled())
    {
      AList req = new HashtableAList();
      req.putString("type", "folderscomplete");
      req.putString("name", "");
      req.putString("display-type", "");
      req.putString("refresh", "");
      req.putString("client-name", "Outlook Express");
      mPPL.interact(req);
    }
    return fnames;
  }
  
  /**
   * Hands each account list to the listener in order and ignores the replies; does nothing when
   * mAccounts is null.
   */
  private void runImportAccounts()
    throws InterruptedException
  {
    LOGGER.info("Importing outlook express accounts");
    if (this.mAccounts != null) {
      for (int i = 0; i < this.mAccounts.length; i++) {
        mPPL.interact(this.mAccounts[i]);
      }
    }
  }
}
