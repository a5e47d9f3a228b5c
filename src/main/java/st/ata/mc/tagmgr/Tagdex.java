/*
 * Records, for each tag id, the set of document ids that carry that tag. Each set is a disk B-tree
 * in a shared PageFile: its keys are the doc ids and its payload is empty. A disk hash maps each
 * tag id to its B-tree's id, stored as decimal text. mTagBTree holds the committed B-trees, and
 * beginTransaction gives the calling thread a shallow copy of it in a ThreadLocal. Edits, flush,
 * prepare and commit work through that copy until commit merges newly created trees into
 * mTagBTree. The expected order is restart, then beginTransaction, edits, prepare and commit.
 */
package st.ata.mc.tagmgr;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.pagefile.BTreeNullData;
import st.ata.diskstorage.hash.DiskHash;
import st.ata.diskstorage.hash.DiskHashFactory;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.index.PostingStream;
import st.ata.util.LongVector;
import st.ata.util.Text;

class Tagdex 
{
  private static final boolean WRITE_THROUGH = false;

  /**
   * Page sizes handed to BTreeFactory for both index and leaf pages of each tag's B-tree.
   */
  private static final int BTREE_INDEX_PAGE_SZ = 1;
  private static final int BTREE_LEAF_PAGE_SZ = 1;

  // magic
  private static final long TAG_TABLE_MAGIC = 2558404869834754988L;
  private static final long TAG_BTREE_MAGIC = 624635383204780L;

  private static final BTreeNullData NULL_BTREE_DATA = new BTreeNullData();

  private final PageFile mPF;
  private final DiskHash mHash;
  /**
   * Committed tag id to B-tree map; check iterates it, and getTag falls back to it for threads
   * with no open transaction.
   */
  private final HashMap mTagBTree;
  /**
   * Holds the current thread's transaction copy of mTagBTree, or null when that thread has no open
   * transaction.
   */
  private final ThreadLocal mLocal;

  // tag handling overview:
  // hash: tagid -> btree id
  // btree keys == docids tagged with that tag
  public Tagdex(PageFile pf, long pid)
  {
    mLocal = new ThreadLocal();
    mPF = pf;
    mTagBTree = new HashMap();
    mHash = DiskHashFactory.BUDDY_ALLOCATOR.open(mPF, pid);
  }

  public static long create(PageFile pf)
  {
    // Returns the page id of the new hash, which open later takes to reach it.
    return DiskHashFactory.BUDDY_ALLOCATOR.create(
      pf, 4, 32, -1, TAG_TABLE_MAGIC
    );
  }

  public static Tagdex open(PageFile pf, long pid)
  {
    return new Tagdex(pf, pid);
  }

  public static boolean exists(File dir)
  {
    return true;
  }

  public static void delete(File dir)
  {
  }

  public static void check(int vid, PageFile pf, long pid, ProtocolProgressListener ppl) throws InterruptedException
  {
    Tagdex tagdex = open(pf, pid);
    // The committed trees are loaded for vid first, because check walks only mTagBTree.
    tagdex.restart(vid);

    ppl.reportMajorStep("Checking tag index...");
    tagdex.check(ppl);

    tagdex.close();
  }

  public void createTag(int tagid)
  {
    createTagInternal(tagid); // return value not needed here
  }

  // returns the btree of the tag, creating it if missing
  private BTree createTagInternal(int tagid)
  {
    // Needs a transaction copy from beginTransaction on this thread.
    HashMap tagbtree = (HashMap) mLocal.get();
    BTree comp = (BTree) tagbtree.get(new Integer(tagid));

    if (comp != null)
    {
      return comp;
    }
    else
    {
      BTreeData payload = new BTreeNullData();
      long bid = BTreeFactory.BUDDY_ALLOCATOR.create(
        mPF, payload, BTREE_INDEX_PAGE_SZ, BTREE_LEAF_PAGE_SZ, TAG_BTREE_MAGIC
      );
      comp = BTreeFactory.BUDDY_ALLOCATOR.open(mPF, payload, bid);

      // A new tree was not part of the beginTransaction loop, so it is restarted and given its own
      // transaction here before it is used.
      comp.restart(TAG_BTREE_MAGIC);

      // need to start transaction manually
      comp.beginTransaction(true);
      // The tree goes only into this thread's copy; commit later adds it to mTagBTree.
      tagbtree.put(new Integer(tagid), comp);

      // map tagid to btree id
      Text newRec = new Text(String.valueOf(bid));
      // Stored as decimal text. restart parses it with Long.parseLong.
      mHash.put(tagid, newRec);
      return comp;
    }
  }

  public void flush()
  {
    mHash.flush();

    HashMap tagbtree = (HashMap) mLocal.get();
    Iterator it = tagbtree.values().iterator();
    while (it.hasNext())
    {
      BTree comp = (BTree) it.next();
      comp.flush();
    }
  }

  public void deleteTag(int tagid)
  {
    // the hash entry and the btree mappings are removed, the btree entries are left alone
    mHash.remove(tagid);
    HashMap tagbtree = (HashMap) mLocal.get();
    // The shared map is updated at once rather than at commit, so lookups without a transaction
    // stop seeing the tag immediately.
    if (tagbtree != null) tagbtree.remove(new Integer(tagid));
    mTagBTree.remove(new Integer(tagid));
  }

  private void addDocument(long[] docids, int tagid)
  {
    for (int i = 0; i < docids.length; i++)
    {
      addDocidToTag(tagid, docids[i]);
    }
  }

  // API for a single doc per single tag case
  public void addDocidToTag(int tagid, long docid)
  {
    HashMap tagbtree = (HashMap) mLocal.get();
    BTree comp = (BTree) tagbtree.get(new Integer(tagid));
    if (comp == null) comp = createTagInternal(tagid);
    // Inserting a key with an empty payload records that docid carries this tag.
    comp.insert(docid, NULL_BTREE_DATA);
  }

