package st.ata.mc.index;

/**
 * Two views of the same documents: before and after a set of changes.
 */
public interface IndexPair {

  /** The view before the changes. */
  Index getOldIndex();

  /** The view after the changes. */
  Index getNewIndex();
}
