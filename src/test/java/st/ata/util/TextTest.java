/*
 * Tests for Text, a byte-based string: ordering compares bytes unsigned and then length, a slice
 * equals and hashes like a whole Text, find returns the range end on a miss, and wildcard matching
 * must cover the whole text unless a flag ignores case.
 */
package st.ata.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TextTest {
    @Test
    void compareIsBytewiseUnsignedThenByLength() {
        assertTrue(new Text("abc").compareTo(new Text("abd")) < 0);
        assertTrue(new Text("ab").compareTo(new Text("abc")) < 0);
        // 0xe9 is 233 unsigned, above 'z' (122); a signed comparison would put it below.
        assertTrue(new Text("z").compareTo(new Text(new byte[] {(byte) 0xe9})) < 0);
        byte[] b = "xxabcxx".getBytes();
        // The third argument is an end index: bytes 2 to 5 give "abc", not five bytes.
        Text slice = new Text(b, 2, 5);
        assertEquals(0, slice.compareTo(new Text("abc")));
        assertEquals(new Text("abc"), slice);
        assertEquals(new Text("abc").hashCode(), slice.hashCode());
        assertTrue(new Text("eml").equals("eml"));
    }

    @Test
    void findReturnsEndWhenAbsent() {
        byte[] b = "type/sub; x=1".getBytes();
        assertEquals(4, Text.find(b, 0, b.length, '/'));
        assertEquals(b.length, Text.find(b, 0, b.length, '#'));
        // The '=' sits at index 11, past the end of 8, so the end is returned.
        assertEquals(8, Text.find(b, 0, 8, '='));
    }

    @Test
    void wildcardMatchesWholeText() {
        Text images = new Text(".bmp.tif.jpg.gif");
        assertTrue(Text.matchWildCard(images, new Text("*jpg*")));
        assertFalse(Text.matchWildCard(images, new Text("*png*")));
        assertTrue(Text.matchWildCard(new Text("inbox/work"), new Text("in*/w*k")));
        // Without '*' the pattern must match the entire text.
        assertFalse(Text.matchWildCard(new Text("inbox"), new Text("box")));
        assertFalse(Text.matchWildCard(new Text("Work"), new Text("w*")));
        // The true flag ignores case.
        assertTrue(Text.matchWildCard(true, new Text("Work"), new Text("w*")));
        assertTrue(Text.matchPrefix(new Text("From ???@??? x"), new Text("From ???")));
    }
}
