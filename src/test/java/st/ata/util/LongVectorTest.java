/*
 * Checks LongVector sorting, de-duplication and merging in descending order, and that a clone
 * keeps its own elements. It also checks the value LongArrays.binarySearchDescending returns for a
 * missing key.
 */
package st.ata.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LongVectorTest {
    @Test
    void sortsMergesAndDropsDuplicatesDescending() {
        LongVector v = LongVector.newInstance(new String[] {"5", "9", "5", "12", "9"});
        v.sortDescending();
        // Duplicates are dropped after sorting, so equal values are already next to each other.
        v.removeDuplicates();
        assertArrayEquals(new long[] {12, 9, 5}, v.getElements());

        // merging into a descending vector keeps it descending; a clone keeps its own elements
        v = LongVector.newInstance(new long[] {9, 5});
        LongVector c = (LongVector) v.clone();
        v.removeElementsDescending(new long[] {5});
        v.insertElementsDescending(new long[] {7, 12, 9});
        v.removeDuplicates();
        // After 5 is removed from 9,5 and 7,12,9 are merged in, the vector holds 12,9,9,7, and
        // removing the duplicate leaves 12,9,7.
        assertArrayEquals(new long[] {12, 9, 7}, v.getElements());
        assertArrayEquals(new long[] {9, 5}, c.getElements());
        // 8 is absent and would go in at index 1, between 9 and 7, so the result is -(1) - 1 = -2.
        assertEquals(-2, LongArrays.binarySearchDescending(new long[] {9, 7, 5}, 8, 0, 3));
    }
}
