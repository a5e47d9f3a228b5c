/*
 * Imports other mail programs' stores end to end and checks what lands in the repository. Each
 * test builds a fixture store under the temporary directory, then hands it to importInto, which
 * runs one import through a freshly started ApplicationImpl and returns the Seen callback. The
 * repository is then inspected from outside by running Appl's --showtags and --query commands
 * through ApplTest. Tests check how the operation ended (mEnd) and any minor problems it reported
 * (mProblems). Several tests run the same import by both the new and the old path and compare
 * results, which differ in places.
 */
package st.ata.mc.applimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.appl.Operation;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.StoreFixtures;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * The imports of other mail programs' stores, each through ApplicationImpl.openRepository and
 * DocumentStore.importDocuments (or oldImportDocuments, the ExIm path -Dnewversion=false picks),
 * checked with Appl --query and --showtags.
 */
class ImportJobsTest {
  /**
   * JUnit gives each test a fresh directory, so fixtures and repositories never carry over between
   * tests.
   */
  @TempDir
  Path mDir;

  /** What the callback saw of one import. */
  static class Seen extends Appl.MyCallback {
    /**
     * Minor errors in the order they arrive; tests compare the whole list or look for one entry.
     */
    final List<String> mProblems = new ArrayList<>();
    /**
     * Set by whichever terminal callback fires, as "done", "failed <reason>" or "error <details>";
     * volatile so the test thread reads the value written by the thread that ended the operation.
     */
    volatile String mEnd;

    public void reportMinorError(Operation op, String error) {
      mProblems.add(error);
    }

    /**
     * mEnd is assigned before the superclass handles the end, so it is already set by the time
     * that handling runs.
     */
    public synchronized void done(Operation op) {
      mEnd = "done";
      super.done(op);
    }

    public synchronized void failed(Operation op, String reason) {
      mEnd = "failed " + reason;
      super.failed(op, reason);
    }

    public synchronized void error(Operation op, MailClientException mce) {
      mEnd = "error " + mce.getDetailsString();
      super.error(op, mce);
    }
  }

  /**
   * Imports into repository rep (made if missing) with params "name" = importer plus kv (key,
   * value, ...), by the old ExIm path when old is set; returns once the operation ended.
   */
  static Seen importInto(Path rep, boolean old, String importer, Object... kv) throws Exception {
    // The repository is created through Appl --create only if its path is missing, so a second
    // import into the same path adds to what is there, as netscape4xLdif and vcard rely on.
    if (!Files.exists(rep))
      ApplTest.run("--create", rep.toString());
    // The importer name goes under "name"; kv must hold key/value pairs, since an odd length makes
    // kv[i + 1] run past the end of the array.
    AList p = new HashtableAList();
    p.putString("name", importer);
    for (int i = 0; i < kv.length; i += 2) {
      // Integers go in as ints, String arrays as string arrays, and anything else by toString, so
      // a Path such as eu.resolve("Eudora.ini") is stored as its path string and "after-date", 0
      // as an int.
      if (kv[i + 1] instanceof Integer)
        p.putInt((String) kv[i], (Integer) kv[i + 1]);
      else if (kv[i + 1] instanceof String[])
        p.putStringArray((String) kv[i], (String[]) kv[i + 1]);
      else
        p.putString((String) kv[i], kv[i + 1].toString());
    }
    // Each import gets its own started ApplicationImpl, with the callback set before the
    // repository opens.
    ApplicationImpl app = new ApplicationImpl();
    app.startup();
    Seen cb = new Seen();
    app.setCallback(cb);
    DocumentStoreImpl store = (DocumentStoreImpl) app.openRepository(rep.toString());
    try {
      // Both paths take the same importer name, parameters and "Import" label; only the method
      // differs.
      Operation op = old ? store.oldImportDocuments(importer, p, "Import", null)
          : store.importDocuments(importer, p, "Import", null);
      // Blocks until the callback reports that op ended, so the store is not closed while the
      // import is still running.
      cb.waitUntilDone(op);
    } finally {
      // Closing and shutting down in finally also covers an import method that throws, as the old
      // Eudora path does for a missing folder; that exception then leaves importInto and no Seen
      // is returned.
      store.close();
      app.shutdown();
    }
    return cb;
  }

