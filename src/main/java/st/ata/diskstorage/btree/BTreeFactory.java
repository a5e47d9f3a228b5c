package st.ata.diskstorage.btree;

import st.ata.diskstorage.pagefile.PageFile;

/**
 * Creates and opens BTrees kept in a PageFile. Keys run in descending order.
 */
public abstract class BTreeFactory
{
    /** Trees of pages from a buddy-allocator page file. */
    public static final BTreeFactory BUDDY_ALLOCATOR = new st.ata.diskstorage.btree.pagefile.BTreeFactoryImpl();

    /**
     * Writes an empty tree with leaves of dataPageSz and index pages of idxPageSz units; returns
     * the pid of its header page.
     */
    public abstract long create(PageFile pf, BTreeData payload, int dataPageSz, int idxPageSz, long magic);

    /** The tree whose header is at headerPid, or null when pf is closed; restart(magic) comes next. */
    public abstract BTree open(PageFile pf, BTreeData payload, long headerPid);

    /** A bulk loader writing pages of a new tree; see createBulk. */
    public abstract RecordOutputStream getBulkOutputStream(PageFile pf, BTreeData payload, int dataPageSz, int idxPageSz);

    /** Writes the header of a tree whose top page a bulk loader returned; returns its pid. */
    public abstract long createBulk(PageFile pf, long topPid, int dataPageSz, int idxPageSz, long magic);
}
