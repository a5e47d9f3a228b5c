package st.ata.mc.exim.ldap;

import java.io.IOException;
import java.io.PrintWriter;

import st.ata.util.AList;


/** Open a file to LDIF (see RFC 2849) writer driver.  Note that
 *  this is specialized to the task of migrating information from
 *  Mobile Connect, and thus doesn't deal with various ambiguous
 *  parsing rules, such as when a file can have several objectclass
 *  lines.
 */
public class LDIFWriter {

    PrintWriter mPw;

    /** Maximum length of an output line */
    public static final int LINE_LEN = 77;

    /** This is this character we use to determine the binary encoding
     */
    public static final String SEP = ":";

    public LDIFWriter(PrintWriter pw) {
	mPw = pw;
    }

    static java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
    
    /**
     * Writes "fn: fv", or "fn::value" when fv starts with ':' to mark base64. The first physical
     * line holds up to 77 chars, and each later one is a space plus up to 76. So a 200-char line
     * is written as 77, 1+76 and 1+47.
     */
    private void writeLine(String fn, String fv) {
	String line = new StringBuffer().append(fn).append(": ").append(fv).toString();

	if (fv.startsWith(":")) {
	    line = new StringBuffer().append(fn).append(":").append(fv).toString();
	}
	
	boolean wrap=false;

	int more = line.length();
	int maxchars = LINE_LEN;
	while (more >0) {
	    int temp = Math.min(maxchars,more);
	    String str = line.substring(line.length() - more, line.length() - more + temp);
	    if (more != line.length())  {
		mPw.print(new StringBuffer().append(" ").append(str).toString());
	    }
	    else {
		maxchars--;
		mPw.print(str);
	    }
	    more -= temp;
	    mPw.print('\n');
	}
    }

    // Filter and rename a few fields
    public void writeNextRecord(AList record) throws IOException {
	// A record with an empty dn is skipped entirely. Otherwise dn is always written first.
	String dn = record.getString("dn");
	if (dn.equals("")) {
	    return;
	}
	writeLine("dn", dn);

	String [] keys = record.getKeyArray();

	for (int i=0; i<keys.length; i++) {
	    if (keys[i].equals("dn")) {
		continue;
	    }

	    // This is the only multivalued field that we will get so we can have it have specialized naming
	    else if (keys[i].equals("members")) {
		String [] members = record.getStringArray("members");
		for (int j=0; j<members.length;j++) {
		    writeLine("member", members[j]);
		}
	    }
	    else {
		String fv = record.getString(keys[i]);
		// getBytes gives signed bytes, so non-ASCII bytes are negative and caught by the < 32
		// test. Such values, and control characters other than tab, are written as "fn:: base64".
		if (fv.startsWith(":") || needBase64Encoding(fv.getBytes())) {
		    fv = new StringBuffer().append(": ").append(encoder.encodeToString(fv.getBytes())).toString();
		}
		writeLine(keys[i],fv);
	    }
	}
	// Every record ends with "objectclass: top", then a blank line that separates records.
	writeLine("objectclass","top");

	mPw.print('\n');
    }

    public void close() {
	mPw.flush();
	mPw.close();
    }

    private boolean needBase64Encoding(byte [] fv) {
	for (int i=0; i<fv.length; i++) {
	    if ((fv[i] < 32 || fv[i] > 127) && fv[i] != '\t') {
		return true;
	    }
	}
	return false;
    }
    
}
