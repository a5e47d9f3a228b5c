package st.ata.mc.repository;

import st.ata.mc.index.Index;

/**
 * A stored document whose tags can be read and changed.
 */
public interface DocPlusPlus extends DocPlus {
    /** The index holding this document. */
    Index getIndex() throws InterruptedException;

    /** The document's tags. */
    String[] getTags();

    /** Adds tags to the document. */
    void addTags(String[] tags);

    /** Removes tags from the document. */
    void removeTags(String[] tags);
}
