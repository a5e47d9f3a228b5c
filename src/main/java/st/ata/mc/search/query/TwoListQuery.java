/*
 * Holds a query node tagged 1002 that is built from two ordered lists of subqueries and printed as
 * "(andnot (list1...) (list2...))". One index runs through list1 and then list2 for subqueryAt and
 * subqueryLength, and equals uses that index to compare children in pairs.
 */
package st.ata.mc.search.query;

import st.ata.util.X;

public class TwoListQuery extends Query
{
    public final Query[] list1, list2;

    public TwoListQuery(Query[] list1, Query[] list2, int lineno, int colno, int count) {
	super(1002, lineno, colno, count);
	this.list1 = list1;
	this.list2 = list2;
    }

    public boolean isEmpty()
    {
	return 0 == list1.length + list2.length;
    }

    public boolean equals(Object obj) 
    {
	if (obj==null || !obj.getClass().equals(getClass()))
	    return(false);
	TwoListQuery z = (TwoListQuery)obj;
	boolean result = mTag == z.mTag &&
	    list1.length == z.list1.length && list2.length == z.list2.length;
	// Both length checks above make the two lists split at the same index in both objects, so
	// subqueryAt pairs up matching children.
	for(int i=0; result && i < subqueryLength(); i++)
	    result &= subqueryAt(i).equals(z.subqueryAt(i));
	return result;
    }
    
    /**
     * Uses only the total child count, which equal objects always share.
     */
    public int hashCode() { return list1.length + list2.length; }

    public String toString() {
	StringBuffer b = new StringBuffer();
	if (!zDebug) 
	    b.append("(andnot (");
	else
	    b.append("(ANDNOT (");
	for(int i=0; i < list1.length; i++)
	    b.append(list1[i].toString());
	b.append(") (");
	for(int i=0; i < list2.length; i++)
	    b.append(list2[i].toString());
	b.append("))");
	return b.toString();
    }

    public Query subqueryAt(int n)
    {
	if (n < list1.length) return list1[n];
	// With list1 of 2 and list2 of 3, n=4 gives list2[2]; n=5 throws
	// ArrayIndexOutOfBoundsException.
	return list2[n-list1.length];
    }

    public int subqueryLength()
    {
	return list1.length + list2.length;
    }

    public void zCheck() {
	X.checkargs(mTag == 1002);
	super.zCheck();
    }

}
