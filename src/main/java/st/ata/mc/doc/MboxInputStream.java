package st.ata.mc.doc;

import java.io.IOException;
import java.io.InputStream;

import st.ata.util.X;

/**
 * Stream of messages in an mbox. Each message starts with a line starting
 * with "From " (see mbox documentation elsewhere) followed by the content of
 * the message.
 */
public class MboxInputStream extends InputStream {
  /**
   * Offset of the current document. See getCurrentDocOffset().
   */
  private long mCurrentDocOffset;

  /**
   * Offset of the current data buffer. See getCurrentDocOffet();
   */
  private long mCurrentBufferOffset;

  /**
   * Sender as given in the descriptor line at the start of the current
   * mbox document.
   */
  public String sender;

  /**
   * Date as given in the descriptor line at the start of the current
   * mbox document.
   */
  public String date;

  /**
   * Has a valid delimiter been found?
   */
  private boolean mDelimFound;

  /**
   * Position of mbox descriptor delimiter, if [mDelimFound] is true. Otherwise,
   * the start of the bytes held back by the state machine.
   */
  private int mDelimPos;

  /**
   * State while scanning the mbox for a descriptor line.
   * <p>
   * st_start=0 <br>
   * st_cr=256  <br>
   * st_nl=512  <br>
   * st_f=768   <br>
   * st_fr=1024 <br>
   * st_fro=1280<br>
   * st_from=1536<br>
   * st_end=1792
   */
  private int mState;

  /**
   * How many > characters seen after a newline or from.
   */
  private int mGTCount;

  /**
   * A buffer for reading the mbox data into.
   */
  private byte[] mBuf;

  /**
   * The position in the buffer of the current read offset.
   */
  private int mPos;

  /**
   * The position in the buffer of the first extraneous byte in the buffer.
   */
  private int mLast;

  /**
  * The position in the buffer of the first invalid byte in the buffer.
  */
  private int mEnd;

  private MarkData mMarkData;

  /**
   * States are multiples of 256 so scan can switch on state plus byte; every label is a state plus
   * an ASCII character. (mState >>> 8) - 1 is the number of delimiter bytes held, e.g. 3 for
   * "\nFr" in ST_FR.
   */
  private static final int ST_START = 0;
  private static final int ST_CR = 256;
  private static final int ST_NL = 512;
  private static final int ST_F = 768;
  private static final int ST_FR = 1024;
  private static final int ST_FRO = 1280;
  private static final int ST_FROM = 1536;
  private static final int ST_END = 1792;

  /**
   * Creates a stream with a buffer of 8192 bytes.
   */
  public MboxInputStream(InputStream aInputStream) throws IOException {
    this(aInputStream, 8192);
  }

  public MboxInputStream(InputStream aInputStream, int aBufferSize) throws IOException {
    X.checkargs(aBufferSize > 0);
    mIn = aInputStream;
    mBuf = new byte[aBufferSize];

    mEnd = mBuf.length;
    // The last slot holds a primed '\n' and every index points at it. The first fillBuffer moves
    // it to index 0, so scanning starts as if after a line break: "From " at the very start of the
    // data is a delimiter.
    mDelimPos = mLast = mPos = mBuf.length - 1;

    mBuf[mBuf.length - 1] = '\n';
    mGTCount = 0;
    mState = ST_NL;
    mDelimFound = false;
    // Compaction adds mDelimPos (length - 1), which gives -1. mBuf[0], the primed newline, is then
    // at offset -1, and real data starts at offset 0.
    mCurrentBufferOffset = -mBuf.length;
    fillBuffer();

    // skip the newline placed in front of the data to prime the scanner
    if (!mDelimFound || mDelimPos != 0) {
      read();
    }
  }

  public synchronized void mark(int readlimit) {
    if (mIn.markSupported()) {
      // Scanner state and the unread part of mBuf are saved first; mIn is then marked at its own
      // position, which is past the buffered bytes.
      saveMark();

      mIn.mark(readlimit);
    }
  }

  public synchronized void reset() throws IOException {
    // mIn rewinds first. Restoring then puts the buffer slice and pointers back as they were at
    // mark.
    mIn.reset();
    restoreMark();
  }

