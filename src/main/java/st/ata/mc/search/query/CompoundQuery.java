/*
 * Holds the subqueries of an and or an or in a public array, which Precompile.normalize replaces
 * when it flattens nested nodes of the same kind; toString prints the node as a parenthesized
 * list, and zCheck accepts only tags 1001 and 1004 with at least one subquery before checking each
 * subquery.
 */
package st.ata.mc.search.query;

import st.ata.util.X;

/**
 * An and (1001) or an or (1004) of subqueries, kept in source order.
 */
public class CompoundQuery extends Query {
    public Query[] subqueries;

    public CompoundQuery(int tag, Query[] subqueries, int lineno, int colno, int count) {
        super(tag, lineno, colno, count);
        this.subqueries = subqueries;
    }

    public Query subqueryAt(int n) {
        return subqueries[n];
    }

    public int subqueryLength() {
        return subqueries.length;
    }

    public String toString() {
        StringBuffer b = new StringBuffer(mTag == 1001 ? "(and" : "(or");
        if (zDebug)
            b = new StringBuffer(b.toString().toUpperCase());
        for (int i = 0; i < subqueries.length; i++)
            b.append(' ').append(subqueries[i]);
        return b.append(')').toString();
    }

    public void zCheck() {
        // The parser never builds an empty node, because Parser.compound returns null or the lone
        // query when it has fewer than two.
        X.checkargs((mTag == 1001 || mTag == 1004) && subqueries.length > 0);
        super.zCheck();
    }
}
