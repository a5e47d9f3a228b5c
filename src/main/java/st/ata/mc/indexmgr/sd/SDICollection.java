/*
 * Stores a batch of one-document indexes in a flat binary file, reads them back, and answers term
 * and docid-range queries on each. The file holds an int MAGIC and an int index count, then for
 * each index a long docid, an int term count and that many int fingerprints. write produces
 * exactly the layout the constructor reads. Each SingleDocIndex keeps its fingerprints sorted, so
 * a term lookup is a binary search.
 */
package st.ata.mc.indexmgr.sd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.index.Index;
import st.ata.mc.index.LongVectorDocidStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.util.LongVector;

/**
 * The single-document indexes of recently added documents, kept in one "sdi" file per
 * transaction until maintenance merges them into a multi-document index.
 */
public class SDICollection {
    private static final int MAGIC = 0x53444931;

    private final SingleDocIndex[] mIndexes;

    /** Reads the indexes stored in file. */
    public SDICollection(File file) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                if (in.readInt() != MAGIC)
                    throw new DataCorruptionException(file, 0);
                // A wrong magic throws before the count is read, so a file of another kind never
                // sizes this array.
                mIndexes = new SingleDocIndex[in.readInt()];
                for (int i = 0; i < mIndexes.length; i++) {
                    long docid = in.readLong();
                    int[] terms = new int[in.readInt()];
                    for (int j = 0; j < terms.length; j++)
                        terms[j] = in.readInt();
                    // The fingerprints are passed on in file order; SingleDocIndex sorts its own
                    // copy, so they need not be sorted on disk.
                    mIndexes[i] = new SingleDocIndex(docid, terms);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new FileReadException(0, e, file.getAbsolutePath());
        }
    }

    /** Writes the indexes to file and forces them to disk. */
    public static void write(File file, SingleDocIndex[] indexes) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));
                out.writeInt(MAGIC);
                out.writeInt(indexes.length);
                for (int i = 0; i < indexes.length; i++) {
                    out.writeLong(indexes[i].mDocid);
                    out.writeInt(indexes[i].mTerms.length);
                    for (int j = 0; j < indexes[i].mTerms.length; j++)
                        out.writeInt(indexes[i].mTerms[j]);
                }
                // The buffered bytes must reach fos before the sync, or the sync would not cover
                // them.
                out.flush();
                fos.getFD().sync();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            throw new FileWriteException(0, e, file.getAbsolutePath());
        }
    }

    /** The indexes of the collection. */
    public SingleDocIndex[] getIndexes() {
        return mIndexes;
    }

    /**
     * The index of one document: the sorted fingerprints of its terms.
     */
    public static class SingleDocIndex implements Index {
        private final long mDocid;
        private final int[] mTerms;

        /** terms: the term fingerprints of the document, in any order. */
        public SingleDocIndex(long docid, int[] terms) {
            mDocid = docid;
            // The array is cloned so sorting it leaves the caller's array in its order. It is
            // sorted because contains relies on binary search.
            mTerms = terms.clone();
            Arrays.sort(mTerms);
        }

        /** The document's docid. */
        public long getDocid() {
            return mDocid;
        }

        /** The sorted term fingerprints. */
        public int[] getTerms() {
            // This returns the internal array, not a copy; reordering it would break contains.
            return mTerms;
        }

        public long getMinDocid() {
            return mDocid;
        }

        public long getMaxDocid() {
            return mDocid;
        }

        public int getDocCount() {
            return 1;
        }

        public int getTermCount() {
            return mTerms.length;
        }

        public double getDensity(Term term) {
            return contains(term.getFingerprint()) ? 1.0 : 0.0;
        }

        public PostingStream getPostings(boolean p, Term term) {
            // The document matches when its having the term equals p. With p false, a document
            // that lacks the term yields its docid.
            return contains(term.getFingerprint()) == p ? self() : PostingStream.EMPTY;
        }

        public PostingStream getPostings(long after, long before) {
            // Both bounds are inclusive: after 5 and before 5 match docid 5.
            return after <= mDocid && mDocid <= before ? self() : PostingStream.EMPTY;
        }

        private boolean contains(int fp) {
            return Arrays.binarySearch(mTerms, fp) >= 0;
        }

        private PostingStream self() {
            // Each call builds a new one-element stream holding just this docid.
            LongVector lv = new LongVector(1);
            lv.addElement(mDocid);
            return LongVectorDocidStream.newInstance(lv);
        }

        public String toString() {
            return "SDI[" + mDocid + "]";
        }
    }
}
