/*
 * Tests B-trees over page files: restarting at a prepared version keeps its changes and drops
 * newer or unprepared ones, key streams run downward and merge uncommitted changes, bulk-loaded
 * trees can be searched after reopening, values near the page limit survive reopening, and pages
 * freed by removals are reused. BTreeFile tests go through create, beginTransaction, prepare(vid),
 * commit and restart(vid), while the key-stream and bulk tests drive a PageFile and its BTree side
 * by side, preparing and committing both.
 */
package st.ata.diskstorage.btree.pagefile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.RecordOutputStream;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.index.PostingStream;
import st.ata.util.Text;

class BTreeFileTest {
    private static final BTreeLongData LONG = new BTreeLongData(0);

    /**
     * Reads the long stored under key; the cast holds because every tree here using it was made
     * with LONG.
     */
    private static long value(BTreeFile f, long key) throws Exception {
        return ((BTreeLongData) f.get(key)).getLong();
    }

    @Test
    void restartKeepsPreparedVersionsAndDropsNewerOnes(@TempDir File dir) throws Exception {
        BTreeFile f = BTreeFile.create(dir, "t.", LONG, 2, 1, 1);
        f.beginTransaction(false);
        // Key k*7 holds k, so key 70 holds 10 and key 7 holds 1, as the restart(3) checks expect.
        for (long k = 0; k < 3000; k++) {
            f.insert(k * 7, new BTreeLongData(k));
        }
        f.prepare(3);
        f.commit();
        f.beginTransaction(false);
        // Version 4 removes 70, overwrites 7 with -1 and adds keys 35000 to 38493.
        f.remove(70);
        f.insert(7, new BTreeLongData(-1));
        for (long k = 5000; k < 5500; k++) {
            f.insert(k * 7, new BTreeLongData(k));
        }
        f.prepare(4);
        f.commit();
        // An unprepared write-through transaction: its pages reach the data file, then "crash".
        f.beginTransaction(true);
        for (long k = 9000; k < 9300; k++) {
            f.insert(k * 7, new BTreeLongData(k));
        }
        f.close();

        f = BTreeFile.open(dir, "t.", LONG);
        f.restart(4);
        assertNull(f.get(70));
        assertEquals(-1, value(f, 7));
        assertEquals(5499, value(f, 5499 * 7));
        assertNull(f.get(9000 * 7));
        f.zCheck();

        // Going back from version 4 to version 3 must restore key 70 and the old value of 7 and
        // drop the 5000s.
        f.restart(3);
        assertEquals(10, value(f, 70));
        assertEquals(1, value(f, 7));
        assertNull(f.get(5000 * 7));
        for (long k = 0; k < 3000; k++) {
            assertEquals(k, value(f, k * 7));
        }
        f.close();
        // Version 4 is gone for good.
        f = BTreeFile.open(dir, "t.", LONG);
        // Version 4's changes stay gone after reopening, so rolling back to 3 was lasting.
        f.restart(4);
        assertNull(f.get(5000 * 7));
        f.zCheck();
        f.close();
    }

    @Test
    void keyStreamRunsDescendingFromStartKeyWithPendingChanges(@TempDir File dir) throws Exception {
        PageFile pf = PageFileFactory.BUDDY_ALLOCATOR.create(dir, "k.", 1);
        pf.restart(1);
        pf.beginTransaction(false);
        // The 42 handed to create is the same value given to restart below.
        long h = BTreeFactory.BUDDY_ALLOCATOR.create(pf, new BTreeNullData(), 1, 1, 42);
        BTree t = BTreeFactory.BUDDY_ALLOCATOR.open(pf, new BTreeNullData(), h);
        t.restart(42);
        t.beginTransaction(false);
        for (long k = 0; k < 4000; k += 2) {
            t.insert(k, new BTreeNullData());
        }
        // A stream made during the open transaction already sees its inserts, starting from the
        // largest key, 3998.
        PostingStream pending = t.getKeyStream(pf);
        assertEquals(3998, pending.get());
        assertEquals(3996, pending.next());
        // The tree is flushed and prepared before the page file is prepared under vid 2, then both
        // commit.
        t.flush();
        t.prepare();
        pf.prepare(2);
        t.commit();
        pf.commit();

        PostingStream ps = t.getKeyStream(pf);
        assertEquals(3998, ps.get());
        // Only even keys exist, so the largest key not above 1001 is 1000; nextWith(1000) stays on
        // 1000 rather than moving below it.
        assertEquals(1000, ps.nextWith(1001));
        assertEquals(1000, ps.nextWith(1000));
        long last = ps.get();
        int n = 1;
        // From 1000 down to 0 the even keys number 1000/2 + 1 = 501; Long.MIN_VALUE ends the
        // stream.
        for (long k = ps.next(); k != Long.MIN_VALUE; k = ps.next()) {
            assertTrue(k < last);
            last = k;
            n++;
        }
        assertEquals(501, n);

        t.beginTransaction(false);
        t.insert(1001, new BTreeNullData());
        t.insert(5001, new BTreeNullData());
        // Uncommitted 5001 is now the largest key, so a fresh stream starts there.
        assertEquals(5001, t.getKeyStream(pf).get());
        ps = t.getKeyStream(pf);
        assertEquals(1001, ps.nextWith(1001));
        assertEquals(1000, ps.next());
        // After the pending removal of 1000 the stream steps from 1001 straight to 998.
        t.remove(1000);
        ps = t.getKeyStream(pf);
        assertEquals(1001, ps.nextWith(1001));
        assertEquals(998, ps.next());
        pf.close();
    }

