/*
 * Declares native methods that initialize with parameters, a progress listener and a logger, fill
 * one document per call, cancel, and finish.
 */
package st.ata.mc.exim.outlook;

import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;

class MapiImplWrapper
{

    private volatile long mPointer;
    
    native int init(AList parameters, ProtocolProgressListener lis, Logger logger);

    native int nextDoc(AList doc);

    native void cancel();

    native void done();
}
