/*
 * Declares what the index manager needs from a term expander: expanding a wildcard Text into
 * matching terms, inserting terms with an int value, and the transaction and lifecycle steps
 * (beginTransaction, prepare, commit, restart, close, maintenance) that SimpleIndexManager drives.
 */
package st.ata.mc.indexmgr;

import java.io.IOException;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.FPFreqTable;
import st.ata.util.Text;

public interface TermExpander {
    Text[] findWildCard(Text wildcard) throws IOException, InterruptedException;
    void restart(int version);
    void updateCache(FPFreqTable fpft);
    void beginTransaction(Object owner);
    void insert(Text txt, int value) throws IOException;
    void prepare(int vid) throws IOException;
    void commit() throws IOException;
    void close();
    void maintenance(ProtocolProgressListener ppl);
}
