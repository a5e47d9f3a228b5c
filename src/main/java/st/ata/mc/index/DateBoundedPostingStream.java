package st.ata.mc.index;

/**
 * The docids of a stream that lie in [after, before], both bounds included (docids are creation
 * times, so this is a date range). Closing it closes the stream.
 */
public class DateBoundedPostingStream extends PostingStream {
  private final long mAfter;
  private final PostingStream mIn;

  private DateBoundedPostingStream(long after, long before, PostingStream in) {
    mAfter = after;
    mIn = in;
    v = bound(in.nextWith(before));
  }

  /** Limits ps to the docids from after up to before, both included. */
  public static PostingStream newInstance(long after, long before, PostingStream ps) {
    return new DateBoundedPostingStream(after, before, ps);
  }

  private long bound(long x) {
    return x < mAfter ? Long.MIN_VALUE : x;
  }

  public long next() {
    checkOpen();
    if (v != Long.MIN_VALUE)
      v = bound(mIn.next());
    return v;
  }

  public long nextWith(long target) {
    checkOpen();
    if (v > target)
      v = bound(mIn.nextWith(target));
    return v;
  }

  public void close() {
    mIn.close();
    super.close();
  }
}
