package st.ata.mc.exim.eu;

import java.io.File;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

/**
 * Creates the reader of a Eudora mail directory.
 */
public class EudoraDatastoreReaderFactory implements DatastoreReaderFactory {

    /**
     * Makes a reader over the Eudora.ini named by "Prefs-Filename" and the mail directory named
     * by "MainFolder-Path", the keys EudoraImporter.getParameters declares.
     */
    public DatastoreReader create(AList params, OpNotifier coordinator) {
        return new EudoraDatastoreReader(new File(params.getString("Prefs-Filename")),
                                         new File(params.getString("MainFolder-Path")),
                                         coordinator);
    }
}
