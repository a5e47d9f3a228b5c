/*
 * Runs the Outlook and Exchange jobs through an ApplicationImpl against repositories in a
 * temporary directory, then checks the tags each imported item gets. open starts one application
 * per test on first use and registers the shared Waiter as its callback. Each import or download
 * ends asynchronously, so the test blocks on Waiter.await before it queries. The Outlook store is
 * a folder tree of .eml, .contact and .ics files, and the tests expect each folder path to become
 * an $F_ tag under the configured Root-Folder.
 */
package st.ata.mc.applimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.Operation;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * The Windows host jobs (Outlook, Exchange, Outlook Express contacts) end to end through
 * DocumentStore, on the native stand-ins of stubs/native (java.library.path).
 */
class WindowsHostJobsTest {
  /**
   * JUnit makes a fresh directory for each test; the repositories and the mail trees all live
   * under it.
   */
  @TempDir
  Path mDir;
  /**
   * Stays null until the first open call, so shutdown can skip tests that never started an
   * application.
   */
  ApplicationImpl mApp;
  /**
   * Shared by every operation in a test; await clears the outcome, so operations must be started
   * and awaited one at a time.
   */
  Waiter mCb = new Waiter();

  /** Records how an operation ended. */
  static class Waiter extends Appl.MyCallback {
    /**
     * Set by whichever end callback fires; null means no end has been seen since the last await.
     */
    String mEnd;

    /**
     * Synchronized with await, so the waiting test thread sees the write and is woken by
     * notifyAll.
     */
    synchronized void end(String how) {
      mEnd = how;
      notifyAll();
    }

    public void done(Operation op) { end("done"); }
    public void cancelled(Operation op) { end("cancelled"); }
    /**
     * The reason text is kept because the failure case compares the whole string.
     */
    public void failed(Operation op, String reason) { end("failed: " + reason); }
    public void error(Operation op, st.ata.mc.error.MailClientException e) { end("error: " + e); }
    /**
     * Progress reports are ignored; only the final outcome matters here.
     */
    public void reportMinorStep(Operation op, int[] vals) { }

    /** How op ended; null if it has not within 20 s. */
    synchronized String await() throws InterruptedException {
      // Loops against a deadline rather than waiting once, so spurious wakeups and the 100 ms
      // slices cannot end the wait early. If the deadline passes, null is returned and the
      // following assertEquals fails.
      for (long t = System.currentTimeMillis() + 20000; mEnd == null && System.currentTimeMillis() < t; )
        wait(100);
      String r = mEnd;
      // Reset so that the next operation's await cannot see this outcome.
      mEnd = null;
      return r;
    }
  }

  DocumentStore open(String name) {
    // Only the first call creates and starts the application; later calls reuse it, so both
    // repositories in outlookBothPaths report to the same callback.
    if (mApp == null) {
      mApp = new ApplicationImpl();
      mApp.startup();
      mApp.setCallback(mCb);
    }
    String rep = mDir.resolve(name).toString();
    // Creates the repository, then opens it; each name gives its own path under mDir.
    mApp.createRepository(rep);
    return mApp.openRepository(rep);
  }

  @AfterEach
  void shutdown() {
    if (mApp != null)
      mApp.shutdown();
  }

  /** The tags of each hit, sorted, leaving out the docids. */
  static List<List<String>> tags(DocumentStore s, String query) {
    // Each hit's tags are sorted, so assertions do not depend on tag order; hits keep the query's
    // order.
    return List.of(s.newQuery(query).getDocids()).stream()
        .map(d -> List.of(s.getTags(d)).stream().sorted().toList()).toList();
  }

  static void write(Path f, String text) throws Exception {
    // Creates the parent folders, so nested store folders such as Inbox/Work exist.
    Files.createDirectories(f.getParent());
    Files.writeString(f, text);
  }

  @Test
  void outlookBothPaths() throws Exception {
    Path pst = mDir.resolve("Personal Folders");
    // Keywords are expected to become category tags only on the old path; with no Status header
    // the message is expected to be tagged unread.
    write(pst.resolve("Inbox/a.eml"), "From: alice@example.com\nSubject: budget\nKeywords: Finance, Red Team\n\nplan\n");
    // Status RO is expected to leave out $status_unread.
    write(pst.resolve("Inbox/Work/b.eml"), "From: carol@example.com\nSubject: review\nStatus: RO\n\nplease\n");
    write(pst.resolve("Contacts/joe.contact"), "FirstName=Joe\nLastName=Smith\nEmail1Address=joe@example.com\n");
    // MessageClass IPM.DistList makes this a distribution list, and it is found by its ListName.
    write(pst.resolve("Contacts/crew.contact"), "MessageClass=IPM.DistList\nListName=crew\n"
        + "MemberEmailAddresses=joe@example.com\n");
    write(pst.resolve("Calendar/meet.ics"), "BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nUID:e1@example.com\n"
        + "DTSTART:20240105T100000Z\nDTEND:20240105T110000Z\nSUMMARY:Kickoff\nEND:VEVENT\nEND:VCALENDAR\n");
    AList p = new HashtableAList();
    p.putString("name", "outlook");
    // The root name prefixes every folder tag, e.g. Inbox/Work becomes $F_<top>/Inbox/Work.
    p.putString("Root-Folder", "<top>");
    p.putString("Mbox-Filename", pst.toString());
    p.putInt("default", 1);

    // new path: OutlookDatastoreReader; it reads calendar items only with -Dimportcal=true
    DocumentStore s = open("new");
    // Set only around the import and cleared in finally, so later imports in this and other tests
    // do not inherit it.
    System.setProperty("importcal", "true");
    try {
      s.importDocuments("outlook", p, "Import", null);
      assertEquals("done", mCb.await());
    } finally {
      System.clearProperty("importcal");
    }
    assertEquals(List.of(List.of("$F_<top>/Calendar")), tags(s, "kickoff"));
    assertEquals(List.of(List.of("$F_<top>/Inbox", "$status_unread")), tags(s, "from:alice"));
    assertEquals(List.of(List.of("$F_<top>/Inbox/Work")), tags(s, "from:carol"));
    assertEquals(1, tags(s, "smith").size());
    assertEquals(1, tags(s, "crew").size());

    // old path (what -Dnewversion=false selects): OutlookImporter, categories become tags
    DocumentStoreImpl old = (DocumentStoreImpl) open("old");
    old.oldImportDocuments("outlook", p, "Import", null);
    assertEquals("done", mCb.await());
    // A space in a category becomes an underscore: "Red Team" gives $category_Red_Team.
    assertEquals(List.of(List.of("$F_<top>/Inbox", "$category_Finance", "$category_Red_Team", "$status_unread")),
        tags(old, "from:alice"));
    assertEquals(1, tags(old, "smith").size());
    assertEquals(1, tags(old, "crew").size());
    assertEquals(1, tags(old, "kickoff").size());

    // (the reader's failure path writes test-init-failed.csx into the working directory)
    p.putString("Mbox-Filename", mDir.resolve("none").toString());
    old.oldImportDocuments("outlook", p, "Import", null);
    assertEquals("failed: Cannot open the Outlook store " + mDir.resolve("none"), mCb.await());
  }

