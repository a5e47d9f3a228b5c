/*
 * Round-trip and parse checks for the s-expression property lists. One test writes an AList
 * holding every value kind to a file through SXConfig and reads it back. Another reads records one
 * after another from a single PushbackReader, with getConsumed counting what each read took. A
 * third expects ParseException for malformed input.
 */
package st.ata.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PushbackReader;
import java.io.StringReader;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.io.SXConfig;

class SXParserTest {

    @Test
    void sxConfigReadsBackWhatItWrote(@TempDir Path dir) {
        AList inner = new HashtableAList();
        inner.putString("host", "127.0.0.1");
        AList a = new HashtableAList();
        // Quotes, a backslash, parentheses and a semicolon must all survive writing and reading
        // back unchanged.
        a.putString("quoted", "say \"hi\" \\ (x) ;");
        a.putString("number", "42");
        a.putInt("port", -3110);
        a.putDate("when", new Date(1100000000000L));
        a.putAList("server", inner);
        a.putAList("empty", new HashtableAList());
        // A value with a space and an empty string, to check element boundaries in arrays.
        a.putStringArray("tags", new String[] {"a b", ""});
        a.putIntArray("ids", new int[] {1, -2});
        // The same inner list appears twice, and each copy must read back on its own.
        a.putAListArray("accounts", new AList[] {inner, inner});

        String file = new File(dir.toFile(), "conf.csx").getPath();
        SXConfig c = new SXConfig();
        c.setConfig(file, a);
        AList b = c.getConfig(file);

        assertEquals("say \"hi\" \\ (x) ;", b.getString("quoted"));
        assertEquals(5, b.getType("number"));
        assertEquals(-3110, b.getInt("port"));
        assertEquals(new Date(1100000000000L), b.getDate("when"));
        assertEquals("127.0.0.1", b.getAList("server").getString("host"));
        assertEquals(1, b.getType("empty"));
        assertArrayEquals(new String[] {"a b", ""}, b.getStringArray("tags"));
        assertArrayEquals(new int[] {1, -2}, b.getIntArray("ids"));
        assertEquals("127.0.0.1", b.getAListArray("accounts")[1].getString("host"));
    }

    @Test
    void recordsReadOneAfterAnother() throws Exception {
        String r1 = "((\"op\" \"add\") (\"id\" \"7\"))";
        // The leading newline belongs to this record's count.
        String r2 = "\n((\"op\" \"del\") (\"n\" 12))";
        PushbackReader in = new PushbackReader(new StringReader(r1 + r2 + "\n"));
        SXParser p = new SXParser();
        SXAList sx = new SXAList();

        assertEquals("add", sx.readAList(in, p).getString("op"));
        // getConsumed counts only the last read, so after the second read it is the 31 characters
        // of r2, newline included, not a running total.
        assertEquals(r1.length(), p.getConsumed());
        AList second = sx.readAList(in, p);
        assertEquals(12, second.getInt("n"));
        assertEquals(r2.length(), p.getConsumed());
        // Only the trailing newline is left, so a third read reaches end of input and yields null.
        assertNull(sx.readAList(in, p));

        // a bare word gives back the character that ended it
        PushbackReader words = new PushbackReader(new StringReader("12(x"));
        // The '(' that ends the number is pushed back into the reader, so the next read sees it.
        assertEquals(Integer.valueOf(12), p.parse(words));
        assertEquals('(', words.read());
    }

    @Test
    void badSyntaxIsAParseError() {
        SXAList sx = new SXAList();
        // An unclosed list, an extra ')', a lone ')', an unterminated string, a bare string
        // instead of a list, and a number too large for int.
        String[] bad = {"((\"a\" 1)", "(\"a\" 1))", ")", "((\"a\" \"open", "\"value\"", "((\"a\" 99999999999))"};
        for (String s : bad) {
            PushbackReader in = new PushbackReader(new StringReader(s));
            // A fresh parser per case keeps one failure from affecting the next.
            SXParser p = new SXParser();
            assertThrows(ParseException.class, () -> sx.readAList(in, p), s);
        }
        assertThrows(ParseException.class,
                () -> new SXConfig().getConfig(new StringReader("((\"a\" 1)"), new HashtableAList()));
    }
}
