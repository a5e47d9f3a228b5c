package st.ata.mc.index;

/**
 * Hands out the indexes of a repository one at a time.
 */
public interface IndexIterator {

  /** True when nextIndex has nothing to hand out now; for a snapshot, when it is used up. */
  boolean willBlock();

  /** The next index, or null when there is none. */
  Index nextIndex() throws InterruptedException;

  /** Releases the iterator. */
  void close();
}
