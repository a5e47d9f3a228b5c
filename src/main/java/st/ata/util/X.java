package st.ata.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Assertions, failures, little-endian codecs and logging helpers.
 */
public final class X {
    private X() {
    }

    /** Throws IllegalStateException when b is false. */
    public static void check(boolean b) {
        if (!b) throw new IllegalStateException("check failed");
    }

    /** Throws IllegalStateException with msg when b is false. */
    public static void check(boolean b, String msg) {
        if (!b) throw new IllegalStateException(msg);
    }

    /** Throws IllegalArgumentException when b is false. */
    public static void checkargs(boolean b) {
        if (!b) throw new IllegalArgumentException("bad argument");
    }

    /** Throws IllegalStateException when b is false. */
    public static void checkstate(boolean b) {
        if (!b) throw new IllegalStateException("bad state");
    }

    /** Throws IllegalStateException with msg when b is false. */
    public static void checkstate(boolean b, String msg) {
        if (!b) throw new IllegalStateException(msg);
    }

    /** Checks a == b. */
    public static void checkeq(long a, long b) {
        if (a != b) throw new IllegalStateException(a + " != " + b);
    }

    /** Checks a &lt; b. */
    public static void checkl(long a, long b) {
        if (a >= b) throw new IllegalStateException(a + " >= " + b);
    }

    /** Checks a &lt;= b. */
    public static void checkle(long a, long b) {
        if (a > b) throw new IllegalStateException(a + " > " + b);
    }

    /** Always throws: a state the code should never reach. */
    public static RuntimeException fail(String msg) {
        throw new IllegalStateException(msg);
    }

    /** Always throws: the operation is not implemented. */
    public static RuntimeException noimpl() {
        throw new UnsupportedOperationException("not implemented");
    }

    /** t as an unchecked exception (t itself when it is one), for "throw X.toRTE(e)". */
    public static RuntimeException toRTE(Throwable t) {
        if (t instanceof RuntimeException) return (RuntimeException) t;
        if (t instanceof InterruptedException) Thread.currentThread().interrupt();
        return new RuntimeException(t);
    }

    /** Class and message of t and of each of its causes. */
    public static String getFullDescription(Throwable t) {
        StringBuffer b = new StringBuffer();
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c != t) b.append(" caused by: ");
            b.append(c.getClass().getName());
            if (c.getMessage() != null) b.append(": ").append(c.getMessage());
            if (c.getCause() == c) break;
        }
        return b.toString();
    }

    /**
     * A fault-injection point: throws a RuntimeException when the system
     * property named point is "true", else does nothing.
     */
    public static void testFailure(String point) {
        if (Boolean.getBoolean(point)) throw new RuntimeException("test failure: " + point);
    }

    /** Logs msg to the named logger. */
    public static void log(String logger, Level level, String msg) {
        Logger.getLogger(logger).log(level, msg);
    }

    /** Logs msg and t to the named logger. */
    public static void log(String logger, Level level, String msg, Throwable t) {
        Logger.getLogger(logger).log(level, msg, t);
    }

    /** The bytes as text, non-printable ones escaped (\r, \n, \t, \xNN). */
    public static String printable(byte[] b) {
        return printable(b, 0, b.length);
    }

    /** The bytes b[off..off+len) as text, non-printable ones escaped. */
    public static String printable(byte[] b, int off, int len) {
        StringBuffer s = new StringBuffer(len);
        for (int i = off; i < off + len; i++) {
            int c = b[i] & 0xff;
            if (c == '\r') s.append("\\r");
            else if (c == '\n') s.append("\\n");
            else if (c == '\t') s.append("\\t");
            else if (c == '\\') s.append("\\\\");
            else if (c < 32 || c > 126) s.append("\\x").append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
            else s.append((char) c);
        }
        return s.toString();
    }

    /** The little-endian short at b[off]. */
    public static short decodeShort(byte[] b, int off) {
        return (short) ((b[off] & 0xff) | (b[off + 1] & 0xff) << 8);
    }

    /** The little-endian int at b[off]. */
    public static int decodeInt(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    /** The little-endian long at b[off]. */
    public static long decodeLong(byte[] b, int off) {
        return (decodeInt(b, off) & 0xffffffffL) | ((long) decodeInt(b, off + 4)) << 32;
    }

    /** Stores v little-endian at b[off]. */
    public static void encodeInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >>> (8 * i));
    }

    /** Stores v little-endian at b[off]. */
    public static void encodeLong(byte[] b, int off, long v) {
        for (int i = 0; i < 8; i++) b[off + i] = (byte) (v >>> (8 * i));
    }

    /** A sorted copy of list without the elements c finds equal to their predecessor. */
    public static ArrayList dupElim(ArrayList list, Comparator c) {
        ArrayList sorted = new ArrayList(list);
        Collections.sort(sorted, c);
        ArrayList r = new ArrayList(sorted.size());
        for (int i = 0; i < sorted.size(); i++) {
            if (i == 0 || c.compare(sorted.get(i - 1), sorted.get(i)) != 0) r.add(sorted.get(i));
        }
        return r;
    }
}
