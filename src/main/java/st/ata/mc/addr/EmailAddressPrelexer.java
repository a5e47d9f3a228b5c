/*
 * Splits an address list into one piece per address without tokenizing. Each getNext scans from
 * the saved position, jumping over quoted strings, domain literals and nested comments. It stops
 * at a comma outside a route, at ';', or at the end of the input. The same contents object is
 * returned each time, over the input buffer.
 */
package st.ata.mc.addr;

import st.ata.util.Text;

/** 
 * Pre-lexer for email addresses that simply partitions the input into 
 * substrings for individual addresses.
 */
public class EmailAddressPrelexer {
    
    public final Text contents = new Text();
    private byte[] mInput;
    private int mPos, mEnd;

    public void reset (Text input) {
        mInput = input.buf;
        mPos = input.start;
        mEnd = input.end;
        contents.buf = input.buf; contents.start = 0; contents.end = 0;
    }
    
    public Text getNext() {  
        // mPos is set one past the separator, so input ends only when mPos exceeds mEnd. For
        // example, "a,b" gives "a", "b", then null, while "a," gives "a", an empty piece, then
        // null.
        if (mEnd+1 <= mPos) return null;
        contents.buf = mInput; contents.start = mPos;
        boolean maybeRoute = false, inRoute = false;
        int i;
    MAIN: 
        for (i = mPos; i < mEnd; i++) {
            byte b  = mInput[i];
            switch (b) {
            case '"': case '[': {
                byte delim = (byte)(mInput[i] == '"' ? '"' : ']');
                i++;
                while( i < mEnd && mInput[i] != delim) {
                    if (mInput[i] == '\\' && i+1 < mEnd) i++; 
                    i++; }
                // An unterminated quote or literal ends the piece at the end of the input.
                if (i == mEnd) break MAIN;
                maybeRoute = false;
                break;
            }
            case '(':
                // depth starts at 0 and the loop begins on the '(' itself, which raises it to 1.
                // The matching ')' brings it back to 0 and leaves i on that ')'.
                int depth = 0;
                nesting: while (i < mEnd) {
                    switch (mInput[i]) {
                    case ')': if (--depth == 0) break nesting;
                    break;
                    case '(': depth++;
                    break;
                    case '\\': if (i+1 < mEnd) i++;
                    }
                    i++;
                }
                if (i == mEnd) break MAIN;
                break;
            case ',':
                /* a comma inside a route does not end the address */
                if (!inRoute)
                    break MAIN;
                break;
            case ':':
            case '>':
                inRoute = false; maybeRoute = false;
                break;
            case ';':
                break MAIN;
            // The route flags keep commas between "<@" and the next ':' or '>' inside one piece.
            // Any other byte first cancels maybeRoute, so "<x@a,b>" is still split at the comma.
            case '<':
                /* a '<' may start a route */
                maybeRoute = true; inRoute = false;
                break;
            case '@':
                /* If we found a @ sign then and we maybe in route then set in route */
                if (maybeRoute) inRoute = true;
                break;      
            case '\n': case '\r': case ' ': case '\t':
                /* Handle linear white space */
                break;
            default:
                maybeRoute = false;
            }
        }
        assert i <= mEnd : i + "<=" + mEnd;
        // The separator is left out of the piece and skipped by the next call.
        contents.end = i; mPos = i+1;
        return contents;
    }

}
