/*
 * Pairs an imported exim Item with the doctype, source and uid it was imported under, and with a
 * map from the item's folders to local folder names. Content, sizes, marks, folders and account
 * are read straight from the Item's fields. getLocalName returns null when no map was given or the
 * folder has no entry, the collection is always "default", and close closes the Item's content
 * stream.
 */
package st.ata.mc.applimpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import st.ata.mc.exim.Account;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.MessageFolder;

/**
 *   An item imported by Bloomba.
 */
public class BloombaItem {
  private final String mDoctype;
  private final String mSource;
  private final String mUid;
  private final Item mItem;
  private final Map mFolderMap;

  BloombaItem(String doctype, String source, String uid,
      Item item, Map folderMap) {
    mDoctype = doctype;
    mSource = source;
    mUid = uid;
    mItem = item;
    mFolderMap = folderMap;
  }

  public String getDoctype() {
    return mDoctype;
  }

  public String getSource() {
    return mSource;
  }

  public InputStream getContents() {
    return mItem.contents;
  }

  public int getSize() {
    return mItem.size;
  }

  public int getImportedSize() {
    return mItem.importedSize;
  }

  public String[] getMarks() {
    return mItem.marks;
  }

  public MessageFolder[] getMessageFolders() {
    return mItem.folders;
  }

  public String getLocalName(Object folder) {
    return mFolderMap!=null ? (String)mFolderMap.get(folder) : null;
  }

  public Account getAccount() {
    return mItem.account;
  }
  public String getUid() {
    return mUid;
  }

  public String getCollection() {
    return "default";
  }

  public void close() 
    throws IOException {
    mItem.contents.close();
  }
}
