package st.ata.diskstorage.btree;

/**
 * A value kept in a BTree. The tree holds one instance as the prototype of its values and builds
 * the values it reads from pages with createBTreeData.
 */
public interface BTreeData
{
    /** True when every value of this type has the length of getLength(). */
    boolean isFixLen();

    /** A new value of this type from data[start..end); fixed-length types ignore end. */
    BTreeData createBTreeData(byte[] data, int start, int end);

    /** The array holding the value's bytes. */
    byte[] getBytes();

    /** Where the value starts in getBytes(). */
    int getStart();

    /** The number of bytes of the value. */
    int getLength();

    /** The key the value was tagged with. */
    long getKey();

    /** Tags the value with its key. */
    void setKey(long key);
}
