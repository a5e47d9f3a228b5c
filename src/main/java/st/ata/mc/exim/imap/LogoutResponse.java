/*
 * Parses the reply to a logout command in the same way. Every element of the vector must be a
 * Text, or the cast in scanResponse throws.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.Text;

class LogoutResponse extends Response {
  private final static Logger LOGGER = Logger.getLogger(Logger.getLogger(Response.class.getName()).getName());

  protected Vector mResponseList;
  protected Vector mResponse;
  private String mCmdTag;

  public LogoutResponse(String cmdTag, Vector v) {
    mCmdTag = cmdTag;
    mResponse = v;
    mResponseList = new Vector();
    // Scanning comes before setType; the failure reason is taken from these ALists, so a tagged NO
    // or BAD line, or an untagged BYE line, supplies the text.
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
