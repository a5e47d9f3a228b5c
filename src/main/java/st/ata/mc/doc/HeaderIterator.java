package st.ata.mc.doc;

import java.io.IOException;
import java.util.Iterator;

/**
 * This interface models an iterator for message headers. Unlike the <i>real</i>
 * <tt>Iterator</tt> interface this one only allows forward iteration.
 *
 * <p>It is designed to iterate over a message header, but can easily be used
 * for any sequential stream.
 */
public interface HeaderIterator extends Iterator {
  /**
   * Return the next header in the stream.
   * @return the next <tt>Header</tt> or <tt>null</tt>
   *         if no more headers are found
   * @exception IOException if an error occurs while reading from the stream
   */
  Header nextHeader() throws IOException;
}
