package st.ata.mc.search;

import st.ata.mc.search.query.DateQuery;
import st.ata.mc.search.query.GenericSelectorQuery;
import st.ata.mc.search.query.Query;
import st.ata.mc.search.query.WordQuery;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * A parsed query as ALists, one per node: "type" the node kind (and, or, not, after, tag,
 * word, ...; an extended selector's own name), "text" a word's text, "date" a date in ms,
 * "sub" the subqueries. An empty query gives an empty AList.
 */
class QueryForm {
    private static final String[] TYPES = { "and", "andnot", "not", "or", "after", "before", "body",
        "collection", "doctype", "folder", "generic", "text", "from", "objectid", "subject", "tag", "to-cc",
        "person", "expand", "word", "quoted" };

    static AList asAList(Query q) {
        AList a = new HashtableAList();
        if (q == null)
            return a;
        a.putString("type", q instanceof GenericSelectorQuery ? ((GenericSelectorQuery) q).getName()
                : TYPES[q.mTag - 1001]);
        if (q instanceof WordQuery)
            a.putString("text", ((WordQuery) q).text);
        if (q instanceof DateQuery)
            a.putLong("date", ((DateQuery) q).getDate());
        if (q.subqueryLength() > 0) {
            AList[] sub = new AList[q.subqueryLength()];
            for (int i = 0; i < sub.length; i++)
                sub[i] = asAList(q.subqueryAt(i));
            a.putAListArray("sub", sub);
        }
        return a;
    }
}
