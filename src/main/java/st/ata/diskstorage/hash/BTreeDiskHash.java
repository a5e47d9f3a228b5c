/*
 * Keeps a long-to-Text map as the records of a B-tree opened on a page file, wrapping each Text in
 * BTreeTextData on the way in and unwrapping it on the way out. The Factory creates the tree and
 * later reopens it by the pid of its header page. restart checks the header's leading magic itself
 * before the tree restarts. Transaction calls pass straight through to the tree.
 */
package st.ata.diskstorage.hash;

import java.io.IOException;
import java.util.Map;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.pagefile.BTreeLongKeyStream;
import st.ata.diskstorage.btree.pagefile.BTreeTextData;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileWriteException;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * A DiskHash whose entries are the records of a B-tree; its header is the tree's header page.
 */
class BTreeDiskHash implements DiskHash
{
    /**
     * Shared template record handed to the tree factory on both create and open.
     */
    private static final BTreeTextData PAYLOAD = new BTreeTextData(new Text(""));

    private final PageFile mPF;
    private final long mPid;
    private final BTree mTree;

    BTreeDiskHash(PageFile pf, long pid)
    {
        mPF = pf;
        mPid = pid;
        mTree = BTreeFactory.BUDDY_ALLOCATOR.open(pf, PAYLOAD, pid);
        X.checkstate(mTree != null, "page file closed");
    }

    public Text get(long key)
    {
        // The cast holds because put stores only BTreeTextData records.
        BTreeTextData d = (BTreeTextData) mTree.get(key);
        return d == null ? null : d.getText();
    }

    public void put(long key, Text value)
    {
        mTree.insert(key, new BTreeTextData(value));
    }

    public void remove(long key)
    {
        try {
            mTree.remove(key);
        } catch (IOException e) {
            // The tree's IOException is rethrown unchecked, since the interface's remove declares
            // none.
            throw new FileWriteException(0, e, "disk hash");
        }
    }

    public void toMap(Map m)
    {
        BTreeLongKeyStream keys = mTree.getKeyStream(new Object());
        // Walks keys in stream order until the stream returns Long.MIN_VALUE, reading each value
        // with a separate lookup.
        for (long k = keys.get(); k != Long.MIN_VALUE; k = keys.next()) {
            m.put(Long.valueOf(k), get(k));
        }
        keys.close();
    }

    public void beginTransaction()
    {
        mTree.beginTransaction(false);
    }

    public void flush()
    {
        mTree.flush();
    }

    public void prepare() throws IOException
    {
        mTree.prepare();
    }

    public void commit()
    {
        mTree.commit();
    }

    public void restart(long magic)
    {
        // The magic is read from offset 0 of the header page, so a wrong header fails before the
        // tree is restarted.
        PageBuffer header = mPF.checkOut(mPid, 0);
        long headerMagic = X.decodeLong(header.getData(), 0);
        header.checkIn(1);
        if (headerMagic != magic) {
            throw new DataCorruptionException("Bad disk hash magic at pid " + mPid);
        }
        mTree.restart(magic);
    }

    static class Factory extends DiskHashFactory
    {
        public long create(PageFile pf, int pageSz, int buckets, int valueLen, long magic, int load)
        {
            // Only pageSz and magic reach the tree, pageSz as both of its sizes; buckets, valueLen
            // and load are ignored, so the default of 16 below changes nothing.
            return BTreeFactory.BUDDY_ALLOCATOR.create(pf, PAYLOAD, pageSz, pageSz, magic);
        }

        public long create(PageFile pf, int pageSz, int buckets, int valueLen, long magic)
        {
            return create(pf, pageSz, buckets, valueLen, magic, 16);
        }

        public DiskHash open(PageFile pf, long pid)
        {
            return new BTreeDiskHash(pf, pid);
        }
    }
}
