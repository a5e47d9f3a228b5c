/*
 * Chooses, per document, the first of several queries that matches it and returns the result of
 * the filter paired with that query, or false if no query matches.
 */
package st.ata.mc.filter;

import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.index.Index;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.search.ParsedQuery;
import st.ata.util.X;

public class CaseFilter implements Filter {
	public CaseFilter(final Filter[] filters, final ParsedQuery[] queries) {
		X.checkargs(filters.length==queries.length);
		mFilters = filters;
		mQueries = queries;
	}
	
/**
 * Applies the filter of the first query that matches the document.
 */
public boolean apply(final DocPlusPlus d) {
	for(int i=0; i<mFilters.length; ++i) {
		try {
			final Index idx = d.getIndex();
			// Each query is compiled against the document's own index on every call, and the
			// stream is closed in finally, including when a paired filter's result is returned.
			final PostingStream ps = mQueries[i].compile(idx);
			try {
				ps.nextWith(d.getDocid());
				// A match means the stream, moved with nextWith to the document's id, sits exactly
				// on that id.
				if( d.getDocid()==ps.get() ) return mFilters[i].apply(d);
			} finally {
				ps.close();
			} 
		} catch( InterruptedException e ) {
			throw new TaskInterruptedException(0, e);
		}
	}
	return false;
}

public String toString() {
	final StringBuffer sb = new StringBuffer();
	sb.append("(case");
	for(int i=0; i<mFilters.length; ++i) {
		sb.append(" (\"");
		sb.append(mQueries[i]);
		sb.append("\" ");
		sb.append(mFilters[i]);
		sb.append(")");
	}
	sb.append(")");
	return sb.toString();
}

	private final Filter[] mFilters;

	private final ParsedQuery[] mQueries;
}
