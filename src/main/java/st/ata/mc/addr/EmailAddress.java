/*
 * Holds one parsed address as byte-range Text slices and builds a canonical form from them.
 * getNormalForm picks the display text and retries getNormalForm2 with larger buffers until the
 * output fits. getNormalForm2 writes a quoted display name, then the local part, then the domain.
 * The local part is written either as a dot-atom with spaces dropped or as a normalized quoted
 * string. The domain is lower-cased, or written as a bracketed literal, and isDotAtom uses the
 * lexer's byte table to choose between the forms.
 */
package st.ata.mc.addr;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

public class EmailAddress {
    public Text displayName, localPart, domain, precomment, postcomment;
    
    protected EmailAddress()
    { }
    
    public EmailAddress(Text dn, Text l, Text d) {
        displayName = dn; localPart = l; domain = d;
    }

    public EmailAddress(String dn, String l, String d) {
        this(new Text(dn), new Text(l), new Text(d));
    }
    
    /**
     * The display name is used if it is not empty. Otherwise postcomment is tried, then precomment
     * if it is non-null. If none of these applies, the empty display name stays and no angle
     * brackets are written.
     */
    public Text getNormalForm() {
        Text display = displayName;
        if (display.isEmpty()) {
            display = postcomment;
            if (display == null || display.isEmpty()) {
                display = precomment == null ? displayName : precomment;
            }
        }
        // The extra 10 bytes cover quotes, space, brackets and '@'. For example, a 5-byte display,
        // 3-byte local part and 11-byte domain give len 29, so the tries use 29, 58, 87 and 116
        // bytes.
        int len = 10 + display.length() + localPart.length() + domain.length();
        RuntimeException except = null;
        // Escaping can more than double a part, so an overflow is caught and retried with a larger
        // buffer. After the fourth failure the last exception is rethrown.
        for (int i = 1; i <= 4; i++) {
            byte[] buf = new byte[i * len];
            try{
                return getNormalForm2(display, buf);
            } catch (ArrayIndexOutOfBoundsException e) {
                except = e;
            }
        }
        throw except;
    }
    
    /**
     * Writes from index 0 and returns a Text over the first i bytes. An overflow propagates so
     * getNormalForm can retry. The output is "Name" <local@domain>, or just local@domain when
     * display is empty.
     */
    public Text getNormalForm2(Text display, byte[] buf) {
        int i = 0;
        byte b;
        if (!display.isEmpty()) {
            i = normalizeQuotedString(display, buf, i);
            buf[i++]= (byte)' ';
            buf[i++]= (byte)'<';
        }
        
        // A dot-atom local part is copied with whitespace removed, so " a . b " becomes "a.b".
        // Anything else is re-quoted.
        if (isDotAtom(localPart)) {
            for (int j = localPart.start; j < localPart.end; j++) {
                b = localPart.buf[j];
                if (!isSpace(b)) buf[i++] = b;
            }
        }
        else { i = normalizeQuotedString(localPart, buf, i); }
        
        // With an empty domain no '@' is written, leaving only the local part.
        if (!domain.isEmpty()) {
            buf[i++] = (byte)'@'; 
            if (isDotAtom(domain)) {
                for (int j = domain.start; j < domain.end; j++) {
                    b = domain.buf[j];
                    if (!isSpace(b)) {
                        // Bytes 65..90 ('A'..'Z') are shifted to 97..122, so "Example.COM" becomes
                        // "example.com". The local part keeps its case.
                        if (65 <= b && b <= 90)
                            b = (byte)(97 + (b - 65));
                        buf[i++] = b;
                    }
                }
            }
            else /* domain literal */ {
                // The parser widened the domain literal to its brackets, so only the bytes between
                // them are copied; the lexer removed the escapes, so any inner bracket is
                // backslash-escaped.
                buf[i++] = '[';
                for (int j = domain.start + 1; j < domain.end - 1; j++) {
                    b = domain.buf[j];
                    switch (b) {
                    case '[':
                    case ']':
                        buf[i++] = '\\'; buf[i++] = b;
                        break;
                    case '\\':
                        // When j+2 equals end, this backslash is the last byte before the closing
                        // bracket. It is doubled so it cannot escape the ']' written after it.
                        // Other backslashes are kept only before a backslash or bracket.
                        if (j+2 == domain.end) {
                            buf[i++] = b; buf[i++] = b;
                        } else if (domain.buf[j+1] == '\\' 
                                   || domain.buf[j+1] == '[' || domain.buf[j+1] == ']')
                            buf[i++] = b;
                        break;
                        default: buf[i++] = b;     
                    }
                }
                buf[i++] = ']';
            }
        }
        
        if (!display.isEmpty())
            buf[i++]= (byte)'>';
        
        return new Text(buf,0,i);
    }
        
