/*
 * Keeps a map from owner names to root page ids and stores it in the root page of a single page
 * file. An existing file is opened and its map read at construction. A new file is made by
 * beginCreate, filled through setRootPid, and written and committed by commitCreate. Both restart
 * methods reset or recover the page file and then rebuild the map, and the synchronized methods
 * pass transaction calls to the page file.
 */
package st.ata.mc.repository;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.error.DataCorruptionException;
import st.ata.util.Lock;
import st.ata.util.X;

public class MasterPageFile
{
  private static final Logger LOGGER = Logger.getLogger(loggerClass() == null ? ((MasterPageFile.loggerClass = classForName("st.ata.mc.repository.MasterPageFile"))).getName() : MasterPageFile.loggerClass.getName());
  private static final String PAGEFILE_NAME = "pagefile.";

  private HashMap mRoots;

  public PageFile mPageFile;

  public MasterPageFile(File dataStoreDirectory)
  {
    this(dataStoreDirectory, null);
  }

  /**
   * When no page file exists, mPageFile stays null and the map stays empty, so beginCreate must
   * run before any other page-file call.
   */
  public MasterPageFile(File dataStoreDirectory, Lock lock)
  {
    LOGGER.info("Opening MasterPageFile");
    
    mRoots = new HashMap();

    if( PageFileFactory.BUDDY_ALLOCATOR.exists(dataStoreDirectory, PAGEFILE_NAME) )
    {
      mPageFile = PageFileFactory.BUDDY_ALLOCATOR.open(dataStoreDirectory, PAGEFILE_NAME, lock);
      readRootMap();
    }
  }

  /**
   * Creates the file at version vid-1, opens a transaction and allocates one page as the root;
   * commitCreate(vid) must follow to write the map and commit.
   */
  public void beginCreate(File d, int vid)
  {
    PageFileFactory pfFactory = PageFileFactory.BUDDY_ALLOCATOR;
    mPageFile = pfFactory.create(d, PAGEFILE_NAME, vid-1);
    mPageFile.restart(vid-1);
    mPageFile.beginTransaction(false);
    PageBuffer root = mPageFile.alloc(1);
    mPageFile.setRoot(root.getPid());
    root.checkIn(0);
  }

  public void commitCreate(int vid)
  {
    writeRootMap();
    mPageFile.prepare(vid);
    mPageFile.commit();
  }

  public static boolean exists(File d)
  {
    return PageFileFactory.BUDDY_ALLOCATOR.exists(d, PAGEFILE_NAME);
  }

  public static boolean delete(File d)
  {
    return PageFileFactory.BUDDY_ALLOCATOR.delete(d, PAGEFILE_NAME);
  }

  public void restart(int vid)
  {
    LOGGER.info("Restarting TransactionData with version: "+vid);
    mPageFile.restart(vid);
    // The map is rebuilt from the restored page; owners missing from it are dropped.
    mRoots.clear();
    readRootMap();
  }

  public void restart(boolean forward)
  {
    LOGGER.info("Restarting TransactionData with forward: "+forward);
    mPageFile.recoveryRestart(forward);
    mRoots.clear();
    readRootMap();
  }

  /**
   * Each record is a 4-byte length, that many bytes of owner name decoded in the platform charset,
   * then an 8-byte root pid. A zero length ends the list. Example: owner ab at offset 0 uses bytes
   * 0 to 3 for the length 2, bytes 4 and 5 for the name and bytes 6 to 13 for the pid, and the
   * next length starts at byte 14.
   */
  private void readRootMap()
  {
    PageBuffer root = mPageFile.checkOut(mPageFile.getRoot(), 0);
    int len = 0;
    int offset = 0;
    while( true )
    {
      len = X.decodeInt(root.getData(), offset);
      if( len == 0 )
      {
        root.checkIn(1);
        return;
      }
      offset += 4;
      String owner = new String(root.getData(), offset, len);
      offset += len;
      long rootpid = X.decodeLong(root.getData(), offset);
      offset += 8;
      mRoots.put(owner, new Long(rootpid));
    }
  }

  /**
   * Zeroes the page first, so the length slot after the last record reads as 0, which is the end
   * marker readRootMap stops on.
   */
  private void writeRootMap()
  {
    PageBuffer root = mPageFile.checkOut(mPageFile.getRoot(), 1);
    root.zero();
    Iterator it = mRoots.keySet().iterator();
    int offset = 0;
    while( it.hasNext() )
    {
      String owner = (String)it.next();
      byte[] ownerBytes = owner.getBytes();
      X.encodeInt(root.getData(), offset, ownerBytes.length);
      offset += 4;
      System.arraycopy(ownerBytes, 0, root.getData(), offset, ownerBytes.length);
      offset += ownerBytes.length;
      X.encodeLong(root.getData(), offset, ((Long)mRoots.get(owner)).longValue());
      offset += 8;
    }
    root.checkIn(0);
  }

  /**
   * Changes only the in-memory map; the change reaches the page file when writeRootMap runs, and
   * only commitCreate calls it.
   */
  public void setRootPid(String owner, long rootPid)
  {
    mRoots.put(owner, new Long(rootPid));
  }

  /**
   * An unknown owner is treated as corruption and throws DataCorruptionException; no default pid
   * is returned.
   */
  public long getRootPid(String owner)
  {
    Long l = (Long) mRoots.get(owner);
    if( l == null )
    {
      throw new DataCorruptionException("Invalid root pagefile, unable to find processid for " + owner);
    }
    return l.longValue();
  }

  /**
   * begin always opens a transaction without writethrough, while beginTransaction lets the caller
   * choose.
   */
  public synchronized void begin()
      throws InterruptedException
  {
    mPageFile.beginTransaction(false);
  }

  public synchronized void beginTransaction(boolean writethrough)
    throws InterruptedException
  {
    mPageFile.beginTransaction(writethrough);
  }

  public synchronized void prepare(int vid)
      throws InterruptedException
  {
    mPageFile.prepare(vid);
  }

  public synchronized void commit()
  {
    mPageFile.commit();
  }

  public synchronized void close()
  {
    mPageFile.close();
  }


  // boiler-plate class lookup for the logger
  static Class loggerClass;
  static Class loggerClass() { return loggerClass; }
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
