package st.ata.mc.exim.vcf;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.mc.exim.Importer;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.AListIterator;

/**
 * The "vcf" driver: imports the vCards of a .vcf file as contacts. Registers itself with ExIm
 * when loaded.
 */
public class VCFDriver extends ExImDriver {
    static {
        ExIm.registerDriver(new VCFDriver());
    }

    /** The importer of the file named by "file-name"; the UidDB is not used. */
    public Importer createImporter(AList descriptor, UidDB db, ProtocolProgressListener l) {
        return new VCFImporter(descriptor, l);
    }

    /** vCard export is not supported: null. */
    public Exporter createExporter(AList descriptor, AListIterator documents,
                                   ProtocolProgressListener l) {
        return null;
    }

    public String getName() {
        return "vcf";
    }
}
