package st.ata.util;

import java.nio.charset.StandardCharsets;

/**
 * A mutable slice of bytes: the bytes buf[start..end) (end exclusive).
 * Callers read and move the fields directly. Strings convert as ISO-8859-1,
 * so any byte sequence survives a trip through toString() and back.
 */
public class Text implements Comparable {
    /** The shared empty text; compared by identity, never to be changed. */
    public static final Text EMPTY = new Text(new byte[0], 0, 0);

    /** The bytes. */
    public byte[] buf;
    /** The first byte of the text. */
    public int start;
    /** One past the last byte of the text. */
    public int end;

    /** An empty text. */
    public Text() {
        this(EMPTY.buf, 0, 0);
    }

    /** The bytes of s, one byte per char (ISO-8859-1). */
    public Text(String s) {
        this(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The same bytes as t, sharing its buffer. */
    public Text(Text t) {
        this(t.buf, t.start, t.end);
    }

    /** The same bytes as t; a private copy when copy is true, else sharing its buffer. */
    public Text(Text t, boolean copy) {
        this(t);
        if (copy) {
            buf = new byte[t.length()];
            System.arraycopy(t.buf, t.start, buf, 0, buf.length);
            start = 0;
            end = buf.length;
        }
    }

    /** The whole array b (shared). */
    public Text(byte[] b) {
        this(b, 0, b.length);
    }

    /** The bytes b[start..end) (shared). */
    public Text(byte[] b, int start, int end) {
        assign(b, start, end);
    }

    /** A text of s, or null when s is null. */
    public static Text newText(String s) {
        return s == null ? null : new Text(s);
    }

    /** The number of bytes. */
    public int length() {
        return end - start;
    }

    /** True when there are no bytes. */
    public boolean isEmpty() {
        return end <= start;
    }

    /** Makes this the same slice as t (shares the buffer). */
    public void assign(Text t) {
        assign(t.buf, t.start, t.end);
    }

    /** Makes this the slice b[start..end) (shares the buffer). */
    public void assign(byte[] b, int start, int end) {
        this.buf = b;
        this.start = start;
        this.end = end;
    }

    /** True when the text holds a '*' wildcard. */
    public boolean containsWildCard() {
        return find(buf, start, end, '*') != end;
    }

    /** The index in buf of the last b, or -1 if there is none. */
    public int lastIndexOfByte(byte b) {
        for (int i = end - 1; i >= start; i--) {
            if (buf[i] == b) return i;
        }
        return -1;
    }

    /** Lower-cases the ASCII letters in place. */
    public void toLower() {
        for (int i = start; i < end; i++) buf[i] = toLower(buf[i]);
    }

    /** Drops leading and trailing white space. */
    public void trim() {
        start = trimLeft(buf, start, end);
        trimRight();
    }

    /** Drops trailing white space. */
    public void trimRight() {
        end = trimRight(buf, start, end);
    }

    /** True when b[off..off+len) holds exactly these bytes. */
    public boolean equals(byte[] b, int off, int len) {
        if (len != length()) return false;
        for (int i = 0; i < len; i++) {
            if (buf[start + i] != b[off + i]) return false;
        }
        return true;
    }

    /** Equal bytes; a String is compared with the bytes of its ISO-8859-1 form. */
    public boolean equals(Object o) {
        if (o instanceof Text) {
            Text t = (Text) o;
            return equals(t.buf, t.start, t.length());
        }
        if (o instanceof String) {
            String s = (String) o;
            if (s.length() != length()) return false;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) != (buf[start + i] & 0xff)) return false;
            }
            return true;
        }
        return false;
    }

    /** A hash of the bytes. */
    public int hashCode() {
        int h = 0;
        for (int i = start; i < end; i++) h = 31 * h + buf[i];
        return h;
    }

    /** Compares the bytes, unsigned, then the lengths. */
    public int compareTo(Object o) {
        Text t = (Text) o;
        int n = Math.min(length(), t.length());
        for (int i = 0; i < n; i++) {
            int d = (buf[start + i] & 0xff) - (t.buf[t.start + i] & 0xff);
            if (d != 0) return d;
        }
        return length() - t.length();
    }

    /** The bytes as a String (ISO-8859-1). */
    public String toString() {
        return new String(buf, start, length(), StandardCharsets.ISO_8859_1);
    }

    /** True when text starts with prefix. */
    public static boolean matchPrefix(Text text, Text prefix) {
        return prefix.length() <= text.length()
            && regionMatches(text.buf, text.start, prefix.buf, prefix.start, prefix.length());
    }

    /** True when the whole text matches pattern, where '*' stands for any bytes. */
    public static boolean matchWildCard(Text text, Text pattern) {
        return matchWildCard(false, text, pattern);
    }

    /** As matchWildCard(text, pattern), ignoring ASCII case when ignoreCase is true. */
    public static boolean matchWildCard(boolean ignoreCase, Text text, Text pattern) {
        byte[] t = text.buf, p = pattern.buf;
        int ti = text.start, pi = pattern.start;
        int star = -1, mark = 0;
        while (ti < text.end) {
            if (pi < pattern.end && p[pi] == '*') {
                star = ++pi;
                mark = ti;
            } else if (pi < pattern.end && same(ignoreCase, t[ti], p[pi])) {
                ti++;
                pi++;
            } else if (star >= 0) {
                pi = star;
                ti = ++mark;
            } else {
                return false;
            }
        }
        while (pi < pattern.end && p[pi] == '*') pi++;
        return pi == pattern.end;
    }

    /** The index of the first c in b[start..end), or end when there is none. */
    public static int find(byte[] b, int start, int end, char c) {
        for (int i = start; i < end; i++) {
            if (b[i] == (byte) c) return i;
        }
        return end;
    }

    /** True for 'A'..'Z'. */
    public static boolean isUpper(byte b) {
        return b >= 'A' && b <= 'Z';
    }

    /** The lower case of an ASCII letter; other bytes unchanged. */
    public static byte toLower(byte b) {
        return isUpper(b) ? (byte) (b + ('a' - 'A')) : b;
    }

    /** The upper case of an ASCII letter; other bytes unchanged. */
    public static byte toUpper(byte b) {
        return b >= 'a' && b <= 'z' ? (byte) (b - ('a' - 'A')) : b;
    }

    /** The first index in b[start..end) that is not white space, or end. */
    public static int trimLeft(byte[] b, int start, int end) {
        while (start < end && (b[start] & 0xff) <= ' ') start++;
        return start;
    }

    /** One past the last index in b[start..end) that is not white space, or start. */
    public static int trimRight(byte[] b, int start, int end) {
        while (end > start && (b[end - 1] & 0xff) <= ' ') end--;
        return end;
    }

    private static boolean same(boolean ignoreCase, byte a, byte b) {
        return a == b || ignoreCase && toLower(a) == toLower(b);
    }

    private static boolean regionMatches(byte[] a, int ai, byte[] b, int bi, int len) {
        for (int i = 0; i < len; i++) {
            if (a[ai + i] != b[bi + i]) return false;
        }
        return true;
    }
}
