/*
 * Parses a filter rule from its s-expression form and applies it to documents of an IndexFixture,
 * checking both the return value of apply and the tags that remain. It also checks that an unknown
 * form is rejected and that input ending mid-form raises FilterSyntaxErrorException.
 */
package st.ata.mc.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.indexmgr.IndexFixture;

class ParserTest {
    /**
     * Docids are epoch milliseconds, with D2 one minute after D1; the fixture also returns a docid
     * as the document's creation time.
     */
    static final long D1 = 1700000000000L, D2 = D1 + 60000;

    @Test
    void ruleWithCaseAddRemoveAndDoneAppliesToDocuments(@TempDir File dir) throws Exception {
        IndexFixture f = new IndexFixture(dir);
        f.add(D1, "Subject: Budget meeting\r\n\r\nnumbers\r\n", D2, "Subject: Lunch\r\n\r\npizza\r\n");
        f.tag(D1, "work");
        f.tag(D2, "personal");
        // Trace: D1 is tagged work and contains Budget, so the first case clause adds important
        // and the outer progn then adds seen. D2 matches lunch, loses personal and hits done. Tags
        // read back in tag-id order: work 0, personal 1, important 2, seen 3.
        Filter rule = new Parser().parse("(progn (case (\"tag:work Budget\" (add \"important\"))"
            + " (\"lunch\" (progn (remove \"personal\") (done)))) (add \"seen\"))");
        assertEquals(false, rule.apply(f.doc(D1)));
        assertArrayEquals(new String[] {"work", "important", "seen"}, f.doc(D1).getTags());
        assertEquals(true, rule.apply(f.doc(D2))); // done stops the progn before "seen"
        assertArrayEquals(new String[0], f.doc(D2).getTags());

        FilterSyntaxErrorException e = assertThrows(FilterSyntaxErrorException.class,
            () -> new Parser().parse("(case (\"x\" (add \"t\")) (bogus))"));
        // The timeout makes the test fail rather than hang if parsing never reaches the end of the
        // truncated input.
        assertEquals(true, e.getMessage().startsWith("Invalid token"));
        // the end of input inside (add ...) ends the parse
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(FilterSyntaxErrorException.class,
            () -> new Parser().parse("(add \"x\"")));
    }
}
