/*
 * Simple holder for one message's sequence number, size and UID, with public fields.
 */
package st.ata.mc.exim.imap;

class MessageEntry {
  public int mMessageNo;
  public int mSize;
  public String mUid;

  public MessageEntry() { ; }
  public MessageEntry(int no, int sz, String uid) {
    mMessageNo = no;
    mSize = sz;
    mUid = uid;
  }
}
