package st.ata.mc.exim;

import st.ata.mc.appl.OpNotifier;
import st.ata.util.AList;

/**
 * Makes the DatastoreReader of one mail client from the import parameters.
 */
public interface DatastoreReaderFactory {
    /** Opens a reader on the datastore the parameters name; problems go to the notifier. */
    DatastoreReader create(AList params, OpNotifier notifier)
        throws DatastoreReader.FatalReaderException;
}
