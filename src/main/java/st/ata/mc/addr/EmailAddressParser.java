/*
 * Parses a list of addresses one at a time, using itself as the EmailAddress it returns. reset
 * hands the text to the prelexer, which splits it into one piece per address. getNext lexes each
 * piece and calls parseAddress, which fills the inherited fields with slices of the input. Pieces
 * that give no usable address are skipped. Every result is this same object, so callers must read
 * it before the next getNext, as parseAddresses does. Parse errors are turned into
 * AddressParseException.
 */
package st.ata.mc.addr;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.logging.Logger;

import st.ata.mc.error.AddressParseException;
import st.ata.util.AList;
import st.ata.util.Text;

/** Parses email addresses, including group and malformed addresses
 */
public class EmailAddressParser extends EmailAddress {
 
	private static final Logger LOGGER = Logger.getLogger(EmailAddressParser.class.getName());
    /**
     * A shared marker compared by identity: a localPart still identical to it after parsing means
     * no local part was found.
     */
    public static final Text EMPTY_TEXT = new Text("");
    private static final Phrase EMPTY_PHRASE = new Phrase();
    
    /**
     * These counters are never cleared by reset, so they keep growing across inputs;
     * parseAddresses sets strangeNullAddresses back on each call.
     */
    public int groupAddresses, nullAddresses, strangeNullAddresses;
    /**
     * Counts bracketed addresses that end without '>'.
     */
    public int missingEndBrackets;
	
    private EmailAddressPrelexer mPrelex = new EmailAddressPrelexer();
    private EmailAddressLexer mLex = new EmailAddressLexer();
	/**
	 * The current prelexed piece, also read by getCurrentAddressString and zGetAddress.
	 */
	private Text mInput;
	/**
	 * Text of the latest strange piece, used in the exception message.
	 */
	private String mStrangeInput;
    
    public EmailAddressParser()
    { }
    
    public void reset(Text contents) {
        mPrelex.reset(contents);
    }
    
    public EmailAddress getNext() throws ParseException {
        EmailAddress result;
        // Skips empty pieces (parseAddress returned null) and strange ones with no local part,
        // such as "<>" or a lone ">". Each is counted, and the loop runs until an address is found
        // or the input ends.
        do {
            mInput = mPrelex.getNext();
            if (mInput == null)
                return null;
            else {
                mLex.reset(mInput);
                // Primes the lexer so that parseAddress starts with the first token already in
                // type.
                mLex.getNext();
                result = parseAddress();
                if (result == null) {nullAddresses++;}
                else if (result.localPart == EMPTY_TEXT) { strangeNullAddresses++; mStrangeInput = mInput.toString(); result = null;}
            }
        }while (result == null);
        return result;
    }
        
    /** Returns the input used by the most recent call to getNext
     */
    public String getCurrentAddressString() { 
    	//TODO: for this to work as described, mInput should be set on construction and reset on reset().  Implement check.
    	return mInput == null ? null : mInput.toString();
    }

    private EmailAddress parseAddress() throws ParseException {
        // Every field is reset to the shared marker so nothing carries over from the previous
        // address.
        postcomment = domain = localPart = displayName = precomment = EMPTY_TEXT;

        // Only the last of several leading comments is kept as precomment.
        while (mLex.type == mLex.COMMENT) {
            precomment = new Text(mLex.content, false);
            mLex.getNext();
        }
        if (mLex.type == -1) return null;
        else if (mLex.type == '>') return this; // end bracket only
        Phrase maybeDisplayNameOrLocalPart = EMPTY_PHRASE;
        if ( mLex.type!= EmailAddressLexer.LANGLE && mLex.type != EmailAddressLexer.ATSIGN ) {
            maybeDisplayNameOrLocalPart = getPhrase();
            // For a group such as "team: a@b", the name before ':' is dropped and parsing restarts
            // at the first member.
            if (mLex.type == ':') { /* group */ 
                groupAddresses++;
                mLex.getNext(); 
                return parseAddress();
            }
        }
        boolean hasBracket = (mLex.type == EmailAddressLexer.LANGLE);
        if (hasBracket) {
            displayName = maybeDisplayNameOrLocalPart.phrase;
            Text tc = maybeDisplayNameOrLocalPart.trailingComment; 
            // A comment just before '<' is folded into the display name. The name is extended to
            // one byte past the comment's end, which covers its closing ')'.
            if (tc != EMPTY_TEXT) displayName.end = tc.end+1;
            do { mLex.getNext(); } while (mLex.type == EmailAddressLexer.COMMENT); 
            // A source route such as "<@a,@b:joe@c>" is skipped up to its ':'. The prelexer keeps
            // the route's commas inside one piece.
            if (mLex.type == '@') { /* discard route-addr */        	
                int t = mLex.type;
                while (t != ':' && t != '>' && t != -1)
                    t = mLex.getNext(); // scan for ':' etc
                if (mLex.type == ':') mLex.getNext();
            }
            if (mLex.type != EmailAddressLexer.RANGLE) localPart = getPhrase().phrase;
        }
        else {
            localPart = maybeDisplayNameOrLocalPart.phrase;
            // Without brackets, a trailing comment becomes postcomment only if no domain follows,
            // as in "joe (Joe)".
            if (mLex.type != EmailAddressLexer.ATSIGN) 
                postcomment = maybeDisplayNameOrLocalPart.trailingComment;
        }
        if (mLex.type == EmailAddressLexer.ATSIGN) {
            while (mLex.getNext() == EmailAddressLexer.COMMENT); // next token should be atom or domain lit
            if (mLex.type == EmailAddressLexer.DOMAINLIT) {
                // The lexer's content excludes the brackets, so the slice is widened one byte on
                // each side to include them.
                domain = new Text(mLex.content, false); domain.start--; domain.end++;
                while (mLex.getNext() == EmailAddressLexer.COMMENT) postcomment = new Text(mLex.content, false);
            }
            else if (mLex.type == EmailAddressLexer.ATOM) { 
                // Gathers atom ('.' atom)* into one slice from the first atom's start to the last
                // token's end, so "a.b.c" covers a through c. Comments between the parts stay
                // inside the slice, and only a comment after the last part is kept as postcomment.
                int start = mLex.content.start, end;             
                do {
                    end = mLex.content.end;
                    postcomment = EMPTY_TEXT;
                    while (mLex.getNext() == EmailAddressLexer.COMMENT) postcomment = new Text(mLex.content, false);
                    if (mLex.type != '.') break;
                    end = mLex.content.end;
                    postcomment = EMPTY_TEXT;
                    while (mLex.getNext() == EmailAddressLexer.COMMENT) postcomment = new Text(mLex.content, false);
                } while (mLex.type == EmailAddressLexer.ATOM);
                domain = new Text(mLex.content.buf, start, end);
            }
            else
                throw new ParseException("domain expected but not found (" + mLex.type + ")", mLex.content.start);
        }
        if (hasBracket) {
            // Comments after '>' replace any postcomment found earlier, and the last one wins.
            if ( mLex.type == EmailAddressLexer.RANGLE) {
                postcomment = EMPTY_TEXT;
                while (mLex.getNext() == EmailAddressLexer.COMMENT) postcomment = new Text(mLex.content, false);
            }
            else { /* weird special case: no ending bracket */ missingEndBrackets++; }
        }
        // A display name ending in "(E-mail)" has that text cut off its end.
        String outlookMarker = "(E-mail)"; // Outlook appends this marker to display names
        if (displayName.toString().endsWith(outlookMarker)) 
            displayName.end -= outlookMarker.length();
        
        return this;
    }
    
