package st.ata.mc.appl;

/**
 * The document operations of a document store.
 */
public interface DocumentStoreDocuments {
    /** Adds aTags to and removes rTags from each document; none of the arrays may be null. */
    void modifyTags(String[] docids, String[] aTags, String[] rTags);
}
