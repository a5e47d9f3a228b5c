/*
 * Checks that a transactional log, restarted at a prepared version id, reloads exactly the bytes
 * prepared up to that id and drops anything later or never prepared. The nested Log buffers text
 * in mPending, writes it to the log on prepare, clears the buffer on commit and, after each
 * restart, reads the whole log into mLoaded for the assertions. A log reopened with a different
 * magic number must be rejected.
 */
package st.ata.diskstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.error.DataCorruptionException;

class TransactionalLogFileTest {
    /**
     * mPending holds text not yet prepared; an empty buffer tells prepare there is nothing to
     * append.
     */
    static class Log extends TransactionalLogFile {
        StringBuilder mPending = new StringBuilder();
        String mLoaded;

        Log(File dir, long magic) {
            super(dir, "terms", magic, 0);
        }

        protected boolean appendOnPrepareHasChanges() {
            return mPending.length() > 0;
        }

        protected void appendOnPrepare(OutputStream out) throws IOException {
            out.write(mPending.toString().getBytes("ISO-8859-1"));
        }

        protected void initPerThreadVariable() {
        }

        protected void updateInMemOnCommit() {
            mPending.setLength(0);
        }

        /**
         * ISO-8859-1 maps each byte to one char, so mLoaded mirrors the log byte for byte.
         */
        protected void postRestart() {
            try {
                FileInputStream in = getLogStream();
                mLoaded = new String(in.readAllBytes(), "ISO-8859-1");
                releaseLogStream(in);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * One whole transaction in the order the log needs: begin, buffer the text, prepare under vid,
     * commit.
     */
    private static void append(Log l, String s, int vid) throws IOException {
        l.beginTransaction();
        l.mPending.append(s);
        l.prepare(vid);
        l.commit();
    }

    @Test
    void restartTruncatesToTheNewestPreparedVid(@TempDir File dir) throws IOException {
        Log l = new Log(dir, 77);
        l.restart(0);
        assertEquals("", l.mLoaded);
        append(l, "\nabc", 3);
        append(l, "\ndef", 4);
        // Pending but never prepared before close, so "\nghi" must not come back after restart.
        l.mPending.append("\nghi");
        l.close();

        l = new Log(dir, 77);
        l.restart(4);
        assertEquals("\nabc\ndef", l.mLoaded);
        // Restarting at an older vid cuts off vid 4's bytes, so the later restart(4) still sees
        // only "\nabc".
        l.restart(3);
        assertEquals("\nabc", l.mLoaded);
        l.restart(4);
        assertEquals("\nabc", l.mLoaded);
        append(l, "\nxyz", 5);
        l.restart(5);
        assertEquals("\nabc\nxyz", l.mLoaded);
        // The file on disk was written with magic 77, so 78 fails.
        assertThrows(DataCorruptionException.class, () -> new Log(dir, 78));
    }
}
