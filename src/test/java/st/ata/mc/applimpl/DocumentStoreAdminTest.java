/*
 * Runs a DocumentStore's administrative jobs against a fresh repository that open creates under a
 * temporary directory and fills with the three MBOX messages through an mbox import. Jobs that run
 * in the background report to a Recorder set as the application's callback. After each job run
 * swaps in a new Recorder, so each job's events and counts are checked on their own. ids turns a
 * query into sorted docids, so hit sets compare with assertArrayEquals. close shuts the
 * application down after each test.
 */
package st.ata.mc.applimpl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.Operation;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.bgtasks.Task;
import st.ata.mc.bgtasks.TaskManager;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * The store's configuration, tag, undo, query counter, maintenance, log and sa-learn jobs, each
 * through a DocumentStore that ApplicationImpl.openRepository opens on a repository the test fills.
 */
class DocumentStoreAdminTest {
  /**
   * Three messages, all to bob: two from alice with "Cheap" subjects and an X-Spam-Status header,
   * one from carol. So "from:alice" and "cheap" each hit two documents, and "bob" hits all three.
   */
  static final String MBOX = "From a@example.com Mon Jan  1 10:00:00 2024\n"
      + "From: Alice <alice@example.com>\nTo: bob@example.com\nSubject: Cheap pills\n"
      + "Date: Mon, 1 Jan 2024 10:00:00 +0000\nMessage-ID: <s1@example.com>\n"
      + "X-Spam-Status: Yes, score=9.0\n\nBuy cheap pills now, limited offer.\n\n"
      + "From c@example.com Tue Jan  2 10:00:00 2024\n"
      + "From: Carol <carol@example.com>\nTo: bob@example.com\nSubject: Meeting\n"
      + "Date: Tue, 2 Jan 2024 10:00:00 +0000\nMessage-ID: <s2@example.com>\n\nSee you at noon.\n\n"
      + "From a@example.com Wed Jan  3 10:00:00 2024\n"
      + "From: Alice <alice@example.com>\nTo: bob@example.com\nSubject: Cheap watches\n"
      + "Date: Wed, 3 Jan 2024 10:00:00 +0000\nMessage-ID: <s3@example.com>\n"
      + "X-Spam-Status: Yes, score=7.5\n\nCheap watches, best prices.\n";

  /**
   * JUnit gives each test its own empty directory, so repositories and mbox files never carry over
   * between tests.
   */
  @TempDir
  Path mDir;
  ApplicationImpl mApp;
  /**
   * run replaces this after each operation; tests read mCb only for the job that is still running.
   */
  Recorder mCb = new Recorder();
  DocumentStore mStore;

  /** Records what operations report. */
  static class Recorder extends Appl.MyCallback {
    /**
     * In arrival order: "failed " plus the reason, "done " plus the operation type, and the bare
     * text of each major step.
     */
    final List<String> mEvents = new ArrayList<>();
    /**
     * Each key joined directly to its delta: key "junk" with delta 2 gives "junk2", with delta -2
     * gives "junk-2".
     */
    final List<String> mCounts = new ArrayList<>();

    public synchronized void failed(Operation op, String reason) {
      mEvents.add("failed " + reason);
      super.failed(op, reason);
    }

    public synchronized void done(Operation op) {
      mEvents.add("done " + op.getType());
      super.done(op);
    }

    public synchronized void reportMajorStep(Operation op, String desc) {
      mEvents.add(desc);
    }

    public synchronized void reportQueryCount(Operation op, String[] keys, int[] deltas) {
      for (int i = 0; i < keys.length; i++)
        mCounts.add(keys[i] + deltas[i]);
    }

    /** Waits until the counts hold n entries. */
    void waitForCounts(int n) throws InterruptedException {
      // Polls up to 500 times at 10 ms, about 5 s, and then returns quietly; a count that never
      // arrives shows up in the caller's assertion.
      for (int i = 0; i < 500 && mCounts.size() < n; i++)
        Thread.sleep(10);
    }
  }

  @BeforeEach
  void open() throws Exception {
    // The callback is set before the repository is created, so the import's events reach mCb and
    // run can wait on them.
    String rep = mDir.resolve("rep").toString();
    mApp = new ApplicationImpl();
    mApp.startup();
    mApp.setCallback(mCb);
    mApp.createRepository(rep);
    mStore = mApp.openRepository(rep);
    Path mbox = mDir.resolve("in.mbox");
    Files.writeString(mbox, MBOX);
    // Importer parameters: the importer name, the mbox file to read and the folder the messages go
    // into.
    AList l = new HashtableAList();
    l.putString("name", "mbox");
    l.putString("Mbox-Filename", mbox.toString());
    l.putString("Root-Folder", "Inbox");
    // Waiting here means each test starts with all three messages imported and queryable.
    run(mStore.importDocuments("Mbox importer", l, "import", null));
  }

