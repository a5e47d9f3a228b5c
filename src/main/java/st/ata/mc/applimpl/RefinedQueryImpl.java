/*
 * Wraps a query string and hands every operation on it to the owning DocumentStoreImpl. check
 * validates the string, the two run methods start a size-limited or time-bounded query operation,
 * and getDocids fetches matches synchronously as decimal strings. parseSimple parses the text
 * itself instead of going through the store. setRawQuery replaces the text that every later call
 * uses.
 */
package st.ata.mc.applimpl;

import st.ata.mc.appl.Operation;
import st.ata.mc.appl.RefinedQuery;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.search.ParsedQuery;
import st.ata.util.AList;

/**
 * Implements a RefinedQuery (see there) by calling methods on
 * a DocumentStore.
 */
class RefinedQueryImpl implements RefinedQuery {
	String mRawQuery;
	private final DocumentStoreImpl mDocumentStoreImpl;

	private boolean mIncludeDeleted;

	RefinedQueryImpl(DocumentStoreImpl ds, String query) {
		mDocumentStoreImpl = ds;
		mRawQuery = query;
	}

	/**
	 * Returns the raw text unchanged; nothing here refines it.
	 */
	public String getRefinedQueryString() {
		return mRawQuery;
	}

	public String getRawQuery() {
		return mRawQuery;
	}

	public void setRawQuery(String q) {
		mRawQuery = q;
	}

	public boolean includeDeleted() {
		return mIncludeDeleted;
	}
	
	public void setIncludeDeleted(boolean b) {
		mIncludeDeleted = b;
	}

	public void check() {
		mDocumentStoreImpl.checkQuery(getRawQuery());
	}

	public Operation run(int max, String context, Object clientData) {
		return mDocumentStoreImpl.runQuery(
			getRawQuery(),max,context,clientData);
	}

	public Operation run(int max,
			     String context, Object clientData,
			     long timeRangeStart,
			     long timeRangeEnd) {
		return mDocumentStoreImpl.runCalQuery(
			getRawQuery(),max,context,clientData,timeRangeStart,timeRangeEnd);
	}

	public String[] getDocids() {
		long[] docids = null;
		try {
			docids = mDocumentStoreImpl.getDocids(getRawQuery());
		} catch (InterruptedException ie) {
			// The interrupt is rethrown as the project's TaskInterruptedException, keeping the
			// cause and using code 0.
			throw new TaskInterruptedException(0, ie);
		}
		// Each long docid becomes its decimal string, in the order the store returned them.
		String[] result = new String[docids.length];
		for (int i = 0 ; i < result.length ; i++) {
			result[i] = String.valueOf(docids[i]);
		}
		return result;
	}
	
	
	public AList parseSimple() throws QuerySyntaxErrorException {
		ParsedQuery q = new ParsedQuery(mRawQuery,null,true);
		return q.getAsAList();
	}
}
