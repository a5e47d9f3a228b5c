package st.ata.mc.doc;

/**
 *  This interface must be implemented by classes who can generate
 *  a unique id for a document
 */
public interface DocIDGenerator {
  /**
   * Returns an unique id for the document
   * @param aStartId the minimum id expected.
   * @return a long value id such that its value is always larger
   *         or equals to aStartId, and any further calls to this method
   *         always return ids greater than the last one generated,
   *         unless the clear() method is called.
   */
  public long getUniqueDocID(long aStartId);

  /**
   * This method causes the ID generator to ignore any previous ids
   * and a subsequent call to getUniqueDocID could generate an ID
   * already generated.
   */
  public void clear();
}
