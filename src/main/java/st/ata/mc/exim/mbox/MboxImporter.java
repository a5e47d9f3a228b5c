/*
 * Imports messages from an mbox file that may be plain, zipped (first non-directory entry) or
 * gzipped. MboxInputStream splits the stream into messages. Each message's bytes are copied into
 * the stream from getOutputStream, and then addToQueue is called with its source and folder tags.
 * run records its own thread so that cancel can interrupt it. After the import it closes and
 * reports cancelled, failed or done, depending on isCancelled and waitUntilDone.
 */
package st.ata.mc.exim.mbox;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.MboxInputStream;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.Importer;
import st.ata.mc.exim.ImporterBase;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/** This class handles the importing of messages from an mbox file
 *  into a Mobile Connect repository.  */
public class MboxImporter extends ImporterBase implements Importer {

	private static final Logger LOGGER =
	     Logger.getLogger(MboxImporter.class.getName());

	/**
	 *  The thread we're running in, so that we can interrupt it 
	 */
	private volatile Thread mThread;
	
    private final ProtocolProgressListener mPPL;

     /** This is the filename we care about */
    private final String mFilename;
    private final String[] mTags;

    MboxImporter(AList accnt, ProtocolProgressListener l) {
	super(accnt);

	mFilename = accnt.getString("Mbox-Filename");
	// Every imported message gets one tag: "$F_" followed by the Root-Folder value.
	mTags = new String[] { "$F_"+accnt.getString("Root-Folder") };
	mPPL = l;
    }

    @Override
    public AList[] getParameters() {
    	String[][] params = { { "Mbox-Filename", "Mbox filename", "text", null },
    		{ "Root-Folder", "Root folder name", "text", null } , };
    	AList[] p = new HashtableAList[params.length];
    	
    	for (int i = 0; i < p.length; i++) {
    		AList l = new HashtableAList();
    		l.putString("name", params[i][0]);
    		l.putString("label", params[i][1]);
    		l.putString("type", params[i][2]);
    		// A null default is left out, so neither of the two entries has a "default" key.
    		if (params[i][3] != null) {
    			l.putString("default", params[i][3]);
    		}
    		p[i] = l;
    	}
    	return p;
    }

	/** 
	 *  This is the main work function.   It orchestrates the
	 *  running of the import thread.
	 */
    @Override
	public void run() {
		LOGGER.info("Starting Mbox import");

		mThread = Thread.currentThread();
		
		try {
			if (importMessages()) {
				runImportMessages();
			}


			// We will do this close regardless of whether
			// importMessages() returns false or true.
			close(isCancelled());

			if (isCancelled()) {
				mPPL.cancelled();
			} else if (!waitUntilDone()) {
			    mPPL.failed("Internal error");
			} else {
				mPPL.done();
			}
			
		}
	    catch (InterruptedException e) {
	      LOGGER.log(Level.INFO, "Mbox importer thread interrupted", e);
	      mPPL.cancelled();
	      close(true);
	    }
	    catch (IOException ioe) {
	      close(true);
	      mPPL.reportFatalError(new FileWriteException(0, ioe, "MBox importer"));
	    }
	    catch (Throwable e) {
	      LOGGER.log(Level.SEVERE, "Mbox importer thread crashed", e);
	      close(true);
	      mPPL.reportFatalError(e);
	    }

		LOGGER.info("Mbox import completed");
	}

    private void runImportMessages() throws InterruptedException, IOException {
    	// length uses the file size, but for a zip it becomes the entry size, so progress is
    	// measured against uncompressed bytes.
    	InputStream in = new BufferedInputStream(new FileInputStream(mFilename));
    	try {
    	int length = (int) new File(mFilename).length();
    	if (mFilename.toLowerCase().endsWith(".zip")) {
			in = new ZipInputStream(in);
			ZipEntry ze = null;
			while ((ze = ((ZipInputStream) in).getNextEntry()) != null) {
				if (!ze.isDirectory()) {
					length = (int) ze.getSize();
					break;
				}
			}
		} else if (mFilename.toLowerCase().endsWith(".gz")) {
			in = new GZIPInputStream(in);
		}

    	// When checkSize rejects the length, the method returns early and the finally still closes
    	// the stream.
    	if (!checkSize(length, mPPL)) { return; }

    	MboxInputStream mis = new MboxInputStream(in);
		mPPL.reportMajorStep("Importing", 2, 
				new String[]{ "Bytes", "Messages" },
				new int[] { 0, 0 },
				new int[] { length, -1 });
		// vals[0] is the running byte count over all messages and vals[1] the number of messages
		// queued; both are reported as progress.
		int vals[] = new int[2];
    	messages: while (mis.next()) {
			OutputStream out = getOutputStream();
			
			int totalLen = 0;
			byte []buf=new byte[4096];
			for (;;) {
				if (isCancelled()) {
					break messages;
				}
				
				int n = mis.read(buf);
				if (n > 0) {
					vals[0] += n;
					out.write(buf, 0, n);
				}

				// A read shorter than the 4096-byte buffer ends the message. For example, a
				// 10000-byte message is read as 4096, 4096 and 1808 bytes, and the third read
				// queues it. totalLen only gets full reads, so MAX_MSG_SZ is checked against the
				// bytes before the current chunk.
				if (n != buf.length || totalLen > MAX_MSG_SZ) {
					AList l=new HashtableAList();
					l.putString("source", new StringBuffer().append("mbox://").append(mFilename).toString());
					l.putStringArray("tags", mTags);
					l.putStringArray("tags-for-duplicates", ExIm.getFolderTags(mTags));
					l.putInt("isImport", 1);

					addToQueue(l);

					if (totalLen > MAX_MSG_SZ) {
						LOGGER.warning("Possibly Truncated Message "+vals[1]+" for being too big ("+totalLen+" bytes)");
					}
					vals[1] ++;
					mPPL.reportMinorStep(vals);
					break;
				}

				totalLen += n;

				mPPL.reportMinorStep(vals);

			}
		}
    	if (!isCancelled()) {
    		// For a gzip file, length is the compressed size while vals[0] counts decompressed
    		// bytes, so the bar is set to exactly the total at the end.
    		vals[0] = length;
    		mPPL.reportMinorStep(vals);
    	}
    	} finally {
    		in.close();
    	}
    }
    
	@Override
	public void cancel() {
		LOGGER.info("Mbox import canceled");
		super.cancel();
		// Interrupting wakes the import thread from any blocking wait; the InterruptedException
		// handler in run then reports cancelled.
		if (mThread != null) {
			mThread.interrupt();
		}
	}
}