  private void saveMark() {
    mMarkData = new MarkData();
    mMarkData.mCurrentDocOffset = mCurrentDocOffset;
    mMarkData.mCurrentBufferOffset = mCurrentBufferOffset;
    mMarkData.sender = sender;
    mMarkData.date = date;
    mMarkData.mDelimFound = mDelimFound;
    mMarkData.mDelimPos = mDelimPos;
    mMarkData.mState = mState;
    mMarkData.mGTCount = mGTCount;
    mMarkData.mBuf = new byte[mEnd - mPos];
    System.arraycopy(mBuf, mPos, mMarkData.mBuf, 0, mMarkData.mBuf.length);
    mMarkData.mPos = mPos;
    mMarkData.mLast = mLast;
    mMarkData.mEnd = mEnd;
  }

  private void restoreMark() {
    mCurrentDocOffset = mMarkData.mCurrentDocOffset;
    mCurrentBufferOffset = mMarkData.mCurrentBufferOffset;
    sender = mMarkData.sender;
    date = mMarkData.date;
    mDelimFound = mMarkData.mDelimFound;
    mDelimPos = mMarkData.mDelimPos;
    mState = mMarkData.mState;
    mGTCount = mMarkData.mGTCount;
    // The slice returns to its old index; mBuf only ever grows, so it still fits.
    System.arraycopy(mMarkData.mBuf, 0, mBuf, mMarkData.mPos, mMarkData.mBuf.length);
    mPos = mMarkData.mPos;
    mLast = mMarkData.mLast;
    mEnd = mMarkData.mEnd;
  }

  public boolean markSupported() {
    return mIn.markSupported();
  }

  /**
   * We have identified mBuf[start..end[ as containing the From_ line. Set
   * up descriptors and position the buffer position to the start of the actual
   * document.
   */
  private void parseFromLine(int start, int end) throws IOException {
    // extract the envelope fields for reference

    int j = start;
    while (j < end && !Character.isWhitespace((char)(mBuf[j] & 0xff))) {
      j++;
    }
    sender = new String(mBuf, start, j - start);

    // Now skip whitespace
    while (j < end && Character.isWhitespace((char)(mBuf[j] & 0xff))) {
      j++;
    }

    date = new String(mBuf, j, end - j);

    mPos = end;
    mLast = end;
    mState = ST_START;
    mGTCount = 0;
    mDelimFound = false;

    scan(mPos);

    // The From_ line break enters the state machine and is held back until later bytes settle it.
    // Refill until some data is readable or the stream ends, so the line ending can be found
    // below.
    while (mState != ST_START && mLast == mPos) {
      if (!fillBuffer()) {
        break;
      }
    }

    // swallow the line ending of the From_ line.
    if (mLast > mPos + 1 && mBuf[mPos] == '\r' && mBuf[mPos + 1] == '\n') {
      mPos += 2;
    } else if (mLast > mPos && (mBuf[mPos] == '\r' || mBuf[mPos] == '\n')) {
      mPos += 1;
    }
  }

  /**
   * Opens the next message in the mbox. The first invocation is required to
   * obtain the first message. Returns true if a message was opened.
   */
  public boolean next() throws IOException {
    // Process any remaining data in the prior document.
    flush();

    if (!mDelimFound) {
      mCurrentDocOffset = mCurrentBufferOffset + mEnd;
      return false;
    }

    // Skip past some special characters to leave the position immediately after
    // the From_ sequence. Then find the end of the line and parse the From_
    // fields. Read more data while the line runs past the buffered data.
    int start;
    int end;
    // start and end are recomputed on each pass because a refill moves the delimiter to index 0.
    // The 5 skips "From ".
    boolean more = true;
    while (true) {
      start = mDelimPos;
      while (mBuf[start] == '\r' || mBuf[start] == '\n') {
        start++;
      }
      start += 5;

      end = start;
      while (end < mEnd && mBuf[end] != '\r' && mBuf[end] != '\n') {
        end++;
      }
      if (end < mEnd || !more) {
        break;
      }
      more = fillBuffer();
    }

    int k = mDelimPos;
    while (mBuf[k] == '\r' || mBuf[k] == '\n') {
      k++;
    }
    // Points at the 'F' of "From ", past the line break that ended the previous message.
    mCurrentDocOffset = mCurrentBufferOffset + k;

    parseFromLine(start, end);
    return true;
  }

  /**
   * Get the offset of the current document. Can be used for reconstructing an
   * index for complex compound documents.
   */
  public long getCurrentDocOffset() {
    return mCurrentDocOffset;
  }

