/*
 * Stand-in for com.classactionpl.PDI.PDIParserCallback of the outside iCalendar parser library
 * (not served by any registry). Written for this project: only what its calendar code uses.
 */
package com.classactionpl.PDI;

import java.util.List;

/** Receives the content lines PDIParser reads, one call per line. */
public interface PDIParserCallback {
    /**
     * Handles one content line.
     * @param property the name as written (case kept), e.g. "BEGIN" or "DTSTART"
     * @param params list of PDIParser.ParameterPair, or null when the line has none
     * @param values the value split at unescaped ';', escapes kept
     */
    void handleProperty(String property, List params, List values) throws PDIMalformedException;
}
