package st.ata.mc.exim.olex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An open .dbx file (Folders.dbx or a folder's messages), read item by item through DBXReader.
 */
public class Olex
{
  private final RandomAccessFile mFile;
  private final DBXInfo mInfo;
  private int mNext;

  /**
   * Opens the file and reads its index. A file of an unknown or unsupported (OE4) kind throws
   * IOException.
   */
  public Olex(File f) throws IOException
  {
    mFile = new RandomAccessFile(f, "r");
    try
    {
      mInfo = DBXReader.open(mFile);
    }
    catch (RuntimeException e)
    {
      mFile.close();
      throw new IOException(f + ": " + e.getMessage(), e);
    }
    mNext = itemCount() - 1;
    if (mInfo == null)
    {
      mFile.close();
    }
  }

  /**
   * Opens f; the result is what getFolders takes.
   */
  public static Olex open(File f) throws IOException
  {
    return new Olex(f);
  }

  /**
   * Reads every folder item of an opened Folders.dbx, then closes it.
   */
  public static FolderStruct[] getFolders(Olex folders) throws IOException
  {
    try
    {
      FolderStruct[] ret = new FolderStruct[folders.itemCount()];
      for (int i = 0; i < ret.length; i++)
      {
        ret[i] = (FolderStruct) folders.next(0);
      }
      return ret;
    }
    finally
    {
      folders.close();
    }
  }

  /**
   * True if the file has no readable index or no items.
   */
  public boolean isNull()
  {
    return itemCount() == 0;
  }

  /**
   * Number of items in the file.
   */
  public int itemCount()
  {
    return mInfo == null ? 0 : mInfo.mIndexCount;
  }

  /**
   * Returns the next item (EmailStruct or FolderStruct) in index order, or null after the last,
   * when the file is closed. With flags bit 1 a message carries its file, so its body can be
   * written before the next call.
   */
  public Object next(int flags) throws IOException
  {
    if (mNext < 0)
    {
      close();
      return null;
    }
    return DBXReader.item(mInfo, mNext--, flags);
  }

  /**
   * Closes the file.
   */
  public void close() throws IOException
  {
    mNext = -1;
    mFile.close();
  }
}