  public int read() throws IOException {
    while (true) {
      if (mPos < mLast) {
        return mBuf[mPos++] & 0xff;
      }
      // At a found delimiter the data stops: -1 means the end of this message, not of the mbox.
      if (mDelimFound || !fillBuffer()) {
        break;
      }
    }
    return -1;
  }

  public int read(byte[] b, int start, int len) throws IOException {
    int nCopied = 0;
    while (len > 0) {
      if (mPos == mLast) {
        if (mDelimFound || !fillBuffer()) {
          // -1 only when nothing was copied; len 0 returns 0.
          return nCopied > 0 ? nCopied : -1;
        }
      }
      int avail = mLast - mPos;
      if (avail > len) {
        avail = len;
      }
      System.arraycopy(mBuf, mPos, b, start, avail);
      mPos += avail;
      nCopied += avail;
      len -= avail;
      start += avail;
    }
    return nCopied;
  }

  /**
   * Compacts the buffer and reads more data from the stream. Unless a
   * delimiter has already been found, the new data is scanned for the next
   * message delimiter.
   *
   * Returns false if there is nothing further to process.
   *
   * PRE:
   *   mPos == mLast
   *   The state machine state corresponds to data at mBuf[mDelimPos..mEnd[
   */
  private boolean fillBuffer() throws IOException {
    assert(mPos == mLast): "pos:" + mPos + " last:" + mLast;

    // An earlier end of stream left no readable bytes; stop without reading again. (Bytes held
    // back at the start of the buffer are no end.)
    if (mLast == 0 && mEnd == 0) {
      return false;
    }

    // compact the buffer
    if (mEnd != mDelimPos) {
      // Bytes from mDelimPos on (a delimiter or a held-back partial match) move to the front;
      // everything before them was already consumed.
      System.arraycopy(mBuf, mDelimPos, mBuf, 0, mEnd - mDelimPos);
    }
    mEnd -= mDelimPos;
    // Keeps mCurrentBufferOffset equal to the stream offset of mBuf[0].
    mCurrentBufferOffset += mDelimPos;
    mPos = 0;
    mLast = 0;
    mDelimPos = 0;

    // read as much as possible
    int n = 0;
    n = mIn.read(mBuf, mEnd, mBuf.length - mEnd);
    while (n > 0) {
      int l = mEnd + n;
      // Stop unless the read ends in CR, or fills the buffer and ends in LF. Otherwise read on,
      // growing a full buffer by 10 bytes, because scan turns a CR with no byte after it into LF.
      if (mBuf[l - 1] != '\r' && (l < mBuf.length || mBuf[l - 1] != '\n')) {
        break;
      }

      if (l == mBuf.length) {
        // the full buffer ends in a line break, grow it and read on
        byte[] tmpBuf = new byte[mBuf.length + 10];
        System.arraycopy(mBuf, 0, tmpBuf, 0, mBuf.length);
        mBuf = tmpBuf;
      }

      int bytesRead = mIn.read(mBuf, mEnd + n, mBuf.length - mEnd - n);

      if (bytesRead <= 0) {
        break; // end of stream
      }

      n += bytesRead;
    }
    if (n <= 0) {
      // End of stream: make all remaining data readable. If the state machine
      // was holding back bytes of a possible delimiter, they are released as
      // more data; otherwise there is nothing further to process.
      if (mDelimFound) {
        return false;
      }
      mDelimPos = mLast = mEnd;
      if (mState == ST_START) {
        return false;
      }
      mState = ST_START;
      mDelimFound = false;
      mGTCount = 0;
      return true;
    }

    int prevEnd = mEnd;
    mEnd += n;

    // Data after a found delimiter is scanned later, by parseFromLine.
    if (mDelimFound) {
      return true;
    }

    return scan(prevEnd);
  }

  /**
   * Return the current position of the state machine during scanning.
   */
  private int bytesIntoStateMachine() {
    // Held-back bytes: state index minus 1, plus the swallowed '>'s. Example: after "\n>>Fr", 3 +
    // 2 = 5.
    int m = (mState >>> 8);
    if (m > 0) {
      --m;
    }
    m += mGTCount;
    return m;
  }

