package st.ata.mc.index;

import java.util.Collection;

/**
 * The docids found in every input stream. Closing it closes the inputs.
 */
public class AndPostingStream extends PostingStream {
  private final PostingStream[] mConjuncts;

  private AndPostingStream(PostingStream[] conjuncts) {
    mConjuncts = conjuncts;
    v = seek(conjuncts[0].get());
  }

  /** The docids in both a and b. */
  public static PostingStream and(PostingStream a, PostingStream b) {
    return new AndPostingStream(new PostingStream[] { a, b });
  }

  /** The docids in every stream; a single stream is returned as it is. */
  public static PostingStream andAll(PostingStream[] conjuncts) {
    if (conjuncts.length == 0)
      return PostingStream.EMPTY;
    if (conjuncts.length == 1)
      return conjuncts[0];
    return new AndPostingStream(conjuncts.clone());
  }

  /** The docids in every stream of the collection. */
  public static PostingStream andAll(Collection conjuncts) {
    return andAll((PostingStream[]) conjuncts.toArray(new PostingStream[conjuncts.size()]));
  }

  /**
   * Leapfrogs the inputs down from target until all of them stand on the same docid.
   */
  private long seek(long target) {
    if (target == Long.MIN_VALUE)
      return target;
    int agreed = 0;
    for (int i = 0; agreed < mConjuncts.length; i = (i + 1) % mConjuncts.length) {
      long x = mConjuncts[i].nextWith(target);
      if (x == Long.MIN_VALUE)
        return Long.MIN_VALUE;
      if (x == target) {
        agreed++;
      } else {
        target = x;
        agreed = 1;
      }
    }
    return target;
  }

  public long next() {
    checkOpen();
    if (v != Long.MIN_VALUE)
      v = seek(v - 1);
    return v;
  }

  public long nextWith(long target) {
    checkOpen();
    if (v > target)
      v = seek(target);
    return v;
  }

  public void close() {
    for (int i = 0; i < mConjuncts.length; i++)
      mConjuncts[i].close();
    super.close();
  }
}
