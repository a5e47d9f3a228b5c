package st.ata.util;

/**
 * Min-heap helpers over an array of sources of Text (such as term streams
 * ordered by their current term). a[0] is the least element after build.
 * The elements compare themselves (by their current Text).
 */
public final class TextHeap {
    private TextHeap() {
    }

    /** Orders a[0..n) into a heap. */
    public static void build(Comparable[] a, int n) {
        for (int i = n / 2 - 1; i >= 0; i--) heapify(a, n, i);
    }

    /** Restores the heap below index i after a[i] grew. */
    public static void heapify(Comparable[] a, int n, int i) {
        for (;;) {
            int least = i, l = 2 * i + 1, r = l + 1;
            if (l < n && a[l].compareTo(a[least]) < 0) least = l;
            if (r < n && a[r].compareTo(a[least]) < 0) least = r;
            if (least == i) return;
            Comparable t = a[i];
            a[i] = a[least];
            a[least] = t;
            i = least;
        }
    }
}
