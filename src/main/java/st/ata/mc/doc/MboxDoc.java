package st.ata.mc.doc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class for reading mbox messages.
 */
public class MboxDoc extends CompoundDoc {

  /**
   * Sender specified in From_ line
   */
  private final String sender;

  /**
   * Date specified in From_ line
   */
  private final String date;
  
  private final InputStream mMboxInputStream;

  public MboxDoc(String aSender, String aDate, InputStream aInputStream) throws IOException {
    super(false, aInputStream, 8192);
    sender = aSender;
    date = aDate;

    mMboxInputStream = aInputStream;
    // Marked here so that getRawMessage can rewind to this point, as long as no more than 1000000
    // bytes are read after it.
    if (aInputStream.markSupported())
      aInputStream.mark(1000000);
  }

  /**
   * Sender specified in From_ line
   */
  public String getSender() { return sender; }

  /**
   * Date specified in From_ line
   */
  public String getFromLineDate() { return date; }

  /**
   * Rewinds the stream to the start of the message and returns it.
   */
  public InputStream getRawMessage() throws IOException {
    // Restores both the underlying stream and the scanner state saved by mark.
    mMboxInputStream.reset();
    return mMboxInputStream;
  }

}