  @AfterEach
  void close() {
    mApp.shutdown();
  }

  /** Waits for op to end; returns what it reported and sets a fresh recorder for the next. */
  Recorder run(Operation op) throws InterruptedException {
    // Waits on the recorder that was current when the operation started. Swapping only afterwards
    // keeps the done report from going to a recorder that never saw the operation.
    Recorder cb = mCb;
    cb.waitUntilDone(op);
    mCb = new Recorder();
    mApp.setCallback(mCb);
    return cb;
  }

  /** The sorted docids of query's hits. */
  String[] ids(String query) {
    // Sorting removes any dependence on the order in which the query returns hits.
    String[] ids = mStore.newQuery(query).getDocids();
    Arrays.sort(ids);
    return ids;
  }

  @Test
  void configKeepsOneBackupAndDeletes() {
    File rep = new File(mStore.getPath());
    assertNull(mStore.getConfig("nosuch"));
    AList a = mStore.newAList();
    a.putString("Pop3-Server", "127.0.0.1");
    a.putInt("Pop3-Port", 3110);
    mStore.setConfig("accounts", a);
    // The second write keeps the first content, port 3110, as the .bsx backup that the read below
    // falls back on.
    a.putInt("Pop3-Port", 3995);
    mStore.setConfig("accounts", a);
    assertEquals(3995, mStore.getConfig("accounts").getInt("Pop3-Port"));
    assertEquals("127.0.0.1", mStore.getConfig("accounts").getString("Pop3-Server"));
    assertTrue(new File(rep, "accounts.bsx").isFile());
    // with the .csx gone the backup is read and copied back
    assertTrue(new File(rep, "accounts.csx").delete());
    assertEquals(3110, mStore.getConfig("accounts").getInt("Pop3-Port"));
    mStore.deleteConfig("accounts");
    assertNull(mStore.getConfig("accounts"));
    // Deleting a config that does not exist is expected to pass without an exception.
    mStore.deleteConfig("nosuch");
    // Accounts are still returned after the "accounts" config is gone.
    assertNotNull(mStore.getAccounts());
  }

  @Test
  void meListLowerCasedAndKeptAcrossOpen() {
    mStore.setMeList(new String[] { "Bob@Example.com", "bob@work.example" }, new boolean[2]);
    mStore.setMeList(new String[] { "bob@work.example", "nobody@example.com" }, new boolean[] { true, true });
    String path = mStore.getPath();
    // Closing and reopening checks that the list was stored in the repository and not only kept in
    // memory.
    mStore.close();
    mStore = mApp.openRepository(path);
    assertArrayEquals(new String[] { "bob@example.com" }, mStore.getMeList());
  }

  @Test
  void renameMergesAndDeleteDropsTags() {
    String[] spam = ids("from:alice");
    assertEquals(2, spam.length);
    mStore.modifyTags(spam, new String[] { "junk" }, new String[0]);
    // Carol's message takes "spam", so after the rename every message should carry it.
    mStore.modifyTags(ids("from:carol"), new String[] { "spam" }, new String[0]);
    assertTrue(Arrays.asList(mStore.getAllTags()).containsAll(List.of("junk", "spam")));
    assertTrue(Arrays.asList(mStore.getTagList()).contains("junk"));
    // renamed onto a tag in use, junk merges into it; an unknown tag is skipped
    mStore.renameTags(new String[] { "junk", "nosuch" }, new String[] { "spam", "other" });
    // Both alice messages gained spam from junk and carol's already had it, so the tag's hits
    // equal all of bob's mail.
    assertArrayEquals(ids("bob"), ids("tag:spam"));
    assertEquals(0, ids("tag:junk").length);
    assertFalse(Arrays.asList(mStore.getAllTags()).contains("junk"));
    // "other" is never created, because its source tag "nosuch" was not in use.
    assertFalse(Arrays.asList(mStore.getAllTags()).contains("other"));
    mStore.deleteTags(new String[] { "spam", "nosuch" });
    assertEquals(0, ids("tag:spam").length);
    assertFalse(Arrays.asList(mStore.getAllTags()).contains("spam"));
    assertFalse(Arrays.asList(mStore.getTags(spam[0])).contains("spam"));
  }

