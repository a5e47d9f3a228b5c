package st.ata.mc.exim.eu;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Hashtable;

import st.ata.mc.exim.Account;
import st.ata.mc.exim.PrefsParser;
import st.ata.mc.exim.SmtpServer;

class EudoraPrefsParser extends PrefsParser {

    ArrayList mAccounts;
    String mLastPersona=null;

    private final static int IMAP_PORT = 143;
    private final static int POP3_PORT = 110;


    public EudoraPrefsParser(File f) {
	super(f);
    }

    /**
     * Only [Persona-<name>] and [Settings...] sections are read, and lines in any other section
     * are skipped until the next section header. Keys get the persona prefix, so
     * "PopServer=host:995" under [Persona-work] is stored as "work.PopServer", and [Settings] uses
     * "Default". Lines before any section get the prefix "null.".
     */
    public Hashtable parse(Reader in) throws IOException {
	mAccounts=new ArrayList();

	BufferedReader br=new BufferedReader(in);
	// our actual prefs maps "<Persona/nick/Default>.<setting>" -> value.
	Hashtable prefHash=new Hashtable();

	boolean ignore=false;

	String s;
	while((s=br.readLine())!=null) {
	    s=s.trim();
	    // if this is a section start, then the we can start reading tags from this section.
	    if (s.startsWith("[") && s.endsWith("]")) {
		ignore=false;
		if (s.startsWith("[Persona-")) {
		    ignore=false;
		    mLastPersona=s.substring("[Persona-".length(), s.length()-1);
		}
		else if (s.startsWith("[Settings")) {
		    // default account.
		    ignore=false;
		    mLastPersona="Default";
		}
		else {
		    ignore=true;
		    continue;
		}
		// Every accepted section header adds a name, so a repeated section is listed twice.
		mAccounts.add(mLastPersona);

	    }

	    if (ignore) continue;

	    int sep=s.indexOf("=");
	    if (sep==-1) continue;

	    // now we have name,value pair - where name has to be prepended with the
	    // persona id.
	    String key=mLastPersona+"."+s.substring(0, sep).trim();
	    String value=s.substring(sep+1).trim();
	    prefHash.put(key, value);
	}
	return prefHash;
    }

    public String[] getAccounts() {
	return (String[])mAccounts.toArray(new String[0]);
    }

    public String getRootDirectory(String account) {
	return null;
    }

    /**
     * With no "newversion" property, or one equal to "true" ignoring case, the new reader runs.
     * Any other value selects the old one.
     */
    public Account getAccountInfo(String account) {

	//
	// The "newversion" system property selects the old or the new reader.
	//
	boolean useNewCode=true;
	if (System.getProperty("newversion")!=null) {
	    useNewCode=Boolean.getBoolean("newversion");
	}


	if (useNewCode) {
	    return getNewAccountInfo(account);
	}
	else {
	    return getOldAccountInfo(account);
	}
    }

    /**
     * An optional ":port" suffix on PopServer overrides port 110. Returns null when UsesPOP is
     * present and not "1".
     */
    public Account getOldAccountInfo(String account) {
	// some extra info (like hostname, port, etc.)
	String server=(String)mTable.get(account+".PopServer");
	Account a=new Account();
	a.hostname=server;
	int sep=server!=null?server.indexOf(":"):-1;
	if (sep!=-1) {
	    a.hostname=server.substring(0, sep);
	    a.port=Integer.parseInt(server.substring(sep+1));
	}
	else a.port=POP3_PORT;

	a.name=account;
	String usesPop=(String)mTable.get(account+".UsesPOP");
	// only POP3 is supported here.
	if (usesPop!=null && !usesPop.equals("1")) return null;
	a.type="pop3";


	// pop box on server
	a.username=(String)mTable.get(account+".LoginName");
	a.directory=null;
	String los=(String)mTable.get(account+".LeaveMailOnServer");
	if (los!=null) a.leaveOnServer=los.equals("1");

	// user specifics
	a.displayName=(String)mTable.get(account+".RealName");
	a.replyTo=(String)mTable.get(account+".ReturnAddress");

	try {
	    String cs=(String)mTable.get(account+".CheckForMailEvery");
	    // Ten is used when CheckForMailEvery is missing or not a number.
	    a.checkInterval=cs!=null?Integer.parseInt(cs):10;
	}
	catch (NumberFormatException e) {
	    // fall back to the default interval
	    a.checkInterval=10;
	}

	return a;
    }


    public Account getNewAccountInfo(String account) {
	// some extra info (like hostname, port, etc.)

	boolean isPopAccount = true;
	String usesPop=(String)mTable.get(account+".UsesPOP");
	String usesIMAP = (String) mTable.get(account+".UsesIMAP");

	// With neither flag set, the account is treated as POP.
	if (usesPop==null && usesIMAP==null) {
	    // assume this is pop
	    usesPop = "1";
	    usesIMAP = "0";
	}
	if (usesPop==null) usesPop = "0";
	if (usesIMAP==null) usesIMAP = "0";

	Account a=new Account();
	// When both flags are present, exactly one must be "1" and the other "0"; otherwise null is
	// returned.
	if (usesPop.equals("1") && usesIMAP.equals("0")) {
	    a.type = "pop3";
	} else if (usesPop.equals("0") && usesIMAP.equals("1")) {
	    isPopAccount = false;
	    a.type = "imap";
	} else {
	    // unknown mail type
	    return null;
	}



	String server=(String)mTable.get(account+".PopServer");
	a.hostname=server;
	// The host comes from PopServer for IMAP accounts too. Without a ":port" suffix, the default
	// port follows the account type.
	int sep=server!=null?server.indexOf(":"):-1;
	if (sep!=-1) {
	    a.hostname=server.substring(0, sep);
	    a.port=Integer.parseInt(server.substring(sep+1));
	} else {
	    if (isPopAccount) {
		a.port=POP3_PORT;
	    } else {
		a.port=IMAP_PORT;
	    }
	}



	// pop box on server
	a.username=(String)mTable.get(account+".LoginName");
	a.directory=null;
	String los=(String)mTable.get(account+".LeaveMailOnServer");
	if (los!=null) a.leaveOnServer=los.equals("1");

	// user specifics
	a.displayName=(String)mTable.get(account+".RealName");
	a.replyTo=(String)mTable.get(account+".ReturnAddress");
	// The account name is the return address, not the persona name.
	a.name=a.replyTo;

	try {
	    String cs=(String)mTable.get(account+".CheckForMailEvery");
	    a.checkInterval=cs!=null?Integer.parseInt(cs):10;
	}
	catch (NumberFormatException e) {
	    // fall back to the default interval
	    a.checkInterval=10;
	}

	return a;
    }

    public String[] getSmtpServers() {
	return (String[])mAccounts.toArray(new String[0]);
    }

    public SmtpServer getSmtpServerInfo(String account) {
	SmtpServer s=new SmtpServer();
	s.name=(String)mTable.get(account+".SMTPServer");
	s.isDefault=account.equals("Default");
	// SMTP always uses port 25, and only the "Default" section is the default server.
	s.port=25;
	return s;
    }

}
