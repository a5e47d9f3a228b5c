package st.ata.mc.index;

import java.util.Collection;

/**
 * The docids found in any input stream, each once, in descending order. Closing it closes the
 * inputs.
 */
public class MergePostingStream extends PostingStream {
  private final PostingStream[] mDisjuncts;

  private MergePostingStream(PostingStream[] disjuncts) {
    mDisjuncts = disjuncts;
    v = max();
  }

  /** The docids in a or b. */
  public static PostingStream merge(PostingStream a, PostingStream b) {
    return new MergePostingStream(new PostingStream[] { a, b });
  }

  /** The docids in any stream; none gives EMPTY and a single stream is returned as it is. */
  public static PostingStream mergeAll(PostingStream[] disjuncts) {
    if (disjuncts.length == 0)
      return PostingStream.EMPTY;
    if (disjuncts.length == 1)
      return disjuncts[0];
    return new MergePostingStream(disjuncts.clone());
  }

  /** The docids in any stream of the collection. */
  public static PostingStream mergeAll(Collection disjuncts) {
    return mergeAll((PostingStream[]) disjuncts.toArray(new PostingStream[disjuncts.size()]));
  }

  private long max() {
    long m = Long.MIN_VALUE;
    for (int i = 0; i < mDisjuncts.length; i++)
      m = Math.max(m, mDisjuncts[i].get());
    return m;
  }

  public long next() {
    checkOpen();
    if (v != Long.MIN_VALUE) {
      for (int i = 0; i < mDisjuncts.length; i++)
        if (mDisjuncts[i].get() == v)
          mDisjuncts[i].next();
      v = max();
    }
    return v;
  }

  public long nextWith(long target) {
    checkOpen();
    if (v > target) {
      for (int i = 0; i < mDisjuncts.length; i++)
        mDisjuncts[i].nextWith(target);
      v = max();
    }
    return v;
  }

  public void close() {
    for (int i = 0; i < mDisjuncts.length; i++)
      mDisjuncts[i].close();
    super.close();
  }
}
