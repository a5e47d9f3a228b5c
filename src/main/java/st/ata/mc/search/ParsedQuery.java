package st.ata.mc.search;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.IndexPair;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.index.MergePostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.search.query.Parser;
import st.ata.mc.search.query.Query;
import st.ata.mc.search.query.Tokenizer;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.AList;
import st.ata.util.LongVector;

/**
 * A ParsedQuery may be evaluated on a set of indices to generate a stream of
 * matching document ids.
 */
public class ParsedQuery {

    private static final Logger LOGGER = Logger.getLogger(ParsedQuery.class.getName());

    // if TRUE, do NOT add the safety term to each and every query
    private final boolean mDisableSafetyTerms;
    /**
     * Read once at class load from the system property named after this class plus
     * ".DisableSafetyTerms".
     */
    private static final boolean DISABLE_SAFETY_TERMS = Boolean.getBoolean(ParsedQuery.class.getName()
            + ".DisableSafetyTerms");

    /**
     * Also used as the substring to look for, so a query that already contains it is not prefixed
     * twice.
     */
    private static final String mSAFETY_TERM_AS_INDEXOF = "-tag:purged";
    // the trailing space separates the safety term from the user's query
    private static final String mSAFETY_TERM_AS_PRPENDED = mSAFETY_TERM_AS_INDEXOF + " ";

    private final Query mQuery;

    /**
     * Shared by all callers. execute holds its lock while filling it and resets its size on each
     * call.
     */
    private static LongVector mBuffer = new LongVector(20);

    public ParsedQuery(String query, FilterTokenListener tknl, boolean safety) throws QuerySyntaxErrorException {
        // The flag is stored as given, so passing true disables the safety term.
        mDisableSafetyTerms = safety;
        String safeQuery = addSafetyTerms(query);
        Query q = null;
        // True only when the safety term was prepended; error columns then need shifting back.
        boolean adj_colno = !safeQuery.equals(query);
        try {
            q = Parser.parseQuery(safeQuery, tknl);
            q = Precompile.precompile(q);
        } catch (QuerySyntaxErrorException ex) {
            int col2 = ex.colno;
            int len2 = ex.count;
            if (adj_colno) {
                // report the error position relative to the user's query
                col2 -= ParsedQuery.mSAFETY_TERM_AS_PRPENDED.length();
                // An error that falls inside the prepended text is reported at column 0, spanning
                // the whole user query.
                if (col2 < 0) {
                    col2 = 0;
                    len2 = query.length();
                }
                ex = new QuerySyntaxErrorException(ex.getCause().getMessage(), ex.lineno,
                        col2, len2);
            }
            ex.setQuery(query);
            throw ex;
        }
        // Normalization runs only after parsing and precompiling succeed, so syntax errors never
        // reach it.
        q = Precompile.normalize(q);
        mQuery = q;
        if (LOGGER.isLoggable(Level.FINE)) {
            // The logged text includes any prepended safety term.
            LOGGER.fine(new StringBuffer().append("QueryPlan ").append("query: \"").append(safeQuery).append("\" plan:")
                    .append(q).toString());
        }
    }

    public ParsedQuery(String query, FilterTokenListener tknl) throws QuerySyntaxErrorException {
        this(query, tknl, DISABLE_SAFETY_TERMS);
    }

    /**
     * Returns a stream of documents which match this query.
     */
    public PostingStream compile(Index index) throws InterruptedException {
        Compiler compiler = CompilerFactory.getDefaultCompiler(index);
        Query q = mQuery;
        q = compiler.optimizeQuery(q);
        return compiler.compileQuery(q);

    }

    public PostingStream compile(IndexIterator it) throws InterruptedException {

        ArrayList list = new ArrayList();
        // Compiles only the indexes available without blocking, and stops early at a null index.
        while (!it.willBlock()) {
            Index i = it.nextIndex();
            if (i == null) {
                break;
            }
            list.add(compile(i));
        }
        return MergePostingStream.mergeAll(list);

    }

    public PostingStream[] compile(IndexPairIterator indit) throws InterruptedException {
        ArrayList oldlist = new ArrayList();
        ArrayList newlist = new ArrayList();
        while (!indit.willBlock()) {
            IndexPair indpair = indit.nextIndexPair();
            if (indpair == null) {
                break;
            }
            // Checked before each pair and once more at the end, so cancellation is seen even when
            // no pairs were read.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Cancelled");
            }
            Index old = indpair.getOldIndex();
            Index nieu = indpair.getNewIndex();
            oldlist.add(compile(old));
            newlist.add(compile(nieu));
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Cancelled");
        }
        // Element 0 holds the merged old indexes and element 1 the merged new ones.
        return new PostingStream[] { MergePostingStream.mergeAll(oldlist), MergePostingStream.mergeAll(newlist) };

    }

    /**
     * Static utility method to convert PostingStream to document ids.
     */
    public static long[] execute(PostingStream s) {
        // An empty stream returns a new zero-length array without taking the buffer lock.
        if (s.isEmpty()) {
            return new long[] {};
        }
        synchronized (mBuffer) {
            mBuffer.setSize(0);
            // Long.MIN_VALUE from get or next marks the end of the stream.
            for (long i = s.get(); i != Long.MIN_VALUE; i = s.next()) {
                mBuffer.addElement(i);
            }
            long k[] = new long[mBuffer.size()];
            mBuffer.copyInto(k);
            return k;
        }

    }

    /**
     * Utility method to validate a query.
     */
    public static void check(String query, FilterTokenListener tknl) throws QuerySyntaxErrorException {

        try {
            // Parses and precompiles like the constructor, but adds no safety term and skips
            // normalization, so error columns refer to the query exactly as given.
            Query q = Parser.parseQuery(query, tknl);
            Precompile.precompile(q);
        } catch (QuerySyntaxErrorException ex) {
            ex.setQuery(query);
            throw ex;
        }
        return;
    }

    /**
     * Prepends the safety term to the query, unless safety terms are disabled
     * or the query already excludes extinct or purged documents.
     * 
     * @param queryIn Query as provided by user.
     * @return Query potentially munged with a safety term.
     */
    protected String addSafetyTerms(String queryIn) {
        if (mDisableSafetyTerms) {
            return queryIn;
        }
        // The check ignores case. A query that already mentions -tag:extinct or -tag:purged is
        // left unchanged.
        String queryInLC = queryIn.toLowerCase();
        if (queryInLC.indexOf("-tag:extinct") >= 0) {
            return queryIn;
        }
        if (queryInLC.indexOf(ParsedQuery.mSAFETY_TERM_AS_INDEXOF) >= 0) {
            return queryIn;
        }
        return ParsedQuery.mSAFETY_TERM_AS_PRPENDED + queryIn;

    }

    /**
     * Sets the extended selectors table used by the query tokenizer.
     */
    public static void setExtendedSelectors(AList[] sels) {
        Tokenizer.setExtendedSelectors(sels);
    }

    // ---------------- (AList) representation ----------------

    public AList getAsAList() {
        return QueryForm.asAList(mQuery);
    }

}
