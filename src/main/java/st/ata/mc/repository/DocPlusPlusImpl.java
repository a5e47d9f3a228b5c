/*
 * Holds the fixed metadata of one repository document, plus a local set of tag strings kept in
 * step with the repository. The constructor loads stored tags only for documents not marked new.
 * Content, index and me-list requests are passed to the repository by docid on every call, and tag
 * changes go to both the local set and the repository.
 */
package st.ata.mc.repository;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.index.Index;

public class DocPlusPlusImpl
  implements DocPlusPlus
{
  protected static final String DOCTYPE_MESSAGE = "message/rfc822";
  protected static final String DOCTYPE_CONTACT = "contact";

  private final Repository mRepository;
  private final long mDocid;
  private final String mDoctype;
  private final long mObjectid;
  private final String mCollection;
  private final int mSize;
  private final long mCreationtime;
  private final boolean mNew;
  private final Set mTags;
  private final boolean mIsOutgoing;

  public DocPlusPlusImpl(
    Repository repository,
    long docid,
    String doctype,
    long objectid,
    String collection,
    int size,
    long creationtime,
    boolean isNew)
  {
    this(repository, docid, doctype, objectid, collection, size, creationtime, isNew, false);
  }

  public DocPlusPlusImpl(
    Repository repository,
    long docid,
    String doctype,
    long objectid,
    String collection,
    int size,
    long creationtime,
    boolean isNew,
    boolean isOutgoing)
  {
    mRepository = repository;
    mDocid = docid;
    mDoctype = doctype;
    mObjectid = objectid;
    mCollection = collection;
    mSize = size;
    mCreationtime = creationtime;
    mNew = isNew;
    mTags = new HashSet();
    // The tag set starts empty when the document is new or no repository was given; otherwise
    // every stored tag for this docid is copied in.
    if( !isNew && repository != null )
    {
      String[] tags = repository.getTags(docid);
      for( int i = 0; i < tags.length; i++ )
      {
        mTags.add(tags[i]);
      }
    }
    mIsOutgoing = isOutgoing;
  }

  /**
   * Marks the document as new by passing isNew true, which in turn passes isOutgoing false, so no
   * tags are read from the repository.
   */
  public DocPlusPlusImpl(
    Repository repository,
    long docid,
    String doctype,
    long objectid,
    String collection,
    int size,
    long creationtime)
  {
    this(repository, docid, doctype, objectid, collection, size, creationtime, true);
  }

  public long getDocid() { return mDocid; }
  public String getDoctype() { return mDoctype; }
  public long getObjectid() { return mObjectid; }
  public String getCollection() { return mCollection; }
  public boolean isNew() { return mNew; }
  public boolean isOutgoing() { return mIsOutgoing; }
  public int getSize() { return mSize; }

  public InputStream getAsInputStream()
  {
    return mRepository.getAsInputStream(mDocid);
  }

  /**
   * Opens a fresh repository stream on each call and wraps it in a new CompoundDoc; nothing is
   * cached between calls.
   */
  public CompoundDoc getDoc()
  {
    InputStream in = getAsInputStream();
    return new CompoundDoc(in);
  }

  public Index getIndex()
    throws InterruptedException
  {
    return mRepository.getIndexFor(mDocid);
  }

  /**
   * Updates the local set first and then the repository; since the local store is a set, adding a
   * tag that is already present leaves it in the set once.
   */
  public void addTags(String[] tags)
  {
    for( int i = 0; i < tags.length; i++ )
    {
      mTags.add(tags[i]);
    }
    mRepository.addTags(mDocid, tags);
  }

  /**
   * Removing a tag that is not in the local set leaves the set unchanged, but the request is still
   * passed on to the repository.
   */
  public void removeTags(String[] tags)
  {
    for( int i = 0; i < tags.length; i++ )
    {
      mTags.remove(tags[i]);
    }
    mRepository.removeTags(mDocid, tags);
  }

  /**
   * Copies the set into an array in HashSet iteration order, which has no defined order; an empty
   * set gives a zero-length array.
   */
  public String[] getTags()
  {
    String[] result = new String[mTags.size()];
    Iterator it = mTags.iterator();
    for( int i = 0; it.hasNext(); )
    {
      result[i++] = (String)it.next();
    }
    return result;
  }


  /**
   * Shared zero-length array returned by getTagids; this class keeps tag strings, not tag ids.
   */
  private static final int[] EMPTY = new int[0];
  public int[] getTagids() { return EMPTY; }
  public void close() { }
  public String[] getMeList() { return mRepository.getMeList(); }

  public long getCreationTime() { return mCreationtime; }
}
