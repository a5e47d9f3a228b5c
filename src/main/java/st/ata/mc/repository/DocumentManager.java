package st.ata.mc.repository;

import java.io.InputStream;
import java.util.Properties;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;

/**
 * Keeps the documents' contents and their ids.
 */
public interface DocumentManager extends ResourceManager, UidDB {
    /**
     * Stores a document; returns the stored one (isNew() false for a duplicate), or null when it
     * is older than afterTime.
     */
    DocPlusPlus newDocument(Repository r, InputStream data, String doctype, long objectid,
            String collection, int size, String source, String uid, long afterTime);

    /** The properties stored with a document. */
    Properties getProperties(long docid);

    /** The given parts of a document. */
    AList getPart(long docid, int[] partid);

    /** Saves a part of a document to a file. */
    void savePartAs(long docid, int[] partid, String filename);

    /** A document's contents. */
    InputStream getAsInputStream(long docid);

    /** Purges the docids from one digest file; returns those purged, empty when done. */
    long[] purge(long[] docids, ProtocolProgressListener ppl, Object[] state);
}
