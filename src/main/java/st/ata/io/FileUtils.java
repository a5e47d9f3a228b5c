package st.ata.io;

import java.io.File;
import java.io.IOException;

import st.ata.mc.error.FileWriteException;

/**
 * File deletion and renaming that report failure.
 */
public class FileUtils {

    private static final int RETRIES = 10;
    private static final long RETRY_WAIT_MS = 100;

    /** Deletes f; throws FileWriteException if it still exists afterwards. */
    public static void checkedDelete(File f) {
        if (!f.delete() && f.exists()) {
            throw new FileWriteException(0, new IOException("Delete failed"), f.getAbsolutePath());
        }
    }

    /** Renames from to to; throws FileWriteException on failure. */
    public static void checkedRenameTo(File from, File to) {
        if (!from.renameTo(to)) {
            throw new FileWriteException(0, new IOException("Rename to " + to.getAbsolutePath() + " failed"),
                                         from.getAbsolutePath());
        }
    }

    /**
     * Deletes f, trying again for a while when another process holds it open (Windows).
     * Returns true when f is gone.
     */
    public static boolean deleteWithRetry(File f) {
        for (int i = 0; ; i++) {
            if (f.delete() || !f.exists()) return true;
            if (i == RETRIES) return false;
            try {
                Thread.sleep(RETRY_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
