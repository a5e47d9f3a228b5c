/*
 * Checks HashtableAList typing: the type code each put method records, how putObject picks a type
 * from its value, how absent keys and null values behave, and importing Properties. A second test
 * checks that close reaches input streams stored in the list and in a nested list.
 */
package st.ata.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class AListTest {

    @Test
    void typeCodesFollowTheStoredValue() {
        AList a = new HashtableAList();
        a.putAList("al", new HashtableAList());
        a.putDate("d", new Date(0));
        a.putInt("i", -7);
        a.putLong("l", 1L << 40);
        a.putString("s", "x");
        a.putAListArray("ala", new AList[0]);
        a.putDateArray("da", new Date[0]);
        a.putIntArray("ia", new int[] {1});
        a.putLongArray("la", new long[0]);
        a.putStringArray("sa", new String[] {"a"});
        String[] keys = {"al", "d", "i", "l", "s", "ala", "da", "ia", "la", "sa"};
        // Scalars use codes 1–5 and arrays add 128 to the element's code; for example, a String is
        // 5 and a String array is 128 + 5 = 133.
        int[] codes = {1, 2, 3, 4, 5, 129, 130, 131, 132, 133};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(codes[i], a.getType(keys[i]), keys[i]);
        }
        assertEquals(-7, a.getInt("i"));
        assertEquals(1L << 40, a.getLong("l"));
        // Keys come back in insertion order.
        assertArrayEquals(keys, a.getKeyArray());

        // putObject is typed by the value: a String reads back as a String (LDIFFile)
        a.putObject("o", "text");
        assertEquals(5, a.getType("o"));
        assertEquals("text", a.getString("o"));
        a.putObject("f", new Object());
        // Code 6 marks a plain object that none of the typed puts cover.
        assertEquals(6, a.getType("f"));
        a.putObject("sa2", new String[] {"m"});
        assertArrayEquals(new String[] {"m"}, a.getStringArray("sa2"));

        // absent keys, and null removing a key
        assertEquals(0, a.getType("none"));
        assertNull(a.getString("none"));
        assertNull(a.getObject("none"));
        // getString and getObject return null for a missing key, but getInt throws.
        assertThrows(RuntimeException.class, () -> a.getInt("none"));
        a.putString("s", null);
        assertFalse(a.containsKey("s"));

        Properties p = new Properties();
        p.setProperty("name", "debugHeaders");
        a.importProperties(p);
        // Imported properties are stored as strings, code 5.
        assertEquals(5, a.getType("name"));
        assertEquals("debugHeaders", a.getString("name"));
    }

    @Test
    void closeClosesContainedStreams() {
        boolean[] closed = new boolean[2];
        AList a = new HashtableAList();
        AList inner = new HashtableAList();
        a.putInputStream("data", new ByteArrayInputStream(new byte[0]) {
            public void close() { closed[0] = true; }
        });
        inner.putInputStream("Body", new ByteArrayInputStream(new byte[0]) {
            public void close() { closed[1] = true; }
        });
        a.putAList("part", inner);
        // The stream under "part" is only reached through the nested AList, so both flags being
        // set shows that close descends into nested lists.
        a.close();
        assertTrue(closed[0] && closed[1]);
    }
}
