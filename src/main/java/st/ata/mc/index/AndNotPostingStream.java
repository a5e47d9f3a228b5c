package st.ata.mc.index;

/**
 * The docids of one stream that are not in another. Closing it closes both.
 */
public class AndNotPostingStream extends PostingStream {
  private final PostingStream mA;
  private final PostingStream mB;

  private AndNotPostingStream(PostingStream a, PostingStream b) {
    mA = a;
    mB = b;
    v = skip(a.get());
  }

  /** The docids in a and not in b. */
  public static PostingStream andnot(PostingStream a, PostingStream b) {
    return new AndNotPostingStream(a, b);
  }

  /** Steps a down from x past every docid that b holds too. */
  private long skip(long x) {
    while (x != Long.MIN_VALUE && mB.nextWith(x) == x)
      x = mA.next();
    return x;
  }

  public long next() {
    checkOpen();
    if (v != Long.MIN_VALUE)
      v = skip(mA.next());
    return v;
  }

  public long nextWith(long target) {
    checkOpen();
    if (v > target)
      v = skip(mA.nextWith(target));
    return v;
  }

  public void close() {
    mA.close();
    mB.close();
    super.close();
  }
}
