/*
 * Exercises RepositoryImpl together with the resource managers and rebuilders that
 * DocumentStoreImpl's factories supply. Tests cover storing and finding documents and tags,
 * duplicates, open or aborted transactions, index watchers, check, rebuild (including one killed
 * midway), purge and PurgeTask. filled creates a repository in the temporary directory, commits M1
 * tagged work and M2, closes it and returns their docids; most tests start from it and reopen the
 * repository with open. Every change runs inside beginTransaction and then commit or abort. While
 * a repository is open, validateNotInUse throws InUseException.
 */
package st.ata.mc.applimpl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.addressmgr.AddressManagerImpl;
import st.ata.mc.applimpl.DocumentStoreImpl.ApplRebuilderFactory;
import st.ata.mc.applimpl.DocumentStoreImpl.ApplResourceManagerFactory;
import st.ata.mc.repository.AddressManager;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Doclet;
import st.ata.mc.repository.InUseException;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.RepositoryImpl;
import st.ata.mc.repository.ResourceManagerFactory;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.documentmgr.DocFile;
import st.ata.mc.documentmgr.DocumentManagerImpl;
import st.ata.mc.index.IndexPair;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.X;

/** RepositoryImpl with the managers DocumentStoreImpl joins to it, through its factories. */
class RepositoryImplTest {
    @TempDir
    File mDir;

    /** The program's factory; only the address manager skips the store's preferences. */
    static ResourceManagerFactory factory() {
        // The program's factory with a case-folding token listener, except that openAddressManager
        // opens AddressManagerImpl in dir directly.
        return new ApplResourceManagerFactory(new CaseFolderTokenListener(null)) {
            public AddressManager openAddressManager(File dir) {
                return AddressManagerImpl.open(dir, 0, 0);
            }
        };
    }

