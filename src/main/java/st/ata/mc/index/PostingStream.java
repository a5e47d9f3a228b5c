package st.ata.mc.index;

import st.ata.util.X;

/**
 * A stream of docids in strictly descending order. The current id is v; Long.MIN_VALUE means the
 * stream is used up. A concrete stream is primed by the end of its constructor, so get() returns
 * its first (largest) id. Composite streams close their inputs.
 */
public abstract class PostingStream {

  /**
   * The shared empty stream. It is handed out and closed by many callers, so its close does
   * nothing.
   */
  public static final PostingStream EMPTY = new PostingStream() {
    {
      v = Long.MIN_VALUE;
    }

    public long next() {
      return v;
    }

    public void close() {
    }
  };

  /** The current docid; Long.MIN_VALUE once the stream is used up. */
  public long v;

  private boolean mClosed = false;

  /**
   * Starts "before the first id", so a subclass can prime itself with next().
   */
  protected PostingStream() {
    v = Long.MAX_VALUE;
  }

  /** Returns the current docid. */
  public long get() {
    return v;
  }

  /** Moves to the next docid strictly below the current one and returns it. */
  public abstract long next();

  /**
   * Moves to the largest docid at or below target and returns it. Does not move when the current
   * docid is already at or below target.
   */
  public long nextWith(long target) {
    checkOpen();
    while (v > target)
      next();
    return v;
  }

  /** True once the stream is used up. */
  public boolean isEmpty() {
    return v == Long.MIN_VALUE;
  }

  /** Releases the stream; later reads fail. */
  public void close() {
    mClosed = true;
  }

  /** Fails once the stream is closed. */
  protected void checkOpen() {
    X.checkstate(!mClosed, "Posting stream closed");
  }
}
