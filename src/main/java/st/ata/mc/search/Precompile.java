package st.ata.mc.search;

import java.util.ArrayList;
import java.util.Arrays;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.index.Term;
import st.ata.mc.index.TermFactory;
import st.ata.mc.search.query.CompoundQuery;
import st.ata.mc.search.query.GenericSelectorQuery;
import st.ata.mc.search.query.Query;
import st.ata.mc.search.query.UnaryQuery;
import st.ata.mc.search.query.WordQuery;
import st.ata.mc.term.Field;
import st.ata.mc.term.TermUtil;

/**
 * Readies a parsed query for Compile: checks it and gives each word its terms. Under tag,
 * folder ("$F_" tags), doctype, collection, objectid and extended selectors a word is one Term;
 * otherwise it is the Term[] of its words in the selector's field (Field.FP_TEXT when bare),
 * all of which must match, or one wildcard Term.
 */
class Precompile {

    /** Checks q and fills the words' compileCache; null stays null. */
    static Query precompile(Query q) throws QuerySyntaxErrorException {
        if (q == null)
            return null;
        q.zCheck();
        fill(q, null);
        return q;
    }

    /** Flattens an and inside an and, or an or inside an or, keeping the order. */
    static Query normalize(Query q) {
        if (q instanceof CompoundQuery) {
            CompoundQuery c = (CompoundQuery) q;
            ArrayList list = new ArrayList();
            for (int i = 0; i < c.subqueries.length; i++) {
                Query s = normalize(c.subqueries[i]);
                if (s instanceof CompoundQuery && s.mTag == c.mTag)
                    list.addAll(Arrays.asList(((CompoundQuery) s).subqueries));
                else
                    list.add(s);
            }
            c.subqueries = (Query[]) list.toArray(new Query[list.size()]);
        } else if (q instanceof UnaryQuery) {
            UnaryQuery u = (UnaryQuery) q;
            u.subquery = normalize(u.subquery);
        }
        return q;
    }

    /** parent: the nearest selector above q, or null. */
    private static void fill(Query q, Query parent) throws QuerySyntaxErrorException {
        if (q instanceof WordQuery) {
            WordQuery w = (WordQuery) q;
            w.compileCache = terms(w, parent);
            return;
        }
        Query p = Query.isSelector(q.mTag) ? q : parent;
        for (int i = 0; i < q.subqueryLength(); i++)
            fill(q.subqueryAt(i), p);
    }

    private static Object terms(WordQuery w, Query parent) throws QuerySyntaxErrorException {
        int field;
        switch (parent == null ? 1020 : parent.mTag) {
        case 1016:
            return TermFactory.getInstance(Field.FP_TAG, w.text);
        case 1010:
            return TermFactory.getInstance(Field.FP_TAG, "$F_" + w.text);
        case 1009:
            return TermFactory.getInstance(Field.FP_DOCTYPE, w.text);
        case 1008:
            return TermFactory.getInstance(Field.FP_COLLECTION, w.text);
        case 1014:
            return TermFactory.getInstance(Field.FP_OBJECTID, w.text);
        case 1011: {
            GenericSelectorQuery g = (GenericSelectorQuery) parent;
            g.negated(w);
            return TermFactory.getInstance(Field.FP_TAG, g.getPrefix() + w.text);
        }
        case 1007:
            field = Field.FP_BODY;
            break;
        case 1013:
            field = Field.FP_FROM;
            break;
        case 1015:
            field = Field.FP_SUBJECT;
            break;
        case 1017:
            field = Field.FP_TOCC;
            break;
        case 1018:
            field = Field.FP_PERSON;
            break;
        default:
            field = Field.FP_TEXT;
        }
        if (w.mTag == 1019)
            return new Term[] { TermFactory.getInstance(field, w.text) };
        String[] words = TermUtil.words(w.text);
        Term[] terms = new Term[words.length];
        for (int i = 0; i < words.length; i++)
            terms[i] = TermFactory.getInstance(field, words[i]);
        return terms;
    }
}