    /**
     * Reads a run of atoms, quoted strings, dots and comments into one slice. The slice runs from
     * the first word to the last non-comment token. Only a comment after the last word is returned
     * as trailingComment. For example, "John Q. (x) Public" gives the whole text as the phrase and
     * no trailing comment. Throws when the run does not begin with a word or dot.
     */
    private Phrase getPhrase() throws ParseException {
        Phrase result;
        
        while (mLex.type == EmailAddressLexer.COMMENT) mLex.getNext(); 
        if (mLex.type == EmailAddressLexer.ATOM || mLex.type == EmailAddressLexer.QUOTEDSTRING || mLex.type == '.') {
            int start = mLex.content.start, end = mLex.content.end;
            Text trailingComment = EMPTY_TEXT;
            while (mLex.type == '.' || mLex.type == EmailAddressLexer.ATOM || mLex.type == EmailAddressLexer.QUOTEDSTRING || mLex.type == EmailAddressLexer.COMMENT) {
                if (mLex.type == EmailAddressLexer.COMMENT) {
                    trailingComment = new Text(mLex.content, false);
                }
                else {
                    trailingComment = EMPTY_TEXT;
                    end = mLex.content.end;
                }
                mLex.getNext();
            }
            result = new Phrase();
            try {
                result.phrase = new Text(mLex.content.buf, start, end);
            } catch (RuntimeException re) {
            	LOGGER.severe("mLex = " + mLex.content + "; mLex.content.start " + mLex.content.start
            			+ "; mLex.content.end " + mLex.content.end + "start = " + start + "; end=" + end);
                throw re;
            }
            result.trailingComment = trailingComment;
            return result;                
        } 
        else {
            throw new ParseException("phrase expected but not found (" + mLex.type + ")", mLex.content.start);
        }
    }
	
	
	
	 /**
	  * Shortcut to take a String of email addresses and parse to array of AList
	  * containing a Display-Name and an address named Address
	 * @throws AddressParseException 
	  */
	public AList[] parseAddresses(String address) throws AddressParseException {
		// A strange address in this input, along with any other address, makes the whole call
		// fail.
		try {
			strangeNullAddresses = 0;
			reset(new Text(address));
			EmailAddress next;
			ArrayList v = new ArrayList();
			while ((next = getNext()) != null){
				v.add(next.getAsAList());
				if((strangeNullAddresses>0)) throw new AddressParseException(mStrangeInput, "Malformed addresses");
				} ;
			// If every piece was empty or strange, no address was found and an empty array is
			// returned.
			if((strangeNullAddresses>0) && !v.isEmpty()) throw new AddressParseException(mStrangeInput, "Malformed addresses");
			return (AList[]) v.toArray(new AList[v.size()]);
		} catch (ParseException e) {
			// Reports the piece being parsed when the error occurred.
			throw new AddressParseException(getCurrentAddressString(),e.getMessage());
			}
		}
	
	public String zGetAddress() {
		return mInput.toString();
	}
	
    /** 
     *  Used only internally.
     */
    private static class Phrase { 
        /**
         * Both fields start as the shared marker, so an identity test against it, as in
         * parseAddress, shows whether a comment was found.
         */
        public Text phrase = EmailAddressParser.EMPTY_TEXT, 
            trailingComment = EmailAddressParser.EMPTY_TEXT;
        public int tcStart = -1;
    }
}
