package st.ata.mc.exim;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.doc.MboxInputStream;
import st.ata.util.ClosableIterator;

/**
 * Iterates over the messages of one mbox file (or of the first entry of a ".zip") as Items of
 * type "message/rfc822" in the given folders. Each message is copied into the shared stream
 * factory; the subclass reads its marks first. Messages over MAX_MSG_SZ bytes are skipped, and
 * problems go to the notifier as minor problems.
 */
public abstract class MboxMessageIterator implements ClosableIterator {
    protected final File mFile;
    /** True when a folder, or a parent of one, is the Sent folder (commontype 3). */
    protected final boolean mIsSentFolder;

    private final MessageFolder[] mFolders;
    private final OpNotifier mNotifier;
    private final ISFactoryOutputStream mISF;
    private final Logger mLogger;
    /** The open file; getMarks may close the streams above it, so close() closes this one. */
    private InputStream mRaw;
    private MboxInputStream mIn;
    private int mCount = 0;
    private Item mNext;
    private boolean mFetched = false;

    protected MboxMessageIterator(File file, MessageFolder[] folders, OpNotifier notifier,
                                  ISFactoryOutputStream isf, Logger logger) {
        mFile = file;
        mFolders = folders;
        mNotifier = notifier;
        mISF = isf;
        mLogger = logger;
        boolean sent = false;
        for (int i = 0; folders != null && i < folders.length; i++) {
            for (MessageFolder f = folders[i]; f != null; f = f.parent) {
                sent |= f.commontype == 3;
            }
        }
        mIsSentFolder = sent;
        try {
            mRaw = new FileInputStream(file);
            if (file.getName().toLowerCase().endsWith(".zip")) {
                ZipInputStream zin = new ZipInputStream(mRaw);
                mRaw = zin;
                ZipEntry ze;
                while ((ze = zin.getNextEntry()) != null && ze.isDirectory()) {
                    // skip directories
                }
            }
            // getMarks may close the stream it reads (Doc.close): keep the buffer open too
            mIn = new MboxInputStream(new FilterInputStream(new BufferedInputStream(mRaw)) {
                public void close() {
                    // the file stays open until close()
                }
            });
        } catch (IOException e) {
            mNotifier.notifyMinorProblem(1, "mbox/open", "Cannot open " + file.getPath(), e);
            close();
        }
    }

    /**
     * The marks (Item.marks words) of the message ithMessage, read from its start. The stream is
     * reset afterwards, so the subclass may read as far as it needs.
     */
    protected abstract List getMarks(MboxInputStream in, int ithMessage) throws IOException;

    /** Reads ahead to the next message that can be taken. */
    public boolean hasNext() {
        if (!mFetched) {
            mNext = readNext();
            mFetched = true;
        }
        return mNext != null;
    }

    /** The next message as an Item; NoSuchElementException at the end. */
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        mFetched = false;
        return mNext;
    }

    /** Closes the file; no further messages are read. */
    public void close() {
        mIn = null;
        if (mRaw != null) {
            try {
                mRaw.close();
            } catch (IOException e) {
                mLogger.fine("Closing " + mFile + ": " + e);
            }
            mRaw = null;
        }
    }

    /** The next message that is not too big, or null at the end of the file. */
    private Item readNext() {
        try {
            while (mIn != null && mIn.next()) {
                int ith = mCount++;
                mIn.mark(BasicDatastoreReader.MAX_MSG_SZ);
                List marks;
                try {
                    marks = getMarks(mIn, ith);
                } catch (IOException e) {
                    mNotifier.notifyMinorProblem(1, "mbox/marks",
                        "Cannot read the marks of message " + ith + " from " + mFile, e);
                    marks = new ArrayList();
                }
                mIn.reset();
                long size = 0;
                byte[] buf = new byte[8192];
                int n;
                while ((n = mIn.read(buf, 0, buf.length)) > 0) {
                    if (size + n <= BasicDatastoreReader.MAX_MSG_SZ) {
                        mISF.write(buf, 0, n);
                    }
                    size += n;
                }
                ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
                if (size > BasicDatastoreReader.MAX_MSG_SZ) {
                    data.in.close();
                    mNotifier.notifyMinorProblem(1, "mbox/messages", "Skipped message " + ith
                        + " from " + mFile + " for being too big (" + size + " bytes)");
                    continue;
                }
                return new Item("message/rfc822", data.in, data.size, mFolders, new String[0],
                                (String[]) marks.toArray(new String[marks.size()]));
            }
        } catch (IOException e) {
            mNotifier.notifyMinorProblem(1, "mbox/messages",
                "Cannot read " + mFile + " after message " + mCount, e);
            try {
                // drop the part of the message already written
                mISF.done().in.close();
            } catch (IOException e2) {
                mLogger.fine("Dropping a partial message: " + e2);
            }
        }
        close();
        return null;
    }
}
