/*
 * Keeps a two-way mapping between tag strings and integer tag ids, and stores it on disk in
 * "tags.map", with the previous copy kept as "tags.mbk". In memory, mVector is indexed by id and
 * holds null for freed slots, while mMap maps each live tag to its id. restart loads the file
 * (falling back to the backup), rebuilds mMap from the loaded slots and sets the next id past the
 * last slot. createTag, deleteTag and renameTag edit both structures under mLock, and prepare
 * writes them out. Each save turns the current file into the backup before writing a new one, so a
 * failed write leaves the previous version readable.
 */
package st.ata.mc.tagmgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.repository.TagMap;
import st.ata.util.X;

public class TagXMap implements TagMap
{
  /**
   * The logger name is taken from the cached Class in tagXMapClass, which is loaded by name with
   * loadClass the first time this initializer runs.
   */
  private static final Logger LOGGER = Logger.getLogger(TagXMap.tagXMapClass == null ? (TagXMap.tagXMapClass = loadClass("st.ata.mc.tagmgr.TagXMap")).getName() : TagXMap.tagXMapClass.getName());
  // file names
  private static final String FNAME_TAGMAP = "tags.map";
  /**
   * Holds the previous tag map: save renames the current file to this name before writing, and
   * load falls back to it when the current file is invalid.
   */
  private static final String FNAME_TAGMAPBAK = "tags.mbk";

  // magic
  private static long MAGIC = 5228717962279253404L;

  /**
   * Guards mVector and mMap together, so that lookups never see one updated without the other.
   */
  private final Object mLock = new Object();
  /**
   * Maps each live tag string to its Integer id; its size is the number of live tags.
   */
  private final TreeMap mMap;
  /**
   * A read-only view over mVector, returned by getTags, that still includes null slots.
   */
  private final List mTagList;
  /**
   * Slot i holds the tag with id i, or null once that id has been deleted.
   */
  private final Vector mVector;
  private final File mFile;
  private final File mBakFile;

  /**
   * Next id that createTag hands out; restart sets it to the loaded slot count, so ids are never
   * reused within a run.
   */
  private int mNextTagid;

  public static void create(File rep, int vid)
  {
    // An empty vector produces a file that holds only the 12-byte header with vid.
    save(vid, new File(rep, FNAME_TAGMAP), new File(rep, FNAME_TAGMAPBAK), new Vector());
  }

  public static void delete(File rep)
  {
    File bakFile = new File(rep, FNAME_TAGMAPBAK);
    if (bakFile.exists()) FileUtils.checkedDelete(bakFile);

    File file = new File(rep, FNAME_TAGMAP);
    if (file.exists()) FileUtils.checkedDelete(file);
  }

  public static boolean exists(File rep)
  {
    // True if either copy is present, since load can recover from the backup alone.
    return new File(rep, FNAME_TAGMAPBAK).exists() ||
           new File(rep, FNAME_TAGMAP).exists();
  }

  public static void check(File rep, int vid, ProtocolProgressListener ppl)
  {
    TagXMap m = new TagXMap(rep);
    try
    {
      // Loads the files for vid; a DataCorruptionException is reported as a minor problem, and any
      // other exception propagates without reaching close.
      m.restart(vid);
    }
    catch (DataCorruptionException e)
    {
      ppl.reportMinorProblem(e.getMessage(), null);
    }
    m.close();
  }

  TagXMap(File rep)
  {
    mFile = new File(rep, FNAME_TAGMAP);
    mBakFile = new File(rep, FNAME_TAGMAPBAK);
    mMap = new TreeMap();
    mTagList = Collections.unmodifiableList(mVector = new Vector());
  }

  public String getTag(int tagid)
  {
    synchronized (mLock)
    {
      // Out-of-range ids and deleted slots both yield null.
      return tagid >= 0 && tagid < mVector.size() ? (String) mVector.get(tagid) : null;
    }
  }

  public int getTagid(String tag)
  {
    synchronized (mLock)
    {
      Integer id = (Integer) mMap.get(tag);
      return id == null ? -1 : id.intValue();
    }
  }

  public String[] getAllTags()
  {
    synchronized (mLock)
    {
      // The map size equals the count of non-null slots, so the loop skips nulls until the array
      // is full; for slots ["a", null, "b"] it returns ["a", "b"].
      String[] tags = new String[mMap.size()];
      for (int i = 0, j = 0; i < tags.length; j++)
      {
        String s = (String) mVector.get(j);
        if (s != null) tags[i++] = s;
      }
      return tags;
    }
  }

  public String[] getTags()
  {
    synchronized (mLock)
    {
      // Unlike getAllTags, this keeps null entries, so each tag stays at the index of its id.
      return (String[]) mTagList.toArray(new String[mTagList.size()]);
    }
  }

