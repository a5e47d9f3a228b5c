/*
 * Turns one address's bytes into tokens: atoms, quoted strings, domain literals, comments and
 * single special characters. After reset, each getNext skips whitespace, stores the token kind in
 * type and its range in content, and returns the kind, or -1 at the end. content's range indexes
 * the input buffer. Quoted strings and domain literals are unescaped in place, so reading tokens
 * rewrites the input bytes. mAtomCodes classifies every byte value and is also read by
 * EmailAddress.
 */
package st.ata.mc.addr;

import java.text.ParseException;

import st.ata.util.Text;

/** Lexer for tokenizing email addresses */
public class EmailAddressLexer {

    /**
     * Kinds 1000..1003 lie outside the byte range. Single-character tokens use their character
     * code as the kind, so the two never clash.
     */
    public static final int ATOM = 1000, QUOTEDSTRING = 1001,
        DOMAINLIT = 1002, COMMENT = 1003,
        COMMA = ',', LANGLE = '<', RANGLE = '>', 
        COLON = ':', SEMICOLON = ';', ATSIGN = '@';
       
    public final Text content = new Text(new byte[4]);
    public int type;
    private byte[] mInput;
    private int mPos, mEnd;
    
    public void reset (Text input) {
        mInput = input.buf;
        mPos = input.start;
        mEnd = input.end;
        // content is pointed at the input buffer so its start and end are offsets into it.
        content.buf = input.buf; content.start = 0; content.end = 0;
    }
    
    /** -1 for end of input */
    public int getNext() throws ParseException {
        while(mPos < mEnd && Character.isWhitespace((char)mInput[mPos]))
            mPos++;
        if (mEnd <= mPos)
            return (type = -1);
        else {
            content.start = mPos; content.end = mPos+1;
            byte b = mInput[mPos++];
            switch (b) {
            case '"' : case '[': {
                byte delim = (byte)(b == '"' ? b : ']');
                // p reads and q writes. Each backslash is dropped and the following byte is copied
                // as is, so a\"b inside quotes compacts to a"b and q lags p by one per escape.
                int q, p; p = q = mPos;
                while (p < mEnd && mInput[p] != delim) {
                    // Checked before the backslash step, so only an unescaped '[' is rejected
                    // here. A negative (non-ASCII) byte is rejected too.
                    if (delim == ']' && (mInput[p] < 0 || mInput[p] == '[') ) {
                        String msg = "Unexpected character (%" + (mInput[p] & 0xFF)
                            + ") in " + (b == '"' ? "quoted string" : "domain literal");
                        throw new ParseException(msg, p);
                    }
                    if (mInput[p] == '\\') {
                        if ((p += 1) >= mEnd) break;
                    }
                    if (p != q) mInput[q] = mInput[p];
                    p++; q++;
                }
                // When escapes shrank the text, the delimiter is written right after the compacted
                // bytes. The closing quote or bracket therefore still follows content, which the
                // parser relies on when it widens a domain literal.
                if (p != q) mInput[q] = delim;
                content.start++; content.end = q;
                // Hitting the end without the delimiter leaves mPos at mEnd, so a later getNext
                // returns -1.
                if (mEnd <= p) {
                    mPos=  mEnd;
                    String msg = "Unterminated " +
                        (b == '"' ? "quoted string" : "domain literal");
                    throw new ParseException(msg, content.start-1); }
                else {
                    mPos = p+1; 
                    return type = (delim == '"') ? QUOTEDSTRING : DOMAINLIT;
                }
            }
            case '(' : {
                // Parentheses raise and lower nesting, and a backslash skips the next byte, so \)
                // does not close. On exit p is past the final ')', so content spans from after '('
                // to before ')'. Comment bytes are not unescaped.
                int nesting = 1, start = mPos-1;
                int p = mPos;
                while (p < mEnd && nesting != 0) {
                    switch (mInput[p]) {
                    case ')': nesting--; break;
                    case '(': nesting++; break;
                    case '\\':
                        if (p+1 == mEnd) break;
                        else { p++; break; }
                    }
                    p++;
                }
                content.start++; content.end = p-1; mPos = p;
                if (nesting != 0) {
                    throw new ParseException("Unterminated comment",start);
                }
                else
                    return type = COMMENT;
            }
            case '<': case '>': case ',': case ':':
            case ';': case '@': case '.':
                // The kind is the character itself, so '@' gives 64.
                return type = mInput[mPos-1];
            default: {
                // Scanning starts at the byte already consumed. It stops at a delimiter and throws
                // at a bad byte, so "joe<" yields atom "joe" and leaves '<' for the next call.
                int p = mPos-1;
                while (p < mEnd) {
                    byte code = mAtomCodes[mInput[p]&255];
                    if (0 != (code & ATOM_DELIM)) break;
                    else if (0 != (code & ATOM_BAD)) {
                        String msg = "Unexpected character (%" + (mInput[p] & 0xFF) + ") in atom";
                        throw new ParseException(msg, p); }
                    p++;                    
                }
                content.end = p; mPos = p;
                return type = ATOM;
            }
            }
        }
    }    
    
    final static int ATOM_BAD = 1, ATOM_DELIM = 2;

    static final byte[] mAtomCodes = new byte[256];
    
    static {
        int i;
        // Codes 0..32 are marked bad first. The delimiter assignments below come later, so they
        // override this for space, tab, CR and LF.
        for (i = 0; i <= 32; i++) mAtomCodes[i] = ATOM_BAD;
        mAtomCodes[')'] = ATOM_BAD;
        mAtomCodes[']'] = ATOM_BAD;
        mAtomCodes['\\'] = ATOM_BAD;
        mAtomCodes[127] = ATOM_BAD;
        // Every byte from 127 up, including all non-ASCII bytes, is bad in an atom.
        for (i = 127; i < mAtomCodes.length; i++) mAtomCodes[i] = ATOM_BAD;
        mAtomCodes[' '] = ATOM_DELIM;
        mAtomCodes['\t'] = ATOM_DELIM;
        mAtomCodes['\r'] = ATOM_DELIM;
        mAtomCodes['\n'] = ATOM_DELIM;
        mAtomCodes['<'] = ATOM_DELIM;
        mAtomCodes['>'] = ATOM_DELIM;
        mAtomCodes[':'] = ATOM_DELIM;
        mAtomCodes[';'] = ATOM_DELIM;
        mAtomCodes['@'] = ATOM_DELIM;
        mAtomCodes[','] = ATOM_DELIM;
        mAtomCodes['.'] = ATOM_DELIM;
        mAtomCodes['['] = ATOM_DELIM;
        mAtomCodes['"'] = ATOM_DELIM;
        mAtomCodes['('] = ATOM_DELIM;
    }    
}
