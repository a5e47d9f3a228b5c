package st.ata.util;

import java.util.Arrays;

/**
 * A growable array of longs (such as docid lists).
 */
public class LongVector implements Cloneable {
    private long[] mData;
    private int mSize;

    /** An empty vector. */
    public LongVector() {
        this(10);
    }

    /** An empty vector with room for capacity elements. */
    public LongVector(int capacity) {
        mData = new long[Math.max(capacity, 1)];
    }

    /** A vector of the decimal numbers in docids. */
    public static LongVector newInstance(String[] docids) {
        LongVector v = new LongVector(docids.length);
        for (int i = 0; i < docids.length; i++) v.addElement(Long.parseLong(docids[i].trim()));
        return v;
    }

    /** A vector holding a copy of a. */
    public static LongVector newInstance(long[] a) {
        LongVector v = new LongVector(a.length);
        System.arraycopy(a, 0, v.mData, 0, a.length);
        v.mSize = a.length;
        return v;
    }

    private void ensure(int n) {
        if (mData.length < n) mData = Arrays.copyOf(mData, Math.max(n, 2 * mData.length));
    }

    /** Appends x. */
    public void addElement(long x) {
        ensure(mSize + 1);
        mData[mSize++] = x;
    }

    /** The element at i. */
    public long elementAt(int i) {
        X.checkargs(i >= 0 && i < mSize);
        return mData[i];
    }

    /** Replaces the element at i with x. */
    public void setElementAt(long x, int i) {
        X.checkargs(i >= 0 && i < mSize);
        mData[i] = x;
    }

    /** Inserts x at i, shifting later elements right. */
    public void insertElementAt(long x, int i) {
        X.checkargs(i >= 0 && i <= mSize);
        ensure(mSize + 1);
        LongArrays.insert(mData, x, i, mSize);
        mSize++;
    }

    /** The number of elements. */
    public int size() {
        return mSize;
    }

    /** Truncates, or grows with zeros, to n elements. */
    public void setSize(int n) {
        X.checkargs(n >= 0);
        ensure(n);
        if (n > mSize) Arrays.fill(mData, mSize, n, 0L);
        mSize = n;
    }

    /** Copies the elements into a. */
    public void copyInto(long[] a) {
        System.arraycopy(mData, 0, a, 0, mSize);
    }

    /** A new array of exactly the elements. */
    public long[] getElements() {
        return Arrays.copyOf(mData, mSize);
    }

    /** Arrays.binarySearch over the (ascending) elements. */
    public int binarySearchAscending(long x) {
        return Arrays.binarySearch(mData, 0, mSize, x);
    }

    /** Sorts the elements, largest first. */
    public void sortDescending() {
        Arrays.sort(mData, 0, mSize);
        for (int i = 0, j = mSize - 1; i < j; i++, j--) {
            long t = mData[i];
            mData[i] = mData[j];
            mData[j] = t;
        }
    }

    /** Drops each element equal to the one before it (so all duplicates once sorted). */
    public void removeDuplicates() {
        if (mSize == 0) return;
        int n = 1;
        for (int i = 1; i < mSize; i++) {
            if (mData[i] != mData[n - 1]) mData[n++] = mData[i];
        }
        mSize = n;
    }

    /** Inserts each element of a at its place in these descending elements. */
    public void insertElementsDescending(long[] a) {
        ensure(mSize + a.length);
        for (int i = 0; i < a.length; i++) {
            int pos = LongArrays.binarySearchDescending(mData, a[i], 0, mSize);
            LongArrays.insert(mData, a[i], pos < 0 ? -pos - 1 : pos, mSize);
            mSize++;
        }
    }

    /** Removes every element found in a from these descending elements. */
    public void removeElementsDescending(long[] a) {
        for (int i = 0; i < a.length; i++) {
            int pos;
            while ((pos = LongArrays.binarySearchDescending(mData, a[i], 0, mSize)) >= 0) {
                LongArrays.delete(mData, pos, mSize);
                mSize--;
            }
        }
    }

    /** A deep copy. */
    public Object clone() {
        try {
            LongVector v = (LongVector) super.clone();
            v.mData = mData.clone();
            return v;
        } catch (CloneNotSupportedException e) {
            throw X.toRTE(e);
        }
    }
}
