package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;

import st.ata.util.Text;

/**
 * The server's first line: "* OK" (login needed), "* PREAUTH" (already logged in) or "* BYE".
 */
class GreetingResponse extends Response {
  private final Vector mResponseList = new Vector();
  private boolean mPreAuth;

  /** v holds the greeting line; a null line (nothing read) is not successful. */
  GreetingResponse(Vector v) {
    Enumeration e = v.elements();
    while (e.hasMoreElements()) {
      Object t = e.nextElement();
      if (t instanceof Text) {
        mResponseList.addElement(scanStatusResponse((Text) t));
      }
    }
    setType(v);
  }

  /** True for OK and for PREAUTH, which setType leaves as rILLEGAL. */
  public boolean isSuccessfull() {
    return super.isSuccessfull() || mPreAuth;
  }

  public boolean isPreAuth() {
    return mPreAuth;
  }

  void setAsPreAuth() {
    mPreAuth = true;
  }

  public String getReasonForFailure() {
    return Response.getReasonForFailure(mResponseList);
  }
}
