/*
 * Stand-in for com.classactionpl.PDI.PDIParser of the outside iCalendar parser library (not
 * served by any registry). Written for this project: only what its calendar code uses. It reads
 * RFC 2445 content lines (UTF-8): unfolds them and splits each into name, parameters and values.
 */
package com.classactionpl.PDI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Parses iCalendar/vCalendar text and hands every content line to a callback. */
public class PDIParser {
    private final PDIParserCallback mCallback;

    /** A parameter of a content line: its name and its comma separated values, unquoted. */
    public static class ParameterPair {
        public String mName;
        public List mValues = new ArrayList();
    }

    /** Creates a parser that reports to cb. */
    public PDIParser(PDIParserCallback cb) {
        mCallback = cb;
    }

    /**
     * Reads in to its end. Every unfolded line, BEGIN and END included, goes to the callback;
     * empty lines are skipped. A line without ':' throws PDIMalformedException.
     */
    public void parse(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder line = null;
        String l;
        while ((l = r.readLine()) != null) {
            if (line != null && l.length() > 0 && (l.charAt(0) == ' ' || l.charAt(0) == '\t')) {
                line.append(l, 1, l.length());
                continue;
            }
            if (line != null)
                parseLine(line.toString());
            line = l.length() > 0 ? new StringBuilder(l) : null;
        }
        if (line != null)
            parseLine(line.toString());
    }

    /** Splits one unfolded line: name[;param=v1,v2...]:value1;value2... */
    private void parseLine(String s) {
        int n = s.length();
        int i = 0;
        while (i < n && s.charAt(i) != ';' && s.charAt(i) != ':')
            i++;
        String name = s.substring(0, i).trim();
        List params = null;
        while (i < n && s.charAt(i) == ';') {
            ParameterPair p = new ParameterPair();
            int st = ++i;
            while (i < n && ";:=".indexOf(s.charAt(i)) < 0)
                i++;
            p.mName = s.substring(st, i).trim();
            if (i < n && s.charAt(i) == '=') {
                do {
                    st = ++i;
                    if (i < n && s.charAt(i) == '"') {
                        int q = s.indexOf('"', i + 1);
                        if (q < 0)
                            throw new PDIMalformedException("Unclosed quote: " + s);
                        p.mValues.add(s.substring(i + 1, q));
                        i = q + 1;
                    } else {
                        while (i < n && ",;:".indexOf(s.charAt(i)) < 0)
                            i++;
                        p.mValues.add(s.substring(st, i));
                    }
                } while (i < n && s.charAt(i) == ',');
            }
            if (params == null)
                params = new ArrayList();
            params.add(p);
        }
        if (i >= n || name.length() == 0)
            throw new PDIMalformedException("Malformed content line: " + s);
        List values = new ArrayList();
        StringBuilder v = new StringBuilder();
        for (i++; i < n; i++) {
            char c = s.charAt(i);
            if (c == ';') {
                values.add(v.toString());
                v.setLength(0);
                continue;
            }
            v.append(c);
            if (c == '\\' && i + 1 < n)
                v.append(s.charAt(++i));
        }
        values.add(v.toString());
        mCallback.handleProperty(name, params, values);
    }
}