  int createTag(String newTag)
  {
    synchronized (mLock)
    {
      int id = nextTagid();
      // Ids increase past the vector's end, so it is grown to id + 1 before set, which would
      // otherwise throw.
      if (mVector.size() <= id) mVector.setSize(id + 1);

      mVector.set(id, newTag);
      mMap.put(newTag, new Integer(id));
      return id;
    }
  }

  int deleteTag(String tag)
  {
    synchronized (mLock)
    {
      // Looks up the id while already holding mLock; the lock is reentrant, so this nested call
      // does not block.
      int id = getTagid(tag);
      if (id >= 0)
      {
        // just mark the slot unused
        mVector.set(id, null);
        mMap.remove(tag);
      }

      return id;
    }
  }

  // replace tag with newTag
  // ASSUMPTION
  // this impl still allows duplicate tags in the
  // vector (although not in the treemap).
  int renameTag(String oldTag, String newTag)
  {
    synchronized (mLock)
    {
      int oid = getTagid(oldTag);
      // Renaming a tag to itself is a no-op that still returns its id; an unknown oldTag returns
      // -1.
      if (oid >= 0 && !oldTag.equals(newTag))
      {
        mVector.set(oid, newTag);
        mMap.remove(oldTag);
        mMap.put(newTag, new Integer(oid));
      }

      return oid;
    }
  }

  void beginTransaction()
  {
  }

  void prepare(int vid)
  {
    synchronized (mLock)
    {
      // Extra slots exist when ids have been deleted, or when a rename left a stale duplicate
      // string; rebuilding from mMap writes null into every such slot while ids stay at their
      // positions.
      if (mVector.size() > mMap.size())
      {
        // vector has unused slots: rebuild it from the map
        mVector.clear();
        // mNextTagid is always past the largest id in mMap, so each set below is in range.
        mVector.setSize(mNextTagid);
        Iterator it = mMap.keySet().iterator();
        while (it.hasNext())
        {
          Object t = it.next();
          int id = ((Integer) mMap.get(t)).intValue();
          mVector.set(id, t);
        }
      }
      // The vid written here is the one that a later restart compares against the version it asks
      // for.
      save(vid, mFile, mBakFile, mVector);
    }
  }

  void commit()
  {
  }

  void restart(int vid)
  {
    mVector.clear();
    mMap.clear();
    load(vid, mFile, mBakFile, mVector);
    for (int i  = 0; i < mVector.size(); i++)
    {
      Object o = mVector.get(i);
      if (o != null) mMap.put(o, new Integer(i));
    }
    mNextTagid = mVector.size();
  }

  void close()
  {
  }

  private static void save(int vid, File tagMapFile, File bakTagMapFile, Vector v)
  {
    // swap files
    if (bakTagMapFile.exists()) FileUtils.checkedDelete(bakTagMapFile);
    // Rotating before writing keeps the last complete file as the backup, so a crash during the
    // write leaves a readable copy.
    if (tagMapFile.exists()) FileUtils.checkedRenameTo(tagMapFile, bakTagMapFile);

    FileOutputStream out = null;
    try
    {
      out = new FileOutputStream(tagMapFile);
      // The header holds an 8-byte magic followed by the 4-byte vid; the same buffer is reused for
      // the length prefixes that follow.
      byte[] buffer = new byte[12];
      X.encodeLong(buffer, 0, MAGIC);
      X.encodeInt(buffer, 8, vid);

      // write file header
      out.write(buffer);

      // persist tags
      for (int i = 0; i < v.size(); i++)
      {
        // Each slot becomes a 4-byte length followed by the bytes in the platform default charset;
        // for ["a", null, "b"] that is length 1 and "a", length 0, then length 1 and "b".
        String s = (String) v.get(i);
        if (s != null)
        {
          byte[] b = s.getBytes();
          X.encodeInt(buffer, 0, b.length);
          out.write(buffer, 0, 4);
          out.write(b);
        }
        else
        {
          // unused slot: emit zero length entry
          X.encodeInt(buffer, 0, 0);
          out.write(buffer, 0, 4);
        }
      }

      out.flush();
      // Forces the bytes onto the disk before the stream is closed and the method returns.
      out.getFD().sync();
      out.close();
    }
    catch (IOException e)
    {
      try { if (out != null) out.close(); } catch (IOException ignored) { }
      throw new FileWriteException(0, e, tagMapFile.getAbsolutePath());
    }
  }

  // query last good version id
  // -1 not found
  static int getLastKnownGoodVid(File rep)
  {
    File file = new File(rep, FNAME_TAGMAP);
    File bakFile = new File(rep, FNAME_TAGMAPBAK);

    // The main file wins whenever its header is valid; the backup is consulted only when the main
    // file is missing or its header is bad.
    int vid = getLastKnownGoodVidFromFile(file);
    if (vid > -1) return vid;

    vid = getLastKnownGoodVidFromFile(bakFile);
    return vid;
  }

