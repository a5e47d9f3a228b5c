/*
 * Answers whether an int fingerprint is cached, using two levels. getInt checks mFPTable, which
 * maps fingerprints to frequencies, then the direct-mapped Cache2, and returns THE_TEXT on a hit
 * and null on a miss. load and save move the first level to and from 8-byte key/frequency records,
 * and updateCache rebuilds it from a frequency table, keeping the highest-frequency entries. Every
 * table key is the fingerprint shifted into the high 32 bits of a long, so each get and put uses
 * the same shift.
 */
package st.ata.mc.indexmgr.te;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Logger;

import st.ata.util.FPFreqTable;
import st.ata.util.FPTable;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * Cache maintains a cache of fingerprint -> frequency mapping.
 */
class Cache {
    private static final Logger LOGGER = Logger.getLogger(Cache.class
            .getName());

    /**
     * Second level: one int slot per index, chosen by the absolute fingerprint modulo
     * MAX_CACHE2_SZ. A 0 marks an empty slot, so fingerprint 0 is tracked by mIsZeroValueTaken
     * instead.
     */
    protected static class Cache2 {
        Cache2() {
            map = new int[MAX_CACHE2_SZ];
        }

        public static final Text THE_TEXT = new Text("");

        /**
         * @param hashv the fp
         * @return the thetext or null
         */
        synchronized Object
        getInt(final int hashv) {
            mTotal++;
            if (hashv == 0) { 
                if (mIsZeroValueTaken) {
                    return THE_TEXT;
                }
                return null;
            }
            int idx = hashv;
            if (hashv < 0) {
                idx = -hashv;
            }
            // For example -5 and 32773 both land in slot 5; Integer.MIN_VALUE stays negative after
            // negation but is a multiple of 32768, so it lands in slot 0.
            idx = idx % MAX_CACHE2_SZ;
            // The full fingerprint is compared, so a slot held by a colliding value gives a miss,
            // not a false hit.
            if (hashv == map[idx]) {
                mHits++;
                return THE_TEXT;
            }
            return null;
        }

        synchronized void
        putInt(final int hashv) {
            if (hashv == 0) {
                mIsZeroValueTaken = true;
                return;
            }
            int idx = hashv;
            if (hashv < 0) {
                idx = -hashv;
            }
            idx = idx % MAX_CACHE2_SZ;
            // A colliding put overwrites the slot, evicting the earlier fingerprint.
            map[idx] = hashv;
        }

        public void zDump() {
        }

        public void close(){ map = null;}

        /**
         * @return unique elements
         */
        public int
        size() {
            // Counts occupied slots only, so a cached zero fingerprint is not included.
            int count = 0;
            for (int i = 0; i < map.length; i++) {
                final int next = map[i];
                if (next != 0) {
                    count++;
                }
            }
            return count;
        }

        /** The actual cache. */
        int[] map;

        /** The number of lookups. */
        int mTotal = 0;

        /** Is zero value in fp table or not. */
        boolean mIsZeroValueTaken = false;

        /** The number of hits. */
        int mHits = 0;

    }

    Cache() {
        mSubCache = new Cache2();
    }

    /**
     * @param hashv the fp
     * @return the thetext or null
     */
    synchronized Object
    getInt(final int hashv) {
        mTotal++;
        // A first-level hit skips Cache2, so only misses reach its counters.
        if (mFPTable.get(((long) hashv) << 32) != null) {
            mHits++;
            return THE_TEXT;
        }
        return mSubCache.getInt(hashv);
    }

    /**
     * putInt only fills Cache2; the first level changes only through putDirectInt, load and
     * updateCache.
     */
    synchronized void
    putInt(final int hashv) {
        mSubCache.putInt(hashv);
    }

    synchronized void
    putDirectInt(final int hashv, final int freq) {
        final Pair tfp = new Pair();
        tfp.key = hashv;
        tfp.value = freq;
        mFPTable.put(((long) hashv) << 32, tfp);
    }

    /**
     * Load into cache.
     *
     * @param bytes the bytes
     * @param length the length
     */
    synchronized void
    load(final byte[] bytes, final int length) {
        // Each 8-byte record holds the fingerprint at i and its frequency at i + 4; length is
        // expected to be a multiple of 8.
        for (int i = 0; i < length; i += 8) {
            final int freq = X.decodeInt(bytes, i + 4);
            final int key = X.decodeInt(bytes, i);
            final Pair tfp = new Pair();
            tfp.key = key;
            tfp.value = freq;
            mFPTable.put(((long) key) << 32, tfp);
            if (freq < mLowestTermFreq) {
                mLowestTermFreq = freq;
            }
            mSize = mFPTable.size();
        }
    }

