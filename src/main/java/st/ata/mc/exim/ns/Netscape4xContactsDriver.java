package st.ata.mc.exim.ns;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.mc.exim.Importer;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.AListIterator;

/**
 * The "netscape4x" driver: imports a Netscape 4.x LDIF address book ("file-name") as contacts.
 * Registers itself with ExIm when loaded.
 */
public class Netscape4xContactsDriver extends ExImDriver {
    static {
        ExIm.registerDriver(new Netscape4xContactsDriver());
    }

    /** The UidDB is not used. */
    public Importer createImporter(AList accnt, UidDB udb, ProtocolProgressListener l) {
        return new Netscape4xContactsImporter(accnt, l);
    }

    /** Export is not supported: null. */
    public Exporter createExporter(AList accnt, AListIterator documents,
                                   ProtocolProgressListener l) {
        return null;
    }

    public String getName() {
        return "netscape4x";
    }
}
