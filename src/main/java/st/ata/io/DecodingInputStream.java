package st.ata.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that decodes in read(), one byte at a time; bulk reads and skips go through read().
 * Base64InputStream and QPInputStream share it.
 */
abstract class DecodingInputStream extends FilterInputStream {

    DecodingInputStream(InputStream in) {
        super(in);
    }

    /** Reads up to len decoded bytes. */
    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        int c;
        while (n < len && (c = read()) >= 0) b[off + n++] = (byte) c;
        return n == 0 && len > 0 ? -1 : n;
    }

    /** Skips up to n decoded bytes. */
    public long skip(long n) throws IOException {
        long i = 0;
        while (i < n && read() >= 0) i++;
        return i;
    }

    /** Mark is not supported. */
    public boolean markSupported() {
        return false;
    }
}