    /**
     * Save to the cache.
     *
     * @param bytes the bytes
     * @return how much is written to byte[]
     */
    synchronized int
    save(final byte[] bytes) {
        // The caller must supply at least 8 bytes per first-level entry; the loop also stops once
        // the buffer is full, and the return value is the number of bytes written.
        final int length = mFPTable.size() * 8;
        assert bytes.length >= length : "bytes.length:" + bytes.length + " length:" + length;
        final int[] keys = mFPTable.intKeyArray();
        int i = 0;
        for (int j = 0; j < keys.length; j++) {
            final int next = keys[j];
            final int freq = ((Pair) mFPTable.get(((long) next) << 32)).value;
            X.encodeInt(bytes, i, next);
            X.encodeInt(bytes, i + 4, freq);
            i += 8;
            if (i >= bytes.length) {
                break;
            }
        }
        return i;
    }

    public void zDump() {
        final int[] keysa = mFPTable.intKeyArray();
        int i = 0;
        final StringBuffer t = new StringBuffer();
        t.append("total size = " + keysa.length + "\n");
        for (i = 0; i < keysa.length; i++) {
            final int next = keysa[i];
            final Pair tfp = (Pair) mFPTable.get(((long) next) << 32);
            t.append("" + next + "<<" + tfp.value + "\n");
        }
        t.toString();
    }

    public void close() {
        mFPTable = null;
    }

    public void updateCache(final FPFreqTable tft) {
        // Existing entries and new candidates are merged in a TreeMap ordered by
        // TERM_FREQ_COMPARATOR, highest frequency first.
        final TreeMap tn = new TreeMap(TERM_FREQ_COMPARATOR);
        int i = 0;
        final int[] keysa = mFPTable.intKeyArray();
        for (i = 0; i < keysa.length; i++) {
            final int next = keysa[i];
            final Pair tfp = (Pair) mFPTable.get(((long) next) << 32);
            tn.put(tfp, tfp);
        }
        final FPFreqTable.FPFreqIterator keys = tft.iterator();
        for (; keys.advance();) {
            // New fingerprints seen only once are ignored, and fingerprints already cached keep
            // their old frequency rather than the table's.
            if (keys.getFreq() <= 1) {
                continue;
            }
            if (mFPTable.get(((long) keys.getFP()) << 32) != null) {
                continue;
            }
            final Pair pair = new Pair();
            pair.key = keys.getFP();
            pair.value = keys.getFreq();
            tn.put(pair, pair);
        }

        // The first level is rebuilt from scratch from the sorted entries, so lower-frequency
        // fingerprints beyond the limit are dropped.
        mFPTable = new FPTable();
        mSize = 0;
        final Iterator it = tn.keySet().iterator();
        // The test is <, so up to MAX_CACHE1_SZ entries are kept.
        for (; it.hasNext() && (mSize < MAX_CACHE1_SZ);) {
            final Pair p = (Pair) it.next();
            mFPTable.put(((long) p.key) << 32, p);
            mSize++;
            if (p.value < mLowestTermFreq) {
                mLowestTermFreq = p.value;
            }
        }
    }

    /**
     * Pairs a fingerprint (key) with its frequency (value); compareTo orders by key alone and
     * serves as the comparator's tie-break.
     */
    private static class Pair {
        public int
        compareTo(final Object ob) {
            final Pair b = (Pair) ob;
            if (key > b.key) {
                return 1;
            } else if (key < b.key) {
                return -1;
            }
            return 0;
        }

        private int key;

        private int value;

    }

    /** Cache1 holds top MAX_CACHE1_SZ frequency terms . */
    FPTable mFPTable = new FPTable();

    boolean mIsZeroValueTaken = false;

    public static final Text THE_TEXT = new Text("");

    /** The number of hits. */
    int mHits = 0;

    /**
     * Cache 2 is a direct-mapped fp table for frequent items; each value
     * is mapped to a single slot.
     */
    Cache2 mSubCache;

    /** The total. */
    int mTotal = 0;

    /** The lowest term freq in the results. */
    int mLowestTermFreq = Integer.MAX_VALUE;

    /** The number of entries. */
    int mSize = 0;

    /**
     * Orders pairs by descending frequency, then ascending key: frequencies 9, 4, 4 with keys 7,
     * 2, 3 sort as (9,7), (4,2), (4,3). The TreeMap treats pairs equal on both as one entry.
     */
    protected static final Comparator TERM_FREQ_COMPARATOR =
        new Comparator() {
        public int
        compare(final Object o1, final Object o2) {
            final Pair e1 = (Pair) o1;
            final Pair e2 = (Pair) o2;
            if (e1.value != e2.value) {
                return -(e1.value - e2.value);
            }
            return e1.compareTo(e2);
        }
    };

    protected final static int MAX_CACHE1_SZ = 8 * 1024;
    protected final static int MAX_CACHE2_SZ = 32 * 1024;
}
