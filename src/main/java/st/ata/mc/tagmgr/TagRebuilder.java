package st.ata.mc.tagmgr;

import java.io.File;
import java.util.HashMap;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.MasterPageFile;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.RepositoryImpl;
import st.ata.mc.repository.TagStore;
import st.ata.util.X;

/**
 * Rebuilds the tag index in the new page file and keeps tags.map, so tag ids stay. As TagStore
 * it gives each document the tags the old repository held for it, read once from the old tag
 * index at the vid of tags.map.
 */
class TagRebuilder implements Rebuilder, TagStore
{
  private static final int[] NONE = new int[0];

  private final File mRep;
  private final ProtocolProgressListener mPPL;
  /** docid (Long) to its ascending tag ids; null until first asked. */
  private HashMap mOldTags;
  private Tagdex mTagdex;
  /** The new tags: tags.map and mTagdex. */
  private TagManagerImpl mTags;

  TagRebuilder(File rep, ProtocolProgressListener ppl)
  {
    mRep = rep;
    mPPL = ppl;
  }

  public int diskSpace()
  {
    return (int) (2 * new File(mRep, "tags.map").length());
  }

  public int getLastKnownGoodVid()
  {
    return TagXMap.getLastKnownGoodVid(mRep);
  }

  public long create(PageFile pf)
  {
    return Tagdex.create(pf);
  }

  public void beginTransaction(PageFile pf, long pid, int vid)
  {
    TagXMap map = new TagXMap(mRep);
    try
    {
      map.restart(vid);
    }
    catch (RuntimeException e)
    {
      mPPL.reportMinorProblem("Tag names lost: " + X.getFullDescription(e), null);
      map = new TagXMap(mRep);
    }
    mTagdex = Tagdex.open(pf, pid);
    mTagdex.restart(vid);
    mTagdex.beginTransaction();
    mTags = new TagManagerImpl(map, mTagdex);
  }

  public void consolidate()
  {
  }

  public void addDoc(DocPlus d)
  {
    mTags.newDocument(d);
  }

  public void flush(int vid)
  {
    mTagdex.flush();
  }

  public void compress()
  {
  }

  /** Nothing is written before prepare. */
  public void abort()
  {
    mOldTags = null;
  }

  public void prepare(int vid)
  {
    mTags.prepare(vid);
  }

  public void commit()
  {
    mTags.commit();
    mOldTags = null;
  }

  public synchronized int[] getTagids(long docid)
  {
    if (mOldTags == null) mOldTags = readOldTags();
    int[] ids = (int[]) mOldTags.get(Long.valueOf(docid));
    return ids == null ? NONE : ids;
  }

  /**
   * Walks every tag of the old repository once. A damaged tag index is reported, and the
   * documents then come back untagged.
   */
  private HashMap readOldTags()
  {
    HashMap m = new HashMap();
    int vid = TagXMap.getLastKnownGoodVid(mRep);
    if (vid < 0 || !MasterPageFile.exists(mRep)) return m;
    MasterPageFile mpf = null;
    TagManagerImpl old = null;
    try
    {
      mpf = new MasterPageFile(mRep);
      mpf.restart(vid);
      old = (TagManagerImpl) TagManagerImpl.open(mRep, mpf.mPageFile, mpf.getRootPid(RepositoryImpl.TAG_OWNER));
      old.restart(vid);
      String[] tags = old.getTags();
      for (int id = 0; id < tags.length; id++)
      {
        if (tags[id] == null) continue;
        long[] docids = old.docids(id).getElements();
        for (int i = 0; i < docids.length; i++)
        {
          Long key = Long.valueOf(docids[i]);
          int[] ids = (int[]) m.get(key);
          int[] n = new int[ids == null ? 1 : ids.length + 1];
          if (ids != null) System.arraycopy(ids, 0, n, 0, ids.length);
          n[n.length - 1] = id;
          m.put(key, n);
        }
      }
    }
    catch (RuntimeException e)
    {
      mPPL.reportMinorProblem("Old tags unreadable: " + X.getFullDescription(e), null);
      m.clear();
    }
    finally
    {
      if (old != null) old.close();
      if (mpf != null) mpf.close();
    }
    return m;
  }
}
