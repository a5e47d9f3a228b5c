/*
 * Registers an RSS import driver named rss with ExIm; it builds RSSImporter instances for accounts
 * and offers no exporter.
 */
package st.ata.mc.exim.rss;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.mc.exim.Importer;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.AListIterator;

public class RSSDriver extends ExImDriver {

  static {
    // Registration happens once, when this class is initialized.
    ExIm.registerDriver(new RSSDriver());
  }

  public Importer createImporter(final AList accnt,
                                 final UidDB uiddb,
                                 final ProtocolProgressListener ppl) {
    return new RSSImporter(accnt, uiddb, ppl);
  }

  public Exporter createExporter(final AList accnt,
                                 final AListIterator documents,
                                 final ProtocolProgressListener ppl) {
    // No exporter is provided; callers receive null.
    return null;
  }

  public String getName() { return "rss"; }

}
