package st.ata.mc.exim.ldap;

import java.io.BufferedReader;
import java.io.IOException;

/** This class supports the ability to "un-wrap" long lines that in
 *  an LDIF file have been wrapped with a single space indent.
 */
class LDIFLineReader {
    BufferedReader mB;
    String mNext;


    public LDIFLineReader(BufferedReader b) {
	mB = b;
    }

    /**
     * Returns one logical line, or null at end of input. Lines that start with a space are
     * appended to the line before, minus that space. Lines starting with '#' are dropped, and an
     * empty line comes back as "". A line read one step too far is held in mNext for the next
     * call.
     */
    public String readLine() throws IOException {
	String line = null;
	String ret = null;

	for (;;) {
	    line = mNext == null
		? mB.readLine()
		: mNext;
	    mNext = null;
	    if (line == null) {
		return ret;
	    }

	    if (line.length() == 0) {
		if (ret == null) {
		    ret = line;
		} else {
		    mNext = line;
		}
	    }
	    else {
		char c=line.charAt(0);
		switch(c) {
		    case '#':
		    // This is a comment
		    break;
		    
		 case ' ':
		    // Continuation of the previous line
		    if (ret == null) {
			// A continuation without a preceding line
			// means the file is malformed.
			return null;
		    }
		    else {
			ret=new StringBuffer().append(ret).append(line.substring(1)).toString();
		    }
		    break;
		    
		 
		default:
		    if (ret==null) {
			ret = line;
		    }
		    else {
			mNext = line;
		    }
		}
	    }
	    if (mNext != null) {
		return ret;
	    }
	    
	}
    }
}
