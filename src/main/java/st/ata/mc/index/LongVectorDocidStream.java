package st.ata.mc.index;

import java.util.Arrays;

import st.ata.util.LongVector;

/**
 * A posting stream over docids held in memory. The docids are copied, sorted descending and
 * stripped of duplicates, so the vectors may come in any order.
 */
public class LongVectorDocidStream extends PostingStream {
  private final long[] mIds;
  private int mPos = 0;

  private LongVectorDocidStream(long[] descending) {
    mIds = descending;
    v = mIds.length > 0 ? mIds[0] : Long.MIN_VALUE;
  }

  /** A stream over the docids of lv. */
  public static PostingStream newInstance(LongVector lv) {
    return newInstance(new LongVector[] { lv });
  }

  /** A stream over the docids of all the vectors, each docid once. */
  public static PostingStream newInstance(LongVector[] lvs) {
    int n = 0;
    for (int i = 0; i < lvs.length; i++)
      n += lvs[i].size();
    long[] a = new long[n];
    n = 0;
    for (int i = 0; i < lvs.length; i++)
      for (int j = 0; j < lvs[i].size(); j++)
        a[n++] = lvs[i].elementAt(j);
    Arrays.sort(a);
    // reverse into descending order, dropping duplicates
    long[] d = new long[a.length];
    int m = 0;
    for (int i = a.length - 1; i >= 0; i--)
      if (m == 0 || d[m - 1] != a[i])
        d[m++] = a[i];
    return new LongVectorDocidStream(m == d.length ? d : Arrays.copyOf(d, m));
  }

  public long next() {
    checkOpen();
    if (v != Long.MIN_VALUE)
      v = ++mPos < mIds.length ? mIds[mPos] : Long.MIN_VALUE;
    return v;
  }
}
