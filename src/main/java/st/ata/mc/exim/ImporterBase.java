package st.ata.mc.exim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.Header;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.DiskUtil;

/**
 * The queue between an importer and the inserter. The producer writes each document to
 * getOutputStream() and calls addToQueue(entry), which cuts the bytes written since the last
 * call into one document and queues the entry with its "data" and "size". The consumer drains
 * the entries as an AListIterator and calls done() when it has finished.
 */
public class ImporterBase implements AListIterator {
    private static final Logger LOGGER = Logger.getLogger(ImporterBase.class.getName());

    /** Line end of mail headers and bodies. */
    public static final byte[] CRLF = { '\r', '\n' };

    /** Messages longer than this are cut or skipped. */
    public static int MAX_MSG_SZ = 50000000;

    private final AList mDescriptor;
    private final ISFactoryOutputStream mISF = new ISFactoryOutputStream();
    /** Entries not yet taken by the consumer; also the monitor of the fields below. */
    private final LinkedList mQueue = new LinkedList();
    private boolean mClosed = false;
    private boolean mAborted = false;
    private boolean mDone = false;
    private boolean mAllConsumed = true;
    private volatile boolean mCancelled = false;

    /** descriptor holds the import parameters, e.g. "import-ignore". */
    public ImporterBase(AList descriptor) {
        mDescriptor = descriptor;
    }

    /**
     * Writes "name: value" and CRLF, folded at spaces as doc.Header does. A value with line breaks
     * is written as one RFC 2047 UTF-8 encoded word; else each quoted string and each run of words
     * (a display name, say) with characters outside ASCII is, so that addresses and parameters
     * still parse.
     */
    public static void writeHeader(OutputStream out, String name, String value)
        throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, j; i < value.length(); i = j) {
            // the next quoted string, run of words (up to a special), or other character
            char c = value.charAt(i);
            j = i + 1;
            if (c == '"') {
                while (j < value.length() && value.charAt(j) != '"')
                    j += value.charAt(j) == '\\' ? 2 : 1;
                j = Math.min(j + 1, value.length());
            } else if (SPECIALS.indexOf(c) < 0 && !Character.isWhitespace(c)) {
                for (int k = j; k < value.length() && SPECIALS.indexOf(value.charAt(k)) < 0; k++)
                    if (!Character.isWhitespace(value.charAt(k)))
                        j = k + 1;
            }
            String t = value.substring(i, j);
            if (t.chars().allMatch(ch -> ch <= 126))
                sb.append(t);
            else if (c == '"' && j - i > 1 && t.endsWith("\"")) {
                t = t.substring(1, j - i - 1).replaceAll("\\\\(.)", "$1");
                sb.append('"').append(encodedWord(t)).append('"');
            } else
                sb.append(encodedWord(t));
        }
        value = value.indexOf('\r') < 0 && value.indexOf('\n') < 0 ? sb.toString()
            : encodedWord(value);
        Header.writeHeader(out, name.getBytes(StandardCharsets.ISO_8859_1),
                           value.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Characters that end a run of words in structured headers. */
    private static final String SPECIALS = "\"(),<>@;:=";

    private static String encodedWord(String s) {
        return "=?UTF-8?B?"
            + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    /** The one stream all documents of this importer are written to; closing it does nothing. */
    public OutputStream getOutputStream() throws IOException {
        return mISF;
    }

    /**
     * Ends the current document and queues entry with its "data" (InputStream) and "size" (int).
     * After done() or an abort the document is dropped, as nobody will read it.
     */
    public void addToQueue(AList entry) throws IOException {
        ISFactoryOutputStream.InputStreamAndSize d = mISF.done();
        entry.putInputStream("data", d.in);
        entry.putInt("size", d.size);
        synchronized (mQueue) {
            if (mAborted || mDone) {
                // After done() this is a document the consumer never took.
                mAllConsumed = mAllConsumed && mAborted;
                d.in.close();
                return;
            }
            mQueue.addLast(entry);
            mQueue.notifyAll();
        }
    }

    /**
     * Ends the producer side: the consumer sees the end once the queue is empty. abort (a cancel
     * or a failure) also drops the entries not yet taken. Calling it again does no harm.
     */
    public void close(boolean abort) {
        synchronized (mQueue) {
            mClosed = true;
            if (abort) {
                mAborted = true;
                drop();
            }
            mQueue.notifyAll();
        }
    }

    /**
     * Waits until the consumer has called done(). True when every queued document was taken, so
     * false when the consumer stopped early.
     */
    public boolean waitUntilDone() throws InterruptedException {
        synchronized (mQueue) {
            while (!mDone) {
                mQueue.wait();
            }
            return mAllConsumed;
        }
    }

    /** Marks this import cancelled; the producer checks isCancelled() and stops. */
    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    protected boolean importMessages() {
        return !ignored("messages");
    }

    protected boolean importAccounts() {
        return !ignored("accounts");
    }

    protected boolean importFolders() {
        return !ignored("folders");
    }

    protected boolean importContacts() {
        return !ignored("contacts");
    }

    protected boolean importCalendar() {
        return !ignored("calendar");
    }

    /** True when the descriptor's "import-ignore" (String[]) lists what. */
    private boolean ignored(String what) {
        if (mDescriptor == null || mDescriptor.getType("import-ignore") != 133) {
            return false;
        }
        String[] ignore = mDescriptor.getStringArray("import-ignore");
        for (int i = 0; i < ignore.length; i++) {
            if (what.equals(ignore[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * False, after ppl.failed, when the temporary directory (where large documents are held on
     * their way in) has less free space than totalBytes. Unknown free space passes.
     */
    protected boolean checkSize(int totalBytes, ProtocolProgressListener ppl) {
        long free = DiskUtil.availableDiskSpace(System.getProperty("java.io.tmpdir"));
        LOGGER.info("Import of " + totalBytes + " bytes, " + free + " bytes free");
        if (free >= 0 && free < totalBytes) {
            ppl.failed("Insufficient disk space");
            return false;
        }
        return true;
    }

    /** Waits for the next entry; false once the producer has closed and the queue is empty. */
    public boolean hasNext() {
        synchronized (mQueue) {
            while (mQueue.isEmpty() && !mClosed) {
                try {
                    mQueue.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return !mQueue.isEmpty();
        }
    }

    /** The next entry, waiting for it; NoSuchElementException at the end. */
    public AList nextAList() {
        synchronized (mQueue) {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return (AList) mQueue.removeFirst();
        }
    }

    /** Same as nextAList(). */
    public Object next() {
        return nextAList();
    }

    /** Called by the consumer when it has finished; releases waitUntilDone. */
    public void done() {
        synchronized (mQueue) {
            if (!mDone) {
                mAllConsumed = mAllConsumed && mQueue.isEmpty();
                drop();
                mDone = true;
            }
            mQueue.notifyAll();
        }
    }

    /** Removes the queued entries and closes their data. Holds the mQueue monitor. */
    private void drop() {
        while (!mQueue.isEmpty()) {
            InputStream in = ((AList) mQueue.removeFirst()).getInputStream("data");
            try {
                in.close();
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Dropped document did not close", e);
            }
        }
    }
}
