/*
 * Parses the reply to a login command. Each Text line becomes a status AList, and the last line
 * sets the result.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;

import st.ata.util.Text;

public class LoginResponse extends Response {

  private String mCmdTag;
  protected Vector mResponseList;
  protected Vector mResponse;

  LoginResponse(String cmdTag, Vector v) {
    mCmdTag = cmdTag;
    mResponse = v;
    mResponseList = new Vector();
    // mCmdTag must be set before scanning, because scanStatusResponse calls getCmdTag to mark the
    // tagged line.
    scanResponse();
    setType(v);
  }

  private void scanResponse() {
    Enumeration e = mResponse.elements();
    while (e.hasMoreElements()) {
      Text t = (Text) e.nextElement();
      mResponseList.addElement(scanStatusResponse(t));
    }
  }

  public String getCmdTag() {
    return mCmdTag;
  }

  public String getReasonForFailure() {
    return Response.getReasonForFailure(mResponseList);
  }


}
