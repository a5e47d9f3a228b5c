/*
 * Imports contacts from a vCard file on the thread that calls run. run asks importContacts whether
 * to read at all; runImport then parses one card at a time with ContactBuilder, writes each card
 * to the stream from getOutputStream and queues a descriptor for it. run then closes and reports
 * cancellation, failure or completion to the listener. cancel also interrupts the running thread,
 * which run reports as cancellation.
 */
package st.ata.mc.exim.vcf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.error.FileReadException;
import st.ata.mc.exim.Importer;
import st.ata.mc.exim.ImporterBase;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * Reads the vCards of the file named by "file-name" and queues each as a contact document
 * (source "vcf", doctype "contact"). Cards without any field are skipped.
 */
public class VCFImporter extends ImporterBase implements Importer {
    private static final Logger LOGGER = Logger.getLogger(VCFImporter.class.getName());

    private final String mFilename;
    private final ProtocolProgressListener mPPL;
    /**
     * The thread running run, kept so cancel can interrupt it; null before run starts.
     */
    private volatile Thread mThread;

    VCFImporter(AList descriptor, ProtocolProgressListener ppl) {
        super(descriptor);
        mFilename = descriptor.getString("file-name");
        mPPL = ppl;
    }

    public AList[] getParameters() {
        AList l = new HashtableAList();
        l.putString("name", "file-name");
        l.putString("label", "vCard file");
        l.putString("type", "text");
        return new AList[] { l };
    }

    public void run() {
        mThread = Thread.currentThread();
        try {
            if (importContacts()) {
                runImport();
            }
            // Closing comes before the outcome is reported; waitUntilDone returning false means
            // the consumer stopped before taking every queued contact.
            close(isCancelled());
            if (isCancelled()) {
                mPPL.cancelled();
            } else if (!waitUntilDone()) {
                mPPL.failed("Consumer did not consume all contacts");
            } else {
                mPPL.done();
            }
        } catch (InterruptedException e) {
            close(true);
            mPPL.cancelled();
        } catch (IOException e) {
            close(true);
            mPPL.reportFatalError(new FileReadException(0, e, mFilename));
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "vCard importer crashed", t);
            close(true);
            mPPL.reportFatalError(t);
        }
    }

    private void runImport() throws IOException {
        LOGGER.info("Importing vCards from " + mFilename);
        // ISO-8859-1 maps each byte to one char, so any byte sequence can be decoded.
        BufferedReader in = new BufferedReader(new InputStreamReader(
            new FileInputStream(mFilename), StandardCharsets.ISO_8859_1));
        try {
            mPPL.reportMajorStep("Importing vCards", 1, new String[] { "Contacts" },
                                 new int[] { 0 }, new int[] { -1 });
            OutputStream out = getOutputStream();
            int[] vals = new int[1];
            while (!isCancelled()) {
                ContactBuilder cb = new ContactBuilder();
                if (!cb.readVCard(in)) {
                    break;
                }
                // A card without fields is neither written nor counted.
                if (cb.getContact().getFieldNames().length == 0) {
                    continue;
                }
                SaveContactImporter.writeDoc(out, cb.getContact());
                AList l = new HashtableAList();
                l.putString("source", "vcf");
                l.putString("doctype", "contact");
                // The contact is already written to out when its descriptor is queued.
                addToQueue(l);
                vals[0]++;
                mPPL.reportMinorStep(vals);
            }
        } finally {
            // Runs on cancellation or error too, so the file is always closed.
            in.close();
        }
    }

    public void cancel() {
        super.cancel();
        if (mThread != null) {
            mThread.interrupt();
        }
    }
}
