package st.ata.mc.search.query;

/**
 * A node of a parsed query. mTag is the node kind: 1001 and, 1002 andnot, 1003 not, 1004 or,
 * 1005 after, 1006 before, 1007 to 1018 selectors (1011 an extended one), 1019 expand, 1020
 * word, 1021 quoted. The mParse fields give where the node came from in the query text.
 */
public abstract class Query {
    /** When true, toString prints keywords in upper case. */
    public static boolean zDebug = false;

    public int mTag;
    public int mParseLineno, mParseColno, mParseCount;

    public Query(int tag, int lineno, int colno, int count) {
        mTag = tag;
        mParseLineno = lineno;
        mParseColno = colno;
        mParseCount = count;
    }

    /** True for the selector tags, 1007 to 1018. */
    public static boolean isSelector(int tag) {
        return tag >= 1007 && tag <= 1018;
    }

    /** The nth subquery. */
    public abstract Query subqueryAt(int n);

    /** The number of subqueries. */
    public abstract int subqueryLength();

    /** Checks the node and its subqueries; throws when one is malformed. */
    public void zCheck() {
        for (int i = 0; i < subqueryLength(); i++)
            subqueryAt(i).zCheck();
    }
}
