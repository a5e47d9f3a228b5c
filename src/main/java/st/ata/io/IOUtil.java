package st.ata.io;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;

/**
 * Stream helpers.
 */
public class IOUtil {

    /**
     * Copies in to the end into out and returns the byte count. Streams stay open. A read error
     * throws FileReadException, a write error FileWriteException.
     */
    public static long copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        long total = 0;
        while (true) {
            int n;
            try {
                n = in.read(buf);
            } catch (IOException e) {
                throw new FileReadException(0, e, "Input stream");
            }
            if (n < 0) return total;
            try {
                out.write(buf, 0, n);
            } catch (IOException e) {
                throw new FileWriteException(0, e, "Output stream");
            }
            total += n;
        }
    }

    /** Closes c, if any, and drops an error from its close. */
    public static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    /** Creates a new empty temporary file and returns it. */
    public static File getTempFile() throws IOException {
        return File.createTempFile("mc", ".tmp");
    }

    /** Returns the base64 form of b, on one line. */
    public static byte[] base64Encode(byte[] b) {
        return Base64.getEncoder().encode(b);
    }

    /**
     * Reads in until just after the first occurrence of pattern; throws EOFException if the input
     * ends first.
     */
    public static void skipTill(InputStream in, byte[] pattern) throws IOException {
        // KMP: fail[i] is the length of the longest proper border of pattern[0..i].
        int[] fail = new int[pattern.length];
        for (int i = 1, k = 0; i < pattern.length; i++) {
            while (k > 0 && pattern[i] != pattern[k]) k = fail[k - 1];
            if (pattern[i] == pattern[k]) k++;
            fail[i] = k;
        }
        int matched = 0;
        while (matched < pattern.length) {
            int c = in.read();
            if (c < 0) throw new EOFException();
            while (matched > 0 && (byte) c != pattern[matched]) matched = fail[matched - 1];
            if ((byte) c == pattern[matched]) matched++;
        }
    }
}
