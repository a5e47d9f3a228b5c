package st.ata.mc.search.query;

import java.util.Arrays;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.X;

/**
 * A selector defined at run time (Tokenizer.setExtendedSelectors): name:value searches the tag
 * prefix+value, or the documents without it when the definition says negate. A definition may
 * list the values it allows.
 */
public class GenericSelectorQuery extends Query {
    private final String mName;
    private final String mPrefix;
    private final boolean mNegate;
    private final String[] mValues;
    private final WordQuery mWord;

    /** values: the allowed values, or null for any. */
    public GenericSelectorQuery(String name, String prefix, boolean negate, String[] values, WordQuery word,
            int lineno, int colno, int count) {
        super(1011, lineno, colno, count);
        mName = name;
        mPrefix = prefix;
        mNegate = negate;
        mValues = values;
        mWord = word;
    }

    /** The selector's name. */
    public String getName() {
        return mName;
    }

    /** The tag prefix the value is appended to. */
    public String getPrefix() {
        return mPrefix;
    }

    /**
     * True when the definition asks for the documents without the tag. Throws when w is not a
     * value the selector allows.
     */
    public boolean negated(WordQuery w) throws QuerySyntaxErrorException {
        if (mValues != null && !Arrays.asList(mValues).contains(w.text))
            throw new QuerySyntaxErrorException("Invalid value for " + mName, w.mParseLineno, w.mParseColno,
                    w.mParseCount);
        return mNegate;
    }

    public Query subqueryAt(int n) {
        if (n == 0)
            return mWord;
        throw new ArrayIndexOutOfBoundsException(n);
    }

    public int subqueryLength() {
        return 1;
    }

    public String toString() {
        return "(" + (zDebug ? mName.toUpperCase() : mName) + " " + mWord + ")";
    }

    public void zCheck() {
        X.checkargs(mTag == 1011);
        mWord.zCheck();
    }
}
