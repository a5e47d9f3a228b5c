package st.ata.mc.doc;

import java.io.IOException;

/** 
 * Enumerate all the Document objects read from the next body part of a
 * CompoundDoc.
 *
 * @see CompoundDoc
 */
public interface DocStream {
  /**
   * @return the next doc body in the stream, or null if there are no
   * more docs available 
   *
   * @exception IOException On read error
   */
  Doc nextDoc() throws IOException;
  String name();
}
