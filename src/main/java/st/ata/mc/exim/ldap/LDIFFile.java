package st.ata.mc.exim.ldap;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.X;


/* Open a file to LDIF (see RFC 2849) parse class driver.  Note that
   this is specialized to the task of migrating information to Mobile
   Connect, and thus doesn't deal with a lot of unneeded substance,
   e.g. the full flavor of the spec.
 */
public class LDIFFile {
    LDIFLineReader mLR;
    FileInputStream mIn;

    public LDIFFile(String fileName)
	throws FileNotFoundException,
	       UnsupportedEncodingException
    {
	mIn = new FileInputStream(fileName);
	mLR = new LDIFLineReader(
			  new BufferedReader(
				  new InputStreamReader(
				      new DataInputStream(
					  mIn),
				      "UTF8")));
    }

    /** Closes the underlying file. Safe to call more than once. */
    public void close() throws IOException {
	if (mIn != null) {
	    mIn.close();
	    mIn = null;
	}
    }

    private String skipBlankLines() throws IOException {;
	String line = null;
	// Eat all the empty lines in the file
	while ((line = mLR.readLine()) != null
	       && line.length()==0) {}
	
	return line;
    }

    static java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
    
    /**
     * Returns the next record as a map from lowercased field name to value, or null at end of
     * input. A record ends at a blank or whitespace-only line, or at end of file.
     */
    public AList getNextRecord() throws IOException {
	if (mIn == null) { return null; }
	String line = skipBlankLines();
	if (line==null) { close(); return null; }
	    
	AList record = new HashtableAList();
	Vector members = new Vector();
	// Get the next record ...
	while (line != null && line.trim().length() != 0) {
	    int idx = line.indexOf(':');
	    // Every line in a record must hold a colon. A line without one fails X.check.
	    X.check(idx >= 0);
	    String fn = line.substring(0,idx).toLowerCase();
	    String fv = line.substring(fn.length()+1).trim();
	    // A second colon, as in "dn:: ...", marks a base64 value. It is decoded and read as UTF-8.
	    if (fv.startsWith(":")) {
		// It's base64 encoded so decode it
		fv = fv.substring(1).trim();
		byte [] buf = decoder.decode(fv);
		fv = new String(buf, "UTF8");
	    }

	    // All member fields are kept collectively as the "members"
	    // field.
	    if (fn.equals("member")) {
		members.add(fv);
	    } else {
		record.putObject(fn,fv);
	    }

	    line = mLR.readLine();
	}

	// "member" lines are kept in file order as one string array under "members". A record with no
	// member lines has no "members" key.
	if (members.size()>0) {
	    String [] membersarray = new String[members.size()];
	    for (int i=0; i< membersarray.length; i++) {
		membersarray[i] = (String) members.elementAt(i); 
	    }
	    record.putStringArray("members", membersarray);
	    return record;
	} else {
	    return record;
	}
    }
}
