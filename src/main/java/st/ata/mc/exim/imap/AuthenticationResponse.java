package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;

import st.ata.util.Text;

/**
 * The exchange of an AUTHENTICATE command: "+" continuations until the tagged completion.
 */
class AuthenticationResponse extends LoginResponse {

  AuthenticationResponse(String cmdTag, Vector v) {
    super(cmdTag, v);
  }

  /** True when the server waits for the next client line. */
  public boolean isCommandContinuation() {
    return !mResponse.isEmpty() && mResponse.lastElement().toString().startsWith("+");
  }

  /** Adds the lines read after a continuation; the new last line decides the result. */
  public void addResponse(Vector more) {
    Enumeration e = more.elements();
    while (e.hasMoreElements()) {
      Text t = (Text) e.nextElement();
      mResponse.addElement(t);
      mResponseList.addElement(scanStatusResponse(t));
    }
    mResultType = rILLEGAL;
    setType(more);
  }
}
