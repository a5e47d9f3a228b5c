package st.ata.mc.exim.imap;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.mc.exim.Importer;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.AListIterator;

/**
 * The "imap" driver: downloads an IMAP account's INBOX through ImapImporter.
 */
public class ImapDriver extends ExImDriver {

  static {
    // Registration runs when ExIm loads this class.
    ExIm.registerDriver(new ImapDriver());
  }

  public Importer createImporter(AList accnt, UidDB uiddb, ProtocolProgressListener l) {
    return new ImapImporter(accnt, uiddb, l);
  }

  /** Only download is offered. */
  public Exporter createExporter(AList accnt, AListIterator documents, ProtocolProgressListener l) {
    return null;
  }

  public String getName() {
    return "imap";
  }
}
