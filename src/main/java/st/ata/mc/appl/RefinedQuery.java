package st.ata.mc.appl;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.AList;

/**
 * A query on one document store that can be refined and run.
 */
public interface RefinedQuery {
    /** The query as it will run. */
    String getRefinedQueryString();

    /** The query as the client gave it. */
    String getRawQuery();

    /** Replaces the query. */
    void setRawQuery(String q);

    /** Whether deleted documents are included. */
    boolean includeDeleted();

    /** Sets whether deleted documents are included. */
    void setIncludeDeleted(boolean b);

    /** Throws QuerySyntaxErrorException if the query does not parse. */
    void check();

    /** Runs the query, reporting at most max hits to the callback. */
    Operation run(int max, String context, Object clientData);

    /** Runs a calendar query over a time range. */
    Operation run(int max, String context, Object clientData, long timeRangeStart, long timeRangeEnd);

    /** The docids matching now. */
    String[] getDocids();

    /** The query parsed into an AList. */
    AList parseSimple() throws QuerySyntaxErrorException;
}
