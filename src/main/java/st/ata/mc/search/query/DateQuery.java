package st.ata.mc.search.query;

import st.ata.util.X;

/**
 * Documents from a date on (1005, "after") or up to a date (1006, "before"). Docids are creation
 * times, so this compiles to a docid range.
 */
public class DateQuery extends Query {
    private final long mDate;

    public DateQuery(int tag, long date, int lineno, int colno, int count) {
        super(tag, lineno, colno, count);
        mDate = date;
    }

    /** The date, in milliseconds. */
    public long getDate() {
        return mDate;
    }

    public Query subqueryAt(int n) {
        throw new ArrayIndexOutOfBoundsException(n);
    }

    public int subqueryLength() {
        return 0;
    }

    public String toString() {
        String s = mTag == 1005 ? "(after " : "(before ";
        return (zDebug ? s.toUpperCase() : s) + mDate + ")";
    }

    public void zCheck() {
        X.checkargs(mTag == 1005 || mTag == 1006);
    }
}