    /**
     * Each outer pass skips whitespace, a run of atom bytes and whitespace, then needs a '.' or
     * the end. Any other byte, such as a quote or a second word after a space, gives false. An
     * empty Text counts as a dot-atom.
     */
    private static boolean isDotAtom(Text t) {
        for (int j = t.start; j < t.end; j++) {
            while (j < t.end && isSpace(t.buf[j])) {j++;};
            while (j < t.end && isAtom(t.buf[j])) {j++;};
            while (j < t.end && isSpace(t.buf[j])) {j++;};
            if (j < t.end && t.buf[j] != '.') return false;
        }
        return true;
    }
    
    /** normalizes a quoted string, collapsing runs of spaces and dropping
     *  leading and trailing ones; quotes are escaped, a backslash is kept
     *  only before another backslash or a quote, and a trailing backslash
     *  is doubled.
     *  might run out of room in buf
     */
    private static int normalizeQuotedString(Text qs, byte[] buf, int i ) {
        // The opening quote is written first, so the trailing-space trim stops at it at worst. An
        // all-space string yields "".
        buf[i++] = '"';
        int j = qs.start;
        while (j < qs.end && isSpace(qs.buf[j])) j++;  //skip leading spaces
        while (j < qs.end) {
            byte b = qs.buf[j];
            if (b == '"') { buf[i++] = '\\'; buf[i++] = b; }
            else if (b == '\\') {
                if (j+1 == qs.end) { buf[i++] = b; buf[i++] = b; }
                else if (qs.buf[j+1] == '\\' || qs.buf[j+1] == '"')
                    buf[i++] = b;
            }
            else buf[i++] = b;
            // After one whitespace byte is copied, the rest of its run is skipped, so "a  b"
            // becomes "a b".
            if (isSpace(b)) while (j+1 < qs.end && isSpace(qs.buf[j+1])) j++;
            j++;
        }
        while (isSpace(buf[i-1])) i--;  //remove trailing spaces
        buf[i++] = '"';
        return i;
    }
    
    private static boolean isSpace(byte b) {
        return b == ' ' || b == '\t' || b == '\r' || b == '\n';
    }
    
    private static boolean isAtom(byte b) {
        // Masking maps negative bytes to indexes 128..255. Only table code 0 marks an atom byte,
        // so delimiters and whitespace fail.
        int c = b & 255;
        return EmailAddressLexer.mAtomCodes[c] == 0;
    }
    
    
    /**
     * Does no quoting or escaping, and prints comments only when they are non-null.
     */
    public String toString() {
        String  retVal = "";
        if (precomment != null) {retVal += "(" + precomment + ")";}
        retVal += "\"" + displayName + "\" <" + localPart + "@" + domain + ">";
        if (postcomment != null) {retVal += "(" + postcomment + ")";}
        return retVal;
    }
    
    /**
     * Only the exact same class can compare equal, so an EmailAddress never equals an
     * EmailAddressParser. Comments are ignored.
     */
    public boolean equals(Object obj) {
        if (obj == null || ! obj.getClass().equals(this.getClass())) return false;
        EmailAddress addr = (EmailAddress)obj;
        return displayName.equals(addr.displayName)
            && domain.equals(addr.domain)
            && localPart.equals(addr.localPart);
    }
    
    public int hashCode() {
        return displayName.hashCode()+domain.hashCode()+localPart.hashCode();
    }

    /**
     * Builds new Text objects only for the three parts equals compares. Comments are not carried
     * over.
     */
    public Object clone() {
        Text dn = displayName == null ? null : new Text(displayName);
        Text l = localPart == null ? null : new Text(localPart);
        Text d = domain == null ? null : new Text(domain);
        return new EmailAddress(dn, l, d);
    }
    
    /**
     * Without a domain the result is the bare local part with no '@'.
     */
    public String getAddress() {
        return (domain!=null && domain.length() > 0) ?
            (localPart + "@" + domain) : localPart.toString();
    }    

    /**
     * A null display name is stored as an empty string.
     */
    public AList getAsAList() {
    	AList l = new HashtableAList();
    	l.putString("Display-Name", displayName == null ? "" : displayName.toString());
    	l.putString("Address", getAddress());
    	return l;
    }
}
