/*
 * POP3 import driver that registers itself with ExIm when the class is initialized. It creates a
 * Pop3Importer per account with the given uid database and listener, and offers no exporter.
 */
package st.ata.mc.exim.pop3;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.mc.exim.Importer;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.AListIterator;

public class Pop3Driver extends ExImDriver {

	static {
		ExIm.registerDriver(new Pop3Driver());
	}

	public Importer createImporter(final AList accnt, final UidDB uiddb, final ProtocolProgressListener l) {
			return new Pop3Importer(accnt, uiddb, l);
	}

	public Exporter createExporter(final AList accnt, final AListIterator documents, final ProtocolProgressListener l) {
		// Always null.
		return null;
	}

	public String getName() {
		return "pop3";
	}

}
