package st.ata.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads from a <code>BufferedReader</code>, 
 * returning a line of text at a time. Unlike a <code>BufferedReader</code>,
 * this will read lines spanning several physical lines
 * and skip over lines starting with "#".
 * All physical lines that are part of a logical line have any trailing
 * "\" stripped and then are concatenated.
 *
 */
public class TextReader {
    /**
     * Reused across calls and cleared at the start of each readLine.
     */
    private final StringBuffer mBuffer = new StringBuffer();
    private final BufferedReader mIn;
    
    /**
     * Create a new <code>TextReader</code>.
     * @param r the reader to read from
     */
    public TextReader(Reader r) {
        mIn = new BufferedReader(r);
    }

    /**
     * Read the next line and return it. A line that starts with "#"
     * is considered a comment, so the comment is skipped.
     * @return a line of text, null if EOF
     * @exception IOException if there's a problem reading the line
     */
        public String readLine() throws IOException {
                // first stays true only while a single plain physical line has been read. In that
                // case s already equals the buffer and is returned directly.
                String s;
                mBuffer.setLength(0);
                boolean first=true;
                while (true) {
                        s = mIn.readLine();
                        // At end of input with nothing read the result is null. If comment lines
                        // or a continuation came first, the gathered text is returned instead,
                        // possibly "".
                        if (s == null)
                                break;
                        // An empty line ends the logical line, including a continuation: "a\"
                        // followed by "" gives "a". An empty first line returns "".
                        if (s.length() <= 0)
                                break;
                        // Only "#" in the first column marks a comment. Comment lines inside a
                        // continuation are skipped, so "a\", "# note", "b" gives "ab".
                        if (s.charAt(0) != '#')
                                mBuffer.append(s);
                        else {
                                first=false;
                                continue;
                        }
                        // One trailing backslash is removed, and the next physical line is
                        // appended with no separator.
                        if (s.charAt(s.length()-1) == '\\') {
                                // continuation
                                mBuffer.setLength(mBuffer.length()-1);
                                first=false;
                                continue;
                        }
                        break;
                }
                return (first?s:mBuffer.toString());
        }

    /**
     *  Close this object.
     */
    public void close() throws IOException { mIn.close(); }
}
