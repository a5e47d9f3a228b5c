package st.ata.diskstorage.btree;

import java.io.PrintWriter;
import java.util.Map;

import st.ata.diskstorage.btree.pagefile.BTreeLongKeyStream;

/**
 * <code>BTree</code> interface.
 */
public interface  BTree    {
   
	 void insert(long key, BTreeData value);

    void remove(long key)
        throws java.io.IOException;

    /**
     * returns a BTreeData element by key, null if not found
     */
    BTreeData get(long key);

    /**
     * get fills the result Map with the element that has the given key.
     */
    void get(long key, Map results)
        throws java.io.IOException;

    /**
     * Starts a transaction for the calling thread; in the page-file implementation insert and
     * remove outside one throw TransactionException.
     */
    void beginTransaction(boolean writethrough);

    BTreeLongKeyStream getKeyStream(final Object lock);
    
    void prepare()
        throws java.io.IOException;

    void flush();

    void commit();

    void restart(long versionid);

    void close();

    void zCheck();

    void zDump(PrintWriter out);

}
