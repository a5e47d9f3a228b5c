package st.ata.diskstorage.btree;

/**
 * Bulk loader of a new BTree: records go in strictly descending key order, and close returns
 * the pid of the top page built.
 */
public interface RecordOutputStream
{
    /** Appends a record; key must be below the previous one. */
    void put(long key, BTreeData value);

    /** Writes the last pages and returns the pid of the top page. */
    long close();
}
