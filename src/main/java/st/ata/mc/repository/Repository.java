package st.ata.mc.repository;

import java.io.InputStream;
import java.util.Properties;

import st.ata.mc.appl.AddressUpdateException;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.util.AList;
import st.ata.util.Text;

/**
 * Interface for document repositories. A repository gives access to documents,
 * their tags, summaries, addresses and the indexes used for text retrieval.
 */
public interface Repository {

    /**
     * The tag is untyped, so callers and the implementation must agree on what it holds.
     */
    public void beginTransaction(Object tag);

    public Object getTransactionMode();

    public void commit();

    public int getCurrVid();

    public void abort();

    /**
     * Creates a new Document whose identifier is specified.
     */
    public DocPlusPlus updateDocument(InputStream content, int contentType, long identifier);

    public DocPlusPlus newDocument(InputStream content, String title, String mimetype,
            int contentType, String kind, String name, long updated);

    public DocPlusPlus makeDocPlus(long docid, boolean fetch);

    /**
     * Saves a document copy
     */
    public void savePartAs(long docid, int[] keys, String name);

    /**
     * Returns a list of all Strings which are tags for at least one document.
     */
    public String[] getAllTags();

    /**
     * Returns the string form of user visible tag ids.
     */
    public String[] getTagList();

    /**
     * Returns the string form of specified tags.
     */
    public String[] getTagStrings(int[] tagids);

    /**
     * Returns the tags for a document
     */
    public String[] getTags(long docid);

    /**
     * Maps a string into a tagid.
     */
    public int getTagId(String str);

    /**
     * Adds a single tag to a list of documents
     */
    public void addTag(long[] docids, String tag);

    /**
     * Adds several tags to a single document
     */
    public void addTags(long docid, String[] tags);

    /**
     * Removes a tag from a list of documents
     */
    public void removeTag(long[] docids, String tag);

    /**
     * Remove several tags from a single document
     */
    public void removeTags(long docid, String[] tags);

    /**
     * Add and/or remove several tags to/from each of the documents in a list
     * 
     * @param docids The set of documents to be updated
     * @param added The tags to add
     * @param removed The tags to remove
     */
    public void modifyTags(long[] docids, String[] added, String[] removed);

    /**
     * Same as the three-argument form, with an extra quot array passed through.
     */
    public void modifyTags(long[] docids, String[] added, String[] removed, Object[] quot);

    /**
     * Same signature as the four-argument modifyTags, under a separate name.
     */
    public void modifyTags0(long[] docids, String[] added, String[] removed, Object[] quot);

    public UidDB getUidDb();

    /**
     * Returns an Index containing postings for the given document.
     */
    public Index getIndexFor(long docid) throws InterruptedException;

    /**
     * Returns an iterator for all of the currently live indexes.
     */
    public IndexIterator getIndexes() throws InterruptedException;

    /**
     * Returns a watcher that monitors changes to the database state.
     */
    public IndexPairIterator getIndexWatcher() throws InterruptedException;

    /**
     * Release the specified index watcher.
     */
    public void releaseIndexWatcher(IndexPairIterator a);

    /**
     * Returns the specified components for a document.
     */
    public AList getPart(long docid, int[] keys);

    /**
     * Returns a document object's default representation as an input stream.
     */
    public InputStream getAsInputStream(long docid);

    /**
     * Returns a document's summary.
     */
    public AList getSummary(long docid);

    /**
     * Batch form of getSummary over docids, bounded by from and to.
     */
    public AList[] getSummary(long[] docids, int from, int to);

    public SummaryRec getSummaryRec(long docid);

    /**
     * Batch form of getSummaryRec, bounded the same way as the batch getSummary.
     */
    public SummaryRec[] getSummaryRec(long[] docids, int from, int to);

    public AList[] getRawSummaryFormats();

    /**
     * Returns the raw form of a document's default summary.
     */
    public Text getRawSummary(long docid);

    /**
     * Batch form of getRawSummary, bounded the same way as the batch getSummary.
     */
    public Text[] getRawSummary(long[] docids, int from, int to);

    /**
     * Returns the summaries for all the given docids as one byte array rather than one object per
     * document.
     */
    public byte[] getBulkSummary(long[] docids);

    public String[] guessAddress(String tag, String[] addrs, int count);

    public void noteAddressCompletion(String null_or_complete_address, String[] tags, String used);

    public void noteAddressUsed(String tag, long docid);

    public AList getPersonalAddress(String domain);

    /**
     * Callers must handle the checked AddressUpdateException.
     */
    public void updatePersonalAddress(String domain, AList value) throws AddressUpdateException;

    public void removeAddress(String domain);

    /**
     * Renames user defined tags en masse.
     * 
     * @param from List of tags to rename.
     * @param to List of new tags names, corresponding to 'from'.
     */
    public void renameTags(String[] from, String[] to);

    public void deleteTags(String[] tags);

    /**
     * Closes the document database.
     */
    public void close();

    /**
     * Progress is reported through the given listener.
     */
    public void maintenance(ProtocolProgressListener listener);

    /**
     * Progress is reported through the listener; quot is passed through as in modifyTags.
     */
    public long[] purge(long[] docids, ProtocolProgressListener listener, Object[] quot);

    public String[] getMeList();

    /**
     * The indicator and chosen arrays are passed side by side.
     */
    public void setMeList(String[] indicator, boolean[] chosen);

    public Properties getProperties(long docid);
}
