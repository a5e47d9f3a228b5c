package st.ata.mc.exim.ns;

import java.io.File;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.mc.exim.PrefsParser;
import st.ata.util.AList;

public class NetscapeDatastoreReaderFactory implements DatastoreReaderFactory
    {
    /**
    Makes a reader for the Netscape family of mailer tools.  Use the
    params list to find the location of the prefs file, and send
    the resulting PrefsParser to the NetscapeDatastoreReader.
    */
    public DatastoreReader create(AList params, OpNotifier coordinator)
        {
        // The reader is given only the prefs parser. The profile directory it scans comes from
        // that parser.
        File prefsFile = new File(params.getString("Prefs-Filename"));
        PrefsParser pparser = new PrefsParser(prefsFile);
        return(new NetscapeDatastoreReader(pparser, coordinator));
        }
    }
