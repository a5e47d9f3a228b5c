/*
 * Runs a query against the repository's indexes and walks the matching documents one at a time,
 * exposing each document's summary through public fields that next() refills. The constructor
 * compiles the query into a posting stream and reads its first docid ahead. Each next() call takes
 * that docid, advances the stream, loads the summary and, for RFC 822 messages, decodes the
 * sender, status, priority, attachment and account tags into fields and a flag bit set. Callers
 * loop while next() returns true and read the fields between calls. The nested Analyzer is a
 * thread base for plugins built on this loop.
 */
package st.ata.mc.plugin.headers;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.error.AddressParseException;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.plugin.PluginOutputStream;
import st.ata.mc.repository.Repository;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.util.AList;

/**
 * Outputs a "header stream" for the results of a query.
 */

public class HeaderStream {

    private EmailAddressParser mParser = new EmailAddressParser();
    private Repository mRep;
    private PostingStream mPS;
    /**
     * Docid the posting stream yielded most recently, held one step ahead of docid; Long.MIN_VALUE
     * marks the end of the results.
     */
    private long mNextDocid;

    public long      docid;
    public AList     alist;
    public boolean   message;
    public String    subject; 
    public String    senderDisplayName; 
    public String    senderAddress; 
    public String    account; 
    public String    status;
    public String    category;
    public Date      date;         
    public int       size;        
    /**
     * Bit set of the FL_ constants below; for example, a read message with an attachment has 0x01
     * | 0x02 = 0x03.
     */
    public int       flags;       

    /** Flag: Attachments? */
    public static final int FL_HAS_ATTACHMENT      = 0x01;
    /** Flag: Read? */
    public static final int FL_READ                = 0x02;
    /** Flag: High priority */
    public static final int FL_PRI_HIGH            = 0x04;
    /** Flag: Low priority */
    public static final int FL_PRI_LOW             = 0x08;

    /**
     * The query text goes through a case-folding token listener and is compiled against the
     * repository's indexes. The first docid is fetched here so that next() can hand it out before
     * advancing.
     */
    public HeaderStream(Repository rep, String q)
        throws InterruptedException {
        mRep = rep;
        IndexIterator ii     = rep.getIndexes();
        ParsedQuery pq       = new ParsedQuery(q, new CaseFolderTokenListener(null));
        mPS                  = pq.compile(ii);
        mNextDocid           = mPS.get();
    }

    public boolean next()
        throws InterruptedException {
        if(Thread.interrupted()) throw new InterruptedException();
        // Most per-document fields are cleared first, so tag-derived values such as account,
        // status or flags from the previous document do not carry over to this one.
        alist            = null;
        message          = false;
        account          = null;
        senderAddress    = null;    
        senderDisplayName= null;
        subject          = null;  
        category         = null;  
        status           = null; 
        size             = 0;   
        flags            = 0;  
        docid            = mNextDocid;
        mNextDocid       = mPS.next();
        // The look-ahead docid is tested, not the newly fetched one, so the last real document is
        // still returned before the end is reported; at the end the stream is closed here.
        if(docid == Long.MIN_VALUE) {
            mPS.close();
            return false;
        }
        alist            = mRep.getSummary(docid);
        String dt        = alist.getString("Doctype");
        // Only documents whose Doctype is message/rfc822 get the header fields; other documents
        // still return true, with message false.
        message          = dt.equals("message/rfc822");
        if(message) {
            subject          = alist.getString("Subject");
            String sender    = alist.getString("Sender");
            AList parts[];
            try {
                parts = mParser.parseAddresses(sender);
                if (parts.length == 0) throw new AddressParseException(sender, "No address");
            }
            catch(AddressParseException e) {
                LOGGER.log(Level.SEVERE, "Bad address", e);
                // An unparseable Sender, or one with no address, is logged and the document is
                // reported as a non-message, so callers that test message skip it.
                message = false;
                return true;
            }
            // When the Sender header lists several addresses, the first parsed one is used.
            senderDisplayName= parts[0].getString("Display-Name"); 
            senderAddress    = parts[0].getString("Address");
            date             = alist.getDate("Date");
            size             = alist.getInt("Size");
            String[] tags    = mRep.getTagStrings(alist.getIntArray("Tags"));
            // A message counts as read unless a tag starts with $status_. Such a tag clears
            // FL_READ, and its text after the 8-character prefix becomes the status, so
            // $status_unread gives unread.
            status           = "read";
            flags            |= FL_READ;
            for(int k=0; k<tags.length; k++) {
                if(tags[k].startsWith("$status_")) {
                    flags    &= ~FL_READ;
                    status   = tags[k].substring(8); 
                }
                // $priority_low sets FL_PRI_LOW; any other tag starting with $priority, such as
                // $priority_high, sets FL_PRI_HIGH.
                if(tags[k].startsWith("$priority")) {
                    if(tags[k].startsWith("$priority_low")) flags |= FL_PRI_LOW;                 
                    else flags |= FL_PRI_HIGH;                 
                }
                else if(tags[k].equals("has-attachment")) {
                    flags    |= FL_HAS_ATTACHMENT;   
                } else if(tags[k].startsWith("$P_")) {
                    // The text after the 3-character $P_ prefix names the account, so $P_work
                    // gives work; if there are several such tags, the last one wins.
                    account  = tags[k].substring(3);
                }
            }
        }
        return true;
    }
    
    /**
     * Closes the posting stream for callers that stop before next() returns false.
     */
    public void close()
    {
        mPS.close();
    }
    
    private static final Logger LOGGER = Logger.getLogger(HeaderStream.class.getName());
	
	/**
	 * Thread base for result-streaming plugins: run calls the subclass's doIt and logs any failure
	 * except InterruptedException, so an interrupted run ends quietly.
	 */
	public static abstract class Analyzer extends Thread {
		
		protected PluginOutputStream mOS;
		protected Repository mRep;
		protected String mQuery;
		
		public Analyzer(PluginOutputStream os, Repository myRep, String query) {
			mOS = os;
			mRep = myRep;
			mQuery = query;
		}
		
		public void run() {
			try {
			    doIt();
			} catch(Throwable e) {
				if( !(e instanceof InterruptedException) )
					LOGGER.log(Level.SEVERE, "Unable to run header plugin", e);
			}
		}
		
		public abstract void doIt() throws IOException, InterruptedException;
	}
}
