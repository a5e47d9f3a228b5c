/*
 * Creates a StorageProtocol that reports to the given coordinator.
 */
package st.ata.mc.exim;

import st.ata.mc.appl.OpNotifier;

public interface StorageProtocolFactory {
	public StorageProtocol create(OpNotifier coordinator);
}
