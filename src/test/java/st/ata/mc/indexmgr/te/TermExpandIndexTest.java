/*
 * Builds a TermExpandIndex, fills it with terms inside one transaction and checks wildcard
 * lookups. The first test inserts enough terms to go past the term buffer, then runs maintenance
 * so that lookups also go through the n-gram index. The second test checks that non-ASCII letters
 * take part in matching as they are. Each test follows the same sequence: create, open, restart,
 * begin, insert, prepare, commit.
 */
package st.ata.mc.indexmgr.te;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.indexmgr.TermExpander;
import st.ata.util.Text;

class TermExpandIndexTest {
    /** A new index in dir, opened and inside its first transaction. */
    private static TermExpander newInTransaction(File dir) throws Exception {
        // Creates the index, opens it and restarts it at version 1, so that the caller's
        // prepare(2) commits the next version.
        TermExpandIndex.create(dir, "tei");
        TermExpander te = TermExpandIndex.open(dir, "tei");
        te.restart(1);
        te.beginTransaction(null);
        return te;
    }

    @Test
    void wildcardsFindTermsInTheBufferAndInTheNGramIndex(@TempDir File dir) throws Exception {
        // The loops produce 26 × 26 × 26 = 17576 distinct four-letter terms qaaa through qzzz.
        TermExpander te = newInTransaction(dir);
        // 17576 words of 4 letters overflow the 64 KB term buffer into an out file
        for (char a = 'a'; a <= 'z'; a++)
            for (char b = 'a'; b <= 'z'; b++)
                for (char c = 'a'; c <= 'z'; c++) {
                    Text t = new Text("q" + a + b + c);
                    te.insert(t, t.hashCode());
                }
        te.prepare(2);
        te.commit();
        // Maintenance is the step that must produce the n-gram index files checked next.
        te.maintenance(new SimpleProtocolProgressListener());
        assertTrue(NGramIndex.exists(dir, "tei"));
        Text[] found = te.findWildCard(new Text("qab*"));
        // The terms qaba to qabz are the 26 matches, and the last of them is qabz, so results come
        // back in ascending order.
        assertEquals(26, found.length);
        assertEquals("qabz", found[25].toString());
        // Matches qayz, qbyz and so on up to qzyz, one for each second letter.
        assertEquals(26, te.findWildCard(new Text("*yz")).length);
        // Every inserted term starts with q, so a pattern starting with zq matches nothing.
        assertEquals(0, te.findWildCard(new Text("zq*")).length);
        te.close();
    }

    @Test
    void wildcardsMatchTermsWithNonAsciiLetters(@TempDir File dir) throws Exception {
        TermExpander te = newInTransaction(dir);
        for (String s : new String[] {"m\u00fcller", "muller"}) {
            Text t = new Text(s);
            te.insert(t, t.hashCode());
        }
        te.prepare(2);
        te.commit();
        // Only müller matches, so ü is not folded to u when matching.
        Text[] found = te.findWildCard(new Text("m\u00fc*"));
        assertEquals(1, found.length);
        assertEquals("m\u00fcller", found[0].toString());
        // A suffix pattern matches both spellings.
        assertEquals(2, te.findWildCard(new Text("*ler")).length);
        te.close();
    }
}
