package st.ata.util;

/**
 * Rabin fingerprints: a string of bytes read as a polynomial over GF(2),
 * reduced modulo an irreducible polynomial of degree 32 or 64. The value sits
 * in the high bits of the long, so std32 values are (fp &gt;&gt; 32) and their
 * low 32 bits are zero. Each char of a String counts as two bytes, high first.
 */
public final class FPGenerator {
    /** Degree 32: x^32 + 0x34b9b5df (irreducible). */
    public static final FPGenerator std32 = new FPGenerator(0x34b9b5dfL, 32);
    /** Degree 64: x^64 + 0x907a70c31012f037 (irreducible). */
    public static final FPGenerator std64 = new FPGenerator(0x907a70c31012f037L, 64);

    /** The fingerprint of the empty string. */
    public final long empty;

    private final long[] mTable = new long[256];

    private FPGenerator(long poly, int degree) {
        long top = poly << (64 - degree);
        for (int i = 0; i < 256; i++) {
            long r = ((long) i) << 56;
            for (int k = 0; k < 8; k++) r = r < 0 ? (r << 1) ^ top : r << 1;
            mTable[i] = r;
        }
        empty = 1L << (64 - degree);
    }

    /** The fingerprint of s. */
    public long fp(String s) {
        return extend(empty, s);
    }

    /** The fingerprint of b[off..off+len). */
    public long fp(byte[] b, int off, int len) {
        long fp = empty;
        for (int i = off; i < off + len; i++) fp = extend(fp, b[i]);
        return fp;
    }

    /** The fingerprint of the string fp stands for, followed by s. */
    public long extend(long fp, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            fp = extend(extend(fp, (byte) (c >>> 8)), (byte) c);
        }
        return fp;
    }

    private long extend(long fp, byte b) {
        return (fp << 8) ^ mTable[(int) (fp >>> 56) ^ (b & 0xff)];
    }
}
