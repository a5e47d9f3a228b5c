package st.ata.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashSet;
import java.util.Set;

import st.ata.mc.error.FileOpenException;

/**
 * The in-use lock of a repository directory: an exclusive OS lock on the file "rep.lock" in it,
 * held from obtain until release. It excludes other processes as well as other holders in this
 * one. The file itself stays in the directory.
 */
public class Lock {
    /** Name of the lock file in the directory. */
    public static final String FNAME = "rep.lock";

    /**
     * Lock files held in this process. Another handle on a held file is never opened: closing
     * it would drop the process's OS lock on some systems.
     */
    private static final Set sHeld = new HashSet();

    private final String mPath;
    private final RandomAccessFile mFile;
    private FileLock mLock;

    private Lock(String path, RandomAccessFile f, FileLock l) {
        mPath = path;
        mFile = f;
        mLock = l;
    }

    private static String path(File dir) {
        File f = new File(dir, FNAME);
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    /**
     * Takes the lock of dir.
     * @return the held lock, or null when someone else holds it
     * @throws FileOpenException when the lock file can't be opened
     */
    public static Lock obtain(File dir) {
        String p = path(dir);
        synchronized (sHeld) {
            if (sHeld.contains(p)) return null;
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(p, "rw");
                FileLock l = tryLock(raf);
                if (l == null) {
                    raf.close();
                    return null;
                }
                sHeld.add(p);
                return new Lock(p, raf, l);
            } catch (IOException e) {
                close(raf);
                throw new FileOpenException(0, e, p);
            }
        }
    }

    /** True when some holder, in this process or another, has the lock of dir. */
    public static boolean isLocked(File dir) {
        String p = path(dir);
        synchronized (sHeld) {
            if (sHeld.contains(p)) return true;
            if (!new File(p).exists()) return false;
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(p, "rw");
                FileLock l = tryLock(raf);
                if (l == null) return true;
                l.release();
                return false;
            } catch (IOException e) {
                throw new FileOpenException(0, e, p);
            } finally {
                close(raf);
            }
        }
    }

    private static FileLock tryLock(RandomAccessFile raf) throws IOException {
        try {
            return raf.getChannel().tryLock();
        } catch (OverlappingFileLockException e) {
            return null;
        }
    }

    private static void close(RandomAccessFile raf) {
        try {
            if (raf != null) raf.close();
        } catch (IOException e) {
            // nothing held through it any more
        }
    }

    /** Gives the lock up; later calls do nothing. */
    public void release() {
        synchronized (sHeld) {
            if (mLock == null) return;
            try {
                mLock.release();
            } catch (IOException e) {
                // closing the file below drops the lock as well
            }
            mLock = null;
            close(mFile);
            sHeld.remove(mPath);
        }
    }
}
