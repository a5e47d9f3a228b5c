package st.ata.mc.index;

/**
 * Hands out index pairs, and waits for changes once the current ones are used up.
 */
public interface IndexPairIterator {

  /** True when nextIndexPair would wait for a change. */
  boolean willBlock();

  /** The next pair, waiting for a change if need be; null once closed. */
  IndexPair nextIndexPair() throws InterruptedException;

  /** Releases the iterator and wakes a thread waiting in nextIndexPair. */
  void close();

  /** Drops pairs until the next one would have to wait. */
  void skipUntilBlock() throws InterruptedException;
}
