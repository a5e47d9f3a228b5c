package st.ata.diskstorage.hash;

import st.ata.diskstorage.pagefile.PageFile;

/**
 * Creates and opens DiskHashes kept in a PageFile.
 */
public abstract class DiskHashFactory
{
    /** Hashes whose entries sit in a B-tree of buddy-allocator pages. */
    public static final DiskHashFactory BUDDY_ALLOCATOR = new BTreeDiskHash.Factory();

    /**
     * Writes an empty hash and returns the pid of its header. pageSz is the size of its pages in
     * KiB; buckets, valueLen (-1: variable) and load describe a bucket layout the B-tree does
     * without.
     */
    public abstract long create(PageFile pf, int pageSz, int buckets, int valueLen, long magic, int load);

    /** create with the default load of 16. */
    public abstract long create(PageFile pf, int pageSz, int buckets, int valueLen, long magic);

    /** The hash whose header is at pid; restart(magic) must come before any other call. */
    public abstract DiskHash open(PageFile pf, long pid);
}
