package st.ata.mc.search;

import st.ata.mc.index.PostingStream;
import st.ata.mc.search.query.Query;

/**
 * ParsedQuery.compile runs optimizeQuery first and passes its result to compileQuery.
 */
public interface Compiler {

    public Query optimizeQuery(Query q);

    /**
     * Converts the query into a PostingStream.
     */
    public PostingStream compileQuery(Query q);

}
