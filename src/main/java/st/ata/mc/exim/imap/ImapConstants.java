package st.ata.mc.exim.imap;

import st.ata.util.Text;

/**
 * The IMAP commands and message data items ImapSession sends.
 */
interface ImapConstants {
  Text LOGIN = new Text("LOGIN");
  Text CAPABILITY = new Text("CAPABILITY");
  Text AUTHENTICATE = new Text("AUTHENTICATE");
  Text SELECT = new Text("SELECT");
  Text FETCH = new Text("FETCH");
  Text STORE = new Text("STORE");
  Text EXPUNGE = new Text("EXPUNGE");
  Text LOGOUT = new Text("LOGOUT");

  /** STORE item that adds flags without an untagged FETCH reply. */
  Text PLUSFLAGSSILENT = new Text("+FLAGS.SILENT");
  Text DELETED = new Text("\\Deleted");
  Text SIZE = new Text("RFC822.SIZE");
  Text UID = new Text("UID");
  /** Fetches the whole message without setting \Seen. */
  Text BODYPEEK = new Text("BODY.PEEK[]");
  /** The item name the server uses in its reply to BODY.PEEK[]. */
  Text BODY = new Text("BODY[]");
}
