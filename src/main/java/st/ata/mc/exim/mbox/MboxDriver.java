/*
 * Offers mbox as an import and export target and registers one instance with ExIm when the class
 * is loaded. Imports always go to MboxImporter and ignore the uid database. Exports go to
 * MboxExporter when the "salearn" entry has type 0; any other type selects SALearnExporter.
 */
package st.ata.mc.exim.mbox;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.mc.exim.Importer;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.AListIterator;

public class MboxDriver extends ExImDriver {
    static {
	ExIm.registerDriver(new MboxDriver());
    }

    @Override
    public Importer createImporter(AList accnt, 
                                   UidDB uiddb,
                                   ProtocolProgressListener l)
    {
	return new MboxImporter(accnt, l);
    }

    @Override
    public Exporter createExporter(AList accnt, AListIterator doc, ProtocolProgressListener l)
    {
		if (accnt.getType("salearn") == 0) {
			return new MboxExporter(accnt, doc, l);
		} else {
			return new SALearnExporter(accnt, doc, l);
		}
    }

    @Override
    public String getName() {
	return "mbox";
    }
}
