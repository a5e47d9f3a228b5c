/*
 * Checks the posting-stream algebra on small docid lists: intersection, union, difference, date
 * bounds and merging of vectors. All results come out largest first with no duplicates. The second
 * test steps a composed stream with nextWith and shows that closing it reaches its inputs. Streams
 * yield Long.MIN_VALUE once exhausted, which the helper uses to stop.
 */
package st.ata.mc.index;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import st.ata.util.LongVector;

class PostingStreamTest {
    private static PostingStream ps(long... ids) {
        return LongVectorDocidStream.newInstance(LongVector.newInstance(ids));
    }

    /**
     * Reads the current element with get, then advances with next until the Long.MIN_VALUE end
     * marker appears.
     */
    private static long[] all(PostingStream s) {
        ArrayList l = new ArrayList();
        for (long id = s.get(); id != Long.MIN_VALUE; id = s.next())
            l.add(Long.valueOf(id));
        long[] r = new long[l.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = ((Long) l.get(i)).longValue();
        return r;
    }

    @Test
    void algebraKeepsDescendingOrder() {
        // vectors in any order are sorted descending and de-duplicated
        assertArrayEquals(new long[] {9, 5, 1}, all(ps(5, 1, 9, 5)));
        assertArrayEquals(new long[] {9, 5},
            all(AndPostingStream.andAll(new PostingStream[] {ps(9, 7, 5, 1), ps(9, 6, 5), ps(10, 9, 5, 2)})));
        assertArrayEquals(new long[] {10, 9, 7, 5, 1}, all(MergePostingStream.merge(ps(9, 5, 1), ps(10, 9, 7))));
        // 9 and 5 are removed from 9,7,5,1; 10 has nothing to remove, leaving 7,1.
        assertArrayEquals(new long[] {7, 1}, all(AndNotPostingStream.andnot(ps(9, 7, 5, 1), ps(10, 9, 5))));
        // Both bounds are inclusive: 7, 6 and 5 survive, while 9 and 1 fall outside.
        assertArrayEquals(new long[] {7, 6, 5}, all(DateBoundedPostingStream.newInstance(5, 7, ps(9, 7, 6, 5, 1))));
        assertArrayEquals(new long[] {9, 5},
            all(LongVectorDocidStream.newInstance(new LongVector[] {LongVector.newInstance(new long[] {5}),
                LongVector.newInstance(new long[] {9, 5})})));
        // An empty list yields the shared EMPTY stream rather than a new one.
        assertEquals(PostingStream.EMPTY, MergePostingStream.mergeAll(new ArrayList()));
    }

    @Test
    void nextWithFindsMembersAndCloseReachesInputs() {
        PostingStream a = ps(9, 7, 5, 1);
        // The stream is (9,7,5,1 merged with 8) minus 7, which is 9,8,5,1.
        PostingStream s = AndNotPostingStream.andnot(MergePostingStream.merge(a, ps(8)), ps(7));
        assertEquals(9, s.nextWith(9));
        // The target 6 skips 8 and lands on 5, the first member not above the target.
        assertEquals(5, s.nextWith(6));
        assertEquals(5, s.nextWith(6)); // does not move when already at or below the target
        // No member is at or below 0, so the stream runs past 1 and ends.
        assertEquals(Long.MIN_VALUE, s.nextWith(0));
        assertEquals(true, s.isEmpty());
        s.close();
        // Closing the outer stream closed the vector stream inside it, which then refuses to
        // advance.
        assertThrows(IllegalStateException.class, () -> a.next());
        PostingStream.EMPTY.close(); // shared: closing it leaves it usable
        assertEquals(Long.MIN_VALUE, PostingStream.EMPTY.nextWith(5));
    }
}