  @Test
  void outlookWithoutFolders() throws Exception {
    write(mDir.resolve("pst/Inbox/a.eml"), "From: alice@example.com\nSubject: budget\n\nplan\n");
    AList p = new HashtableAList();
    p.putString("name", "outlook");
    p.putString("Root-Folder", "<top>");
    p.putString("Mbox-Filename", mDir.resolve("pst").toString());
    p.putInt("default", 1);
    // With folders ignored the message is still imported; only the hit count is checked, not the
    // tags.
    p.putStringArray("import-ignore", new String[] { "folders" });
    DocumentStore s = open("rep");
    s.importDocuments("outlook", p, "Import", null);
    assertEquals("done", mCb.await());
    assertEquals(1, tags(s, "from:alice").size());
  }

  @Test
  void outlookCategoryKeepsDigits() throws Exception {
    Path pst = mDir.resolve("Personal Folders");
    // "Q3 Plan" is expected as $category_Q3_Plan: the digit is kept and the space becomes an
    // underscore.
    write(pst.resolve("Inbox/a.eml"), "From: dave@example.com\nSubject: plan\nKeywords: Q3 Plan\n\nx\n");
    AList p = new HashtableAList();
    p.putString("name", "outlook");
    p.putString("Root-Folder", "<top>");
    p.putString("Mbox-Filename", pst.toString());
    p.putInt("default", 1);
    DocumentStoreImpl old = (DocumentStoreImpl) open("old");
    old.oldImportDocuments("outlook", p, "Import", null);
    assertEquals("done", mCb.await());
    assertEquals(List.of(List.of("$F_<top>/Inbox", "$category_Q3_Plan", "$status_unread")), tags(old, "from:dave"));
  }

  @Test
  void exchangeDownloadHonoursMarkAndDelete() throws Exception {
    Path inbox = Files.createDirectory(mDir.resolve("inbox"));
    write(inbox.resolve("1.eml"), "From: erin@example.com\nSubject: one\n\nfirst\n");
    write(inbox.resolve("2.eml"), "From: frank@example.com\nSubject: two\n\nsecond\n");
    // 1.eml's time equals the high-water mark set below, and 2.eml's is later, so only 2.eml is
    // newer than the mark.
    Files.setLastModifiedTime(inbox.resolve("1.eml"), FileTime.fromMillis(1704103200000L));
    Files.setLastModifiedTime(inbox.resolve("2.eml"), FileTime.fromMillis(1704189600000L));
    DocumentStore s = open("rep");
    AList a = new HashtableAList();
    a.putString("name", "exchange");
    a.putString("Exchange-Profile", inbox.toString());
    // With Exchange-Delete at 0, downloaded messages stay in the inbox folder.
    a.putInt("Exchange-Delete", 0);
    a.putLong("Exchange-HighWaterMark", 1704103200000L);

    s.downloadDocuments("exchange", a, "Download", null);
    assertEquals("done", mCb.await());
    // Erin's message is not newer than the mark, so it is skipped.
    assertEquals(0, tags(s, "from:erin").size());
    assertEquals(1, tags(s, "from:frank").size());
    assertTrue(Files.exists(inbox.resolve("2.eml")));

    a.putInt("Exchange-Delete", 1);
    // A mark of 0 lets both messages through, and Exchange-Delete 1 removes them from the inbox
    // after download.
    a.putLong("Exchange-HighWaterMark", 0L);
    s.downloadDocuments("exchange", a, "Download", null);
    assertEquals("done", mCb.await());
    // Frank's message has now been downloaded twice but still gives a single hit.
    assertEquals(1, tags(s, "from:erin").size());
    assertEquals(1, tags(s, "from:frank").size());
    assertFalse(Files.exists(inbox.resolve("1.eml")) || Files.exists(inbox.resolve("2.eml")));

    // no new mail ends the operation too
    s.downloadDocuments("exchange", a, "Download", null);
    // The inbox is empty now, and the operation must still report done rather than time out.
    assertEquals("done", mCb.await());
  }
}
