package st.ata.mc.exim.olex;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

/**
 * Creates the reader of an Outlook Express store.
 */
public class OutlookExpressDatastoreReaderFactory implements DatastoreReaderFactory
{
  /**
   * Makes a reader over the directory named by "olex-directory"; "accounts" (AList[]) gives the
   * accounts and SMTP servers.
   */
  public DatastoreReader create(AList params, OpNotifier coordinator)
  {
    return new OutlookExpressDatastoreReader(params, coordinator);
  }
}