    @Test
    void bulkLoadedTreeIsSearchable(@TempDir File dir) {
        PageFile pf = PageFileFactory.BUDDY_ALLOCATOR.create(dir, "b_root", 0);
        pf.restart(0);
        pf.beginTransaction(true);
        BTreeTextData proto = new BTreeTextData(new Text(""));
        RecordOutputStream ros = BTreeFactory.BUDDY_ALLOCATOR.getBulkOutputStream(pf, proto, 4, 1);
        // Keys are put in descending order, -1 first, matching the order the key stream returns
        // them in.
        for (long k = 1; k <= 3000; k++) {
            ros.put(-k, new BTreeTextData(new Text("term " + k)));
        }
        // The root of the bulk-built tree is recorded in the page file so the reopen below can
        // find it.
        pf.setRoot(BTreeFactory.BUDDY_ALLOCATOR.createBulk(pf, ros.close(), 4, 1, 99));
        pf.prepare(1);
        pf.commit();
        pf.close();

        pf = PageFileFactory.BUDDY_ALLOCATOR.open(dir, "b_root");
        pf.restart(7);
        BTree t = BTreeFactory.BUDDY_ALLOCATOR.open(pf, proto, pf.getRoot());
        t.restart(99);
        assertEquals("term 1234", ((BTreeTextData) t.get(-1234)).getText().toString());
        assertNull(t.get(-3001));
        PostingStream ps = t.getKeyStream(new Object());
        // -1 is the largest key, so the stream begins there; nextWith(-2000) lands on -2000
        // itself.
        assertEquals(-1, ps.get());
        assertEquals(-2000, ps.nextWith(-2000));
        t.zCheck();
        pf.close();
    }

    @Test
    void valuesNearThePageLimitSurviveReopen(@TempDir File dir) throws Exception {
        BTreeTextData proto = new BTreeTextData(new Text(""));
        BTreeFile f = BTreeFile.create(dir, "v.", proto, 2, 1, 1);
        f.beginTransaction(false);
        for (int k = 0; k < 40; k++) {
            // Even k gives a 511-byte value, odd k a value of k+1 bytes (2 to 40); every byte
            // equals k.
            byte[] b = new byte[k % 2 == 0 ? 511 : 1 + k];
            Arrays.fill(b, (byte) k);
            f.insert(k, new BTreeTextData(new Text(b)));
        }
        f.prepare(3);
        f.commit();
        f.close();
        f = BTreeFile.open(dir, "v.", proto);
        f.restart(3);
        for (int k = 0; k < 40; k++) {
            byte[] b = new byte[k % 2 == 0 ? 511 : 1 + k];
            Arrays.fill(b, (byte) k);
            // Comparing the whole buf requires the returned Text's buffer to be exactly the
            // value's length.
            assertArrayEquals(b, ((BTreeTextData) f.get(k)).getText().buf);
        }
        f.zCheck();
        f.close();
    }

    @Test
    void pagesOfRemovedKeysAreReused(@TempDir File dir) throws Exception {
        BTreeFile f = BTreeFile.create(dir, "r.", LONG, 2, 1, 1);
        File data = new File(dir, "r.data");
        long full = 0;
        for (int round = 0; round < 3; round++) {
            f.beginTransaction(false);
            for (long k = 0; k < 3000; k++) {
                if (round == 1) {
                    f.remove(k);
                } else {
                    // Round 0 inserts keys 0 to 2999, round 1 removes them, round 2 inserts 20000
                    // to 22999 with values 0 to 2999.
                    f.insert(k + round * 10000, new BTreeLongData(k));
                }
            }
            f.prepare(3 + round);
            f.commit();
            f.zCheck();
            // Only round 0's data-file length is kept; later rounds leave full unchanged.
            full = round == 0 ? data.length() : full;
        }
        assertNull(f.get(1));
        assertEquals(5, value(f, 20005));
        // The same length after round 2 shows round 2's 3000 keys went into pages freed in round
        // 1, not new ones.
        assertEquals(full, data.length());
        f.close();
    }
}
