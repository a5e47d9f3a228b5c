package st.ata.util;

/**
 * Variable-length ints: 7 bits a byte, low bits first, the high bit set on
 * every byte but the last. An int takes 1 to 5 bytes (negative ones 5).
 */
public final class VariableIntEncoder {
    private VariableIntEncoder() {
    }

    /** Writes v at buf[pos] and returns the position after it. */
    public static int encode(byte[] buf, int pos, int v) {
        while ((v & ~0x7f) != 0) {
            buf[pos++] = (byte) (v & 0x7f | 0x80);
            v >>>= 7;
        }
        buf[pos++] = (byte) v;
        return pos;
    }

    /** Reads an int at t.start and moves t.start past it. */
    public static int decode(Text t) {
        int v = 0;
        for (int shift = 0;; shift += 7) {
            X.check(t.start < t.end && shift < 35, "bad variable int");
            byte b = t.buf[t.start++];
            v |= (b & 0x7f) << shift;
            if (b >= 0) return v;
        }
    }
}
