package st.ata.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Counts how often each 32-bit fingerprint occurs.
 */
public class FPFreqTable {
    private final HashMap mCounts = new HashMap();

    /** An iterator over the fingerprints and their counts. */
    public FPFreqIterator iterator() {
        return new FPFreqIterator(mCounts.entrySet().iterator());
    }

    /** Steps through the table: advance(), then getFP() and getFreq(). */
    public static class FPFreqIterator {
        private final Iterator mIt;
        private Map.Entry mCur;

        FPFreqIterator(Iterator it) {
            mIt = it;
        }

        /** Moves to the next fingerprint; false at the end. */
        public boolean advance() {
            mCur = mIt.hasNext() ? (Map.Entry) mIt.next() : null;
            return mCur != null;
        }

        /** The current fingerprint. */
        public int getFP() {
            return ((Integer) mCur.getKey()).intValue();
        }

        /** How often the current fingerprint occurs. */
        public int getFreq() {
            return ((int[]) mCur.getValue())[0];
        }
    }
}
