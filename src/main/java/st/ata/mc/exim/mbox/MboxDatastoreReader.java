/*
 * Presents one mbox file, plain or zipped, as a datastore that holds only messages: no accounts,
 * no SMTP servers, and a single folder. The constructor works out the byte total once and reports
 * it through getItemBytes. getMessageFolders must be called before getItems, because the iterator
 * it builds receives the mFolder array, which stays null until then. The ISFactoryOutputStream
 * made here is handed to that iterator and is closed only by close().
 */
package st.ata.mc.exim.mbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.doc.MboxInputStream;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.MboxMessageIterator;
import st.ata.mc.exim.MessageFolder;
import st.ata.mc.exim.SmtpServer;
import st.ata.util.ClosableIterator;

public class MboxDatastoreReader implements DatastoreReader {
	

    private static final Logger LOGGER =
	Logger.getLogger(MboxDatastoreReader.class.getName());
	
    private final OpNotifier mCoordinator;
    private final ISFactoryOutputStream mISF;
	private final File mMboxFile;
	private final long mTotalBytes;
	/**
	 * Set by getMessageFolders and read by getItems; each call to getMessageFolders replaces it.
	 */
	private MessageFolder [] mFolder;
	
	
    public MboxDatastoreReader(File mboxFile, OpNotifier coordinate) {
       mCoordinator = coordinate;
       mISF = new ISFactoryOutputStream();
       mMboxFile = mboxFile;
       mTotalBytes = getTotalSize(mMboxFile);
       mCoordinator.notifyTrace("mbox/init", "Created mbox datastore reader on "
   					  + mboxFile.getPath());
   }
   
    /**
     * For a name ending in ".zip", the result is the size of the first non-directory entry rather
     * than the archive length. ZipEntry.getSize gives -1 when the size is unknown. If an
     * IOException occurs, the value already set is kept: the file length, or -1 when the file is
     * null.
     */
    private long getTotalSize(File mboxFile) {
    	long fileLength = -1L;
    	if (mboxFile != null) {
    		try {
    			fileLength = mboxFile.length();
    			if (mboxFile.getName().toLowerCase().endsWith(".zip")) {
    				InputStream in = new FileInputStream(mboxFile);
    				try {
    					in = new ZipInputStream(in);
    					ZipEntry ze = null;
    					// The cast holds because in was just replaced by the ZipInputStream;
    					// closing it in the finally also closes the file stream beneath it.
    					while ((ze = ((ZipInputStream) in).getNextEntry()) != null) {
    						if (!ze.isDirectory()) {
    							fileLength = ze.getSize();
    							break;
    						}
    					}
    				} finally {
    					in.close();
    				}
    			}
    		}
    		catch (IOException ex) {
    			// Ignore for the moment
    		}
    	}
    	return fileLength;
    }
   
    public String getDatastoreClient() {
	return  "mbox";
    }

    /**
     * The message count of an mbox file is not known before it is read, so -1 is returned for
     * every combination of flags.
     */
    public int getItemCount(boolean messages, boolean cards, boolean events) {
	// Unknown ...
	return -1;
    }

    /**
     * Only messages have a known size; any call with messages false gives -1, whatever cards and
     * events are.
     */
    public long getItemBytes(boolean messages, boolean cards, boolean events) {
	if (messages) {
		return mTotalBytes;
	}
	return -1;
    }


    /**
     * Closes connection(s), etc. that were opened for this archive.
     */
    public void close() {
	try {
	    mISF.close();
	} catch (IOException ioe) {/*Oh well*/}
    }
	
    public Account[] getAccounts() {
    	return new Account[0];
    }
	
    public SmtpServer[] getSmtpServers() {
    	return new SmtpServer[0];
    }
	
    public MessageFolder[] getMessageFolders() {
    	// Creates a new single-folder array on every call; getItems uses whichever array was
    	// stored last.
    	mFolder = new MessageFolder[] { new MboxMessageFolder() };
    	return mFolder;
    }
   
    public ClosableIterator getItems(boolean messages, boolean cards, boolean events)
    {
       // We do not export cards and events.
	 mCoordinator.notifyTrace("mbox/items","messages:" + messages + " cards:" + 
		cards + " events:" + events);
	 // Cards and events are never exported, so only the messages flag picks between a real
	 // iterator and the empty one.
	 if (messages) {
		 return new MboxMboxMessageIterator(mMboxFile, mFolder, mCoordinator, mISF);	
	 }
	 else
       return ClosableIterator.EMPTY;
    }

	/**
	 * A class to represent a virtual message folder in the database. Since there
	 * is normally one file, we don't split it into virtual folders.
	 */
	public class MboxMessageFolder extends MessageFolder {
		public MboxMessageFolder() {
			super(null, "mbox", null, 0);
		}
	}

	protected class MboxMboxMessageIterator extends MboxMessageIterator {

		public MboxMboxMessageIterator(File file, MessageFolder[] mf,
				OpNotifier coordinator, ISFactoryOutputStream isf) {
			super(file, mf, coordinator, isf, Logger.getLogger(MboxDatastoreReader.class.getName()+".MboxMboxMessageIterator"));
		}

		/**
		 * Returns an empty list for every message, so the base iterator gets no marks to split on.
		 */
		@Override
		protected List getMarks(MboxInputStream mboxInputStream, int ithMessage)
				throws IOException {
			// An MBox file marks its message already, no need to pre-read lines
			return new ArrayList();
		}

	}
}
