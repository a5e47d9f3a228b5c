/*
 * Models a mail folder as a node with an optional directory and mailbox file, builds a tree of
 * such nodes from the file system, and prints them. generate walks a directory depth-first, asks a
 * Factory to make each node, and descends into any node whose directory is set. The toString
 * methods give a one-line form or a form that also prints each parent in turn.
 * makePathRelativeUniversal shares one cached static basename across all calls.
 */
package st.ata.mc.exim.ns;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Vector;

import st.ata.mc.exim.Account;
import st.ata.mc.exim.FilesystemDatastoreReader;
import st.ata.mc.exim.MessageFolder;

public class NetscapeLikeMessageFolder extends MessageFolder {
    //////////////////////////////////////////////////////////////////////
    // shared inner interface
    //////////////////////////////////////////////////////////////////////
    public static interface Factory {
	/**
	 * generate reads the returned folder's directory field: if it is non-null, generate descends
	 * into that directory next.
	 */
	public NetscapeLikeMessageFolder create(NetscapeLikeMessageFolder parent, String fname) ;
    }
    ////////////////////////////////////////////////
    // fields
    ////////////////////////////////////////////////
    public File directory;
    public File mailbox;

    //////////////////////////////////////////////////////////////////////
    // other methods
    //////////////////////////////////////////////////////////////////////
    public NetscapeLikeMessageFolder(MessageFolder parent, String name, Account account, int commontype){
	super(parent, name, account, commontype);
    }  

    
    /**
     * parent.directory must be set. Nodes are appended pre-order, so a parent always comes before
     * its children: for entries "A.sbd" (holding "X") and "B", the result is A.sbd, X, B.
     */
    public static void generate(Factory factory, FilenameFilter filter, Vector accumulator, NetscapeLikeMessageFolder parent) {
	String[] names = parent.directory.list(filter);
	// in some operating systems, File.list()
	// might return a null when it shouldn't.
	if(names == null) {
	    throw new RuntimeException("could not list "+ parent.directory);
	}
	// File.list gives no fixed order, so sorting makes the accumulator order repeatable.
	Arrays.sort(names);
	for (int i = 0; i < names.length; i++) {
	    String fname = names[i];
	    NetscapeLikeMessageFolder result = factory.create(parent, fname);
	    accumulator.add(result);
	    if(result.directory != null) {
		generate(factory, filter, accumulator, result);
	    }
	}
    }

    /**
     * Filled on first use and never re-read, so later changes to the property have no effect.
     */
    private static String testDirectoryBasename = null;

    public static String makePathRelativeUniversal(String path) {
	// Converts separators to '/' and drops everything before the
	// base directory name (property "test.zip.basename", default "exim").
	if (testDirectoryBasename == null) {
	    testDirectoryBasename = System.getProperty("test.zip.basename","exim");
	}
	if (path == null){return null;}
	path = path.replace('\\','/');
	// The first match is used, so "C:\\exim\\data\\Inbox" becomes "exim/data/Inbox". With no
	// match, only the separators change.
	int ipos = path.indexOf(testDirectoryBasename);
	if (ipos >= 0) { path = path.substring(ipos, path.length()); }
	return path;
    }
    
    public String toStringBrief() {
	StringBuffer sb = new StringBuffer(40);
	if (directory != null) {sb.append("folder-dir=");  sb.append("\""+directory.getName()+"\"");  sb.append(" ");}
	if (name      != null) {sb.append("folder-name="); sb.append("\""+name+"\"");                  sb.append(" ");}
	if (mailbox   != null) {sb.append("folder-mbox="); sb.append("\""+makePathRelativeUniversal(mailbox.getAbsolutePath())+"\"");    sb.append(" ");}
	return sb.toString();
    }

    public String toString() {
	return toStringBrief();
    }
    
    public String toStringDetail() {
	return toString("");
    }
    
    public String toString(String indent) {
	StringBuffer sb = new StringBuffer(100);
	sb.append(indent)                      ;
	sb.append("NetscapeLikeMessageFolder:  ")  ;
	sb.append(" directory=")           ;
	sb.append(""+directory);
	sb.append(" mailbox=")             ;
	sb.append(""+mailbox);          
	sb.append(" name=")                ;
	sb.append(name)        ;
	sb.append(" commontype=")          ;
	sb.append(commontype)       ;
	sb.append(" account=")             ;
	if (account == null) {
	    sb.append("null");
	} else {
	    sb.append(account.toStringBrief());
	}
	// The cast needs the parent to be a NetscapeLikeMessageFolder. Each level up adds four dots to
	// the indent.
	NetscapeLikeMessageFolder nsmf = ((NetscapeLikeMessageFolder)parent); if (nsmf == null) {
	    sb.append(" parent=null");
	} else {
	    sb.append(FilesystemDatastoreReader.mLineSep);
	    sb.append(indent+"..");
	    sb.append("parent=");
	    sb.append(nsmf.toString(indent+"...."));
	} 
	return sb.toString();
    }

}
