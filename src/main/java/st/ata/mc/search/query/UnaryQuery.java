/*
 * Wraps one subquery under a single tag, where 1003 prints as "not" and the other listed codes
 * print as field selectors such as body, from or folder. The constructor accepts 1003 or whatever
 * isSelector accepts. toString and zCheck accept only the codes listed in them, and zCheck
 * recurses into the child.
 */
package st.ata.mc.search.query;

import st.ata.util.X;

public class UnaryQuery extends Query
{
    public Query subquery;

    public UnaryQuery(int tag, Query subquery, int lineno, int colno, int count) {
	super(tag, lineno, colno, count);
	X.checkargs(tag==1003 || isSelector(tag));
	this.subquery = subquery;
    }

    public boolean equals(Object obj) 
    {
	if (obj==null || !obj.getClass().equals(getClass()))
	    return(false);
	UnaryQuery z = (UnaryQuery)obj;
	return mTag == z.mTag && subquery.equals(z.subquery);
    }
    
    /**
     * Hashes on the child alone, so nodes that differ only in tag collide but still compare
     * unequal.
     */
    public int hashCode() { return subquery.hashCode(); }

    public String toString() {
	String selector;
	switch(mTag) {
	case 1003:	    selector = "(not ";	    break;
	case 1007:	    selector = "(body ";	    break;
	case 1010:	    selector = "(folder ";   break;
	case 1013:	    selector = "(from ";	    break;
	case 1015:	    selector = "(subject ";  break;
	case 1016:	    selector = "(tag ";	    break;
	case 1017:	    selector = "(to-cc ";    break;
	case 1018:	    selector = "(person ";   break;
	case 1008:	    selector = "(collection "; break;
	case 1009:	    selector = "(doctype ";   break;
	case 1014:	    selector = "(objectid ";   break;
	// A tag missing from this list makes printing fail with RuntimeException.
	default: throw new RuntimeException();
	}
	// Only the selector is upper-cased, e.g. "(NOT "; the child prints with its own debug
	// handling.
	if (zDebug)
	    selector = selector.toUpperCase();
	StringBuffer b = new StringBuffer();
	b.append(selector);
	b.append(subquery.toString());
	b.append(')');
	return b.toString();
    }

    public Query subqueryAt(int n)
    {
	// Only index 0 exists, which matches subqueryLength returning 1.
	if (0 == n) return subquery;
	throw new ArrayIndexOutOfBoundsException(n);
    }

    public int subqueryLength()
    {
	return 1;
    }

    public void zCheck() {
	X.checkargs(mTag == 1003 || mTag == 1007 || mTag == 1010 ||
		    mTag == 1013 || mTag == 1015 || mTag == 1016 ||
		    mTag == 1017 || mTag == 1018 || mTag == 1008
		    || mTag == 1009 || mTag == 1014
		    );
	subquery.zCheck();
    }

}
