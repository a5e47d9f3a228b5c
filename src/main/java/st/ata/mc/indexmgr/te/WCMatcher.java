package st.ata.mc.indexmgr.te;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import st.ata.util.Text;

/**
 * Matches a '*' wildcard pattern against newline-separated text. A Boyer-Moore-Horspool scan for
 * the longest literal piece finds candidate lines before the full regex check runs.
 */
class WCMatcher {
    private static final Logger LOGGER = Logger.getLogger(WCMatcher.class.getName());
    static int BUFFER_SIZE = 4096;
    Text mWC;
    Text mX;
    Pattern mPattern = null;

    private static int ALPHABET_SIZE = 256;
    int[] mBmBc = new int[ALPHABET_SIZE];

    public WCMatcher(Text wc) {
        this(wc, null);
    }

    public WCMatcher(Text wc, String dontuse) {
        // This check runs only with assertions enabled. Otherwise a pattern without '*' is taken
        // whole as the search string and as an exact whole-line regex.
        assert (wc.containsWildCard());
        mWC = wc;
        String srchstr = wc.toString();
        StringTokenizer tok = new StringTokenizer(srchstr, "*");
        int maxLen = 0;
        String prefix = "";
        // Picks the longest literal run between stars and keeps the first one on ties, skipping
        // any run equal to dontuse. For example, "ab*cde*f" searches for "cde".
        while (tok.hasMoreTokens()) {
            String next = tok.nextToken();
            if (dontuse == null || !next.equals(dontuse)) {
                if (next.length() > maxLen) {
                    maxLen = next.length();
                    prefix = next;
                }
            }
        }
        // If skipping dontuse leaves fewer than two characters, dontuse is searched for after all.
        // For example, "a*cde" with dontuse "cde" searches for "cde", not "a".
        if (dontuse != null && prefix.length() < 2) {
            prefix = dontuse;
        }
        mX = new Text(prefix);
        preBmBc(mX);

        String wcs = wc.toString();
        // Only '*' is translated; any other regex metacharacter in the pattern keeps its regex
        // meaning.
        wcs = wcs.replaceAll("\\*", ".*"); // replaces * with regex .*
        wcs = "^" + wcs + "$";
        // A pattern that fails to compile leaves mPattern null, so isValid() is false and no line
        // passes the regex check.
        try {
            mPattern = Pattern.compile(wcs);
        } catch (PatternSyntaxException syn) {
            mPattern = null;
            LOGGER.info("PatternSyntaxException, ignoring " + wcs);
        }
    }

    public boolean isValid() {
        return mPattern != null;
    }

