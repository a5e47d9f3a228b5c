package st.ata.mc.doc;

import st.ata.util.LongVector;

public class SimpleDocIDGenerator implements DocIDGenerator {

  /**
   * Stays sorted; each entry is the last ID handed out in its block of 1000. Example: 12345 gives
   * 12000, then 12001; after 12999, the next call moves on to 13000.
   */
  private LongVector mVector = new LongVector();

  /**
   * Returns a unique document ID based on desired, rounded down to a multiple
   * of 1000. Further requests within the same block of 1000 get the following
   * IDs; once a block is used up, the next block is tried.
   */
  public synchronized long getUniqueDocID(final long desired) {
    long nDesired = desired;
    nDesired = nDesired - nDesired % 1000;

    int loc = mVector.binarySearchAscending(nDesired);

    if (loc < 0) {
      loc = -loc - 1;
    }

    if (loc < mVector.size()) {
      long oldValue = mVector.elementAt(loc);
      if (oldValue / 1000 == nDesired / 1000) {
        // recurse if too many inner docs are found
        if (oldValue % 1000 == 999) {
          return getUniqueDocID(nDesired + 1000);
        }
        oldValue++;
        mVector.setElementAt(oldValue, loc);
        return oldValue;
      }
      mVector.insertElementAt(nDesired, loc);
    } else {
      mVector.addElement(nDesired);
    }

    return nDesired;
  }

  public synchronized void clear() {
    mVector.setSize(0);
  }

}
