package st.ata.mc.indexmgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.Doc;
import st.ata.mc.doc.DocStream;
import st.ata.mc.doc.SimpleDoc;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.index.EmptyIndex;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.indexmgr.md.MDI;
import st.ata.mc.indexmgr.sd.SDICollection;
import st.ata.mc.indexmgr.sd.SDICollection.SingleDocIndex;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.SummaryManager;
import st.ata.mc.repository.TagIndex;
import st.ata.mc.repository.TagMap;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.term.Field;
import st.ata.mc.term.FilterTokenListener;
import st.ata.mc.term.TermUtil;
import st.ata.util.LongVector;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * The indexes of a repository directory. New documents get a single-document index (SDI); each
 * transaction's SDIs are written to one "sdi" file. Maintenance merges the SDIs into a
 * multi-document index (MDI, files "mdi*_root" and "mdi*_postings"). The file "indexset" names
 * the current files under the vid they were prepared at, and keeps the version before as well,
 * so restart can go back to either. Files no version names are deleted.
 */
public class IndexSet {
    private static final Logger LOGGER = Logger.getLogger(IndexSet.class.getName());

    static final String FNAME_INDEXSET = "indexset";
    private static final String PREFIX_MDI = "mdi";
    private static final String PREFIX_SDI = "sdi";
    private static final String DOCTYPE_MESSAGE = "message/rfc822";
    private static final String DOCTYPE_RSS = "rss";
    /** Committed SDIs that make importmaintenance merge them into an MDI. */
    private static final int IMPORT_MERGE_DOCS = 200;
    /** Characters of body text indexed per document. */
    private static final int MAX_TEXT = 256 * 1024;

    private static final Text SUBJECT = new Text("Subject");
    private static final Text FROM = new Text("From");
    private static final Text TO = new Text("To");
    private static final Text CC = new Text("Cc");

    private final File mDir;
    private final TagMap mTagMap;
    private final TagIndex mTagIndex;
    private final SummaryManager mSummaryMgr;
    private final TermExpander mTermExpander;
    private final FilterTokenListener mNormalizer;
    /** True for a repository's live indexes: they are handed out with tag lookups. */
    private final boolean mLive;

    private Version mPrev;
    private Version mCur;
    private Version mPrepared;
    private MDI[] mMDIs = new MDI[0];
    /** The committed SDIs. */
    private SingleDocIndex[] mSDIs = new SingleDocIndex[0];
    /** The SDIs of the open transaction. */
    private final ArrayList mPending = new ArrayList();
    private boolean mInTransaction = false;
    private int mNextFile = 0;

    /** The files of one version: its vid, MDI names and SDI file names. */
    private static class Version {
        final int mVid;
        final String[] mMDIs;
        final String[] mSDIs;

        Version(int vid, String[] mdis, String[] sdis) {
            mVid = vid;
            mMDIs = mdis;
            mSDIs = sdis;
        }

        /** One line: vid|mdi,mdi|sdi,sdi */
        public String toString() {
            return mVid + "|" + String.join(",", mMDIs) + "|" + String.join(",", mSDIs);
        }

        static Version parse(String line) {
            String[] p = line.split("\\|", -1);
            X.check(p.length == 3, "Bad indexset line: " + line);
            return new Version(Integer.parseInt(p[0]), names(p[1]), names(p[2]));
        }

        private static String[] names(String s) {
            return s.length() == 0 ? new String[0] : s.split(",");
        }

        boolean holds(String file) {
            return Arrays.asList(mMDIs).contains(file) || Arrays.asList(mSDIs).contains(file);
        }
    }

    private IndexSet(File dir, TagMap tagMap, TagIndex tagIndex, SummaryManager summaryMgr,
            TermExpander termExpander, FilterTokenListener normalizer, boolean live) {
        mDir = dir;
        mTagMap = tagMap;
        mTagIndex = tagIndex;
        mSummaryMgr = summaryMgr;
        mTermExpander = termExpander;
        mNormalizer = normalizer;
        mLive = live;
    }

    /** True when dir holds an index set. */
    public static boolean exists(File dir) {
        return new File(dir, FNAME_INDEXSET).exists();
    }

