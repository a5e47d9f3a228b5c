package st.ata.mc.index;

/**
 * A searchable set of documents. Docids are creation times in milliseconds, so a docid range is
 * also a date range.
 */
public interface Index {

  /** The smallest docid in the index. */
  long getMinDocid();

  /** The largest docid in the index. */
  long getMaxDocid();

  /** The number of documents in the index. */
  int getDocCount();

  /** The number of distinct terms in the index. */
  int getTermCount();

  /** The share of the documents that hold the term. */
  double getDensity(Term term);

  /**
   * The documents holding the term when p is true, or the documents of this index without it
   * when p is false.
   */
  PostingStream getPostings(boolean p, Term term);

  /** All documents of the index with a docid from after up to before, both included. */
  PostingStream getPostings(long after, long before);
}
