/*
 * Creates a new Pop3StorageProtocol bound to the given coordinator on every call.
 */
package st.ata.mc.exim.pop3;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.StorageProtocol;
import st.ata.mc.exim.StorageProtocolFactory;

public class Pop3StorageProtocolFactory implements StorageProtocolFactory {

	public StorageProtocol create(final OpNotifier coordinator) {
		return new Pop3StorageProtocol(coordinator);
	}

}
