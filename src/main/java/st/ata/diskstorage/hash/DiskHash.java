package st.ata.diskstorage.hash;

import java.io.IOException;
import java.util.Map;

import st.ata.util.Text;

/**
 * A map from long keys to Text values kept in a PageFile. Changes are made in a transaction of
 * the calling thread, which sees them at once; others see them after commit.
 */
public interface DiskHash
{
    /** The value of key, null when absent. */
    Text get(long key);

    /** Sets the value of key, replacing any. */
    void put(long key, Text value);

    /** Removes key. */
    void remove(long key);

    /** Puts every entry into m, as Long key to Text value. */
    void toMap(Map m);

    void beginTransaction();

    /** Writes the transaction's changes into pages. */
    void flush();

    /** Writes the transaction's changes into pages, ahead of the page file's prepare. */
    void prepare() throws IOException;

    void commit();

    /** Reads the header; throws DataCorruptionException unless it carries magic. */
    void restart(long magic);
}
