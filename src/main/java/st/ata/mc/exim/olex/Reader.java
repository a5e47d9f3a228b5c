/*
 * Base for fixed-size binary records: a subclass gives its byte size and decodes a filled buffer,
 * and load seeks, reads exactly that many bytes and passes them to read.
 */
package st.ata.mc.exim.olex;

import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class Reader
{
  public abstract int sizeOf();
  
  public abstract void read(byte[] data);
  
  public void load(RandomAccessFile raf)
    throws IOException
  {
    load(raf, raf.getFilePointer());
  }
  
  public void load(RandomAccessFile raf, long offset)
    throws IOException
  {
    if (offset >= raf.length()) {
      throw new IOException("Bad seek: File Length :" + raf.length() + " Seek pos :" + offset);
    }
    raf.seek(offset);
    
    byte[] buf = new byte[sizeOf()];
    // A single short read fails the load, even before the end of file.
    if (raf.read(buf) != sizeOf()) {
      throw new IOException("Unable to read " + sizeOf() + " bytes.");
    }
    read(buf);
  }
}
