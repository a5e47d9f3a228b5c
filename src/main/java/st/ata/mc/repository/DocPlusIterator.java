package st.ata.mc.repository;

/**
 * Documents of one chunk of a rebuild.
 */
public interface DocPlusIterator {
    /** The next document, null at the end of the chunk. */
    DocPlus nextDoc();

    /** Releases the iterator. */
    void close();
}
