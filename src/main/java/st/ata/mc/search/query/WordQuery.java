/*
 * Represents a leaf query that holds a single text term under tag 1020 (word), 1021 (quoted) or
 * 1019 (expand). When normalize is set, toString passes the text through Normalizer before
 * printing. It returns an empty string when the term does not survive or, for quoted text, is
 * eliminated. Equality and hashing look only at tag and text, never at normalize or compileCache.
 */
package st.ata.mc.search.query;

import st.ata.mc.term.Normalizer;
import st.ata.util.X;

public class WordQuery extends Query {
    
    public String text;
    public Object compileCache = null;
    public boolean normalize;
    
    public WordQuery copy()
    {
        // Uses the constructor without a flag, so the copy has normalize false and a null
        // compileCache.
        return new WordQuery(mTag,text,
                             mParseLineno, mParseColno, mParseCount);
    }
    
    public WordQuery(int tag, String text, int lineno, int colno, int count) {
        super(tag, lineno, colno, count);
        this.text = text;
        normalize = false;
    }
    
    public WordQuery(int tag, String text, boolean nFlag,
                     int lineno, int colno, int count) {
        super(tag, lineno, colno, count);
        this.text = text;
        normalize = nFlag;
    }
    
    public boolean equals(Object obj) 
    {
        if (obj==null || !obj.getClass().equals(getClass()))
            return(false);
        WordQuery z = (WordQuery)obj;
        return mTag == z.mTag && text.equals(z.text);
    }
    
    public int hashCode() { return text.hashCode(); }
    
    public String toString() {
        String selector;
        if (normalize) {
            // The normalized form is written back into text, so later equals, hashCode and
            // toString calls see it.
            text = Normalizer.getNormalizedTerm(text);
            if (!Normalizer.survived(text))
                return("");
        }
        switch(mTag) {
        case 1020:	    selector = "(word \"";  	    break;
        case 1021:	    
            // Quoted text gets a second pass that normalizes each term on top of the first pass.
            if (normalize) {
                // quoted text is normalized term by term
                text = Normalizer.getMultipleNormalizedTerms(text);
                if (Normalizer.eliminated(text))
                    return("");
            }
            selector = "(quoted \"";    break;
        case 1019:      selector = "(expand \""; break;
        // Any other tag makes printing throw RuntimeException.
        default: throw new RuntimeException();
        }
        if (zDebug)
            selector = selector.toUpperCase();
        StringBuffer b = new StringBuffer();
        b.append(selector);
        b.append(text);
        b.append("\")");
        return b.toString();
    }
    
    public Query subqueryAt(int n)
    {
        // A leaf has no children, so every index is out of range.
        throw new ArrayIndexOutOfBoundsException(n);
    }
    
    public int subqueryLength()
    {
        return 0;
    }
    
    public void zCheck() {
        X.check(mTag==1020 || mTag==1021 || mTag==1019);
        // expand terms may contain only letters, with '*' allowed
        // only as the first or last character.
        for(int i=0; mTag==1019 && i < text.length(); i++) {
            char c = text.charAt(i);
            // For example "*run" and "run*" pass, while "r*n" and "run1" fail.
            X.check(Character.isLetter(c) ||
                    (c=='*' && (i==0 || i==text.length()-1)));
        }
    }
    
}
