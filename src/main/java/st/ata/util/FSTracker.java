package st.ata.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Debug aid: keeps account of the file streams opened through TrackedFileInputStream and not
 * yet closed, with the place each was opened from.
 */
public final class FSTracker {
    /** Open streams by absolute path: path -> ArrayList of TrackedFileInputStream. */
    private static final Map sOpen = new HashMap();

    private FSTracker() {
    }

    /**
     * A FileInputStream that is listed as open from construction until close().
     */
    public static class TrackedFileInputStream extends FileInputStream {
        private final String mPath;
        private final Throwable mOpenedAt;
        private boolean mClosed;

        /** Opens f and lists the stream as open. */
        public TrackedFileInputStream(File f) throws FileNotFoundException {
            super(f);
            mPath = f.getAbsolutePath();
            mOpenedAt = new Throwable("opened " + mPath + " in thread " + Thread.currentThread().getName());
            synchronized (sOpen) {
                ArrayList l = (ArrayList) sOpen.get(mPath);
                if (l == null) sOpen.put(mPath, l = new ArrayList());
                l.add(this);
            }
        }

        /** Closes the stream and removes it from the open list. */
        public void close() throws IOException {
            synchronized (sOpen) {
                if (!mClosed) {
                    mClosed = true;
                    ArrayList l = (ArrayList) sOpen.get(mPath);
                    l.remove(this);
                    if (l.isEmpty()) sOpen.remove(mPath);
                }
            }
            super.close();
        }
    }

    private static Object[] openStreams(File f) {
        synchronized (sOpen) {
            ArrayList l = (ArrayList) sOpen.get(f.getAbsolutePath());
            return l == null ? new Object[0] : l.toArray();
        }
    }

    /** True when f has tracked streams open. */
    public static boolean hasOpenStreams(File f) {
        return openStreams(f).length > 0;
    }

    /** The open streams of f, each with the stack it was opened from. */
    public static String openStreamsToString(File f) {
        Object[] s = openStreams(f);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println(s.length + " open stream(s) on " + f.getAbsolutePath());
        for (int i = 0; i < s.length; i++) {
            ((TrackedFileInputStream) s[i]).mOpenedAt.printStackTrace(pw);
        }
        pw.flush();
        return sw.toString();
    }

    /** Closes every tracked stream open on f. */
    public static void forceClose(File f) {
        Object[] s = openStreams(f);
        for (int i = 0; i < s.length; i++) {
            try {
                ((TrackedFileInputStream) s[i]).close();
            } catch (IOException e) {
                // closed as far as it can be; it is off the list
            }
        }
    }
}
