package st.ata.mc.exim.imap;

import java.util.Vector;

import st.ata.util.Text;

/**
 * The reply to FETCH n (BODY.PEEK[]), read a piece at a time: the first line announces the
 * literal "{count}" of the item, the session copies the octets itself, then the rest of the line
 * and the lines up to the tagged completion follow.
 */
class FetchInteractionResponse extends Response {
  private final String mCmdTag;
  private final String[] mItems;
  private final Vector mResponseList = new Vector();
  private String mWaitingFor;
  private int mOctetCount = -1;
  private boolean mComplete;

  /** items holds the item name the reply carries, e.g. "BODY[]"; v holds the first line. */
  FetchInteractionResponse(String cmdTag, String[] items, Vector v) {
    mCmdTag = cmdTag;
    mItems = items;
    addResponseLine((Text) v.lastElement());
  }

  /** True when the last line ended in the literal of a requested item. */
  public boolean isWaitingForOctet() {
    return mWaitingFor != null;
  }

  public int getOctetCount() {
    return mOctetCount;
  }

  public String msgDataItemWaitingFor() {
    return mWaitingFor;
  }

  /** The literal of item has been read; restOfLine is what follows it on its line. */
  public void receiveOctetsDone(String item, Text restOfLine) {
    mWaitingFor = null;
    addResponseLine(restOfLine);
  }

  /**
   * Adds one line. The tagged completion, or an empty line (what the session reads at the end
   * of the stream or after an abort), completes the reply.
   */
  public void addResponseLine(Text t) {
    String line = t.toString();
    boolean tagged = line.startsWith(mCmdTag + " ");
    if (tagged || line.startsWith("* ")) {
      mResponseList.addElement(scanStatusResponse(t));
    }
    if (tagged || line.length() == 0) {
      mComplete = true;
      setType(t);
      return;
    }
    int open = line.lastIndexOf('{');
    if (line.endsWith("}") && open > 0) {
      String before = line.substring(0, open).trim();
      for (int i = 0; i < mItems.length; i++) {
        if (before.toUpperCase().endsWith(mItems[i])) {
          mOctetCount = Integer.parseInt(line.substring(open + 1, line.length() - 1));
          mWaitingFor = mItems[i];
        }
      }
    }
  }

  /** True once the tagged completion (or the end of the stream) was seen. */
  public boolean isComplete() {
    return mComplete;
  }

  public String getCmdTag() {
    return mCmdTag;
  }

  public String getReasonForFailure() {
    return Response.getReasonForFailure(mResponseList);
  }
}
