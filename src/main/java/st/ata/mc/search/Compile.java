/*
 * Turns a parsed Query tree into a PostingStream of matching document ids over one Index.
 * compileQuery handles a null query and the empty index, turns a leading negated doctype contact
 * term into an and-not, and otherwise calls compileSubquery, which recurses on each node's mTag
 * carrying a positive-or-negated context flag and the enclosing selector node. Negation is thereby
 * pushed down to the leaves, where postings are fetched with that flag.
 */
package st.ata.mc.search;

import java.util.ArrayList;

import st.ata.mc.error.FormatException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.index.AndNotPostingStream;
import st.ata.mc.index.AndPostingStream;
import st.ata.mc.index.EmptyIndex;
import st.ata.mc.index.Index;
import st.ata.mc.index.MergePostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.mc.search.query.CompoundQuery;
import st.ata.mc.search.query.DateQuery;
import st.ata.mc.search.query.GenericSelectorQuery;
import st.ata.mc.search.query.Query;
import st.ata.mc.search.query.WordQuery;
import st.ata.mc.term.Field;
import st.ata.util.X;

/**
 * The Compile class converts a Query into a stream of matching document ids.
 */
class Compile implements Compiler {

    /**
     * Compared by identity with EmptyIndex.EMPTY in compileQuery, so that shared instance
     * short-circuits every non-null query.
     */
    Index index = null;

    Compile(Index i) {
        index = i;
    }

    private PostingStream getAllDocs() {
        return index.getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
    }

    private PostingStream getAllDocs(long d0, long d1) {
        return index.getPostings(d0, d1);
    }

    /**
     * Returns the query unchanged.
     */
    public Query optimizeQuery(Query q) {

        return q;

    }

    /**
     * Converts the query into a PostingStream.
     */
    public PostingStream compileQuery(Query q) {
        // special case: no query == return everything
        if (q == null) {
            return getAllDocs();
        }
        if (index == EmptyIndex.EMPTY) {
            return PostingStream.EMPTY;
        }
        // a leading negated doctype "contact" term is applied as an andnot
        if (q.mTag == 1001 && q.subqueryLength() > 1) {
            // Descends a fixed shape: the first child must be a 1003 node with one child, which is
            // a 1009 node with one child, whose word carries a doctype term with pattern contact.
            Query q0 = q.subqueryAt(0);
            if (q0.mTag == 1003 && q0.subqueryLength() == 1) {
                q0 = q0.subqueryAt(0);
                if (q0.mTag == 1009 && q0.subqueryLength() == 1) {
                    q0 = q0.subqueryAt(0);
                    WordQuery wq = (WordQuery) q0;
                    Term term = (Term) wq.compileCache;
                    if (term.getField() == Field.FP_DOCTYPE
                            && term.getPatternString().equals("contact")) {
                        return hackNotContact(q, term);
                    }
                }
            }
        }
        return compileSubquery(q, null, true);
    }

    private PostingStream hackNotContact(Query q, Term term) {
        CompoundQuery sqo = (CompoundQuery) q;
        // Copies every subquery after the first into a new 1001 node; for children [notContact, A,
        // B] it builds [A, B], and with only [notContact, A] the single-child rule in
        // compileSubquery unwraps A.
        Query[] subqueries = new Query[q.subqueryLength() - 1];
        for (int i = 0; i < subqueries.length; i++) {
            subqueries[i] = sqo.subqueries[i + 1];
        }
        Query sql2 = new CompoundQuery(1001, subqueries, q.mParseLineno, q.mParseColno, q.mParseCount);
        PostingStream ps = compileSubquery(sql2, null, true);

        // The contact postings are fetched in positive context and then subtracted, which gives
        // the same set as intersecting with the negated term.
        PostingStream doctypeContact = index.getPostings(true, term);
        ps = AndNotPostingStream.andnot(ps, doctypeContact);
        return ps;
    }

