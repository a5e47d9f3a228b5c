package st.ata.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads one symbolic expression at a time, the format SXConfig writes:
 * <pre>
 *   (("key" "text") ("n" -12) ("l" (intarray 1 2)) ("sub" (("a" 1))))
 * </pre>
 * A list "( ... )" reads as Object[], a quoted string (with \" and \\ escapes) as String, a bare
 * integer as Integer and any other bare word (a type tag such as date) as String. Bad syntax
 * throws IllegalArgumentException.
 * <p>
 * A bare word at top level ends at the first character after it; that character is given back
 * to a PushbackReader, or to a reader that supports mark, and otherwise consumed.
 */
public class SXParser {
    private static final int NONE = -2;

    private Reader mIn;
    private int mConsumed;
    /** A character read ahead and not yet used, or NONE. */
    private int mPeek = NONE;

    /** Makes a parser; one instance serves one parse at a time. */
    public SXParser() {
    }

    /**
     * Reads the next expression from r.
     * @return Object[], String or Integer; null at end of input
     * @throws IllegalArgumentException on bad syntax or input ending inside an expression
     */
    public Object parse(Reader r) throws IOException {
        mIn = r;
        mConsumed = 0;
        try {
            int c = skipSpace();
            if (c == -1) return null;
            Object result = parse(c);
            if (mPeek != NONE) giveBack(mPeek);
            return result;
        } finally {
            mIn = null;
            mPeek = NONE;
        }
    }

    /** Number of characters the last parse consumed, leading white space included. */
    public int getConsumed() {
        return mConsumed;
    }

    private Object parse(int c) throws IOException {
        if (c == '(') {
            ArrayList l = new ArrayList();
            while ((c = skipSpace()) != ')') {
                if (c == -1) throw new IllegalArgumentException("Input ends inside a list");
                l.add(parse(c));
            }
            return l.toArray();
        }
        if (c == ')') throw new IllegalArgumentException("Unexpected ')'");
        StringBuilder sb = new StringBuilder();
        if (c == '"') {
            while ((c = read()) != '"') {
                if (c == '\\') c = read();
                if (c == -1) throw new IllegalArgumentException("Input ends inside a string");
                sb.append((char) c);
            }
            return sb.toString();
        }
        sb.append((char) c);
        while (true) {
            c = read();
            if (c == -1) break;
            if (Character.isWhitespace(c) || c == '(' || c == ')' || c == '"') {
                mPeek = c;
                break;
            }
            sb.append((char) c);
        }
        String s = sb.toString();
        // an integer out of int range throws NumberFormatException, an IllegalArgumentException
        return isInteger(s) ? (Object) Integer.valueOf(s) : s;
    }

    private static boolean isInteger(String s) {
        int i = (s.charAt(0) == '-' || s.charAt(0) == '+') ? 1 : 0;
        if (i == s.length()) return false;
        for (; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
        }
        return true;
    }

    private int skipSpace() throws IOException {
        int c;
        do {
            c = read();
        } while (c != -1 && Character.isWhitespace(c));
        return c;
    }

    private int read() throws IOException {
        if (mPeek != NONE) {
            int c = mPeek;
            mPeek = NONE;
            return c;
        }
        if (!(mIn instanceof PushbackReader) && mIn.markSupported()) mIn.mark(1);
        int c = mIn.read();
        if (c != -1) mConsumed++;
        return c;
    }

    /** Returns the character read last to the reader, when the reader can take it. */
    private void giveBack(int c) throws IOException {
        if (mIn instanceof PushbackReader) {
            ((PushbackReader) mIn).unread(c);
        } else if (mIn.markSupported()) {
            mIn.reset();
        } else {
            return;
        }
        mConsumed--;
    }
}
