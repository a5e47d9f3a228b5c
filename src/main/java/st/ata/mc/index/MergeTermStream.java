package st.ata.mc.index;

import java.util.Collection;

import st.ata.util.Text;
import st.ata.util.TextHeap;
import st.ata.util.X;

/**
 * Term stream that combines two or more disjunctive term streams such that
 * terms without gaps are returned. Works by ensuring that terms are unique
 * at the head of the stream. Uses an efficient heap implementation.
 */
public class MergeTermStream extends TermStream {
  private final TermStream[] mDisjuncts;

  /**
   * Simple term stream merges two or more sub term streams, finding the
   * lowest term of each disjunct.
   * @param disjuncts  the disjunctive term streams, must not be null.
   */
  public MergeTermStream(TermStream[] disjuncts) {
    // At least one disjunct is required, because the head of the merge is always read from
    // mDisjuncts[0].
    X.checkargs(0 < disjuncts.length);
    double d = 1.0;
    for (int i=0; i < disjuncts.length; i++)
      X.checkargs(disjuncts[i] != null);
    // The caller's array is kept rather than copied, so the heap calls below and next() act on
    // that same array.
    mDisjuncts = disjuncts;
    TextHeap.build(disjuncts, disjuncts.length);
    // The head term starts as the term at index 0 after the heap is built.
    this.v = disjuncts[0].v;
  }

  /**
   * Retrieves the next term in the stream, skipping duplicates of the
   * current term held by the other disjuncts.
   */
  public Text next() {
    checkOpen();
    // A copy is taken because this.v is the same object as a disjunct's term, and advancing that
    // disjunct could otherwise change the value being compared.
    Text current = new Text(this.v);
    // Every disjunct whose term equals the previous one is advanced. This is how a term held by
    // several disjuncts is returned once. The loop stops at MAXTERMSTR, so later calls keep
    // returning it.
    while (!mDisjuncts[0].v.equals(MAXTERMSTR) && mDisjuncts[0].v.compareTo(current) == 0) {
      mDisjuncts[0].next();
      // After the head disjunct advances, the heap is restored from the root so that index 0 again
      // holds the lowest term.
      TextHeap.heapify(mDisjuncts,mDisjuncts.length,0);
    }
    this.v = mDisjuncts[0].v;
    return this.v;
  }

  /**
   * Releases all resources associated with the stream's disjuncts and itself.
   */
  public void close() {
    // The merge closes every disjunct it was given, so callers must not close them separately.
    for (int i=0; i < mDisjuncts.length; i++)
      mDisjuncts[i].close();
    super.close();
  }

  /**
   * Provides a statement answering how the merged stream will return terms.
   */
  public String toString() {
    StringBuffer b = new StringBuffer();
    b.append("Merge[");
    for (int i=0; i < mDisjuncts.length; i++) {
      b.append(mDisjuncts[i].toString());
      if (i + 1 < mDisjuncts.length)
        b.append(", ");
    }
    b.append("]");
    return b.toString();
  }

  /**
   * Merge all of the specified disjuncts.
   * @param disjuncts  a non-null collection of TermStream streams
   * @return TermStream which represents this merge. NOTE: this MAY not always be
   * a new instance of MergeTermStream. It is possible that only 0 or 1 streams
   * were provided in the supplied collection.
   */
  public static TermStream mergeAll(Collection disjuncts) {
    if (disjuncts.isEmpty())
      return TermStream.EMPTY;
    // A single stream is returned unwrapped, and the caller closes it directly.
    if (disjuncts.size() == 1)
      return (TermStream) disjuncts.iterator().next();
    // Passing a TermStream array makes toArray return a TermStream[], so the cast holds.
    return new MergeTermStream((TermStream[]) disjuncts.toArray(TermStream.EMPTY_ARRAY));
  }

  /**
   * Merge all of the specified disjuncts.
   * @param disjuncts  a non-null array of TermStream streams
   * @return TermStream which represents this merge. NOTE: this MAY not always be
   * a new instance of MergeTermStream. It is possible that only 0 or 1 streams
   * were provided in the supplied array.
   */
  public static TermStream mergeAll(TermStream[] disjuncts) {
    if (disjuncts.length == 0)
      return TermStream.EMPTY;
    if (disjuncts.length == 1)
      return disjuncts[0];
    // The given array is used directly by the new merge.
    return new MergeTermStream(disjuncts);
  }
}
