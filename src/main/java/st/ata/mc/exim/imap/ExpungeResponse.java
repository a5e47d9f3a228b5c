package st.ata.mc.exim.imap;

import java.util.Vector;

/**
 * The reply to EXPUNGE: untagged "* n EXPUNGE" lines and the tagged completion.
 */
class ExpungeResponse extends LoginResponse {

  ExpungeResponse(String cmdTag, Vector v) {
    super(cmdTag, v);
  }
}