    public void match(InputStream ins, ArrayList results, int maxResults) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int bordersz = 0;
        int size = ins.read(buffer);
        Text nxt = new Text();
        while (size > 0 && results.size() < maxResults) {
            nxt.assign(buffer, 0, size + bordersz);
            BMH(mWC, mX, nxt, results, maxResults);
            // the incomplete last line (from the last newline on) is
            // copied to the front of the buffer and searched again
            // together with the next chunk

            int lastnewline = nxt.lastIndexOfByte((byte) '\n');

            // With no newline in the chunk, the whole chunk is carried over as one partial line.
            if (lastnewline < 0)
                lastnewline = 0;

            // The carried part starts at the newline itself, so the next pass sees a line break
            // before the partial line.
            bordersz = nxt.length() - lastnewline;

            System.arraycopy(buffer, lastnewline, buffer, 0, bordersz);
            if (bordersz == buffer.length)
                buffer = Arrays.copyOf(buffer, buffer.length * 2);
            size = ins.read(buffer, bordersz, buffer.length - bordersz);
        }
        if (bordersz > 0 && results.size() < maxResults) {
            // The length includes one byte past the carried part, which the next line sets to
            // '\n'.
            nxt.assign(buffer, 0, bordersz + 1);
            buffer[bordersz] = '\n'; // an addition check if the last line is
            // not terminated by a newline
            BMH(mWC, mX, nxt, results, maxResults);
        }
    }

    private void matchNaive(InputStream ins, ArrayList results) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(ins));
        String s;

        while ((s = br.readLine()) != null) {
            Text t = new Text(s);
            if (matchWildCardRegEx(t))
                results.add(t);
        }
    }

    /**
     * Builds the bad-character shift table for the search string x.
     *
     * @param x
     *            the longest contiguous string of the wildcard pattern
     */
    private void preBmBc(Text x) {
        // For x = "abcab" the shifts are a=1, b=3, c=2, and 5 for every other byte. The last
        // character is left out so no shift is ever 0.
        int xlength = x.length();
        Arrays.fill(mBmBc, xlength);
        for (int i = 0; i < xlength - 1; i++) {
            mBmBc[x.buf[x.start + i] & 0xff] = xlength - i - 1;
        }
    }

    /**
     * Boyer-Moore-Horspool algorithm for search of a pattern before any of the
     * wildcard characters.
     *
     * @param wc
     *            the wildcard pattern
     * @param x
     *            the string preceding any wildcard characters in wc
     * @param y
     *            the buffer to search
     * @param results
     *            the results of the search
     * @param maxResults
     *            the number of results after which the search stops
     */
    private void BMH(Text wc, Text x, Text y, ArrayList results, int maxResults) {
        Text t = new Text();
        // A pattern made only of stars has no literal to search for, so every non-blank line is
        // accepted without the regex check.
        if (mX.length() == 0) {
            // fast search on entre lines
            int start = 0;
            // Scans absolute indices from 0, which matches how match() assigns y from offset 0.
            for (int end = 0; end != y.end; end++) {
                if (y.buf[end] == '\n') {
                    if (start == end) {
                        // skip blank lines
                        start = end + 1;
                        continue;
                    }
                    t.assign(y.buf, start, end);
                    t.trim();
                    // Only the most recent result is compared. This drops a line found again in
                    // the carried-over part or repeated on consecutive lines; non-adjacent
                    // duplicates remain.
                    if (results.size() == 0 || t.equals((Text) results.get(results.size() - 1)) == false) {
                        if (t.length() > 0) {
                            results.add(new Text(t));
                            if (results.size() >= maxResults) {
                                LOGGER.warning("Wildcard search for \"" + wc.toString() + "\" exceeded " + maxResults
                                        + " results, truncating.");
                                return;
                            }
                        }
                    }
                    start = end + 1; // start after the end of the previous line
                }
            }
            return;
        }
        int m = x.length();
        int n = y.length();
        byte c;
        // The shift comes from the byte under the window's last position. The window is compared
        // only when that byte equals x's last byte.
        for (int j = 0; j <= n - m; j += mBmBc[c & 0xff]) // searching the terminal
        // stream
        {
            c = y.buf[y.start + j + m - 1];
            if (x.buf[x.start + m - 1] == c) {
                t.assign(y.buf, y.start + (j), y.start + (j + m));

                t.trim();
                if (x.equals(t) == true) // the search string occurs here, so
                // check the whole line against the pattern
                {
                    // then find the previous line break
                    int i;
                    // Walk back to the previous newline, or to index 0 if the line starts the
                    // buffer.
                    for (i = t.start; i >= 0 && t.buf[i] != '\n'; i--)
                        ;

                    int start = (((i) >= 0) ? (i + 1) : 0);

                    // then find the next line break, if it exists
                    for (i = t.end; i < y.end && t.buf[i] != '\n'; i++)
                        ;
                    // A candidate with no newline after it is not checked, and the scan of this
                    // chunk stops there; match() carries that partial line into the next pass.
                    if (i == y.end) // no chance of finding a match
                        return;
                    int end = (i < t.buf.length) ? i : t.buf.length;

                    // there should really be a special case for start and
                    // endings
                    // escaped by end-of-stream

                    t.assign(t.buf, start, end);
                    t.trim();

                    if (matchWildCardRegEx(t)) {
                        if (results.size() == 0 || t.equals((Text) results.get(results.size() - 1)) == false) {
                            if (t.length() > 0) {
                                results.add(new Text(t, true));
                            }
                        }
                        // Returning ends the scan of this chunk, and match() reads no later
                        // chunks.
                        if (results.size() >= maxResults) {
                            LOGGER.warning("Wildcard search for \"" + wc.toString() + "\" exceeded " + maxResults
                                    + " results, truncating.");
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * A naive regexp matcher that checks a whole line against the wildcard
     * pattern.
     *
     * @param t
     *            the line to check
     * @return true if the line matches the pattern
     */
    private boolean matchWildCardRegEx(Text t) {
        boolean success = false;

        if (!isValid())
            return false;
        String ts = t.toString();
        Matcher m = mPattern.matcher(ts);
        // The pattern is anchored with ^ and $, so find() succeeds only when the whole trimmed
        // line matches.
        if (m.find()) {
            return true;
        }

        return success;
    }
}
