package st.ata.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes base64 while reading. Bytes outside the base64 alphabet (line breaks, whitespace) are
 * skipped. A '=' ends the current group, so encoded parts placed one after another decode whole;
 * a group cut short by the end of input gives what bytes it holds.
 */
public class Base64InputStream extends DecodingInputStream {

    private static final byte[] VALUES = new byte[256];
    static {
        java.util.Arrays.fill(VALUES, (byte) -1);
        String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < a.length(); i++) VALUES[a.charAt(i)] = (byte) i;
    }

    /** Decoded bytes of the current group, not yet returned. */
    private final byte[] mOut = new byte[3];
    private int mOutPos, mOutLen;
    private boolean mEof;

    /** Decodes the base64 text read from in. */
    public Base64InputStream(InputStream in) {
        super(in);
    }

    /** Returns the next decoded byte, or -1 at the end. */
    public int read() throws IOException {
        if (mOutPos == mOutLen && !decodeGroup()) return -1;
        return mOut[mOutPos++] & 0xff;
    }

    /** Returns the decoded bytes at hand. */
    public int available() throws IOException {
        return mOutLen - mOutPos;
    }

    /** Decodes the next group of up to 4 characters into mOut; false at the end of input. */
    private boolean decodeGroup() throws IOException {
        mOutPos = mOutLen = 0;
        while (mOutLen == 0) {
            if (mEof) return false;
            int bits = 0, n = 0, c = 0;
            while (n < 4 && (c = in.read()) >= 0 && c != '=') {
                int v = VALUES[c];
                if (v >= 0) {
                    bits = (bits << 6) | v;
                    n++;
                }
            }
            if (c < 0) mEof = true;
            bits <<= 6 * (4 - n);
            // 4 characters give 3 bytes, 3 give 2, 2 give 1.
            for (int i = 0; i < n - 1; i++) mOut[mOutLen++] = (byte) (bits >> (16 - 8 * i));
        }
        return true;
    }
}
