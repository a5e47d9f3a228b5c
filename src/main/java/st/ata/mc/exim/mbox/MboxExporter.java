package st.ata.mc.exim.mbox;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.MboxWriter;
import st.ata.mc.exim.Exporter;
import st.ata.mc.repository.Repository;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.Text;
import st.ata.util.X;

/** This class handles the exporting of messages from the
 *  Mobile Connect repository, and writing them into a file
 *  on disk.
 */
public class MboxExporter implements Exporter {
	private static final Logger LOGGER = Logger.getLogger(MboxExporter.class
			.getName());

	private final Repository mRepository;

    private final AListIterator mDocs;

    protected final ProtocolProgressListener mPPL;
    /** Whether to cancel */
    private volatile boolean mCancel;

    /** The filename we are writing to */
    protected String mMboxFilename;

    /** Reference back to our account */
    protected AList mAccount;

    private final int mCount; 

    private final int mMessageCount;

    MboxExporter(AList acct, AListIterator docs,
            ProtocolProgressListener l) {
        mRepository = (Repository)acct.getObject("repository");
        X.checkargs(mRepository !=null);
        mAccount = acct;
        mDocs = docs;
        mPPL = l;

        // "count" limits the export only when its type is 3. Otherwise the limit is
        // Integer.MAX_VALUE.
        if (acct.getType("count") == 3) {
            mCount = acct.getInt("count");
        }
        else {
            mCount = Integer.MAX_VALUE;
        }

        int messageCount = acct.getInt("messageCount");
        // The reported total is the smaller of the limit and "messageCount". For example, count 50
        // and messageCount 120 give 50.
        if (mCount < messageCount) {
            mMessageCount = mCount;
        } else {
            mMessageCount = messageCount;
        }
	
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    protected String getMboxFile() {
        return mAccount.getString("Mbox-Filename");
    }

    /**
     * Static and shared by every exporter. Both are always passed as the same text to newDoc;
     * mbox readers such as sa-learn match a From_ line only with a sender and a date in it.
     */
    private static Text sender = new Text("MAILER-DAEMON");
    private static Text date = new Text("Thu Jan  1 00:00:00 1970");
    
    @Override
    public void run() {
        MboxWriter out = null;
		try {
			// Go through iterator, and write to the file 
			if (mDocs.hasNext()) {
				int docCount=0;
				int message=0;
				// A cancel requested before this line is cleared here.
				mCancel = false;

				mMboxFilename = getMboxFile();
				out = new MboxWriter(new BufferedOutputStream(new FileOutputStream(mMboxFilename)));

				// The byte total is not known ahead, so -1 is passed.
				mPPL.reportMajorStep("Exporting "+mMessageCount+" messages", 2, 
						new String[] {"Messages", "Bytes"},
						new int[] { 0, -1 },
						new int[] { mMessageCount, -1 });

				mPPL.reportMinorStep(new int[] { 0, 0 });

				// Writes at most mCount documents. hasNext was already true on entry, so it is
				// checked after each write. message sums what newDoc returns and is reported as
				// the second progress value.
				while (docCount < mCount) {
					AList l = mDocs.nextAList();
					InputStream in = l.getInputStream("data");
					message += out.newDoc(in, sender, date);
					mPPL.reportMinorStep(new int[] {++docCount, message});
					// Cancel is seen only after the current document is fully written. The partial
					// file is kept, and done() reports normal completion.
					if (mCancel) {
						out.close(); out = null;
						done();
						return;
					}
					if (!mDocs.hasNext()) {
						break;
					}
				}

				// out is nulled after closing so the finally block does not close it again.
				out.close(); out = null;
				done();
			} else {
				// nothing to do
				done();
			}
		} catch (IOException ioex) {
			// On failure done() is not called. failed() is reported, and finally still closes the
			// file.
			mPPL.failed(ioex.toString());
			LOGGER.log(Level.SEVERE, "IOException in exporter thread", ioex);
		} catch(RuntimeException re) {
			mPPL.failed(re.toString());
			LOGGER.log(Level.SEVERE, "Smtp exporter thread crashed", re);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioex2) {
					LOGGER.log(Level.SEVERE, "Unable to close mbox file", ioex2);
				}
			}
		}
    }

    @Override
    public void cancel() {
	mCancel=true;
    }
    
	protected void done() {
		mPPL.done();
		cleanup();
    }

    protected void doneAbnormal(Exception e) {
		mPPL.failed(e.toString());
		cleanup();
    }

    protected void doneAbnormal(String message) {
		mPPL.failed(message);
		cleanup();
    }

    /**
     * An empty hook for subclasses. Every end path in this class calls it.
     */
    protected void cleanup() {
    }
}
