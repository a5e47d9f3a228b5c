/*
 * Registers one instance of this driver with ExIm when the class is first loaded, reports the name
 * "outlookexpress", and builds an OutlookExpressImporter from the settings list and progress
 * listener.
 */
package st.ata.mc.exim.olex;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.mc.exim.Importer;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.AListIterator;

public class OutlookExpressDriver extends ExImDriver 
{
    static
    {
        ExIm.registerDriver(new OutlookExpressDriver());
    }
    public Importer createImporter(AList info, UidDB db, ProtocolProgressListener ppl)
    {
        // The UidDB argument is not passed on; the importer works only from the settings list and
        // the listener.
        return new OutlookExpressImporter(info, ppl);
    }
    
    public Exporter createExporter(AList info, AListIterator docs, ProtocolProgressListener ppl)
    {
        return null;
    }
    public String getName()
    {
        return "outlookexpress";
    }

}
