/*
 * Outlook import driver that registers itself with ExIm when the class is initialized. It builds
 * an OutlookImporter from the account and listener, ignores the uid database, and offers no
 * exporter.
 */
package st.ata.mc.exim.outlook;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.mc.exim.Importer;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.AListIterator;

public class OutlookDriver extends ExImDriver
{

    static {
        // Runs once at class initialization, so the driver is registered only after this class has
        // been loaded.
        ExIm.registerDriver(new OutlookDriver());
    }

    public Importer createImporter(AList accnt, UidDB uiddb, ProtocolProgressListener l)
    {
        return new OutlookImporter(accnt, l);
    }

    public Exporter createExporter(AList accnt, AListIterator documents, ProtocolProgressListener l)
    {
        // Always null; callers must cope with having no exporter for this driver.
        return null;
    }

    public String getName()
    {
        return "outlook";
    }

}
