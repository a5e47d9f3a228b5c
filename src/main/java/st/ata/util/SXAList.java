package st.ata.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.text.ParseException;

import st.ata.io.SXConfig;

/**
 * Reads ALists written one after another in the SXConfig format, e.g. the records of a log.
 */
public class SXAList {
    /** Makes a reader of ALists. */
    public SXAList() {
    }

    /**
     * Reads the next expression from r with p and turns it into an AList by SXConfig's rules.
     * p.getConsumed() then tells how many characters the record took.
     * @return the record, or null at end of input
     * @throws ParseException when the text is not a well-formed list of (key value) pairs
     */
    public AList readAList(PushbackReader r, SXParser p) throws IOException, ParseException {
        Object sx;
        try {
            sx = p.parse(r);
        } catch (IllegalArgumentException e) {
            throw new ParseException("Not a legal symbolic expression: " + e.getMessage(), p.getConsumed());
        }
        if (sx == null) return null;
        if (!(sx instanceof Object[])) {
            throw new ParseException("Expected a sequence of (<key> <value>) pairs, found a value", p.getConsumed());
        }
        return SXConfig._parseAList((Object[]) sx, -1);
    }
}