    /**
     * @param q The Query to compile.
     * @param q_parent The enclosing selector query, or null.
     * @param pos_ctx Is this Query in a non-negated context?
     */
    private PostingStream compileSubquery(Query q, Query q_parent, boolean pos_ctx) {
        PostingStream result = null;
        switch (q.mTag) {
            case 1001:
            case 1004: {
                // reduction nodes
                int nsq = q.subqueryLength();
                assert nsq > 0 : "sql:" + nsq;
                // A single child is compiled in place, so no one-element intersection or merge
                // stream is built.
                if (nsq == 1) {
                    return compileSubquery(q.subqueryAt(0), q_parent, pos_ctx);
                }
                ArrayList list = new ArrayList();
                for (int i = 0; i < nsq; i++) {
                    Query q1 = q.subqueryAt(i);
                    PostingStream s1 = null;
                    // If a later child fails, the streams already built are closed before
                    // rethrowing so they are not left open.
                    try {
                        s1 = compileSubquery(q1, q_parent, pos_ctx);
                    } catch (RuntimeException ex) {
                        for (int j = 0; j < list.size(); j++) {
                            PostingStream j1 = (PostingStream) list.get(j);
                            j1.close();
                        }
                        throw ex;
                    }
                    if (s1 != null) {
                        list.add(s1);
                    }
                }
                assert list.size() > 1 : "size:" + list.size();
                // De Morgan: in positive context 1001 intersects and 1004 merges; under negation
                // the children were compiled negated, so not(A and B) becomes notA merged with
                // notB and the roles swap.
                if (pos_ctx) {
                    return q.mTag == 1001 ? AndPostingStream.andAll(list) : MergePostingStream.mergeAll(list);
                } else {
                    return q.mTag == 1001 ? MergePostingStream.mergeAll(list) : AndPostingStream.andAll(list);
                }
            }
            // negation flips the context
            case 1003: {
                X.check(q.subqueryLength() == 1);
                Query q1 = q.subqueryAt(0);
                // Evaluates to !pos_ctx, so each negation flips the context and nested negations
                // cancel out.
                return compileSubquery(q1, q_parent, !pos_ctx ^ !true);
            }
            // In positive context this node takes keys from d up to Long.MAX_VALUE, and its
            // negation takes Long.MIN_VALUE up to d; tag 1006 below mirrors this.
            case 1005: {
                long d = ((DateQuery) q).getDate();
                if (pos_ctx) {
                    result = getAllDocs(d, Long.MAX_VALUE);
                } else {
                    result = getAllDocs(Long.MIN_VALUE, d);
                }
                break;
            }
            case 1006: {
                long d = ((DateQuery) q).getDate();
                if (pos_ctx) {
                    result = getAllDocs(Long.MIN_VALUE, d);
                } else {
                    result = getAllDocs(d, Long.MAX_VALUE);
                }
                break;
            }
            case 1007:
            case 1008:
            case 1009:
            case 1010:
            case 1011:
            case 1012:
            case 1013:
            case 1014:
            case 1015:
            case 1016:
            case 1017:
            case 1018: {
                // Selector nodes compile only their first child, passing themselves as q_parent so
                // the word leaf can choose its lookup by selector tag.
                result = compileSubquery(q.subqueryAt(0), q, pos_ctx);
                break;
            }
            // terminal word nodes
            case 1019:
            case 1020:
            case 1021: {
                WordQuery wq = (WordQuery) q;
                // A word with no enclosing selector is handled as if its parent were a 1020 node,
                // that is as a compound word.
                int nodetag = q_parent != null ? q_parent.mTag : 1020;
                switch (nodetag) {
                    case 1007:
                    case 1012:
                    case 1013:
                    case 1015:
                    case 1017:
                    case 1018:
                    case 1020: {
                        result = getPostingsForCompoundWord(index, wq, pos_ctx);
                        break;
                    }
                    case 1008:
                    case 1009:
                    case 1010:
                    case 1014:
                    case 1016: {
                        // Here compileCache holds one Term, and the index is asked directly for
                        // its positive or negated postings.
                        Term term = (Term) wq.compileCache;
                        result = index.getPostings(pos_ctx, term);
                        break;
                    }
                    case 1011: {
                        GenericSelectorQuery gq = (GenericSelectorQuery) q_parent;
                        Term term = (Term) wq.compileCache;
                        try {
                            // Combines the selector's own negation with the context: a positive
                            // context with a plain word, or a negated context with a negated word,
                            // both request positive postings; the mixed cases request negated
                            // postings.
                            boolean is_neg = gq.negated(wq);

                            result = index.getPostings(pos_ctx ? !is_neg : is_neg, term);
                        } catch (QuerySyntaxErrorException ex) {
                            throw new FormatException(0, ex);
                        }
                        break;
                    }
                    default:
                        assert false;
                }
                break;
            }
            default: {
                X.fail("Unsupported subquery tag: " + q.mTag);
                break;
            }
        }
        return result;

    }

    /**
     * Here compileCache holds a Term array. With no terms the word matches everything in positive
     * context and nothing when negated.
     */
    private PostingStream getPostingsForCompoundWord(Index index, WordQuery wq, boolean pos_ctx) {

        Term[] terms = (Term[]) wq.compileCache;
        if (terms == null || terms.length == 0) {
            if (pos_ctx) {
                return index.getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
            } else {
                return PostingStream.EMPTY;
            }
        }

        assert terms.length > 0 : "len:" + terms.length;
        ArrayList list = new ArrayList();
        for (int i = 0; i < terms.length; i++) {
            PostingStream ps = index.getPostings(pos_ctx, terms[i]);
            list.add(ps);
        }
        // All term postings are fetched under the same flag; positive terms are intersected, while
        // negated ones are merged, so not(a and b) becomes not a or not b.
        if (pos_ctx) {
            return AndPostingStream.andAll(list);
        } else {
            return MergePostingStream.mergeAll(list);
        }
    }

}
