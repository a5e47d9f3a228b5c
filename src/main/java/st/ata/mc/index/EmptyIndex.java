/*
 * An Index that holds no documents, shared as a single instance; counts are zero and every
 * postings query yields the empty stream.
 */
package st.ata.mc.index;

/**
 * An index without documents.
 */
public class EmptyIndex implements Index {

  /** The shared instance. */
  public static final EmptyIndex EMPTY = new EmptyIndex();

  private EmptyIndex() {
  }

  public long getMinDocid() {
    // The minimum is Long.MAX_VALUE and the maximum Long.MIN_VALUE, an inverted range that
    // contains no docid.
    return Long.MAX_VALUE;
  }

  public long getMaxDocid() {
    return Long.MIN_VALUE;
  }

  public int getDocCount() {
    return 0;
  }

  public int getTermCount() {
    return 0;
  }

  public double getDensity(Term term) {
    return 0.0;
  }

  public PostingStream getPostings(boolean p, Term term) {
    return PostingStream.EMPTY;
  }

  public PostingStream getPostings(long after, long before) {
    return PostingStream.EMPTY;
  }
}