    static byte[] msg(int day, String subject, String body) {
        return ("From: Alice <alice@example.com>\nTo: Bob <bob@example.com>\nSubject: " + subject
                + "\nDate: Mon, " + day + " Jan 2024 10:00:00 +0000\nMessage-ID: <" + day + "@example.com>\n\n"
                + body + "\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    static final byte[] M1 = msg(1, "Budget", "quarterly budget numbers");
    /** Longer than the 8192-byte buffer that rebuild reads the store through. */
    static final byte[] M2 = msg(2, "Lunch", "friday lunch plans " + "x".repeat(9000));

    Repository open() {
        return RepositoryImpl.open(mDir, new ApplRebuilderFactory(), factory());
    }

    static DocPlusPlus add(Repository r, byte[] m) {
        // Stores m as an RFC 822 message from source "pop" with no uid; a transaction must already
        // be open.
        return r.newDocument(new ByteArrayInputStream(m), "message/rfc822", "default", m.length, "pop", null,
                Long.MIN_VALUE);
    }

    static long[] query(Repository r, String q) throws Exception {
        // The posting stream is closed in finally, even when execute throws.
        PostingStream ps = new ParsedQuery(q, new CaseFolderTokenListener(null)).compile(r.getIndexes());
        try {
            return ParsedQuery.execute(ps);
        } finally {
            ps.close();
        }
    }

    static TreeSet tags(Repository r, long docid) {
        // A TreeSet makes tag comparisons independent of the order getTags returns.
        return new TreeSet(Arrays.asList(r.getTags(docid)));
    }

    /** A repository holding M1 (tagged work) and M2; returns their docids. */
    long[] filled() {
        RepositoryImpl.create(mDir, factory());
        Repository r = open();
        // d1's tag is added inside the same transaction as both documents, and the docids are read
        // after commit.
        r.beginTransaction(TransactionData.NEWDOC);
        DocPlusPlus d1 = add(r, M1);
        DocPlusPlus d2 = add(r, M2);
        d1.addTags(new String[] {"work"});
        r.commit();
        r.close();
        return new long[] {d1.getDocid(), d2.getDocid()};
    }

    @Test
    void documentsAndTagsAreFoundAgainAfterReopen() throws Exception {
        long[] ids = filled();
        Repository r = open();
        // While r holds the repository, the in-use check must throw.
        assertThrows(InUseException.class, () -> RepositoryImpl.validateNotInUse(mDir));
        assertArrayEquals(new long[] {ids[0]}, query(r, "tag:work"));
        assertArrayEquals(new long[] {ids[0]}, query(r, "budget"));
        assertArrayEquals(new long[] {ids[1]}, query(r, "lunch"));
        assertEquals(new TreeSet(List.of("work")), tags(r, ids[0]));
        // The long M2 comes back byte for byte.
        assertArrayEquals(M2, r.getAsInputStream(ids[1]).readAllBytes());

        // removals go before additions, and info tells what really changed
        r.beginTransaction(TransactionData.CHANGETAGS);
        Object[] info = new Object[3];
        // Traced: removals first take away work (present, true) and none (absent, false), then
        // additions add work back (true) and home (true), leaving {home, work}.
        r.modifyTags(new long[] {ids[0]}, new String[] {"work", "home"}, new String[] {"work", "none"}, info);
        r.commit();
        // info[2] is indexed by document, then additions (0) or removals (1), then tag, which the
        // trace above matches.
        boolean[][][] done = (boolean[][][]) info[2];
        assertArrayEquals(new boolean[] {true, true}, done[0][0]);
        assertArrayEquals(new boolean[] {true, false}, done[0][1]);
        assertEquals(new TreeSet(List.of("home", "work")), tags(r, ids[0]));

        // the same contents again are a duplicate
        r.beginTransaction(TransactionData.NEWDOC);
        // Adding M1's bytes again returns the existing document instead of a new one.
        DocPlusPlus dup = add(r, M1);
        r.commit();
        assertFalse(dup.isNew());
        assertEquals(ids[0], dup.getDocid());
        r.close();

        // Closing releases the repository, so the in-use check now passes.
        RepositoryImpl.validateNotInUse(mDir);
        r = open();
        assertArrayEquals(new long[] {ids[0]}, query(r, "tag:home"));
        // Neither document carries the tag none, so both match.
        assertEquals(2, query(r, "-tag:none").length);
        r.close();
    }

    @Test
    void anUndoThatFailsLeavesNoTransactionOpen() throws Exception {
        filled();
        Repository r = open();
        UndoRedo u = new UndoRedo(r);
        AList change = new HashtableAList();
        // The change names docid "1" with addition x and no removals; undoing it throws.
        change.putStringArray("docids", new String[] {"1"});
        change.putStringArrayArray("additions", new String[][] {{"x"}});
        change.putStringArrayArray("removals", new String[][] {{}});
        u.modifyTags(change, "u", "r");
        assertThrows(RuntimeException.class, u::undoLast);
        // A new transaction can begin and commit, so the failed undo left none open.
        r.beginTransaction(TransactionData.CHANGETAGS);
        r.commit();
        r.close();
    }

    /** Contents that come in pieces smaller than a block, as a network stream may give them. */
    @Test
    void docFileStoresContentsReadInShortPieces() throws Exception {
        DocFile f = new DocFile(mDir, "short", 4096, false);
        long offset = f.newDocument(new Doclet() {
            public Properties getProperties() { return new Properties(); }
            public String name() { return null; }
            public int length() { return M2.length; }
            public void close() { }

            public InputStream contents() {
                return new FilterInputStream(new ByteArrayInputStream(M2)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each read gives at most 1000 bytes, so M2 arrives in many short pieces.
                        return super.read(b, off, Math.min(len, 1000));
                    }
                };
            }
        });
        assertArrayEquals(M2, f.getDoc(offset, false).contents().readAllBytes());
        f.close();
    }

    @Test
    void aDuplicateIsFoundByItsUid() throws Exception {
        long[] ids = filled();
        // same date as M1, so its docid is the next one after M1's
        byte[] m = msg(1, "Budget", "revised budget numbers");
        Repository r = open();
        r.beginTransaction(TransactionData.NEWDOC);
        long stored = add(r, m).getDocid();
        // The same bytes again, from source imap with uid "7", are a duplicate, and the uid db
        // then maps (imap, 7) to the docid stored just before.
        DocPlusPlus dup = r.newDocument(new ByteArrayInputStream(m), "message/rfc822", "default", m.length,
                "imap", "7", Long.MIN_VALUE);
        r.commit();
        assertFalse(dup.isNew());
        assertEquals(stored, r.getUidDb().getDocid("imap", "7"));
        r.close();
    }

    @Test
    void ccRecipientsShowWithoutATo() throws Exception {
        RepositoryImpl.create(mDir, factory());
        // The one To: header becomes Cc:, and the summary still lists bob under To.
        byte[] m = new String(M1, StandardCharsets.ISO_8859_1).replace("To:", "Cc:")
                .getBytes(StandardCharsets.ISO_8859_1);
        Repository r = open();
        r.beginTransaction(TransactionData.NEWDOC);
        long id = add(r, m).getDocid();
        r.commit();
        AList[] to = r.getSummary(id).getAListArray("To");
        assertEquals(1, to.length);
        assertEquals("bob@example.com", to[0].getString("Address"));
        r.close();
    }

    @Test
    void aDocumentCarriesHundredsOfTags() throws Exception {
        long[] ids = filled();
        String[] many = new String[400];
        for (int i = 0; i < many.length; i++) {
            many[i] = "t" + i;
        }
        // the summary outgrows its size estimate on tags alone: commit must still end
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            Repository r = open();
            r.beginTransaction(TransactionData.CHANGETAGS);
            r.addTags(ids[1], many);
            r.commit();
            assertEquals(400, r.getTags(ids[1]).length);
            assertEquals("Lunch", r.getSummary(ids[1]).getString("Subject"));
            r.close();
        });
    }

    @Test
    void watchersSeeTagChangesOfLaterCommits() throws Exception {
        long[] ids = filled();
        Repository r = open();
        IndexPairIterator w = r.getIndexWatcher();
        // Skips the index changes already there, so only later commits show up.
        w.skipUntilBlock();
        r.beginTransaction(TransactionData.CHANGETAGS);
        r.addTags(ids[1], new String[] {"Urgent"});
        r.removeTag(new long[] {ids[0]}, "work");
        r.commit();
        // The lowercase "urgent" finds the tag "Urgent" because the listener folds case.
        ParsedQuery q = new ParsedQuery("tag:urgent OR tag:work", new CaseFolderTokenListener(null));
        List before = new ArrayList();
        List after = new ArrayList();
        // Drains index pairs until the next one would block; each gives the index before and after
        // a change.
        while (!w.willBlock()) {
            IndexPair p = w.nextIndexPair();
            for (long d : ParsedQuery.execute(q.compile(p.getOldIndex()))) before.add(d);
            for (long d : ParsedQuery.execute(q.compile(p.getNewIndex()))) after.add(d);
        }
        // work was on M1 only before the commit, and Urgent is on M2 only after it.
        assertEquals(List.of(ids[0]), before);
        assertEquals(List.of(ids[1]), after);
        w.close();
        r.close();
    }

    @Test
    void unpreparedTransactionIsGoneAfterReopen() throws Exception {
        long[] ids = filled();
        Repository r = open();
        r.beginTransaction(TransactionData.NEWDOC);
        add(r, msg(3, "Trip", "abandoned travel"));
        r.addTags(ids[1], new String[] {"lost"});
        r.abort();
        // the aborting thread no longer sees its own changes
        assertEquals(new TreeSet(), tags(r, ids[1]));
        r.beginTransaction(TransactionData.NEWDOC);
        add(r, msg(4, "Party", "dropped celebration")).addTags(new String[] {"lost"});
        r.close(); // left open, as a crash leaves it

        r = open();
        // Neither the aborted transaction nor the one left open at close shows after reopening.
        assertEquals(0, query(r, "abandoned OR dropped OR tag:lost").length);
        assertEquals(2, query(r, "-tag:lost").length);
        r.beginTransaction(TransactionData.NEWDOC);
        // The content left uncommitted leaves no trace for duplicate detection, so storing it
        // again makes a new document.
        DocPlusPlus again = add(r, msg(4, "Party", "dropped celebration"));
        r.commit();
        assertTrue(again.isNew());
        assertArrayEquals(new long[] {again.getDocid()}, query(r, "dropped"));
        r.close();
    }

    /** Records what a check or rebuild reports. */
    static class Recorder extends SimpleProtocolProgressListener {
        /**
         * Minor problems in order; the latch's countDown makes mEnd visible to the thread that
         * awaits.
         */
        final List mProblems = new ArrayList();
        String mEnd;
        final CountDownLatch mDone = new CountDownLatch(1);

        public void reportMinorProblem(String msg, int[] values) {
            mProblems.add(msg);
        }

        public void done() {
            end("done");
        }

        public void failed(String msg) {
            end("failed " + msg);
        }

        public void reportFatalError(Throwable t) {
            end("error " + t);
        }

        void end(String s) {
            mEnd = s;
            mDone.countDown();
        }

        Recorder await() throws InterruptedException {
            // Fails the test if no end comes within 60 seconds.
            assertTrue(mDone.await(60, TimeUnit.SECONDS));
            return this;
        }
    }

    Recorder check() throws Exception {
        Recorder rec = new Recorder();
        // check gets the default ApplResourceManagerFactory, not factory().
        RepositoryImpl.check(mDir.getPath(), rec, new ApplRebuilderFactory(), new ApplResourceManagerFactory());
        return rec.await();
    }

    @Test
    void checkReportsOnlyADamagedFile() throws Exception {
        long[] ids = filled();
        Recorder rec = check();
        assertEquals("done", rec.mEnd);
        assertEquals(List.of(), rec.mProblems);

        File dc1 = mDir.listFiles(DocumentManagerImpl.DOCFILE_FILTER)[0];
        byte[] b = Files.readAllBytes(dc1.toPath());
        String s = new String(b, StandardCharsets.ISO_8859_1);
        // Overwrites the first digit after "docid=" in M2's record, so a docid 123 would read 923.
        int at = s.indexOf("docid=" + ids[1]) + "docid=".length();
        try (RandomAccessFile f = new RandomAccessFile(dc1, "rw")) {
            f.seek(at);
            f.write('9');
        }
        rec = check();
        // The damage is reported as exactly one minor problem, and check still ends done.
        assertEquals("done", rec.mEnd);
        assertEquals(1, rec.mProblems.size(), rec.mProblems.toString());
    }

    @Test
    void rebuildKeepsDocumentsAndTags() throws Exception {
        long[] ids = filled();
        Recorder rec = new Recorder();
        // Rebuilds in place; afterwards documents, tags and a clean check must remain.
        RepositoryImpl.rebuild(mDir.getPath(), rec, new ApplRebuilderFactory());
        assertEquals("done", rec.await().mEnd);
        assertEquals(List.of(), rec.mProblems);

        Repository r = open();
        assertArrayEquals(new long[] {ids[0]}, query(r, "tag:work"));
        assertArrayEquals(new long[] {ids[1]}, query(r, "lunch"));
        assertEquals(new TreeSet(List.of("work")), tags(r, ids[0]));
        assertArrayEquals(M1, r.getAsInputStream(ids[0]).readAllBytes());
        r.close();
        assertEquals(List.of(), check().mProblems);
    }

    /** Fills the repository, then starts a rebuild that is killed before its commit. */
    private long[] filledWithARebuildThatDied() throws Exception {
        long[] ids = filled();
        File rDir = new File(mDir, "rebuild");
        assertTrue(rDir.mkdir());
        Rebuilder rb = new ApplRebuilderFactory().getDocumentManagerRebuilder(mDir, rDir, null, null);
        // The rebuild gets its own page file in the rebuild directory and a transaction on it.
        PageFile pf = PageFileFactory.BUDDY_ALLOCATOR.create(rDir, "pagefile.", 1);
        pf.beginTransaction(true);
        rb.beginTransaction(pf, rb.create(pf), 2);
        rb.consolidate();
        // The page file closes without a commit, leaving the rebuild half done on disk.
        pf.close(); // killed here: the daily file is a backup, its records in a monthly file
        return ids;
    }

    @Test
    void openUndoesARebuildThatDiedBeforeItsCommit() throws Exception {
        long[] ids = filledWithARebuildThatDied();
        Repository r = open();
        // Open must bring back M2, the document longer than the rebuild's buffer, intact.
        assertArrayEquals(M2, r.getAsInputStream(ids[1]).readAllBytes());
        r.close();
    }

    @Test
    void rebuildCancelledAfterARebuildThatDiedKeepsDocuments() throws Exception {
        long[] ids = filledWithARebuildThatDied();
        // the user cancels the next rebuild as soon as it starts
        Recorder rec = new Recorder() {
            // Interrupting its own thread at the first major step is how the rebuild sees the
            // cancel.
            public void reportMajorStep(String title, int varCount, String[] labels, int[] mins, int[] maxs) {
                Thread.currentThread().interrupt();
            }

            public void cancelled() {
                end("cancelled");
            }
        };
        RepositoryImpl.rebuild(mDir.getPath(), rec, new ApplRebuilderFactory());
        // The end may be cancelled or another non-done one; only done is ruled out.
        assertFalse("done".equals(rec.await().mEnd));
        Repository r = open();
        assertArrayEquals(M2, r.getAsInputStream(ids[1]).readAllBytes());
        r.close();
    }

    @Test
    void purgeRemovesThePurgedContent() throws Exception {
        long[] ids = filled();
        Repository r = open();
        Object[] state = new Object[1];
        List purged = new ArrayList();
        // Each round purges in its own PURGE transaction and carries state into the next; it stops
        // on a round that purges nothing, so rounds {ids[0]} then {} give [ids[0]].
        for (long[] p;;) {
            r.beginTransaction(TransactionData.PURGE);
            p = r.purge(new long[] {ids[0]}, new SimpleProtocolProgressListener(), state);
            r.commit();
            if (p.length == 0) {
                break;
            }
            for (long d : p) purged.add(d);
        }
        assertEquals(List.of(ids[0]), purged);
        assertArrayEquals(M2, r.getAsInputStream(ids[1]).readAllBytes());
        r.close();
        StringBuilder all = new StringBuilder();
        // Reads the document files raw: M1's text must be gone, M2's kept.
        for (File f : mDir.listFiles(DocumentManagerImpl.DOCFILE_FILTER)) {
            all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
        }
        assertFalse(all.toString().contains("quarterly"));
        assertTrue(all.toString().contains("friday lunch"));
    }

    @Test
    void purgeTaskTagsWhatItRemovesInTheSameCommit() throws Exception {
        long[] ids = filled();
        Repository r = open();
        r.beginTransaction(TransactionData.CHANGETAGS);
        r.addTag(new long[] {ids[0]}, "extinct");
        r.commit();
        // The program dies after the first commit: no later transaction begins.
        int[] commits = {0};
        // The proxy forwards every call to r but fails any beginTransaction that comes after the
        // first commit.
        Repository dying = (Repository) Proxy.newProxyInstance(Repository.class.getClassLoader(),
                new Class[] {Repository.class}, (p, m, a) -> {
                    X.checkstate(commits[0] == 0 || !m.getName().equals("beginTransaction"), "killed");
                    commits[0] += m.getName().equals("commit") ? 1 : 0;
                    return m.invoke(r, a);
                });
        new PurgeTask(dying, new SimpleProtocolProgressListener(), new CaseFolderTokenListener(null)).run();
        // PurgeTask commits once, and the repository is queried through r directly.
        assertEquals(1, commits[0]);
        // the removed document is tagged purged, so queries no longer find it
        assertEquals(0, query(r, "tag:extinct").length);
        r.close();
    }
}