  @Test
  void undoRedoTagChanges() {
    String[] spam = ids("from:alice");
    // The import leaves nothing on the undo stack.
    assertEquals("Nothing to Undo", mStore.undo());
    // Made without undo labels; its junk on spam[0] must survive the undo of the labelled change
    // below.
    mStore.modifyTags(new String[] { spam[0] }, new String[] { "junk" }, new String[0]);
    mStore.modifyTags(spam, new String[] { "junk" }, new String[0], "Undo junk", "Redo junk");
    assertArrayEquals(spam, ids("tag:junk"));
    // undo takes back only what the change did: spam[0] had junk before
    assertEquals("Undo junk", mStore.undo());
    assertArrayEquals(new String[] { spam[0] }, ids("tag:junk"));
    assertEquals("Redo junk", mStore.redo());
    assertArrayEquals(spam, ids("tag:junk"));
    // After the single undo has been redone, the redo stack is empty.
    assertEquals("Nothing to Redo", mStore.redo());
  }

  /** A tag change that fails on a missing document leaves no transaction open. */
  @Test
  void tagChangeOnAMissingDocumentFailsAlone() {
    String[] one = { ids("from:carol")[0] };
    // Docid "1" names no document in this repository, so the tag change throws.
    assertThrows(RuntimeException.class,
        () -> mStore.modifyTags(new String[] { "1" }, new String[] { "x" }, new String[0]));
    // The next change succeeding proves that the failed one did not leave a transaction open.
    mStore.modifyTags(one, new String[] { "x" }, new String[0]);
    assertArrayEquals(one, ids("tag:x"));
  }

  /** Undo of a rule applied on documents puts the tags back on the documents it changed. */
  @Test
  void undoRuleAppliedOnDocuments() throws Exception {
    String[] all = ids("bob");
    // Only all[0] has red, so only all[0] should get it back on undo.
    mStore.modifyTags(new String[] { all[0] }, new String[] { "red" }, new String[0]);
    mStore.setRule("unred", "(remove \"red\")");
    mStore.applyRuleOn("unred", all, "Undo unred", "Redo unred");
    assertEquals(0, ids("tag:red").length);
    assertEquals("Undo unred", mStore.undo());
    assertArrayEquals(new String[] { all[0] }, ids("tag:red"));
  }

  @Test
  void undoKeepsFifteenLevels() {
    String[] one = { ids("from:carol")[0] };
    // Sixteen labelled changes, each adding tag t0 through t15 to carol's message.
    for (int i = 0; i < 16; i++)
      mStore.modifyTags(one, new String[] { "t" + i }, new String[0], "u" + i, "r" + i);
    // Only the newest fifteen, u15 down to u1, can be undone; the entry for t0 has dropped off the
    // stack.
    for (int i = 15; i > 0; i--)
      assertEquals("u" + i, mStore.undo());
    assertEquals("Nothing to Undo", mStore.undo());
    List<String> tags = Arrays.asList(mStore.getTags(one[0]));
    // t0 stays because its undo entry is gone, and t1 through t15 were removed by the undos.
    assertTrue(tags.contains("t0") && !tags.contains("t1"), tags.toString());
    // a new change drops what could be redone
    mStore.modifyTags(one, new String[] { "x" }, new String[0], "ux", "rx");
    assertEquals("Nothing to Redo", mStore.redo());
  }

  @Test
  void queryCounterFollowsRename() throws Exception {
    AList bad = new HashtableAList();
    bad.putString("bad", "tag:(x");
    // A malformed query is refused at once with a syntax error, before any counting starts.
    assertThrows(QuerySyntaxErrorException.class, () -> mStore.runQueryCounter(bad, "bad", null));
    mStore.modifyTags(ids("from:alice"), new String[] { "junk" }, new String[0]);
    AList queries = new HashtableAList();
    queries.putString("junk", "tag:junk");
    queries.putString("spam", "tag:spam");
    mStore.runQueryCounter(queries, "count", null);
    // The first run reports each query's full count as a delta: junk2 for alice's two messages and
    // spam0.
    mCb.waitForCounts(2);
    mStore.renameTags(new String[] { "junk" }, new String[] { "spam" });
    // The rename then reports the changes: junk loses 2 (junk-2) and spam gains 2 (spam2).
    mCb.waitForCounts(4);
    // Sorted because the test does not fix the order in which keys are reported.
    assertEquals(List.of("junk-2", "junk2", "spam0", "spam2"), mCb.mCounts.stream().sorted().toList());
  }