  /** The hits of query by Appl --showtags, each as its sorted tags, in order. */
  static List<String> tags(Path rep, String query) throws Exception {
    // Each hit line is split on spaces; the first word is kept out of the sort and then dropped,
    // so "x sent draft $F_Eudora/Out" becomes "$F_Eudora/Out draft sent", because '$' sorts before
    // letters.
    List<String> out = new ArrayList<>();
    for (String l : ApplTest.hits(ApplTest.run("--showtags", rep.toString(), "100", query), true)) {
      String[] w = l.split(" ");
      Arrays.sort(w, 1, w.length);
      out.add(String.join(" ", Arrays.copyOfRange(w, 1, w.length)));
    }
    // Sorting the lines makes the result independent of hit order, while equal tag sets stay, as
    // the two "$F_Eudora/Work/Projects" entries show.
    Collections.sort(out);
    return out;
  }

  /** The number of hits of query by Appl --query. */
  static int count(Path rep, String query) throws Exception {
    // Counts the hit lines ApplTest.hits finds in the --query output, which is the same output
    // --showtags reads but parsed without tags.
    return ApplTest.hits(ApplTest.run("--query", rep.toString(), "100", query), false).size();
  }

  @Test
  void eudora() throws Exception {
    // The Eudora fixture is built in its own subdirectory, and kv passes its settings file, its
    // mail folder and the root folder name.
    Path eu = StoreFixtures.eudora(Files.createDirectory(mDir.resolve("eudora")));
    Object[] kv = { "Prefs-Filename", eu.resolve("Eudora.ini"), "MainFolder-Path", eu, "Root-Folder", "Eudora" };
    Path rep = mDir.resolve("rep");
    assertEquals("done", importInto(rep, false, "eudora", kv).mEnd);
    assertEquals(List.of("$F_Eudora/In", "$F_Eudora/In $status_unread", "$F_Eudora/Out draft sent",
        "$F_Eudora/Work/Projects", "$F_Eudora/Work/Projects"), tags(rep, "from:example"));
    // Only the two messages filed directly in In carry this tag; the nested Work/Projects ones
    // carry their own folder tag.
    assertEquals(2, count(rep, "tag:$F_Eudora/In"));
    assertEquals(1, count(rep, "doctype:contact Doe"));

    Path old = mDir.resolve("old");
    assertEquals("done", importInto(old, true, "eudora", kv).mEnd);
    // The old path tags the outgoing message "$priority_high drafts" where the new one gives
    // "draft sent"; the other four tag sets match.
    assertEquals(List.of("$F_Eudora/In", "$F_Eudora/In $status_unread", "$F_Eudora/Out $priority_high drafts",
        "$F_Eudora/Work/Projects", "$F_Eudora/Work/Projects"), tags(old, "from:example"));
    assertEquals(1, count(old, "doctype:contact Doe"));

    // a mail directory that is not there: each path reports it its own way
    Path none = eu.resolve("none");
    // The new path reports the unlistable folder as a minor problem and still ends done.
    Seen s = importInto(mDir.resolve("bad"), false, "eudora", "Prefs-Filename", eu.resolve("Eudora.ini"),
        "MainFolder-Path", none, "Root-Folder", "Eudora");
    assertEquals("done", s.mEnd);
    assertTrue(s.mProblems.contains("Cannot list folder " + none), s.mProblems.toString());
    // The same bad input on the old path throws out of importInto instead; this call reuses the
    // "bad" repository the call above created.
    assertThrows(IllegalArgumentException.class, () -> importInto(mDir.resolve("bad"), true, "eudora",
        "Prefs-Filename", eu.resolve("Eudora.ini"), "MainFolder-Path", none, "Root-Folder", "Eudora"));
  }

