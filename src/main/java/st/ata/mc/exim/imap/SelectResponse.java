/*
 * Parses the reply to a SELECT command. Each Text line is scanned into a status AList with its tag
 * so the tagged result can be found, and setType then reads the last line for the result.
 * getExists reports the mailbox's message count from the untagged EXISTS line.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.Text;

public class SelectResponse extends Response {
  private final static Logger LOGGER = Logger.getLogger(Response.class.getName());

  private final static String EXISTS = "EXISTS";

  private Vector mResponseList;
  private Vector mResponse;
  private String mCmdTag;

  public SelectResponse(String cmdTag, Vector v) {
    mCmdTag = cmdTag;
    mResponse = v;
    mResponseList = new Vector();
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


  /**
   * Returns the first line whose AList has an integer under EXISTS (from a line such as "* 23
   * EXISTS") and returns 0 if no line has it.
   */
  public int getExists() {

    Enumeration e = mResponseList.elements();
    AList l;
    while (e.hasMoreElements()) {
      l = (AList) e.nextElement();
      if (l.getType(EXISTS) == 3) {
        return l.getInt(EXISTS);
      }
    }

    return 0;
  }

  public String getCmdTag() {
    return mCmdTag;
  }

  public String getReasonForFailure() {
    return Response.getReasonForFailure(mResponseList);
  }

}
