package st.ata.mc.exim;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.imap.ImapStorageProtocolFactory;
import st.ata.mc.exim.pop3.Pop3StorageProtocolFactory;
import st.ata.util.X;

/**
 * 
 * A registry of storage protocol factories, keyed by a name such as "pop3"
 * or "imap". Once a factory is registered with <code>addProtocol</code>, a
 * protocol instance can be created by name with <code>create</code>.
 *  
 */
public class StorageProtocolManager {
  private static final Map mProtocols = Collections.synchronizedMap(new HashMap());

  static {
    addProtocol("pop3", new Pop3StorageProtocolFactory());
    addProtocol("imap", new ImapStorageProtocolFactory());
  }

  /**
   * 
   * Takes a pair of name, storage protocol factory and adds it to the
   * collection of supported protocols.
   *  
   */
  public static void addProtocol(String name, StorageProtocolFactory protocol) {
    mProtocols.put(name, protocol);
  }

  /**
   * 
   * Not implemented.
   *  
   */
  public static String[] getNames() {
    X.noimpl();
    return new String[0];
  }

  /**
   * 
   * @param name
   * @return a boolean value whether or not the parameter is one of the
   *         supported types.
   *  
   */
  public static boolean exists(String name) {
    return mProtocols.get(name) != null;
  }

  /**
   * 
   * @param name of the protocol requested.
   * @param coordinator the entity driving the process
   * @return a protocol created by the factory registered under the name. If
   *         no factory is registered, throws <B>NoSuchElementException</B>.
   *  
   */
  public static StorageProtocol create(String name, OpNotifier coordinator) {
    StorageProtocolFactory spFactory = (StorageProtocolFactory) mProtocols.get(name);
    if (spFactory == null) {
      throw new NoSuchElementException(name);
    }

    return spFactory.create(coordinator);
  }

}