  /** Trash goes to the top folder, not under the root folder. */
  @Test
  void eudoraTrash() throws Exception {
    Path eu = StoreFixtures.eudora(Files.createDirectory(mDir.resolve("eudora")));
    String gone = StoreFixtures.eudoraMsg("Sat", "gone", "thrown away");
    // The mailbox and its toc are written into the main folder beside the fixture's own folders.
    Files.writeString(eu.resolve("Trash.mbx"), gone);
    StoreFixtures.writeToc(eu.resolve("Trash.toc"), 2, new int[][] { { 0, gone.length(), 1, 3 } });
    Path rep = mDir.resolve("rep");
    assertEquals("done", importInto(rep, false, "eudora", "Prefs-Filename", eu.resolve("Eudora.ini"),
        "MainFolder-Path", eu, "Root-Folder", "Eudora").mEnd);
    assertEquals(List.of("$F_<top>/Trash"), tags(rep, "subject:gone"));
  }

  @Test
  void netscape() throws Exception {
    Path ns = StoreFixtures.netscape(Files.createDirectory(mDir.resolve("ns")));
    Object[] kv = { "Prefs-Filename", ns.resolve("prefs.js"), "Root-Folder", "Netscape" };
    Path rep = mDir.resolve("rep");
    assertEquals("done", importInto(rep, false, "netscape", kv).mEnd);
    // Flag and read state come through as $M_flagged and $status_unread, and the Sent folder adds
    // the tag sent.
    assertEquals(List.of("$F_Netscape/Inbox", "$F_Netscape/Inbox $M_flagged $status_unread",
        "$F_Netscape/Sent sent"), tags(rep, "from:example"));
    assertEquals(1, count(rep, "tag:$F_Netscape/Sent"));
    assertEquals(3, count(rep, "doctype:contact"));
    assertEquals(1, count(rep, "doctype:contact Friends"));

    Path old = mDir.resolve("old");
    assertEquals("done", importInto(old, true, "netscape", kv).mEnd);
    assertEquals(List.of("$F_Netscape/Inbox", "$F_Netscape/Inbox $M_flagged $status_unread", "$F_Netscape/Sent sent"),
        tags(old, "from:example"));
    assertEquals(3, count(old, "doctype:contact"));

    // a profile without mail accounts still gives its address book
    Path noacc = Files.createDirectory(mDir.resolve("noacc"));
    // These prefs name an SMTP server but no mail accounts; the address book is a copy of the
    // fixture's.
    Files.writeString(noacc.resolve("prefs.js"), "user_pref(\"mail.smtpservers\", \"smtp1\");\n");
    Files.copy(ns.resolve("abook.mab"), noacc.resolve("abook.mab"));
    Path rep3 = mDir.resolve("rep3");
    assertEquals("done", importInto(rep3, true, "netscape", "Prefs-Filename", noacc.resolve("prefs.js"),
        "Root-Folder", "Netscape").mEnd);
    assertEquals(3, count(rep3, "doctype:contact"));

    // a broken address book: reported, the mail still lands
    Files.writeString(ns.resolve("abook.mab"), "< <(a=c)>(83=FirstName)>\n{1:^80 [1(^83=Ann");
    Path rep4 = mDir.resolve("rep4");
    Seen s = importInto(rep4, false, "netscape", kv);
    assertEquals("done", s.mEnd);
    // The parse failure is the only minor problem, it does not end the operation, and all three
    // messages still land.
    assertEquals(List.of("Could not parse address book: java.io.IOException: unterminated value"), s.mProblems);
    assertEquals(3, count(rep4, "from:example"));
    assertEquals(0, count(rep4, "doctype:contact"));
  }