  @Test
  void maintenanceMergesTheIndex() throws Exception {
    File rep = new File(mStore.getPath());
    String[] before = ids("cheap");
    assertEquals(2, before.length);
    // The freshly imported repository has no merged index yet.
    assertEquals(List.of(), mdis(rep));
    run(mStore.maintenance("maint", null));
    assertEquals(1, mdis(rep).size());
    // Merging must leave the query's hits unchanged.
    assertArrayEquals(before, ids("cheap"));
    // nothing left to merge: no second merged index
    run(mStore.maintenance("maint", null));
    assertEquals(1, mdis(rep).size());
    assertArrayEquals(before, ids("cheap"));
  }

  /** The postings files of merged indexes in rep. */
  static List<String> mdis(File rep) {
    // Matches names such as mdi0_postings: "mdi", digits, then "_postings".
    return Arrays.stream(rep.list()).filter(n -> n.matches("mdi\\d+_postings")).toList();
  }

  @Test
  void taskManagerRunsDueTasksAsStoreOperations() throws Exception {
    List<String> runs = new ArrayList<>();
    Task idle = new Task() {
      public String getTaskDescription() { return "idle"; }
      public boolean execute(ProtocolProgressListener ppl) { runs.add("idle"); return true; }
    };
    // like the index merge task, this one ignores its listener
    Task due = new Task() {
      { urgency = 1; }
      public String getTaskDescription() { return "due"; }
      public boolean execute(ProtocolProgressListener ppl) { runs.add("due"); return true; }
    };
    TaskManager.addTask(idle, 0);
    TaskManager.addTask(due, 0);
    // Polls up to 300 times at 10 ms for a done event of operation type 1, the type the task runs
    // under.
    for (int i = 0; i < 300 && !mCb.mEvents.contains("done 1"); i++)
      Thread.sleep(10);
    assertEquals("due", runs.get(0));
    // The idle task, left at its default urgency, is not run within this wait.
    assertFalse(runs.contains("idle"));
    assertTrue(mCb.mEvents.contains("done 1"), mCb.mEvents.toString());
  }

  @Test
  void zipHoldsTheListing() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the ZipOutputStream finishes the archive, so the bytes read back below form a
    // complete zip.
    try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
      mStore.zipPackagedLog(zos);
    }
    List<String> names = new ArrayList<>();
    String listing = null;
    try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
        names.add(e.getName());
        if (e.getName().equals("directory_listing.txt"))
          listing = new String(zis.readAllBytes());
      }
    }
    // The archive holds a single entry, the directory listing.
    assertEquals(List.of("directory_listing.txt"), names);
    assertTrue(listing.startsWith("name, length,") && listing.contains(mStore.getPath()), listing);
    // Each file in the repository must appear at the start of a listing line, followed by ", ".
    for (String f : new File(mStore.getPath()).list())
      assertTrue(listing.contains("\n" + f + ", "), f);
  }

  @Test
  void saLearnGetsOnlyTheSpam() throws Exception {
    // Skips the test where no sa-learn executable is installed at that path.
    assumeTrue(new File("/usr/bin/sa-learn").canExecute(), "needs Debian's spamassassin");
    AList l = new HashtableAList();
    l.putInt("salearn", 1);
    // All three messages are passed, but only the two with a spam status are expected to reach
    // sa-learn.
    l.putStringArray("docids", ids("bob"));
    l.putString("spamorham", "spam");
    Recorder cb = run(mStore.exportDocuments(null, l, "learn", null, null));
    // Without "salearnlocation" the job fails, with a reason beginning "SAProxy".
    assertTrue(cb.mEvents.get(0).startsWith("failed SAProxy"), cb.mEvents.toString());
    l.putString("salearnlocation", "/usr/bin/sa-learn");
    cb = run(mStore.exportDocuments(null, l, "learn", null, null));
    // sa-learn's last line; messages learned on an earlier run count as examined only
    assertTrue(cb.mEvents.get(0).endsWith("(2 message(s) examined)"), cb.mEvents.toString());
    // The second event is the done report, for operation type 5.
    assertEquals("done 5", cb.mEvents.get(1));
    // the temporary mbox goes right after the report of done
    File tmp = new File(System.getProperty("java.io.tmpdir"), "salearn.mbox");
    // Waits up to about 1 s for the temporary mbox in the system temp directory to be removed.
    for (int i = 0; i < 100 && tmp.exists(); i++)
      Thread.sleep(10);
    assertFalse(tmp.exists());
  }
}
