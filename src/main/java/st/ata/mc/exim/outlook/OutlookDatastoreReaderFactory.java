/*
 * Creates an OutlookDatastoreReader for the given parameters and coordinator, giving each new
 * reader its own new MapiImplWrapper.
 */
package st.ata.mc.exim.outlook;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

public class OutlookDatastoreReaderFactory implements DatastoreReaderFactory {

	public DatastoreReader create(final AList params,
			final OpNotifier coordinator) {
		return new OutlookDatastoreReader(params, new MapiImplWrapper(), coordinator);
	}

}
