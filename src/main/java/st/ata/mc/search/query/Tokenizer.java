package st.ata.mc.search.query;

import java.util.HashMap;
import java.util.Locale;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.AList;
import st.ata.util.X;

/**
 * The lexer of the query language, and the table of extended selectors. Tokens: words, quoted
 * strings ("..." with \ escapes), '(' and ')', a leading '-' (not), "OR" or '|', and
 * selectors (a known name followed by ':'). Columns are 0-based character offsets.
 */
public class Tokenizer {
    static final int TK_END = 0;
    static final int TK_WORD = 1;
    static final int TK_QUOTED = 2;
    static final int TK_OPEN = 3;
    static final int TK_CLOSE = 4;
    static final int TK_NOT = 5;
    static final int TK_OR = 6;
    static final int TK_SELECTOR = 7;

    /** Extended selector definitions by lower-case name. */
    private static volatile HashMap sExtended = new HashMap();

    private final String mText;
    private int mPos = 0;
    /** The current token, its text (a selector's name in lower case) and where it lies. */
    int mToken;
    String mValue;
    int mStart;
    int mEnd;

    Tokenizer(String text) {
        mText = text;
    }

    /**
     * Sets the extended selectors. Each AList defines one: "name" the keyword, "prefix" the tag
     * prefix its value is appended to, "negate" (int, 1) to search the documents without the
     * tag, and "values" (String[]) the values it allows, if limited.
     */
    public static void setExtendedSelectors(AList[] sels) {
        HashMap m = new HashMap();
        for (int i = 0; sels != null && i < sels.length; i++) {
            String name = sels[i].getString("name");
            X.checkargs(name != null && sels[i].getString("prefix") != null);
            m.put(name.toLowerCase(Locale.ROOT), sels[i]);
        }
        sExtended = m;
    }

    /** The definition of the extended selector name, or null. */
    static AList getExtendedSelector(String name) {
        return (AList) sExtended.get(name);
    }

    /** Reads the next token. */
    int next() throws QuerySyntaxErrorException {
        while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
            mPos++;
        mStart = mPos;
        if (mPos == mText.length())
            return token(TK_END, mPos, null);
        char c = mText.charAt(mPos);
        switch (c) {
        case '(':
            return token(TK_OPEN, mPos + 1, "(");
        case ')':
            return token(TK_CLOSE, mPos + 1, ")");
        case '|':
            return token(TK_OR, mPos + 1, "|");
        case '"':
            return quoted();
        case '-':
            if (mPos + 1 == mText.length() || Character.isWhitespace(mText.charAt(mPos + 1))
                    || mText.charAt(mPos + 1) == ')')
                throw error("Missing term after '-'", mStart, 1);
            return token(TK_NOT, mPos + 1, "-");
        }
        int end = wordEnd(true);
        String w = mText.substring(mStart, end);
        if (w.equals("OR"))
            return token(TK_OR, end, w);
        int colon = w.indexOf(':');
        if (colon > 0) {
            String name = w.substring(0, colon).toLowerCase(Locale.ROOT);
            if (Parser.isSelectorName(name) || getExtendedSelector(name) != null)
                return token(TK_SELECTOR, mStart + colon + 1, name);
        }
        return token(TK_WORD, end, w);
    }

    /** Reads the value right after a selector: a quoted string or a word. */
    int nextValue() throws QuerySyntaxErrorException {
        mStart = mPos;
        if (mPos < mText.length() && mText.charAt(mPos) == '"')
            return quoted();
        int end = wordEnd(false);
        if (end == mStart)
            throw error("Missing value", mStart, 1);
        return token(TK_WORD, end, mText.substring(mStart, end));
    }

    /** The end of a word from mPos: white space, a parenthesis, or (if quoteEnds) a quote. */
    private int wordEnd(boolean quoteEnds) {
        int i = mPos;
        for (; i < mText.length(); i++) {
            char c = mText.charAt(i);
            if (Character.isWhitespace(c) || c == '(' || c == ')' || (quoteEnds && c == '"'))
                break;
        }
        return i;
    }

    private int quoted() throws QuerySyntaxErrorException {
        StringBuffer sb = new StringBuffer();
        for (int i = mPos + 1; i < mText.length(); i++) {
            char c = mText.charAt(i);
            if (c == '"')
                return token(TK_QUOTED, i + 1, sb.toString());
            if (c == '\\' && i + 1 < mText.length())
                c = mText.charAt(++i);
            sb.append(c);
        }
        throw error("Unterminated quoted string", mStart, mText.length() - mStart);
    }

    private int token(int token, int end, String value) {
        mToken = token;
        mEnd = end;
        mValue = value;
        mPos = end;
        return token;
    }

    /** An error at colno spanning count characters. */
    static QuerySyntaxErrorException error(String msg, int colno, int count) {
        return new QuerySyntaxErrorException(msg, 1, colno, count);
    }
}
