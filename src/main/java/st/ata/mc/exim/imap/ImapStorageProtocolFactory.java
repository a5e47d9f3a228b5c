/*
 * Each call to create builds a new ImapStorageProtocol and passes it the given OpNotifier.
 */
package st.ata.mc.exim.imap;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.StorageProtocol;
import st.ata.mc.exim.StorageProtocolFactory;

public class ImapStorageProtocolFactory implements StorageProtocolFactory {

   public StorageProtocol create(OpNotifier operationCoordinator) {
      return new ImapStorageProtocol(operationCoordinator);
   }

}
