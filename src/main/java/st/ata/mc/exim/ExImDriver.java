/*
 * Base type for a named driver that builds an Importer or an Exporter from a descriptor; getName
 * supplies the key that ExIm registers it under.
 */
package st.ata.mc.exim;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.AListIterator;

public abstract class ExImDriver {
    abstract public Importer createImporter(AList descriptor, UidDB db,
            ProtocolProgressListener progressListener);

    abstract public Exporter createExporter(AList descriptor,
            AListIterator documents, ProtocolProgressListener progressListener);

    /**
     * driver key required
     */
    public abstract String getName();
}
