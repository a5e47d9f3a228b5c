package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The reply to FETCH (RFC822.SIZE UID) or to STORE: untagged "* n FETCH (...)" lines and the
 * tagged completion.
 */
class FetchMessageResponse extends LoginResponse {

  /** items are the requested data items; the reply is read for RFC822.SIZE and UID. */
  FetchMessageResponse(String cmdTag, String[] items, Vector v) {
    super(cmdTag, v);
  }

  /**
   * Adds a MessageEntry(n, size, uid) to list for each "* n FETCH (RFC822.SIZE s UID u)" line,
   * the items in any order; the uid is null when the line has none.
   */
  public void getDetails(Vector list) {
    Enumeration e = mResponse.elements();
    while (e.hasMoreElements()) {
      String line = e.nextElement().toString();
      StringTokenizer st = new StringTokenizer(line, " ()");
      if (st.countTokens() < 3 || !st.nextToken().equals("*")) {
        continue;
      }
      try {
        MessageEntry me = new MessageEntry(Integer.parseInt(st.nextToken()), 0, null);
        if (!st.nextToken().equalsIgnoreCase("FETCH")) {
          continue;
        }
        while (st.hasMoreTokens()) {
          String item = st.nextToken();
          if (item.equalsIgnoreCase("RFC822.SIZE") && st.hasMoreTokens()) {
            me.mSize = Integer.parseInt(st.nextToken());
          } else if (item.equalsIgnoreCase("UID") && st.hasMoreTokens()) {
            me.mUid = String.valueOf(Long.parseLong(st.nextToken()));
          }
        }
        list.addElement(me);
      } catch (NumberFormatException ex) {
        // not a message line
      }
    }
  }
}
