/*
 * Runs a real SimpleIndexManager in a directory and plays the roles of tag map, tag index and
 * summary manager for it, with tags held in memory. Messages go in through add, which wraps them
 * in one NEWDOC transaction and advances the version. Queries compile against the manager's
 * indexes. Each document is a Doc whose tags read and write the fixture's shared maps, so filters
 * and tag queries see the same state. A tag id is the tag's position in registration order.
 */
package st.ata.mc.indexmgr;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.index.Index;
import st.ata.mc.index.LongVectorDocidStream;
import st.ata.mc.index.MergePostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.IndexManager;
import st.ata.mc.repository.SummaryManager;
import st.ata.mc.repository.TagIndex;
import st.ata.mc.repository.TagMap;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.util.LongVector;

/**
 * An index manager over a directory, with the tags the tag manager would keep held in memory.
 */
public class IndexFixture implements TagMap, TagIndex {
    /**
     * Public so that tests can close it or check it directly.
     */
    public final IndexManager mIndex;
    /**
     * Read by the index manager through the supplier given at open; add switches it to NEWDOC for
     * the duration of its transaction.
     */
    private Object mMode = TransactionData.NOTRANSACTION;
    /**
     * Version number passed to create, restart and each prepare; add increments it once per call.
     */
    private int mVid = 1;
    /**
     * Tag names in registration order; the index of a name is its tag id, and names are never
     * removed.
     */
    private final ArrayList mTags = new ArrayList();
    /** docid (Long) to its tag ids (TreeSet of Integer). */
    private final HashMap mDocTags = new HashMap();
    /**
     * Docid (Long) to Doc, filled by add.
     */
    private final HashMap mDocs = new HashMap();

    public IndexFixture(File dir) {
        SimpleIndexManager.create(dir, mVid);
        // Every method called on this proxy answers with the tag ids of the docid in its first
        // argument, whichever method it is.
        SummaryManager sm = (SummaryManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {SummaryManager.class}, (p, m, a) -> tagids(((Long) a[0]).longValue()));
        mIndex = SimpleIndexManager.open(dir, () -> mMode, this, this, sm, new CaseFolderTokenListener(null));
        // Both creation and restart use version 1, the fixture's starting version.
        mIndex.restart(mVid);
    }

    /** Adds messages (docid, message text, docid, text, ...) in one NEWDOC transaction. */
    public void add(Object... docs) {
        mMode = TransactionData.NEWDOC;
        // The mode is set before beginTransaction so that the supplier already reports NEWDOC when
        // the manager asks.
        mIndex.beginTransaction();
        // Arguments come in docid/text pairs. An odd count fails on the missing text, and a
        // non-Long docid fails the cast.
        for (int i = 0; i < docs.length; i += 2) {
            Doc d = new Doc(((Long) docs[i]).longValue(), (String) docs[i + 1]);
            mDocs.put(docs[i], d);
            mIndex.newDocument(d);
        }
        // Each call commits one new version, so the first add commits version 2.
        mIndex.prepare(++mVid);
        mIndex.commit();
        mMode = TransactionData.NOTRANSACTION;
    }

    /** Merges the single-document indexes. */
    public void maintenance() {
        mIndex.maintenance(null);
    }

    /** The docids a query finds, largest first. */
    public long[] query(String q) throws InterruptedException {
        ParsedQuery pq = new ParsedQuery(q, new CaseFolderTokenListener(null));
        // The stream is closed in finally even if execute is interrupted.
        PostingStream ps = pq.compile(mIndex.getIndexes());
        try {
            return ParsedQuery.execute(ps);
        } finally {
            ps.close();
        }
    }

    /** The document docid, as filters see it. */
    public DocPlusPlus doc(long docid) {
        // Returns null for a docid that was never added.
        return (Doc) mDocs.get(Long.valueOf(docid));
    }

    /**
     * A first-seen tag is appended to mTags, so its id is the next free index. Adding a tag twice
     * to one document leaves one entry, because the ids go into a set.
     */
    public void tag(long docid, String... tags) {
        for (int i = 0; i < tags.length; i++) {
            if (!mTags.contains(tags[i]))
                mTags.add(tags[i]);
            docTags(docid).add(Integer.valueOf(mTags.indexOf(tags[i])));
        }
    }

