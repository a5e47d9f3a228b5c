package st.ata.util;

import java.io.File;

/**
 * Free disk space, as the JDK reports it.
 */
public final class DiskUtil {
    private DiskUtil() {
    }

    /**
     * Bytes this program may still write on the file system holding path.
     * @return the byte count, or -1 when path does not exist or can't be examined
     */
    public static long getDiskSpace(String path) {
        try {
            File f = new File(path);
            return f.exists() ? f.getUsableSpace() : -1;
        } catch (SecurityException e) {
            return -1;
        }
    }

    /** Same as getDiskSpace(path): bytes available there, -1 when unknown. */
    public static long availableDiskSpace(String path) {
        return getDiskSpace(path);
    }
}