  @Test
  void netscape4xLdif() throws Exception {
    Path ldif = StoreFixtures.ldif(mDir.resolve("nsab.ldif"));
    Path rep = mDir.resolve("rep");
    assertEquals("done", importInto(rep, false, "netscape4x", "file-name", ldif).mEnd);
    assertEquals(2, count(rep, "doctype:contact"));
    assertEquals(1, count(rep, "doctype:contact jane@example.com"));
    assertEquals(2, count(rep, "doctype:contact Doe"));

    // a missing file: reported, and the inserter ends
    Seen s = importInto(rep, false, "netscape4x", "file-name", mDir.resolve("none.ldif"));
    assertTrue(s.mEnd.startsWith("error ") && s.mEnd.contains("none.ldif"), s.mEnd);
    // Polls up to 100 times at 50 ms, about 5 seconds, for the inserter thread to go away before
    // asserting it has.
    for (int i = 0; i < 100 && inserterRunning(); i++)
      Thread.sleep(50);
    assertFalse(inserterRunning());
  }

  static boolean inserterRunning() {
    // Looks at every live thread in the JVM by name, so an "Import Inserter" thread left from any
    // test counts.
    return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Import Inserter"));
  }

  @Test
  void outlookExpress() throws Exception {
    Path oe = StoreFixtures.olex(Files.createDirectory(mDir.resolve("oe")));
    File wab = StoreFixtures.wab(mDir.resolve("book.wab")).toFile();
    Object[] kv = { "olex-directory", oe, "Root-Folder", "OE", "after-date", 0 };
    // The WAB address book is found through the mcwab.file system property rather than the
    // parameters; it is cleared in finally so later tests do not see it.
    System.setProperty("mcwab.file", wab.getPath());
    try {
      for (boolean old : new boolean[] { false, true }) {
        // Each path gets its own repository, "repfalse" or "reptrue".
        Path rep = mDir.resolve("rep" + old);
        assertEquals("done", importInto(rep, old, "outlookexpress", kv).mEnd);
        // The old path also tags the unread message forwarded and replied; the new one does not.
        assertEquals(List.of("$F_OE/Inbox $M_flagged", old ? "$F_OE/Inbox $status_unread forwarded replied"
            : "$F_OE/Inbox $status_unread"), tags(rep, "from:example"));
        assertEquals(2, count(rep, "tag:$F_OE/Inbox"));
        assertEquals(2, count(rep, "doctype:contact"));
        assertEquals(1, count(rep, "doctype:contact ann@y.org"));
      }
      // a directory that is not a store
      Seen s = importInto(mDir.resolve("bad"), false, "outlookexpress", "olex-directory", mDir, "Root-Folder", "OE");
      assertEquals("failed Cannot read " + mDir.resolve("Folders.dbx"), s.mEnd);
    } finally {
      System.clearProperty("mcwab.file");
    }
  }

  @Test
  void outlookExpressMessagesWithoutFolders() throws Exception {
    Path oe = StoreFixtures.olex(Files.createDirectory(mDir.resolve("oe")));
    Path rep = mDir.resolve("rep");
    assertEquals("done", importInto(rep, true, "outlookexpress", "olex-directory", oe, "Root-Folder", "OE",
        "after-date", 0, "import-ignore", new String[] { "folders", "contacts" }).mEnd);
    assertEquals(2, count(rep, "from:example"));
  }

  @Test
  void vcard() throws Exception {
    Path vcf = StoreFixtures.vcf(mDir.resolve("book.vcf"));
    Path rep = mDir.resolve("rep");
    assertEquals("done", importInto(rep, false, "vcf", "file-name", vcf).mEnd);
    assertEquals(2, count(rep, "doctype:contact"));
    assertEquals(1, count(rep, "doctype:contact ann@example.com"));

    // The missing file ends the operation in error and leaves the two contacts from the first
    // import untouched.
    Seen s = importInto(rep, false, "vcf", "file-name", mDir.resolve("none.vcf"));
    assertTrue(s.mEnd.startsWith("error Cannot read ") && s.mEnd.contains("none.vcf"), s.mEnd);
    assertEquals(2, count(rep, "doctype:contact"));
  }
}
