package st.ata.mc.doc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class for reading a mbox file.
 */
public class MboxDocStream implements DocStream {

  /**
   * Stream of messages in an mbox. Each message starts with a line starting
   * with "From " (see mbox documentation elsewhere) followed by the content of
   * the message.
   */
  MboxInputStream mBox;

  /**
   * Current document, if any
   */
  CompoundDoc mCurrentDoc;
  /**
   * Offset of current document.
   * 
   * @see getCurrentDocOffset
   */
  long mCurrentDocOffset;

  /**
   * Constructor
   * 
   * @throws IOException
   */
  public MboxDocStream(InputStream in) throws IOException {
    mBox = new MboxInputStream(in);
    mCurrentDoc = null;
  }

  /**
   * Cleanup after reading a document.
   */
  public void done() {
  }

  /**
   * Read the next document from the mbox
   */
  public Doc nextDoc() throws IOException {
    Doc result = null;
    if (mCurrentDoc != null) {
      // The next message is read from the same mBox.
      mCurrentDoc.close();
    }

    if (mBox != null) {
      boolean hasDoc = mBox.next();
      // Read even when no message follows; in that case the offset marks the end of the data.
      mCurrentDocOffset = mBox.getCurrentDocOffset();
      if (hasDoc) {
        // The doc reads directly from mBox, which returns -1 at the next delimiter.
        result = new MboxDoc(mBox.sender, mBox.date, mBox);
      } else {
        // Once the mbox is exhausted it is closed, and every later call returns null.
        mBox.close();
        mBox = null;
      }
    }
    return result;
  }

  /**
   * Returns the offset of the current document.
   */
  public long getCurrentDocOffset() {
    return mCurrentDocOffset;
  }

  /**
   * Close the file and clean up.
   */
  public void close() throws IOException {
    // A second call does nothing, because mBox is null by then.
    if (mBox != null) {
      mBox.close();
      mCurrentDoc = null;
      mBox = null;
    }
  }

  public String name() {
    return null;
  }

}
