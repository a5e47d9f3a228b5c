package st.ata.mc.repository;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;

/**
 * The repository's full-text index.
 */
public interface IndexManager extends ResourceManager {
    /** The index holding docid. */
    Index getIndexFor(long docid) throws InterruptedException;

    /** All indexes of the repository. */
    IndexIterator getIndexes() throws InterruptedException;

    /** Indexes a new document; returns its index. */
    Index newDocument(DocPlus doc);

    /** Merges and compacts the indexes; runs outside any transaction. */
    void maintenance(ProtocolProgressListener ppl);
}
