/*
 * Stores a buddy-allocator DiskHash inside a MasterPageFile and checks that its contents survive a
 * close, a reopen and a restart at a version. The hash and the page file are committed together:
 * hash prepare, page-file prepare with the new version, hash commit, page-file commit. Restarting
 * with false goes back one version. The test also checks the errors for a wrong magic number and
 * an unknown root name.
 */
package st.ata.mc.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.diskstorage.hash.DiskHash;
import st.ata.diskstorage.hash.DiskHashFactory;
import st.ata.mc.error.DataCorruptionException;
import st.ata.util.Lock;
import st.ata.util.Text;

class MasterPageFileTest {
    /**
     * Given to the hash at creation and at every restart. Restarting with any other value raises
     * DataCorruptionException, as the end of the test shows.
     */
    private static final long MAGIC = 2558404869834754988L;

    private static DiskHash hash(MasterPageFile mpf) {
        // Finds the hash through the root page id stored under the name "hash".
        DiskHash dh = DiskHashFactory.BUDDY_ALLOCATOR.open(mpf.mPageFile, mpf.getRootPid("hash"));
        dh.restart(MAGIC);
        return dh;
    }

    @Test
    void diskHashInTheMasterPageFileSurvivesReopenAndRestart(@TempDir File dir) throws Exception {
        MasterPageFile mpf = new MasterPageFile(dir);
        // Version 5 given here must match the commitCreate and the first restart.
        mpf.beginCreate(dir, 5);
        mpf.setRootPid("hash", DiskHashFactory.BUDDY_ALLOCATOR.create(mpf.mPageFile, 4, 32, -1, MAGIC));
        mpf.commitCreate(5);
        mpf.close();

        // Reopening takes the directory lock explicitly.
        mpf = new MasterPageFile(dir, Lock.obtain(dir));
        mpf.restart(5);
        DiskHash dh = hash(mpf);
        mpf.beginTransaction(false);
        dh.beginTransaction();
        // Keys are multiples of 31 from 0 to 61969. Removing 217 (31 × 7) leaves 1999 of the 2000
        // entries, and 248 (31 × 8) is overwritten in place.
        for (int i = 0; i < 2000; i++) {
            dh.put(i * 31L, new Text("value " + i));
        }
        dh.remove(31 * 7);
        dh.put(31 * 8, new Text("eight"));
        assertEquals("eight", dh.get(31 * 8).toString());
        assertNull(dh.get(31 * 7));
        dh.prepare();
        mpf.prepare(6);
        dh.commit();
        mpf.commit();
        mpf.close();
        // Closing the master page file gave the directory lock back.
        Lock lock = Lock.obtain(dir);
        assertNotNull(lock);

        mpf = new MasterPageFile(dir, lock);
        mpf.restart(6);
        dh = hash(mpf);
        assertEquals("value 1999", dh.get(31 * 1999).toString());
        assertEquals("eight", dh.get(31 * 8).toString());
        assertNull(dh.get(31 * 7));
        Map m = new HashMap();
        dh.toMap(m);
        assertEquals(1999, m.size());

        mpf.beginTransaction(false);
        dh.beginTransaction();
        dh.put(5, new Text("five"));
        dh.prepare();
        // Version 7 is committed and visible, and then dropped by the restart below.
        mpf.prepare(7);
        dh.commit();
        mpf.commit();
        assertEquals("five", dh.get(5).toString());
        // Back to the version before the newest, as recovery does.
        mpf.restart(false);
        dh = hash(mpf);
        assertNull(dh.get(5));
        MasterPageFile last = mpf;
        // The hash is reopened with the wrong magic number, so its restart must fail.
        assertThrows(DataCorruptionException.class,
                     () -> DiskHashFactory.BUDDY_ALLOCATOR.open(last.mPageFile, last.getRootPid("hash")).restart(MAGIC + 1));
        // No root was ever set under "summary".
        assertThrows(DataCorruptionException.class, () -> last.getRootPid("summary"));
        last.close();
    }
}
