/*
 * Indexes three messages through an IndexFixture and checks which docids each query finds, in
 * descending order. Tags come from the fixture, and folder:, Account: and tag: selectors resolve
 * to them. D3 carries "purged", which is hidden unless the query itself excludes a tag. The same
 * queries run before and after maintenance merges the indexes. The last test checks the column and
 * cause that syntax errors report.
 */
package st.ata.mc.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.indexmgr.IndexFixture;
import st.ata.mc.indexmgr.SimpleIndexManager;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

class QueryTest {
    /**
     * Docids are epoch milliseconds a minute apart, and the fixture also uses them as creation
     * times.
     */
    static final long D1 = 1700000000000L, D2 = D1 + 60000, D3 = D1 + 120000;

    static IndexFixture fixture(File dir) {
        IndexFixture f = new IndexFixture(dir);
        f.add(D1, "From: Alice <alice@example.com>\r\nTo: bob@example.com\r\nSubject: Budget meeting\r\n\r\n"
                + "Quarterly budget numbers attached.\r\n",
            D2, "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: Lunch plans\r\n"
                + "Content-Type: text/html\r\n\r\n<p>Pizza or <b>sushi</b> for lunch?</p>\r\n",
            D3, "From: carol@example.org\r\nSubject: Budget review\r\n\r\nReview the QUARTERLY figures.\r\n");
        f.tag(D1, "work");
        // $F_Inbox is what folder:Inbox matches and $P_home is what Account:home matches, once the
        // extended selector is set.
        f.tag(D2, "$F_Inbox", "personal", "$P_home");
        f.tag(D3, "work", "purged");
        return f;
    }

    static void assertFinds(IndexFixture f, String q, long... expected) throws InterruptedException {
        assertArrayEquals(expected, f.query(q), q);
    }

    @Test
    void queriesFindTheSameDocumentsBeforeAndAfterMerging(@TempDir File dir) throws Exception {
        IndexFixture f = fixture(dir);
        AList account = new HashtableAList();
        account.putString("name", "account");
        account.putString("prefix", "$P_");
        // Registers a selector named account with prefix $P_, so that Account:home looks up the
        // tag $P_home.
        ParsedQuery.setExtendedSelectors(new AList[] {account});
        // Round 0 queries the single-document indexes that add produced; round 1 queries again
        // after maintenance merged them.
        for (int round = 0; round < 2; round++) {
            assertFinds(f, "budget", D1); // D3 is purged: the safety term hides it
            assertFinds(f, "budget -tag:extinct", D3, D1); // the query already excludes: no safety term
            assertFinds(f, "tag:work quart*", D1);
            assertFinds(f, "subject:\"budget meeting\" -from:carol", D1);
            // lunch finds D2 and numbers finds D1, and D2 then drops out as personal.
            assertFinds(f, "lunch OR numbers -tag:personal", D1);
            assertFinds(f, "folder:Inbox SUSHI", D2); // html tags are stripped, words case-folded
            // alice appears in the addresses of D1 and D2, and D1 is tagged work.
            assertFinds(f, "person:alice -(tag:work)", D2);
            assertFinds(f, "doctype:\"message/rfc822\" -tag:work*", D2);
            // D2 itself is included, so after: is inclusive at the given time.
            assertFinds(f, "after:" + D2 + " -tag:extinct", D3, D2);
            // No message contains both words, so nothing is found.
            assertFinds(f, "pizza budget");
            assertFinds(f, "Account:home", D2);
            f.maintenance(); // merges the single-document indexes into one multi-document index
        }
        f.mIndex.close();
        // The check runs on the closed directory at version 2, the version the single add
        // committed.
        assertTrue(SimpleIndexManager.check(dir, 2, new SimpleProtocolProgressListener()));
    }

    @Test
    void aDayDateSplitsTheDocumentsAtItsMidnight(@TempDir File dir) throws Exception {
        // Local midnight of the queried day, so the dates below split at this instant.
        long day = java.time.LocalDate.of(2024, 1, 2).atStartOfDay(java.time.ZoneId.systemDefault())
            .toInstant().toEpochMilli();
        IndexFixture f = new IndexFixture(dir);
        // The second message is one second before midnight, on the previous day.
        f.add(day, "Subject: new\r\n\r\nx\r\n", day - 1000, "Subject: old\r\n\r\nx\r\n");
        assertFinds(f, "after:2024-01-02", day);
        assertFinds(f, "-after:2024-01-02", day - 1000);
        assertFinds(f, "before:2024-01-02", day - 1000);
        assertFinds(f, "-before:2024-01-02", day);
    }

    @Test
    void syntaxErrorsReportTheirColumnInTheUsersQuery() {
        QuerySyntaxErrorException e = assertThrows(QuerySyntaxErrorException.class,
            () -> new ParsedQuery("budget subject:\"open", null));
        // Column 15 is the opening quote: "budget " fills 0–6 and "subject:" fills 7–14.
        assertEquals(15, e.colno); // the prepended safety term is not counted
        assertEquals("budget subject:\"open", e.getQuery());
        e = assertThrows(QuerySyntaxErrorException.class, () -> new ParsedQuery("(a b", null));
        assertEquals(0, e.colno);
        e = assertThrows(QuerySyntaxErrorException.class, () -> ParsedQuery.check("ab tag: x", null));
        // "ab " fills 0–2 and "tag:" fills 3–6, so 7 is the space where a value should follow the
        // colon.
        assertEquals(7, e.colno);
        e = assertThrows(QuerySyntaxErrorException.class, () -> ParsedQuery.check("a*b OR", null));
        assertEquals(0, e.colno);
        e = assertThrows(QuerySyntaxErrorException.class, () -> ParsedQuery.check("x OR", null));
        assertEquals("Missing term", e.getCause().getMessage());
        // Column 4 is just past the end of the four-character query, where a term after OR is
        // missing.
        assertEquals(4, e.colno);
    }
}
