/*
 * Ties one page file, opened through the buddy allocator, to the B-tree whose header page id is
 * stored as that file's root, and guards both behind this object's lock. create builds an empty
 * tree, commits it and reopens the file; open and the constructor read the root and attach a
 * BTreeImpl to it. Each transaction call forwards to both layers in a fixed order: the page file
 * begins before the tree, the tree flushes before the page file prepares, and the tree publishes
 * its new header before the page file commits.
 */
package st.ata.diskstorage.btree.pagefile;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.util.X;

class BTreeFile   {

    private static final long SINGLE_TABLE_MAGIC = 595870380L;
    private static final int DEFAULT_SPINE_PAGE_SZ = 4;
    private PageFile mPageFile;
    private BTreeImpl mBTree;
   
    /**
     * The empty tree is written in one transaction on a freshly created file: a data page of
     * dataPageSz plus a header page, whose id becomes the file root. The file is then closed and
     * reopened, so the returned object reads that header the same way open does, and
     * restart(versionId) loads the committed state.
     */
    public static BTreeFile create(File dir, String name, BTreeData payload, int versionId, int dataPageSz, int idxPageSz)
        throws java.io.IOException
    {
    	PageFileFactory pfFactory = PageFileFactory.BUDDY_ALLOCATOR;
        PageFile pageFile = pfFactory.create(dir, name, versionId - 2);
        try {
            assert pfFactory.exists(dir, name) : "dir:" + dir + " name:" + name;

            pageFile.restart(versionId - 2);
            pageFile.beginTransaction(false);
            long cid = BTreeImpl.create(pageFile, payload, dataPageSz, idxPageSz, SINGLE_TABLE_MAGIC);
            pageFile.setRoot(cid);
            pageFile.prepare(versionId);
            pageFile.commit();
        } catch (RuntimeException e) {
            pageFile.close();
            throw e;
        }
        pageFile.close();
        BTreeFile btreeFile = BTreeFile.open(dir, name, payload);
        btreeFile.restart(versionId);
        return btreeFile;
    }

    public static boolean exists(File dir, String name){
        return PageFileFactory.BUDDY_ALLOCATOR.exists(dir, name);
    }

    public static boolean delete(File dir, String name){
        return PageFileFactory.BUDDY_ALLOCATOR.delete(dir, name);
    }

    /**
     * A missing file is reported through X.fail; the null return is reached only if that call
     * returns.
     */
    public static BTreeFile open(File dir, String name, BTreeData payload)
        throws java.io.IOException
    {
        if (PageFileFactory.BUDDY_ALLOCATOR.exists(dir, name)) {
            return new BTreeFile(dir, name, payload);
        } else {
            X.fail("DiskBTree doesn't exist");
            return null;
        }
    }

    protected BTreeFile(File dir, String basename, BTreeData payload)
        throws java.io.IOException
    {
        mPageFile = (PageFileFactory.BUDDY_ALLOCATOR).open(dir, basename);
        mBTree = BTreeImpl.open(mPageFile, payload, mPageFile.getRoot());
    }

    /**
     * Point lookup: BTreeImpl fills the map with the entries it finds for key, and the first value
     * is returned, or null when the map stays empty.
     */
    public synchronized BTreeData get(long key)
        throws java.io.IOException
    {
        Map results = new HashMap();
        mBTree.get(key, results);
        if(results.size() > 0){
                 Iterator it = results.values().iterator();
            return (BTreeData)it.next();
        }
        return null;
    }

    public synchronized void insert(long key, BTreeData value)
        throws java.io.IOException
    {
        mBTree.insert(key, value);
    }

    public synchronized void remove(long key)
        throws java.io.IOException
    {
        mBTree.remove(key);
    }

    public synchronized void beginTransaction(boolean writethrough)
        throws java.io.IOException
    {
        mPageFile.beginTransaction( writethrough );
        mBTree.beginTransaction( writethrough );
    }

    /**
     * The tree goes first because its flush writes the pending inserts and removes into pages,
     * which the page file then prepares under versionid.
     */
    public synchronized void prepare(int versionid)
        throws java.io.IOException
    {
        mBTree.prepare();
        mPageFile.prepare( versionid );
    }

    public synchronized void commit()
        throws java.io.IOException
    {
        mBTree.commit();
        mPageFile.commit();
    }

    /**
     * The page file is restarted at versionid first, so the tree then reads its header from that
     * state and checks it against SINGLE_TABLE_MAGIC.
     */
    public synchronized void restart(int versionid)
        throws java.io.IOException
    {
        mPageFile.restart(versionid);
        mBTree.restart(SINGLE_TABLE_MAGIC);
    }

    public synchronized void close()
        throws java.io.IOException
    {
        mPageFile.close();
    }

    /**
     * zCheck and zDump are not synchronized, so they run without the lock the other methods take.
     */
    public void zCheck(){
        
    	mBTree.zCheck();
        
    	mPageFile.zCheck();
    }

    public void zDump(PrintWriter out)
    {
        mBTree.zDump(out);
       
    	mPageFile.zDump(out);
    }
    
    static Class classForName(String className){
		try
		{
			return Class.forName(className);
		}catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
		
	}
}
