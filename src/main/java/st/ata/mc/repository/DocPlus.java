/*
 * Describes one stored document: its docid, doctype, object id, collection, tag ids, flags, size
 * and creation time, its content as a stream or CompoundDoc, and a close call.
 */
package st.ata.mc.repository;

import java.io.InputStream;

import st.ata.mc.doc.CompoundDoc;

public interface DocPlus
{
  static final String DEFAULT_COLLECTION = "default";

  public long getDocid();
  public String getDoctype();
  public long getObjectid();
  public String getCollection();
  public boolean isNew();
  public boolean isOutgoing();
  public InputStream getAsInputStream();
  public int[] getTagids();

  public void close();
  public String[] getMeList();
  public CompoundDoc getDoc();
  public int getSize();
  public long getCreationTime();
}
