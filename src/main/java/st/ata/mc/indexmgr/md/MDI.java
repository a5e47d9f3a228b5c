package st.ata.mc.indexmgr.md;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.index.Index;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.mc.indexmgr.CheckAbort;

/**
 * A multi-document index: a postings file and a root file keyed by term fingerprint. It is
 * written once by create and read-only after.
 */
public class MDI implements Index {
    /** The version generate prepares a root file at. */
    private static final int GENERATED_VID = 1;

    private final String mName;
    private final MDIRootFile mRoot;

    private MDI(File dir, String name) {
        mName = name;
        mRoot = MDIRootFile.open(dir, name);
        mRoot.restart(GENERATED_VID);
    }

    /** Opens the index name in dir. */
    public static MDI open(File dir, String name) {
        return new MDI(dir, name);
    }

    /** True when both files of the index exist. */
    public static boolean exists(File dir, String name) {
        return MDIRootFile.exists(dir, name) && MDIPostingsFile.exists(dir, name);
    }

    /** Deletes both files of the index. */
    public static void delete(File dir, String name) {
        MDIRootFile.delete(dir, name);
        MDIPostingsFile.delete(dir, name);
    }

    /** Checks the index, reporting problems to ppl. */
    public static boolean check(File dir, String name, int vid, ProtocolProgressListener ppl) {
        return MDIRootFile.check(dir, name, vid, ppl);
    }

    /**
     * Writes the index name from terms: for each term in ascending order, int fingerprint, int
     * count and count long docids. The ALLDOCS term must be among them.
     */
    public static void create(File dir, String name, ByteBuffer terms, long minDocid, long maxDocid, int docCount,
            CheckAbort checkAbort) throws IOException, InterruptedException {
        MDIPostingsFile postings = MDIPostingsFile.open(dir, name);
        try {
            // append counts the ALLDOCS term too; the root file holds the count without it
            int termCount = postings.append(terms) - 1;
            ByteBuffer in = ByteBuffer.allocate(64 * 1024).order(ByteOrder.nativeOrder());
            MDIRootFile.generate(dir, name, postings, in, minDocid, maxDocid, docCount, termCount, checkAbort);
        } finally {
            postings.close();
        }
    }

    /** The name the files of the index start with. */
    public String getName() {
        return mName;
    }

    /** True when the index holds docid. */
    public boolean containsDocid(long docid) {
        return docid >= mRoot.getMinDocid() && docid <= mRoot.getMaxDocid() && mRoot.containsDocid(docid);
    }

    public long getMinDocid() {
        return mRoot.getMinDocid();
    }

    public long getMaxDocid() {
        return mRoot.getMaxDocid();
    }

    public int getDocCount() {
        return mRoot.getDocCount();
    }

    public int getTermCount() {
        return mRoot.getTermCount();
    }

    public double getDensity(Term term) {
        return mRoot.getDensity(term.getField(), term.getPatternString());
    }

    /** Lookups share the root file's term cache, so they take turns. */
    public PostingStream getPostings(boolean p, Term term) {
        synchronized (mRoot) {
            return mRoot.getPostings(p, term.getFingerprint());
        }
    }

    public PostingStream getPostings(long after, long before) {
        synchronized (mRoot) {
            return mRoot.getPostings(after, before);
        }
    }

    /** Releases the files. */
    public void close() {
        mRoot.close();
    }

    public String toString() {
        return "MDI[" + mName + "]";
    }
}