  private static int getLastKnownGoodVidFromFile(File file)
  {
    FileInputStream in = null;

    try
    {
      in = new FileInputStream(file);
      byte[] buffer = new byte[12];
      try
      {
        int n = in.read(buffer, 0, buffer.length);
        // A header shorter than 12 bytes or a wrong magic counts as unknown and gives -1, as do a
        // missing file and any read exception.
        if (n != buffer.length || X.decodeLong(buffer, 0) != MAGIC)
        {
          return -1;
        }
        return X.decodeInt(buffer, 8);
      }
      catch (Exception e)
      {
        return -1;
      }
    }
    catch (FileNotFoundException e)
    {
      return -1;
    }
    finally
    {
      try
      {
        if (in != null) in.close();
      }
      catch (IOException e)
      {
        LOGGER.log(Level.SEVERE, "Unable to close tagxmap input file", e);
      }
    }
  }

  private static void load(int vid, File tagMapFile, File bakTagMapFile, List v)
  {
    // When the main file is good, the backup is no longer needed and is removed.
    if (load(vid, tagMapFile, v))
    {
      // core file valid: get rid of backup
      if (bakTagMapFile.exists()) FileUtils.checkedDelete(bakTagMapFile);
    }
    else
    {
      // drop entries read from the broken core file
      v.clear();
      // try backup shadow file
      if (load(vid, bakTagMapFile, v))
      {
        // got a good bak file, so replace.
        if (tagMapFile.exists()) FileUtils.checkedDelete(tagMapFile);
        // Promotes the valid backup to the main name, so the next save rotates from a good file.
        FileUtils.checkedRenameTo(bakTagMapFile, tagMapFile);
      }
      else
      {
        // no more fallback files
        throw new DataCorruptionException("Unknown vid:" + vid + " for Tag map.");
      }
    }
  }

  /**
   * Appends slots read from f to v and returns true only if f exists, has a valid header, its
   * stored vid is at most vid (any vid when vid is -1), and every entry was read in full up to a
   * clean end of file.
   */
  private static boolean load(int vid, File f, List v)
  {
    boolean result = false;

    if (f.exists())
    {
      FileInputStream in = null;
      try
      {
        in = new FileInputStream(f);
      }
      catch (FileNotFoundException e)
      {
        throw new FileOpenException(0, e, f.getAbsolutePath());
      }

      byte[] buffer = new byte[1024];
      try
      {
        // A file written for a newer version than the one requested is rejected, because its tags
        // may not match that version.
        int n = in.read(buffer, 0, 12);
        if (n != 12 || X.decodeLong(buffer, 0) != MAGIC)
        {
          if (LOGGER.isLoggable(Level.SEVERE))
            LOGGER.severe("Invalid tag map file. (Too small or wrong magic number)");
        }
        else if (vid != -1 && X.decodeInt(buffer, 8) > vid)
        {
          if (LOGGER.isLoggable(Level.WARNING))
          {
            LOGGER.warning(
              "Invalid version id in tag map file: requested " + vid
              + ", file has " + X.decodeInt(buffer, 8)
            );
          }
        }
        else
        {
          // read loop
          while (true)
          {
            n = in.read(buffer, 0, 4);
            // End of file exactly at an entry boundary is the only successful way out of the loop.
            if (n == -1)
            {
              result = true;   // eof, ok
              break;
            }
            else if (n != 4)
            {
              break; // short read = error
            }

            // A zero length restores a freed slot as null, so ids keep their positions: ["a",
            // null, "b"] reads back with "b" still at id 2.
            n = X.decodeInt(buffer, 0);
            if (n == 0)
            {
              v.add(null);
            }
            else
            {
              // The buffer starts at 1024 bytes and is replaced only when a longer entry appears.
              if (buffer.length < n) buffer = new byte[n];
              // A read that returns fewer than n bytes ends the loop with result still false.
              if (in.read(buffer, 0, n) != n) break; // short read error -> exit loop
              v.add(new String(buffer, 0, n));
            }
          }
        }
      }
      catch (IOException e)
      {
        try { in.close(); } catch (IOException ignored) { }
        throw new FileReadException(0, e, f.getAbsolutePath());
      }

      try
      {
        in.close();
      }
      catch (IOException e)
      {
        throw new FileCloseException(0, e, f.getAbsolutePath());
      }
    }

    return result;
  }

  private synchronized int nextTagid()
  {
    // Returns the current value, then advances it by one.
    return mNextTagid++;
  }

  // cached class object, used for the logger name
  static Class tagXMapClass;

  /**
   * Wraps the checked ClassNotFoundException in a NoClassDefFoundError, so it can be called from a
   * static initializer.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
