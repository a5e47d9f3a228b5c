package st.ata.mc.exim;

import st.ata.mc.appl.CancelListener;

/**
 * An export or upload of documents, run on its own thread.
 */
public interface Exporter extends Runnable, CancelListener {
    /** Sends the documents; ends by reporting done, cancelled or failed to the listener. */
    void run();

    /** Asks the exporter to stop as soon as it can. */
    void cancel();
}
