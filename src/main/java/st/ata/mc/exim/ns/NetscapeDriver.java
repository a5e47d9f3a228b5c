/*
 * Registers a Netscape driver with ExIm when the class is initialized. The driver creates a
 * NetscapeImporter for imports and returns null when asked for an exporter.
 */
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
The NetscapeDriver class.  Registers the netscape driver with the
ExIm class.
*/
public class NetscapeDriver extends ExImDriver {
    static {
        // Registration happens only once this class has been loaded and initialized.
        ExIm.registerDriver(new NetscapeDriver());
    }

    public Importer createImporter(AList accnt,UidDB udb,
				   ProtocolProgressListener l) {
	// Only the account list and progress listener reach the importer; the UidDB argument is not
	// passed on.
	return(new NetscapeImporter(accnt,
            l));
    }
    
    public Exporter createExporter(AList accnt,AListIterator documents,
				   ProtocolProgressListener l) {
	return(null);
    }

    /**
	@see st.ata.mc.exim.ExImDriver#getName
     */
    public String getName() {
	// This name identifies the driver.
	return("netscape");
    }
    
}
