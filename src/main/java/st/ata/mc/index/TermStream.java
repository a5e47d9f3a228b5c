package st.ata.mc.index;

import st.ata.util.Text;
import st.ata.util.X;

/**
 * An ascending stream of distinct terms. The current term is v; once the stream is used up, v is
 * MAXTERMSTR. Streams order by their current term, which is how MergeTermStream heaps them.
 */
public abstract class TermStream implements Comparable {

  /** The end marker, greater than every real term. */
  public static final Text MAXTERMSTR = new Text(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 });

  /** The shared empty stream; closing it does nothing. */
  public static final TermStream EMPTY = new TermStream() {
    {
      v = MAXTERMSTR;
    }

    public Text next() {
      return v;
    }

    public void close() {
    }
  };

  /** An empty array, for Collection.toArray. */
  public static final TermStream[] EMPTY_ARRAY = new TermStream[0];

  /** The current term. */
  public Text v;

  private boolean mClosed = false;

  /** Returns the current term. */
  public Text get() {
    return v;
  }

  /** Moves to the next term and returns it; MAXTERMSTR at the end. */
  public abstract Text next();

  /** Releases the stream. */
  public void close() {
    mClosed = true;
  }

  /** Fails once the stream is closed. */
  protected void checkOpen() {
    X.checkstate(!mClosed, "Term stream closed");
  }

  /** Orders streams by their current term. */
  public int compareTo(Object o) {
    return v.compareTo(((TermStream) o).v);
  }
}
