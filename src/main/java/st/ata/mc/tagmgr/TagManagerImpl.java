package st.ata.mc.tagmgr;

import java.io.File;
import java.util.ArrayList;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.index.MergePostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.SummaryManager;
import st.ata.mc.repository.TagIndex;
import st.ata.mc.repository.TagManager;
import st.ata.mc.repository.TagMap;
import st.ata.mc.repository.TagStore;
import st.ata.util.LongVector;

/**
 * The repository's tags: TagXMap names them (tags.map), Tagdex keeps the docids of each tag in
 * the page file.
 */
public class TagManagerImpl implements TagManager, TagMap, TagIndex, TagStore
{
  private final TagXMap mMap;
  private final Tagdex mTagdex;

  TagManagerImpl(TagXMap map, Tagdex tagdex)
  {
    mMap = map;
    mTagdex = tagdex;
  }

  /**
   * Creates tags.map at vid and the tag hash in pf; returns the hash's pid.
   */
  public static long create(File dir, PageFile pf, int vid)
  {
    TagXMap.create(dir, vid);
    return Tagdex.create(pf);
  }

  /**
   * Opens the tags; restart must run before use.
   */
  public static TagManager open(File dir, PageFile pf, long pid)
  {
    return new TagManagerImpl(new TagXMap(dir), Tagdex.open(pf, pid));
  }

  /**
   * Checks tags.map and the tag index at vid, reporting problems to ppl.
   */
  public static void check(File dir, int vid, PageFile pf, long pid, ProtocolProgressListener ppl)
    throws InterruptedException
  {
    TagXMap.check(dir, vid, ppl);
    Tagdex.check(vid, pf, pid, ppl);
  }

  public static void delete(File dir)
  {
    TagXMap.delete(dir);
    Tagdex.delete(dir);
  }

  /**
   * The rebuilder of the tags; it is also the TagStore that gives each document its old tags.
   */
  public static Rebuilder getRebuilder(File rep, File rebuildDir, ProtocolProgressListener ppl)
  {
    return new TagRebuilder(rep, ppl);
  }

  // TagManager

  /**
   * Tests every tag's docids, so it is slow; the summaries answer faster.
   */
  public String[] getTags(long docid)
  {
    int[] ids = getTagids(docid);
    String[] tags = new String[ids.length];
    for (int i = 0; i < ids.length; i++) tags[i] = mMap.getTag(ids[i]);
    return tags;
  }

  public int getTagid(String str)
  {
    return mMap.getTagid(str);
  }

  public String getTagString(int tagid)
  {
    return mMap.getTag(tagid);
  }

  /**
   * Files the document under the tag ids it carries.
   */
  public void newDocument(DocPlus doc)
  {
    int[] ids = doc.getTagids();
    for (int i = 0; i < ids.length; i++) mTagdex.addDocidToTag(ids[i], doc.getDocid());
  }

  public void addTag(long[] docids, String str)
  {
    addTags(docids, new String[] {str});
  }

  public void addTags(long docid, String[] toadd)
  {
    addTags(new long[] {docid}, toadd);
  }

  /**
   * Creates the tags that are new; returns the ids of toadd.
   */
  public int[] addTags(long[] docids, String[] toadd)
  {
    LongVector lv = LongVector.newInstance(docids);
    int[] ids = new int[toadd.length];
    for (int i = 0; i < toadd.length; i++)
    {
      ids[i] = mMap.getTagid(toadd[i]);
      if (ids[i] < 0) ids[i] = mMap.createTag(toadd[i]);
      mTagdex.addTagDocidMapping(ids[i], lv);
    }
    return ids;
  }

  public void removeTag(long[] docids, String str)
  {
    removeTags(docids, new String[] {str});
  }

  public void removeTags(long docid, String[] torem)
  {
    removeTags(new long[] {docid}, torem);
  }

  /**
   * Returns the ids of torem, -1 for an unknown tag.
   */
  public int[] removeTags(long[] docids, String[] torem)
  {
    LongVector lv = LongVector.newInstance(docids);
    int[] ids = new int[torem.length];
    for (int i = 0; i < torem.length; i++)
    {
      ids[i] = mMap.getTagid(torem[i]);
      if (ids[i] >= 0) mTagdex.removeTagDocidMapping(ids[i], lv);
    }
    return ids;
  }

  /**
   * The tag keeps its id and documents; returns the id, -1 for an unknown tag.
   */
  public int renameTag(String from, String to)
  {
    return mMap.renameTag(from, to);
  }

  /**
   * Frees the name and drops the tag's docids; returns its id, -1 for an unknown tag.
   */
  public int deleteTag(String str)
  {
    int id = mMap.deleteTag(str);
    if (id >= 0) mTagdex.deleteTag(id);
    return id;
  }

  /**
   * Sets the tags of every tagged document to those its summary holds.
   */
  public void rebuild(SummaryManager summaries)
  {
    String[] tags = mMap.getTags();
    LongVector all = new LongVector();
    for (int id = 0; id < tags.length; id++)
    {
      if (tags[id] == null) continue;
      LongVector lv = docids(id);
      mTagdex.removeTagDocidMapping(id, lv);
      all.insertElementsDescending(lv.getElements());
    }
    all.removeDuplicates();
    for (int i = 0; i < all.size(); i++)
    {
      long docid = all.elementAt(i);
      int[] ids = summaries.getTags(docid);
      for (int j = 0; j < ids.length; j++)
      {
        if (mMap.getTag(ids[j]) != null) mTagdex.addDocidToTag(ids[j], docid);
      }
    }
  }

  // TagMap

  public String getTag(int key)
  {
    return mMap.getTag(key);
  }

  public String[] getAllTags()
  {
    return mMap.getAllTags();
  }

  public String[] getTags()
  {
    return mMap.getTags();
  }

  // TagIndex

  public PostingStream getDocids(int tagid)
  {
    return mTagdex.getTag(tagid);
  }

  public PostingStream getDocids(int[] tagids)
  {
    PostingStream[] ps = new PostingStream[tagids.length];
    for (int i = 0; i < tagids.length; i++) ps[i] = mTagdex.getTag(tagids[i]);
    return MergePostingStream.mergeAll(ps);
  }

  // TagStore

  /**
   * The ids of the document's tags, ascending.
   */
  public int[] getTagids(long docid)
  {
    String[] tags = mMap.getTags();
    ArrayList found = new ArrayList();
    for (int id = 0; id < tags.length; id++)
    {
      if (tags[id] == null) continue;
      PostingStream ps = mTagdex.getTag(id);
      if (ps.nextWith(docid) == docid) found.add(Integer.valueOf(id));
      ps.close();
    }
    int[] ids = new int[found.size()];
    for (int i = 0; i < ids.length; i++) ids[i] = ((Integer) found.get(i)).intValue();
    return ids;
  }

  /** The docids of a tag, descending. */
  LongVector docids(int tagid)
  {
    LongVector lv = new LongVector();
    PostingStream ps = mTagdex.getTag(tagid);
    for (long d = ps.get(); d != Long.MIN_VALUE; d = ps.next()) lv.addElement(d);
    ps.close();
    return lv;
  }

  // ResourceManager

  public void beginTransaction()
  {
    mMap.beginTransaction();
    mTagdex.beginTransaction();
  }

  public void prepare(int vid)
  {
    mTagdex.prepare(vid);
    mMap.prepare(vid);
  }

  public void commit()
  {
    mTagdex.commit();
    mMap.commit();
  }

  public void restart(int vid)
  {
    mMap.restart(vid);
    mTagdex.restart(vid);
  }

  public void close()
  {
    mTagdex.close();
    mMap.close();
  }
}
