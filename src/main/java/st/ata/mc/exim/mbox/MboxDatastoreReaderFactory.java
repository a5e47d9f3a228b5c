package st.ata.mc.exim.mbox;

import java.io.File;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

/**
 * To create a DatastoreReader instance from a parameter list.
 */
public class MboxDatastoreReaderFactory implements DatastoreReaderFactory {

	/**
	 * Creates an MboxDatastoreReader for the mbox file named in the parameters.
	 *
	 *  @param params parameters containing the "Mbox-Filename" entry.
	 *  @return new DatastoreReader reading the given mbox file.
	 */
    public DatastoreReader create(AList params, OpNotifier coordinate) {
        // "Mbox-Filename" names the file. The reader also checks the name for a ".zip" ending.
        File mboxFile = new File(params.getString("Mbox-Filename"));
        return new MboxDatastoreReader(mboxFile, coordinate);
      }

}