  /**
   * Scans mBuf[start..mEnd[ for a message delimiter, normalizing lone CRs to
   * LF and unescaping >From_ lines. Sets mLast to the end of the readable data
   * and mDelimPos to the start of the delimiter, or of the bytes held back by
   * the state machine if none was found. Always returns true.
   *
   * PRE:
   *   the state machine state corresponds to data at mBuf[start..mEnd[
   */
  private boolean scan(int start) {
    int i = start;
    // j is the write position for kept bytes. It lags i once bytes are held or a '>' is dropped,
    // and it starts before the bytes still held from the last scan.
    int j = start - bytesIntoStateMachine();
    while (i < mEnd) {
      byte b = mBuf[i];
      if (mState != ST_START || b == '\r' || b == '\n') {
        switch (mState + mBuf[i]) {
        case ST_START + '\r':
          if (i + 1 >= mEnd || mBuf[i + 1] != '\n') {
            // normalize to unix
            mBuf[i] = '\n';
          }
          // fall through
        case ST_START + '\n':
          mState = ST_NL;
          mGTCount = 0;
          break;

        case ST_NL + '>':
          // swallow the greater thans but count them, so they can be
          // put back if this turns out not to be a delimiter.
          mGTCount++;
          break;
        case ST_NL + 'F':
          mState = ST_F;
          break;
        case ST_F + 'r':
          mState = ST_FR;
          break;
        case ST_FR + 'o':
          mState = ST_FRO;
          break;
        case ST_FRO + 'm':
          mState = ST_FROM;
          break;
        case ST_FROM + ' ':
          mState = ST_END;
          break;
        // Test for the case where nothing special is found.
        default:
          // Not a delimiter: the held bytes, still at i - m, are kept after all. i does not
          // advance, so this byte is examined again from ST_START.
          int m = bytesIntoStateMachine();
          if (i != j + m) {
            System.arraycopy(mBuf, i - m, mBuf, j, m);
          }
          j += m;
          mState = ST_START;
          mGTCount = 0;
          continue;
        }
        i++;

        if (mState == ST_END) {
          mState = ST_START;
          if (mGTCount != 0) {
            // escaped From_ line, put it back with one > less
            mBuf[j++] = '\n';
            for (int k = 1; k < mGTCount; ++k) {
              mBuf[j++] = '>';
            }
            mBuf[j++] = 'F';
            mBuf[j++] = 'r';
            mBuf[j++] = 'o';
            mBuf[j++] = 'm';
            mBuf[j++] = ' ';
            mGTCount = 0;
            continue;
          }
          // Indicate valid message delimiter found, so the data before i belongs to the
          // current document. The rest of the data is remaining document data
          mDelimFound = true;
          // i is just past "\nFrom ", so i - 6 is the line break. That break is not kept, and the
          // bytes between j and mDelimPos are never read.
          mDelimPos = i - 6;
          if (mDelimPos < 0) {
            mDelimPos = 0;
          }
          if (j > mPos && mBuf[j - 1] == '\r') {
            j--; // the CR of a CRLF line break before the From_ line is not kept either
          }
          mLast = j;
          return true;
        }
      } else {
        if (i != j) {
          mBuf[j] = b;
        }
        j++;
        i++;
      }
    }

    // Bytes of a partial match stay in place; the next refill moves them to the front.
    mDelimPos = mEnd - bytesIntoStateMachine();
    if (mState != ST_START && j > mPos && mBuf[j - 1] == '\r') {
      mBuf[--mDelimPos] = '\r'; // held too: it is dropped if a From_ line follows
      j--;
    }
    mLast = j;
    return true;
  }

  /**
   * Process any remaining data in the current document. If there is currently
   * no more data and another document isn't immediately available, the
   * behavior is undefined.
   */
  public void flush() throws IOException {
    while (true) {
      // Skips the rest of the current message, refilling until its delimiter or the end of data.
      mPos = mLast;
      if (mDelimFound || !fillBuffer()) {
        break;
      }
    }
  }

  /**
   * Close the underlying stream.
   */
  public void close() throws IOException {
    mIn.close();
  }

  /**
   * The data required to preserve the state machine and mBuf when the InputStream
   * mark is called.
   */
  private static class MarkData {
    public long mCurrentDocOffset;
    public long mCurrentBufferOffset;
    public String sender;
    public String date;
    public boolean mDelimFound;
    public int mDelimPos;
    public int mState;
    public int mGTCount;
    public byte[] mBuf;
    public int mPos;
    public int mLast;
    public int mEnd;
  }

  /**
   * The underlying mbox data.
   */
  private final InputStream mIn;

  static Class mboxInputStreamClass;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
