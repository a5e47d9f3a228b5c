/*
 * Reads a plain-text address book line by line and builds a map from each alias to a Record. The
 * constructor opens the file, and parse() passes every line to parseLine(). An "alias" line
 * creates a Record. A "note" line finds the Record of the named alias and passes the rest of the
 * line to fillRecord(). That method splits the text on angle brackets and hands each "name:value"
 * piece to setValue(), which stores the value by reflection in the Record's public field of that
 * name.
 */
package st.ata.mc.exim.eu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class parses an address book in Eudora's native text format.
 */
public class EudoraAddressParser {
    private final BufferedReader mReader;
    /**
     * Keyed by alias, so a later alias line with the same alias replaces the earlier Record.
     */
    private final Map mRecords;

    private static final String ALIAS="alias";
    private static final String NOTE="note";

    public EudoraAddressParser(String file) throws FileNotFoundException {
	this(new File(file));
    }

    public EudoraAddressParser(File file) throws FileNotFoundException {
	mReader=new BufferedReader(new FileReader(file));
	mRecords=new HashMap();
    }

    private static void setValue(Record rec, String val) {
	int idx=val.indexOf(":");
	if (idx!=-1) {
	    String fieldname=val.substring(0, idx).trim();
	    String value=val.substring(idx+1).trim();
	    try {
		// The Record class is looked up once and then reused from the static recordClass field.
		Class c=recordClass==null?recordClass=loadClass("st.ata.mc.exim.eu.EudoraAddressParser$Record"):recordClass;
		// getField finds only public fields, and the name must match exactly, including case. Any
		// failure, such as an unknown name or the String[] aliasList field, only prints a message.
		Field f=(c.getField(fieldname));
		f.set(rec, value);
	    }
	    catch (Exception e) {
		System.out.println("Unable to set field name "+fieldname);
	    }
	}
    }

    private static void fillRecord(Record rec, String val) {
	Reader r=new StringReader(val);

	int read;
	StringBuffer buf=new StringBuffer();
	boolean begin=false;
	try {
	    while ((read=r.read())!=-1) {
		switch (read) {
		// Character code 3 becomes a line break, which tokenize() later splits on.
		case 3: buf.append('\n'); break;
		case '<': begin=true; break;
		// A '<' does not clear the buffer, so text before it joins the next pair. For
		// "<first:Ann><last:Lee>hi" this sets first and last and leaves "hi".
		case '>': setValue(rec, buf.toString());
		    buf.setLength(0);
		    begin=false;
		    break;
		default:
		    buf.append((char)read);
		}
	    }
	    // Whatever follows the last '>' becomes the note, replacing any note set from a pair.
	    rec.note=buf.toString();
	}
	catch (IOException e) { }
    }

    private void parseLine(String str) {
	if (str.startsWith(ALIAS)) {
	    StringTokenizer tokenizer=new StringTokenizer(str);
	    tokenizer.nextToken();
	    // An alias line with no alias after the keyword is dropped.
	    if (!tokenizer.hasMoreTokens()) return;
	    Record rec=new Record();
	    rec.alias=tokenizer.nextToken();
	    Vector aliases=new Vector();
	    while (tokenizer.hasMoreTokens()) {
		aliases.add(tokenizer.nextToken());
		// The array is rebuilt after each token, so it ends up holding every token after the
		// alias. It stays null when there are none.
		rec.aliasList=(String[])aliases.toArray(new String[aliases.size()]);
	    }
	    mRecords.put(rec.alias, rec);
	}
	else if (str.startsWith(NOTE)) {
	    StringBuffer buf=new StringBuffer();

	    str=str.substring(NOTE.length()).trim();
	    char c;
	    for (int i=0; i<str.length(); i++) {
		c=str.charAt(i);
		if (Character.isWhitespace(c)) break;
		buf.append(c);
	    }
	    // For "note ann <first:Ann>" the alias is "ann" and the remaining body is "<first:Ann>".
	    String alias=buf.toString().trim();
	    str=str.substring(alias.length()).trim();
	    Record rec=(Record)mRecords.get(alias);
	    fillRecord(rec, str);
	}
    }

    public Map parse() throws IOException {
	String s;
	try {
	    while ((s=mReader.readLine())!=null) parseLine(s);
	}
	finally {
	    // The reader is closed even on error, so a parser reads its file only once.
	    mReader.close();
	}
	return mRecords;
    }

    public static String[] tokenize(String s) {
	if (s==null) return null;
	ArrayList l=new ArrayList();
	// StringTokenizer skips empty segments, so consecutive line breaks produce no empty strings.
	StringTokenizer tokenizer=new StringTokenizer(s, "\n");
	while (tokenizer.hasMoreTokens()) l.add(tokenizer.nextToken());
	return (String[])l.toArray(new String[l.size()]);
    }

    public static void main(String[] args) throws Exception {
	EudoraAddressParser parser=new EudoraAddressParser("Outlook Express.txt");
	parser.parse();
    }

    static Class recordClass;

    static Class loadClass(String className) {
	try { return Class.forName(className); }
	catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }

    static class Record {
	public String first;
	public String last;
	public String name;
	public String alias;
	public String[] aliasList;
	public String web2;
	public String mobile2;
	public String fax2;
	public String phone2;
	public String zip2;
	public String country2;
	public String state2;
	public String city2;
	public String address2;
	public String web;
	public String mobile;
	public String fax;
	public String phone;
	public String zip;
	public String country;
	public String state;
	public String city;
	public String address;
	public String otheremail;
	public String otherphone;
	public String otherweb;
	public String primary;
	public String company;
	public String note;
	public String title;

	public String toString() {
	    StringBuffer buf=new StringBuffer();
	    buf.append("[first="+first+"]\n");
	    buf.append("[last="+last+"]\n");
	    buf.append("[name="+name+"]\n");
	    buf.append("[alias="+alias+"]\n");
	    buf.append("[web2="+web2+"]\n");
	    buf.append("[mobile2="+mobile2+"]\n");
	    buf.append("[fax2="+fax2+"]\n");
	    buf.append("[phone2="+phone2+"]\n");
	    buf.append("[zip2="+zip2+"]\n");
	    buf.append("[country2="+country2+"]\n");
	    buf.append("[state2="+state2+"]\n");
	    buf.append("[city2="+city2+"]\n");
	    buf.append("[address2="+address2+"]\n");
	    buf.append("[web="+web+"]\n");
	    buf.append("[mobile="+mobile+"]\n");
	    buf.append("[fax="+fax+"]\n");
	    buf.append("[phone="+phone+"]\n");
	    buf.append("[zip="+zip+"]\n");
	    buf.append("[country="+country+"]\n");
	    buf.append("[state="+state+"]\n");
	    buf.append("[city="+city+"]\n");
	    buf.append("[address="+address+"]\n");
	    buf.append("[aliasList=");
	    if (aliasList!=null) {
		for (int i=0; i<aliasList.length; i++) buf.append(aliasList[i]+",");
	    }
	    else buf.append("<null>");
	    buf.append("\n");
	    buf.append("[otheremail="+otheremail+"]\n");
	    buf.append("[otherphone="+otherphone+"]\n");
	    buf.append("[otherweb="+otherweb+"]\n");
	    buf.append("[primary="+primary+"]\n");
	    buf.append("[note="+note+"]\n");
	    buf.append("[company="+company+"]\n");
	    return buf.toString();
	}
    }
}
