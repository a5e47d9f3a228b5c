/*
 * Runs child filters in order and stops at the first that returns true. Tagging filters return
 * false, so they never stop the sequence, while done does. An empty list gives false.
 */
package st.ata.mc.filter;

import st.ata.mc.repository.DocPlusPlus;
import st.ata.util.X;

public class PrognFilter implements Filter {
public PrognFilter(final Filter[] filters) {
	X.checkargs(filters!=null);
	mFilters = filters;
}

/**
 * Applies the filters in order until one returns true.
 */
public boolean apply(final DocPlusPlus d) {
	for(int i=0; i<mFilters.length; ++i) {
		if( mFilters[i].apply(d) ) return true;
	}
	return false;
}

public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("(progn");
	for(int i=0; i<mFilters.length; ++i) {
		sb.append(' ');
		sb.append(mFilters[i]);
	}
	sb.append(")");
	return sb.toString();
}

	private final Filter[] mFilters;
}
