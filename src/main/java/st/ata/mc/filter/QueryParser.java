package st.ata.mc.filter;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.search.ParsedQuery;

/** 
 * Parse a query from a string.
 */
interface QueryParser {
	/**
	 * Used by Parser to turn each case query string into a ParsedQuery.
	 */
	ParsedQuery parse(final String query) throws QuerySyntaxErrorException;
}
