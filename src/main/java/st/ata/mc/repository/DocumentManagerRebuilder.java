package st.ata.mc.repository;

/**
 * The document part of a rebuild: it hands out the stored documents in chunks.
 */
public interface DocumentManagerRebuilder extends Rebuilder {
    /** The next chunk of documents, null when all were handed out. */
    DocPlusIterator nextChunk();
}