  // a null or empty list is treated as no change
  public void removeTagDocidMapping(int tagid, LongVector removedDocids)
  {
    if (removedDocids == null || removedDocids.size() == 0)
    {
      return;
    }
    else
    {
      HashMap tagbtree = (HashMap) mLocal.get();
      // If this thread has no tree for the tag, nothing is removed.
      BTree comp = (BTree) tagbtree.get(new Integer(tagid));

      if (comp != null)
      {
        try
        {
          for (int i = 0; i < removedDocids.size(); i++)
          {
            comp.remove(removedDocids.elementAt(i));
          }
        }
        catch (IOException e)
        {
          throw new FileReadException(0, e, "Disk btree");
        }
      }
    }
  }

  // a null or empty list is treated as no change
  public void addTagDocidMapping(int tagid, LongVector addedDocids)
  {
    if (addedDocids == null || addedDocids.size() == 0)
    {
      return;
    }
    else
    {
      HashMap tagbtree = (HashMap) mLocal.get();
      BTree comp = (BTree) tagbtree.get(new Integer(tagid));
      if (comp == null) comp = createTagInternal(tagid);

      for (int i = 0; i < addedDocids.size(); i++)
      {
        comp.insert(addedDocids.elementAt(i), NULL_BTREE_DATA);
      }
    }
  }

  public PostingStream getTag(int tagid)
  {
    HashMap tagbtree = (HashMap) mLocal.get();
    // Threads without an open transaction read the committed trees.
    if (tagbtree == null) tagbtree = mTagBTree;

    BTree comp = (BTree) tagbtree.get(new Integer(tagid));
    // An unknown tag yields an empty stream rather than null.
    if (comp == null)
    {
      return PostingStream.EMPTY;
    }
    else
    {
      return comp.getKeyStream(mPF);
    }
  }

  private void check(ProtocolProgressListener ppl) throws InterruptedException
  {
    // Between tags, an interrupt clears the thread's interrupt flag and ends the check with
    // InterruptedException.
    Iterator it = mTagBTree.keySet().iterator();
    while (it.hasNext()) {
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
      Integer tagid = (Integer) it.next();
      BTree comp = (BTree) mTagBTree.get(tagid);
      // syntax check only: docids must be strictly decreasing
      PostingStream ps = comp.getKeyStream(mPF);
      long docid = Long.MAX_VALUE;
      long next;
      // Long.MIN_VALUE marks the end of the stream. Each key must be smaller than the one before
      // it, so a stream 9, 7, 7 reports "7 after 7".
      while ((next = ps.next()) != Long.MIN_VALUE) {
        if (next >= docid) {
          ppl.reportMinorProblem("Error in posting stream for tag " + tagid + "(" + next + " after " + docid + ")", null);
        }
        docid = next;
      }
    }
  }

  public void close()
  {
  }

  public void beginTransaction()
  {
    // Starts a transaction on the hash and on every committed tree before the thread's copy is
    // taken.
    mHash.beginTransaction();
    Iterator it = mTagBTree.values().iterator();
    while (it.hasNext())
    {
      BTree comp = (BTree) it.next();
      comp.beginTransaction(true);
    }

    // The clone is shallow: the thread shares the BTree objects but can add tags without changing
    // mTagBTree.
    mLocal.set(mTagBTree.clone());
  }

  public void prepare(int vid)
  {
    try
    {
      mHash.prepare();
    }
    catch (IOException e)
    {
      throw new FileWriteException(0, e, "Hash");
    }

    // Prepares every tree in this thread's copy, including trees created since beginTransaction.
    HashMap tagbtree = (HashMap) mLocal.get();
    Iterator it = tagbtree.values().iterator();

    while (it.hasNext())
    {
      BTree comp = (BTree) it.next();
      try
      {
        comp.prepare();
      }
      catch (IOException e)
      {
        throw new FileWriteException(0, e, "Btree");
      }
    }
  }

  public void commit()
  {
    mHash.commit();
    HashMap tagbtree = (HashMap) mLocal.get();
    Iterator it = tagbtree.keySet().iterator();
    while (it.hasNext())
    {
      Integer key = (Integer) it.next();
      BTree comp = (BTree) tagbtree.get(key);

      // Trees created in this transaction join the committed map; trees already there are left in
      // place.
      if (mTagBTree.get(key) == null) mTagBTree.put(key, comp);
      comp.commit();
    }

    // Ends the thread's transaction, so that its getTag calls read mTagBTree again.
    mLocal.set(null);
  }

  public void restart(int vid)
  {
    // Clears any open transaction copy for the calling thread, so the trees are reloaded from the
    // hash.
    mTagBTree.clear();
    mLocal.set(null);
    // open tag hash
    mHash.restart(TAG_TABLE_MAGIC);
    HashMap hash = new HashMap();
    mHash.toMap(hash);

    Iterator it = hash.keySet().iterator();
    while (it.hasNext())
    {
      // The hash keys come back as Long; the value is looked up again with an equal Long built
      // from the int id.
      int tagid = (int) ((Long) it.next()).longValue();
      String pidStr = ((Text) hash.get(new Long(tagid))).toString();
      // The value is the B-tree id written as decimal text by createTagInternal.
      long pid = Long.parseLong(pidStr);

      // open btree
      BTree comp = BTreeFactory.BUDDY_ALLOCATOR.open(
        mPF, NULL_BTREE_DATA, pid
      );

      comp.restart(TAG_BTREE_MAGIC);

      mTagBTree.put(new Integer(tagid), comp);
    }
  }
}
