/*
 * Each of the four factory operations forwards its arguments unchanged to the static BTreeImpl
 * method of the same name and returns that result, so this class holds no state of its own.
 */
package st.ata.diskstorage.btree.pagefile;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.RecordOutputStream;
import st.ata.diskstorage.pagefile.PageFile;

/**
 * BTreeFactory.BUDDY_ALLOCATOR: hands the work to BTreeImpl.
 */
public class BTreeFactoryImpl extends BTreeFactory
{
    public long create(PageFile pf, BTreeData payload, int dataPageSz, int idxPageSz, long magic)
    {
        return BTreeImpl.create(pf, payload, dataPageSz, idxPageSz, magic);
    }

    /**
     * Per the BTreeFactory contract, the caller still has to call restart(magic) on the tree
     * returned here before using it.
     */
    public BTree open(PageFile pf, BTreeData payload, long headerPid)
    {
        return BTreeImpl.open(pf, payload, headerPid);
    }

    public RecordOutputStream getBulkOutputStream(PageFile pf, BTreeData payload, int dataPageSz, int idxPageSz)
    {
        return BTreeImpl.getBulkOutputStream(pf, payload, dataPageSz, idxPageSz);
    }

    public long createBulk(PageFile pf, long topPid, int dataPageSz, int idxPageSz, long magic)
    {
        return BTreeImpl.createBulk(pf, topPid, dataPageSz, idxPageSz, magic);
    }
}
