/*
 * Writes messages to an output stream in mbox form. newDoc writes a From_ line of sender, space
 * and date ended by CR LF. It then copies the message, adding one '>' before any line that starts
 * with From and a space after zero or more '>', and makes sure the message ends in a line break.
 * Every write helper returns its byte count, so newDoc returns the total bytes written.
 */
package st.ata.mc.doc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import st.ata.util.Text;
import st.ata.util.X;

public class MboxWriter {

  private OutputStream mOut;

  private byte[] mBuffer;

  private static final byte[] FROM = {'F', 'r', 'o', 'm', ' '};

  private static final byte[] LINESEPARATOR = System.getProperty("line.separator").getBytes();

  public MboxWriter(OutputStream out) {
    mOut = out;
    mBuffer = new byte[8192];
  }

  /**
   * Read the content of the <code>in</code> stream as a new message in the Mbox, using the From line
   * specification with the <code>sender</code> and <code>date</code> parameters.
   *  
   */
  public int newDoc(InputStream in, Text sender, Text date) throws IOException {

    int outputLen = 0;

    // From_ line
    outputLen += write(FROM);
    outputLen += write(sender.buf, sender.start, sender.length());
    outputLen += write(' ');
    outputLen += write(date.buf, date.start, date.length());
    outputLen += write('\r');
    outputLen += write('\n');

    // States 1 to 4 equal how many bytes of FROM are held back unwritten, so FROM[state] is the
    // next byte to match and write(FROM, 0, state) releases them.
    final int ST_NONE = -2;
    final int ST_EOL = -1;
    final int ST_EOL_e = 0;
    final int ST_EOL_eF = 1;
    final int ST_EOL_eFR = 2;
    final int ST_EOL_eFRO = 3;
    final int ST_EOL_eFROM = 4;

    int state = ST_EOL;
    int i, j, n;

    // The message's last two bytes, kept across reads as a CR LF may fall on either side of one.
    int beforeLast = -1;
    int last = -1;

    while (true) {
      n = in.read(mBuffer);
      if (n < 0) {
        break;
      }
      if (n > 0) {
        // A one-byte read takes beforeLast from the previous read, so a CR ending one read and an
        // LF alone in the next still count as CR LF; empty reads change nothing.
        beforeLast = (n > 1) ? mBuffer[n - 2] : last;
        last = mBuffer[n - 1];
      }
      for (i = 0; i < n; ++i) {
        final byte b = mBuffer[i];
        switch (state) {
        case ST_NONE:
          if (b == '\r' || b == '\n') {
            outputLen += write(b);
            state = ST_EOL;
          } else {
            j = i + 1;
            while (j < n && mBuffer[j] != '\n' && mBuffer[j] != '\r') {
              ++j;
            }
            outputLen += write(mBuffer, i, j - i);
            // Copies the run up to the next CR or LF in one write; i is set so the loop's
            // increment lands on that line-break byte.
            i = j - 1;
          }
          break;

        case ST_EOL:
          // A leading F is held back, not written, until it is known whether From follows.
          if (b == 'F') {
            state = ST_EOL_eF;
            break;
          }
          outputLen += write(b);
          if (b == '>') {
            state = ST_EOL_e;
            break;
          }
          if (b == '\r' || b == '\n') {
            break;
          }
          state = ST_NONE;
          break;

        case ST_EOL_e:
          if (b == 'F') {
            state = ST_EOL_eF;
            break;
          }
          outputLen += write(b);
          if (b == '>') {
            break;
          }
          if (b == '\r' || b == '\n') {
            state = ST_EOL;
          } else {
            state = ST_NONE;
          }
          break;
        case ST_EOL_eF:
        case ST_EOL_eFR:
        case ST_EOL_eFRO:
          if (b == FROM[state]) {
            state++;
          } else {
            outputLen += write(FROM, 0, state);
            outputLen += write(b);
            if (b == '\r' || b == '\n') {
              state = ST_EOL;
            } else {
              state = ST_NONE;
            }
          }
          break;
        case ST_EOL_eFROM:
          // Example: a line From x becomes >From x, and >From x becomes >>From x since its '>' was
          // already written.
          if (b == ' ') {
            outputLen += write('>');
          }
          outputLen += write(FROM, 0, 4);
          outputLen += write(b);
          if (b == '\r' || b == '\n') {
            state = ST_EOL;
          } else {
            state = ST_NONE;
          }
          break;
        default:
          X.fail("Unexpected state");
        }
      }
    }

    // Input that ends mid-match writes the held bytes of From as they were.
    if (ST_EOL_eF <= state && state <= ST_EOL_eFROM) {
      outputLen += write(FROM, 0, state);
    }

    // An empty message, with last still -1, also gets CR LF.
    if (last == '\r') {
      // single CR at end -> complete with LF
      outputLen += write('\n');
    } else if (! (beforeLast == '\r' && last == '\n')) {
      // no CR-LF at end -> complete with CR-LF
      outputLen += write('\r');
      outputLen += write('\n');
    }

    return outputLen;
  }

  public void close() throws IOException {
    mOut.close();
  }

  private int newline() throws IOException {
    return write(LINESEPARATOR);
  }

  private int write(byte[] data) throws IOException {
    return write(data, 0, data.length);
  }

  private int write(byte[] data, int off, int len) throws IOException {
    mOut.write(data, off, len);
    return len;
  }

  private int write(int data) throws IOException {
    mOut.write(data);
    return 1;
  }

}
