/*
 * Plugs the Exchange importer into the import/export framework: loading the class registers one
 * driver instance, which builds an ExchangeImporter per account and offers no exporter.
 */
package st.ata.mc.exim.msems;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.mc.exim.Importer;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.AListIterator;

public class ExchangeDriver extends ExImDriver {
  static {
    ExIm.registerDriver(new ExchangeDriver());
  }

  /**
   * Creates a new <code>Importer</code> instance.
   */
  public Importer createImporter(AList accnt,
                                 UidDB uiddb,
                                 ProtocolProgressListener l) {
    // The UidDB is not passed on; the importer selects mail by the account's stored timestamp.
    return new ExchangeImporter(accnt, l);
  }

  /**
   * Exporting to Exchange is not supported.
   *
   * @return always <code>null</code>
   */
  public Exporter createExporter(AList accnt,
                                 AListIterator documents,
                                 ProtocolProgressListener l) {
    return null;
  }

  public String getName() {
    return "exchange";
  }
}
