package st.ata.util;

/**
 * Helpers for long arrays kept in descending order.
 */
public final class LongArrays {
    private LongArrays() {
    }

    /**
     * The index of key in the descending range a[from..to), or
     * -(insertion point)-1 when it is absent.
     */
    public static int binarySearchDescending(long[] a, long key, int from, int to) {
        int lo = from, hi = to - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (a[mid] > key) lo = mid + 1;
            else if (a[mid] < key) hi = mid - 1;
            else return mid;
        }
        return -(lo + 1);
    }

    /** Shifts a[pos..len) right by one and stores v at pos. */
    public static void insert(long[] a, long v, int pos, int len) {
        System.arraycopy(a, pos, a, pos + 1, len - pos);
        a[pos] = v;
    }

    /** Removes a[pos], shifting a[pos+1..len) left by one. */
    public static void delete(long[] a, int pos, int len) {
        System.arraycopy(a, pos + 1, a, pos, len - pos - 1);
    }
}
