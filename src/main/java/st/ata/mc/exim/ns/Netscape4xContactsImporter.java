/*
 * Imports contacts from an exported contact file. run drives runImport, which reads records from a
 * Netscape4xContactsParser in LDIF mode and turns each one into a Contact with buildContact. Each
 * contact is written to the output stream taken from the base class, and a parameter list
 * describing it is queued for a consumer. Progress goes to the listener as byte and contact
 * counts. Afterwards run closes the importer and waits for the consumer before reporting done,
 * failed or cancelled, while cancel may arrive from another thread.
 */
package st.ata.mc.exim.ns;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.Importer;
import st.ata.mc.exim.ImporterBase;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class Netscape4xContactsImporter extends ImporterBase
        implements Importer {
  private static final Logger LOGGER = Logger.getLogger(Netscape4xContactsImporter.class.getName());

  /**
   * Set by run so that cancel, called from another thread, can interrupt the worker; volatile so
   * that thread sees the write.
   */
  private volatile Thread mThread;

  private final Object mLock = new Object();
  private final ProtocolProgressListener mPPL;
  private final OutputStream mOut;
  private boolean mCancel = false;

  private final AList mInfo;

  /**
   * The output stream is opened once here and shared by every record runImport writes; an
   * IOException is rethrown unchecked as MailClientException with code 0.
   */
  Netscape4xContactsImporter(AList info, ProtocolProgressListener ppl) {
    super(info);
    this.mInfo = info;
    this.mPPL = ppl;
    try {
      this.mOut = getOutputStream();
    } catch (IOException ioe) {
      throw new MailClientException(0, ioe);
    }
  }

  /**
   * No configurable parameters; returns null rather than an empty array.
   */
  public AList[] getParameters() {
    return null;
  }

  /**
   * Marks the base class cancelled first, so the import loop stops at its next check, then
   * interrupts the worker if run has started; an InterruptedException reaching run is reported as
   * cancelled.
   */
  public void cancel() {
    LOGGER.info("Outlook import canceled");
    super.cancel();
    if (this.mThread != null) this.mThread.interrupt();
  }

  public void run() {
    // Recorded before any work so that a cancel during the import finds the thread.
    this.mThread = Thread.currentThread();
    try {
      runImport();

      // Passes whether the import was cancelled to the base class close.
      close(isCancelled());

      // A consumer that falls short reports failed, and done is reported only when it finished and
      // nothing was cancelled; the cancelled check below is separate, so a short, cancelled run
      // reports both failed and cancelled.
      if (!waitUntilDone())
        this.mPPL.failed("Consumer did not consume all messages");
      else if (!isCancelled()) {
        this.mPPL.done();
      }
      if (isCancelled()) this.mPPL.cancelled();
    } catch (InterruptedException ie) {
      this.mPPL.cancelled();
    } catch (Throwable t) {
      LOGGER.log(Level.SEVERE, "Importer crashed", t);
      this.mPPL.reportFatalError(t);
    }
  }

  /**
   * Type "Contact" gives a card with name, home address, five phone kinds, note, title,
   * organisation, email, web page and nickname; type "List" gives a list with nickname, display
   * name, notes and member strings; any other type yields the contact of an empty builder.
   */
  private Contact buildContact(Netscape4xContactsParser.Netscape4xRecord rec)
  {
    ContactBuilder cb = new ContactBuilder();
    if (rec.type.equals("Contact")) {
      cb.setVal("X-BLOOMBA-CONTACTTYPE",null,null,new String[]{"CARD"});
      cb.setName(rec.LastName,rec.FirstName,null,null,null);
      cb.setVal("FN",new String[]{},null,new String[]{rec.DisplayName});
      cb.setAddress(new String[]{"PREF","QUOTED-PRINTABLE","HOME"},null,null,
                    ContactBuilder.normalize(rec.Address),rec.City,rec.State,rec.Zip,rec.Country);
      cb.setVal("TEL",new String[]{"WORK"},null,new String[]{rec.WorkPhone});
      cb.setVal("TEL",new String[]{"HOME"},null,new String[]{rec.HomePhone});
      cb.setVal("TEL",new String[]{"FAX"},null,new String[]{rec.Fax});
      cb.setVal("TEL",new String[]{"PAGER"},null,new String[]{rec.Pager});
      cb.setVal("TEL",new String[]{"CELL"},null,new String[]{rec.Cell});
      cb.setVal("NOTE",new String[]{"QUOTED-PRINTABLE"},null, new String[]{ContactBuilder.normalize(rec.Notes)});
      cb.setVal("TITLE",new String[]{},null,new String[]{rec.Title});
      String companyName = rec.Organisation;
      // A missing organisation becomes an empty company name, and the department slot is always
      // null.
      companyName = (companyName==null ? "" : companyName);
      String deptName = null;
      cb.setVal("ORG",new String[]{},null,new String[]{companyName,deptName});
      cb.setVal("EMAIL",new String[]{"PREF"},null,new String[]{rec.Email});
      cb.setVal("X-BLOOMBA-WEB",new String[]{},null,new String[]{rec.HomeUrl});
      cb.setVal("NICKNAME",new String[]{},null,new String[]{rec.Nickname});
    } else if (rec.type.equals("List")) {
      cb.setVal("X-BLOOMBA-CONTACTTYPE",null,null,new String[]{"LIST"});
      cb.setVal("NICKNAME",null,null,new String[]{rec.Nickname,rec.DisplayName});
      cb.setVal("NOTE",new String[]{},null,new String[]{rec.Notes});
      // distList stays null when the LDIF group had no members array of the expected type.
      cb.setVal("X-BLOOMBA-DL",null,null,rec.distList);
    }
    return cb.getContact();
  }

  private void runImport() {
    LOGGER.info("Starting Netscape4x Import");
    try {
      String fileName = this.mInfo.getString("file-name");
      long fileSize = new File(fileName).length();

      LOGGER.info(" Size is " + fileSize);
      // Two counters: bytes against the file size cast to int, and contacts with -1 as an unknown
      // total.
      this.mPPL.reportMajorStep("Importing Netscape4x", 2, new String[]{"Bytes", "Netscape4x Contacts"}, new int[2], new int[]{(int)fileSize,-1});
      int[] vals = new int[2];
      int docCount = 0;
      int byteCount = 0;
      String curFolder = null;

      Netscape4xContactsParser parser = new Netscape4xContactsParser(this.mInfo.getString("file-name"),"LDIF");
      Netscape4xContactsParser.Netscape4xRecord mr = null;


      // Cancellation is checked before each record is read, so after cancel at most the record in
      // progress is finished.
      while (!isCancelled() && (mr=parser.next())!=null) {
        // Create a Bloomba Contact first
        Contact c = buildContact(mr);
        // The contact is written before the second cancel check, so a record written during
        // cancellation is not queued or counted.
        SaveContactImporter.writeDoc(this.mOut, c);
        HashtableAList params = new HashtableAList();
        params.putString("source", "netscape");
        params.putString("doctype", "contact");

        if (!isCancelled()) {
          addToQueue(params);

          // Byte progress comes from the record's size; the LDIF parser never sets it, so for the
          // format used here this stays 0.
          byteCount += mr.size;
          vals[0] = byteCount;
          vals[1] = ++docCount;
          this.mPPL.reportMinorStep(vals);
        }
      }
      parser.close();
    } catch (RuntimeException re) {
      LOGGER.log(Level.SEVERE, "Outlook importer thread crashed", re);
      this.mPPL.reportFatalError(re);
      close(true);
    } catch (IOException ioe) {
      close(true);
      throw new FileWriteException(0, ioe, "Outlook importer");
    }
    LOGGER.info("Outlook import completed");
  }
}
