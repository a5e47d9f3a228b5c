package st.ata.mc.exim;

import st.ata.util.AList;
import st.ata.util.AListIterator;

/**
 * An import or download. run() produces the documents on its own thread; the inserter drains
 * them through the AListIterator side.
 */
public interface Importer extends Runnable, AListIterator {
    /** Produces the documents; ends by reporting done, cancelled or failed to the listener. */
    void run();

    /** Asks the producer to stop as soon as it can. */
    void cancel();

    /** The settings form of this importer, as {name, label, type, default} rows; may be null. */
    AList[] getParameters();
}