    /** Deletes the index set in dir. */
    public static void delete(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String n = files[i].getName();
            if (n.startsWith(FNAME_INDEXSET) || n.startsWith(PREFIX_MDI) || n.startsWith(PREFIX_SDI))
                FileUtils.checkedDelete(files[i]);
        }
    }

    /** Creates an empty index set in dir at vid. */
    public static void createNew(File dir, int vid) throws InterruptedException {
        X.checkstate(!exists(dir), "Index set exists in " + dir);
        writeVersions(dir, null, new Version(vid, new String[0], new String[0]));
    }

    /** Checks the indexes of the version at vid, reporting problems to ppl. */
    public static boolean check(File dir, int vid, ProtocolProgressListener ppl) throws InterruptedException {
        Version v;
        try {
            Version[] vs = readVersions(dir);
            v = vs[pick(vs, vid)];
        } catch (RuntimeException e) {
            ppl.reportMinorProblem("Invalid index set in " + dir + ": " + e.getMessage(), null);
            return false;
        }
        boolean ok = true;
        for (int i = 0; i < v.mMDIs.length; i++) {
            if (Thread.interrupted())
                throw new InterruptedException();
            ok &= MDI.check(dir, v.mMDIs[i], vid, ppl);
        }
        for (int i = 0; i < v.mSDIs.length; i++) {
            try {
                new SDICollection(new File(dir, v.mSDIs[i]));
            } catch (RuntimeException e) {
                ppl.reportMinorProblem("Invalid SDI " + v.mSDIs[i] + ": " + e.getMessage(), null);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Opens the index set in dir; restart must follow. live sets tag-aware indexes; the other
     * arguments may then be null.
     */
    public static IndexSet open(File dir, TagMap tagMap, TagIndex tagIndex, SummaryManager summaryMgr,
            TermExpander termExpander, FilterTokenListener normalizer, boolean live) {
        X.checkstate(exists(dir), "No index set in " + dir);
        return new IndexSet(dir, tagMap, tagIndex, summaryMgr, termExpander, normalizer, live);
    }

    /** True for the transaction modes that add documents. */
    public boolean isRelevantTransaction(Object mode) {
        return mode == TransactionData.NEWDOC || mode == TransactionData.IMPORT;
    }

    /** Begins a transaction. */
    public void beginTransaction() {
        mPending.clear();
        mInTransaction = true;
    }

    /**
     * Indexes a new document: its doctype, collection and objectid whole, and the words of its
     * subject, addresses and text body, each also under Field.FP_TEXT. The words go to the term
     * expander for wildcard lookups.
     */
    public Index newDocument(DocPlus doc) {
        X.checkstate(mInTransaction, "Not in a transaction");
        HashSet fps = new HashSet();
        HashSet words = new HashSet();
        fps.add(Integer.valueOf(TermUtil.ALLDOCS_TERM));
        addWhole(fps, Field.FP_DOCTYPE, doc.getDoctype());
        addWhole(fps, Field.FP_COLLECTION, doc.getCollection());
        addWhole(fps, Field.FP_OBJECTID, Long.toString(doc.getObjectid()));
        try {
            // RSS items are stored as RFC 822 messages too (SummaryRecRss reads their headers)
            if (DOCTYPE_MESSAGE.equals(doc.getDoctype()) || DOCTYPE_RSS.equals(doc.getDoctype())) {
                CompoundDoc cd = doc.getDoc();
                try {
                    addWords(fps, words, cd.getFirstHeader(SUBJECT), Field.FP_SUBJECT, Field.FP_TEXT);
                    addWords(fps, words, cd.getFirstHeader(FROM), Field.FP_FROM, Field.FP_PERSON);
                    addWords(fps, words, cd.getFirstHeader(TO), Field.FP_TOCC, Field.FP_PERSON);
                    addWords(fps, words, cd.getFirstHeader(CC), Field.FP_TOCC, Field.FP_PERSON);
                    StringBuilder sb = new StringBuilder();
                    addBody(cd, sb);
                    addWords(fps, words, sb.toString(), Field.FP_BODY, Field.FP_TEXT);
                } finally {
                    cd.close();
                }
            } else {
                InputStream in = doc.getAsInputStream();
                try {
                    StringBuilder sb = new StringBuilder();
                    appendText(in, false, sb);
                    addWords(fps, words, sb.toString(), Field.FP_BODY, Field.FP_TEXT);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            // the terms found so far are kept; a broken body must not stop an import
            LOGGER.log(Level.WARNING, "Could not read all of document " + doc.getDocid(), e);
        }
        int[] terms = new int[fps.size()];
        Iterator it = fps.iterator();
        for (int i = 0; i < terms.length; i++)
            terms[i] = ((Integer) it.next()).intValue();
        SingleDocIndex sdi = new SingleDocIndex(doc.getDocid(), terms);
        mPending.add(sdi);
        if (mTermExpander != null) {
            try {
                for (it = words.iterator(); it.hasNext();) {
                    Text w = new Text((String) it.next());
                    mTermExpander.insert(w, TermUtil.fp(Field.FP_TEXT, w));
                }
            } catch (IOException e) {
                throw new FileWriteException(0, e, "Term expander");
            }
        }
        return wrap(sdi, true);
    }

    private static void addWhole(HashSet fps, int field, String value) {
        if (value != null)
            fps.add(Integer.valueOf(TermUtil.fp(field, new Text(value))));
    }

    /** Adds the words of text under both fields and FP_TEXT; ASCII words also go to words. */
    private void addWords(HashSet fps, HashSet words, String text, int field1, int field2) {
        if (text == null)
            return;
        String[] w = TermUtil.words(mNormalizer == null ? text : mNormalizer.filter(text));
        for (int i = 0; i < w.length; i++) {
            Text t = new Text(w[i]);
            fps.add(Integer.valueOf(TermUtil.fp(field1, t)));
            fps.add(Integer.valueOf(TermUtil.fp(field2, t)));
            fps.add(Integer.valueOf(TermUtil.fp(Field.FP_TEXT, t)));
            if (isAscii(w[i]))
                words.add(w[i]);
        }
    }

    private static boolean isAscii(String s) {
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) >= 0x7f)
                return false;
        return true;
    }

    /** Appends the text parts of cd, decoded, up to MAX_TEXT characters. */
    private static void addBody(CompoundDoc cd, StringBuilder sb) throws IOException {
        DocStream parts = cd.getBodyParts();
        for (Doc d; sb.length() < MAX_TEXT && (d = parts.nextDoc()) != null;) {
            try {
                if (d instanceof CompoundDoc)
                    addBody((CompoundDoc) d, sb);
                else if (d instanceof SimpleDoc && d.getMType() == Doc.MT_TEXT)
                    appendText(((SimpleDoc) d).getBody(), "html".equalsIgnoreCase(d.getMediaSubtype().toString()), sb);
            } finally {
                d.close();
            }
        }
    }

    /** Appends in as ISO-8859-1 text up to MAX_TEXT characters, without HTML tags if html. */
    private static void appendText(InputStream in, boolean html, StringBuilder sb) throws IOException {
        Reader r = new InputStreamReader(in, StandardCharsets.ISO_8859_1);
        char[] buf = new char[8192];
        StringBuilder part = new StringBuilder();
        for (int n; sb.length() + part.length() < MAX_TEXT && (n = r.read(buf)) > 0;)
            part.append(buf, 0, n);
        String s = part.toString();
        sb.append(html ? s.replaceAll("<[^>]*>", " ") : s).append(' ');
    }

    /** Writes the transaction's SDIs and records the version at vid. */
    public void prepare(int vid) {
        String[] sdis = mCur.mSDIs;
        if (!mPending.isEmpty()) {
            String name = PREFIX_SDI + mNextFile++;
            SDICollection.write(new File(mDir, name),
                    (SingleDocIndex[]) mPending.toArray(new SingleDocIndex[mPending.size()]));
            sdis = append(sdis, name);
        }
        mPrepared = new Version(vid, mCur.mMDIs, sdis);
        writeVersions(mDir, mCur, mPrepared);
    }

    /** Makes the prepared version current. */
    public void commit() {
        if (mPrepared != null) {
            mPrev = mCur;
            mCur = mPrepared;
            mPrepared = null;
            SingleDocIndex[] sdis = new SingleDocIndex[mSDIs.length + mPending.size()];
            System.arraycopy(mSDIs, 0, sdis, 0, mSDIs.length);
            for (int i = 0; i < mPending.size(); i++)
                sdis[mSDIs.length + i] = (SingleDocIndex) mPending.get(i);
            mSDIs = sdis;
        }
        mPending.clear();
        mInTransaction = false;
    }

    /**
     * Goes back to the newest version recorded at or below vid (the newest version when there is
     * none), drops the versions after it and the files no version names, and loads its indexes.
     */
    public void restart(int vid) {
        Version[] vs = readVersions(mDir);
        int k = pick(vs, vid);
        mCur = vs[k];
        mPrev = k > 0 ? vs[k - 1] : null;
        if (k < vs.length - 1)
            writeVersions(mDir, mPrev, mCur);
        mPrepared = null;
        mPending.clear();
        mInTransaction = false;
        // MDIs that stay are kept open, as running queries may read them
        MDI[] mdis = new MDI[mCur.mMDIs.length];
        for (int i = 0; i < mMDIs.length; i++) {
            int j = Arrays.asList(mCur.mMDIs).indexOf(mMDIs[i].getName());
            if (j >= 0)
                mdis[j] = mMDIs[i];
            else
                mMDIs[i].close();
        }
        mMDIs = mdis;
        mNextFile = collectGarbage();
        for (int i = 0; i < mMDIs.length; i++)
            if (mMDIs[i] == null)
                mMDIs[i] = MDI.open(mDir, mCur.mMDIs[i]);
        ArrayList sdis = new ArrayList();
        for (int i = 0; i < mCur.mSDIs.length; i++)
            sdis.addAll(Arrays.asList(new SDICollection(new File(mDir, mCur.mSDIs[i])).getIndexes()));
        mSDIs = (SingleDocIndex[]) sdis.toArray(new SingleDocIndex[sdis.size()]);
    }

    /** The newest version at or below vid, or the newest of all when there is none. */
    private static int pick(Version[] vs, int vid) {
        for (int i = vs.length - 1; i >= 0; i--)
            if (vs[i].mVid <= vid)
                return i;
        return vs.length - 1;
    }

    /** Deletes the index files no kept version names; returns the next free file number. */
    private int collectGarbage() {
        int next = 0;
        File[] files = mDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            String n = files[i].getName();
            if (!n.startsWith(PREFIX_MDI) && !n.startsWith(PREFIX_SDI))
                continue;
            String base = n.indexOf('_') < 0 ? n : n.substring(0, n.indexOf('_'));
            if (!mCur.holds(base) && (mPrev == null || !mPrev.holds(base))) {
                FileUtils.checkedDelete(files[i]);
                continue;
            }
            try {
                next = Math.max(next, Integer.parseInt(base.substring(3)) + 1);
            } catch (NumberFormatException e) {
                // not a name of ours
            }
        }
        return next;
    }

    /** The index holding docid, including the documents of the open transaction. */
    public Index getIndexFor(long docid) throws InterruptedException {
        for (int i = 0; i < mPending.size(); i++) {
            SingleDocIndex sdi = (SingleDocIndex) mPending.get(i);
            if (sdi.getDocid() == docid)
                return wrap(sdi, true);
        }
        for (int i = 0; i < mSDIs.length; i++)
            if (mSDIs[i].getDocid() == docid)
                return wrap(mSDIs[i], true);
        for (int i = 0; i < mMDIs.length; i++)
            if (mMDIs[i].containsDocid(docid))
                return wrap(mMDIs[i], false);
        return EmptyIndex.EMPTY;
    }

    private Index wrap(Index index, boolean isSDI) {
        if (!mLive)
            return index;
        return new SimpleIndex(index, mTagMap, mTagIndex, mSummaryMgr, mTermExpander, isSDI);
    }

    /** The committed indexes as they are now, each wrapped with the given tag lookups. */
    public IndexIterator getIndexIterator(final TagMap tagMap, final TagIndex tagIndex,
            final SummaryManager summaryMgr, final TermExpander termExpander) throws InterruptedException {
        final MDI[] mdis = mMDIs;
        final SingleDocIndex[] sdis = mSDIs;
        return new IndexIterator() {
            private int mPos = 0;

            public boolean willBlock() {
                return mPos >= mdis.length + sdis.length;
            }

            public Index nextIndex() {
                if (willBlock())
                    return null;
                int i = mPos++;
                if (i < mdis.length)
                    return new SimpleIndex(mdis[i], tagMap, tagIndex, summaryMgr, termExpander, false);
                return new SimpleIndex(sdis[i - mdis.length], tagMap, tagIndex, summaryMgr, termExpander, true);
            }

            public void close() {
                mPos = mdis.length + sdis.length;
            }
        };
    }

    /** Merges the SDIs into an MDI. */
    public void maintenance(ProtocolProgressListener ppl) {
        merge();
    }

    /** Merges the SDIs into an MDI once there are enough of them. */
    public void importmaintenance() {
        if (mSDIs.length >= IMPORT_MERGE_DOCS)
            merge();
    }

    /**
     * Writes the committed SDIs as one MDI and makes it replace them in the current version. The
     * version before keeps naming the SDI files, so they stay until it is dropped.
     */
    private void merge() {
        X.checkstate(!mInTransaction, "Merge inside a transaction");
        SingleDocIndex[] docs = mSDIs;
        if (docs.length == 0)
            return;
        HashMap postings = new HashMap();
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        int size = 0;
        for (int i = 0; i < docs.length; i++) {
            long docid = docs[i].getDocid();
            min = Math.min(min, docid);
            max = Math.max(max, docid);
            int[] terms = docs[i].getTerms();
            for (int j = 0; j < terms.length; j++) {
                Integer key = Integer.valueOf(terms[j]);
                LongVector lv = (LongVector) postings.get(key);
                if (lv == null) {
                    lv = new LongVector();
                    postings.put(key, lv);
                    size += 8;
                }
                lv.addElement(docid);
                size += 8;
            }
        }
        int[] keys = new int[postings.size()];
        Iterator it = postings.keySet().iterator();
        for (int i = 0; i < keys.length; i++)
            keys[i] = ((Integer) it.next()).intValue();
        Arrays.sort(keys);
        ByteBuffer bb = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        for (int i = 0; i < keys.length; i++) {
            LongVector lv = (LongVector) postings.get(Integer.valueOf(keys[i]));
            bb.putInt(keys[i]);
            bb.putInt(lv.size());
            for (int j = 0; j < lv.size(); j++)
                bb.putLong(lv.elementAt(j));
        }
        String name = PREFIX_MDI + mNextFile++;
        try {
            MDI.create(mDir, name, bb, min, max, docs.length, new CheckAbort());
        } catch (InterruptedException e) {
            // the SDIs stay; a later maintenance merges them
            MDI.delete(mDir, name);
            Thread.currentThread().interrupt();
            return;
        } catch (IOException e) {
            throw new FileWriteException(0, e, name);
        }
        MDI mdi = MDI.open(mDir, name);
        mCur = new Version(mCur.mVid, append(mCur.mMDIs, name), new String[0]);
        writeVersions(mDir, mPrev, mCur);
        MDI[] mdis = new MDI[mMDIs.length + 1];
        System.arraycopy(mMDIs, 0, mdis, 0, mMDIs.length);
        mdis[mMDIs.length] = mdi;
        mMDIs = mdis;
        mSDIs = new SingleDocIndex[0];
        LOGGER.info("Merged " + docs.length + " documents into " + name);
    }

    /** Releases the MDIs. */
    public void close() {
        for (int i = 0; i < mMDIs.length; i++)
            mMDIs[i].close();
        mMDIs = new MDI[0];
    }

    private static String[] append(String[] a, String s) {
        String[] r = Arrays.copyOf(a, a.length + 1);
        r[a.length] = s;
        return r;
    }

    private static Version[] readVersions(File dir) {
        File f = new File(dir, FNAME_INDEXSET);
        ArrayList vs = new ArrayList();
        try {
            BufferedReader r = new BufferedReader(new FileReader(f, StandardCharsets.ISO_8859_1));
            try {
                for (String line = r.readLine(); line != null; line = r.readLine())
                    if (line.length() > 0)
                        vs.add(Version.parse(line));
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new FileReadException(0, e, f.getAbsolutePath());
        }
        X.check(vs.size() > 0, "Empty index set " + f);
        return (Version[]) vs.toArray(new Version[vs.size()]);
    }

    /** Replaces the indexset file with the two versions (prev may be null), durably. */
    private static void writeVersions(File dir, Version prev, Version cur) {
        File tmp = new File(dir, FNAME_INDEXSET + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                String s = (prev == null ? "" : prev + "\n") + cur + "\n";
                out.write(s.getBytes(StandardCharsets.ISO_8859_1));
                out.getFD().sync();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new FileWriteException(0, e, tmp.getAbsolutePath());
        }
        FileUtils.checkedRenameTo(tmp, new File(dir, FNAME_INDEXSET));
    }
}
