/*
 * Registers an import driver named "eudora" with ExIm when the class is initialized. It creates
 * EudoraImporter instances and supplies no exporter.
 */
package st.ata.mc.exim.eu;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.mc.exim.Importer;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.AListIterator;

/**
 * Eudora import driver.
 */
public class EudoraDriver extends ExImDriver {

    public Importer createImporter(AList accnt, UidDB uiddb, ProtocolProgressListener l) {
	// The UidDB argument is not passed on.
	return new EudoraImporter(accnt, l);
    }

    public Exporter createExporter(AList accnt, AListIterator documents, ProtocolProgressListener l) {
	// Export is not supported, so callers get null.
	return null;
    }

    public String getName() { return "eudora"; }

    static { ExIm.registerDriver(new EudoraDriver()); }
}