    /**
     * Creates and stores an empty set on first use, so even a read leaves an entry for the docid.
     */
    private TreeSet docTags(long docid) {
        TreeSet s = (TreeSet) mDocTags.get(Long.valueOf(docid));
        if (s == null)
            mDocTags.put(Long.valueOf(docid), s = new TreeSet());
        return s;
    }

    private int[] tagids(long docid) {
        // Ids come out ascending, since the set is a TreeSet.
        return docTags(docid).stream().mapToInt(i -> ((Integer) i).intValue()).toArray();
    }

    public String getTag(int key) {
        // Throws IndexOutOfBoundsException for an id that no tag has.
        return (String) mTags.get(key);
    }

    public int getTagid(String tag) {
        // Returns -1 for a tag that was never registered.
        return mTags.indexOf(tag);
    }

    public String[] getAllTags() {
        return (String[]) mTags.toArray(new String[0]);
    }

    public String[] getTags() {
        return getAllTags();
    }

    public PostingStream getDocids(int tagid) {
        // The map's iteration order is arbitrary; LongVectorDocidStream sorts the docids
        // descending, as PostingStreamTest shows.
        LongVector lv = new LongVector();
        for (Object k : mDocTags.keySet())
            if (((TreeSet) mDocTags.get(k)).contains(Integer.valueOf(tagid)))
                lv.addElement(((Long) k).longValue());
        return LongVectorDocidStream.newInstance(lv);
    }

    public PostingStream getDocids(int[] tagids) {
        PostingStream[] ps = new PostingStream[tagids.length];
        for (int i = 0; i < ps.length; i++)
            ps[i] = getDocids(tagids[i]);
        // The union of the per-tag streams, so a document carrying several of the tags appears
        // once.
        return MergePostingStream.mergeAll(ps);
    }

    /** A stored message whose tags live in the fixture. */
    private class Doc implements DocPlusPlus {
        private final long mDocid;
        private final byte[] mData;

        Doc(long docid, String text) {
            mDocid = docid;
            mData = text.getBytes(StandardCharsets.ISO_8859_1);
        }

        /**
         * Looks up the index that currently holds this docid in the manager.
         */
        public Index getIndex() throws InterruptedException {
            return mIndex.getIndexFor(mDocid);
        }

        public String[] getTags() {
            // Names come back in tag-id order, not in the order they were added to this document.
            // For example, in ParserTest work(0), important(2) and seen(3) read back as work,
            // important, seen.
            TreeSet s = docTags(mDocid);
            String[] r = new String[s.size()];
            int i = 0;
            for (Object id : s)
                r[i++] = getTag(((Integer) id).intValue());
            return r;
        }

        public void addTags(String[] tags) {
            tag(mDocid, tags);
        }

        public void removeTags(String[] tags) {
            for (int i = 0; i < tags.length; i++)
                docTags(mDocid).remove(Integer.valueOf(getTagid(tags[i])));
        }

        public long getDocid() {
            return mDocid;
        }

        public String getDoctype() {
            return "message/rfc822";
        }

        public long getObjectid() {
            return mDocid;
        }

        public String getCollection() {
            // DEFAULT_COLLECTION is inherited from DocPlusPlus.
            return DEFAULT_COLLECTION;
        }

        public boolean isNew() {
            return true;
        }

        public boolean isOutgoing() {
            return false;
        }

        public InputStream getAsInputStream() {
            return new ByteArrayInputStream(mData);
        }

        public int[] getTagids() {
            return tagids(mDocid);
        }

        public void close() {
        }

        public String[] getMeList() {
            return new String[0];
        }

        public CompoundDoc getDoc() {
            return new CompoundDoc(getAsInputStream());
        }

        public int getSize() {
            return mData.length;
        }

        public long getCreationTime() {
            // The docid doubles as the creation time, which is what lets date queries such as
            // after: select documents by their docid.
            return mDocid;
        }
    }
}
