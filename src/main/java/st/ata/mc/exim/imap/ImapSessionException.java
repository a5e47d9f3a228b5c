/*
 * Checked exception that carries only a message; the importer catches it and reports the message
 * to the listener.
 */
package st.ata.mc.exim.imap;

class ImapSessionException extends Exception {

  public ImapSessionException(String message) {
    super(message);
  }

}
