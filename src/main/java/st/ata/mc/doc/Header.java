package st.ata.mc.doc;

import java.io.IOException;
import java.io.OutputStream;

import st.ata.util.Text;

/**
 *  Encapsulates the name and value of a message header.
 */
public class Header {
  public Text name;  // canonicalized; i.e. Message-Id
  public Text value; // undecoded; i.e. (probably not canonicalized)

  /**
   * getBytes() uses the platform default charset; these ASCII literals give the same bytes on any
   * ASCII-compatible default.
   */
  private static final byte[] COLON = ": ".getBytes();
  private static final byte[] CRLF = "\r\n".getBytes();
  private static final byte[] TWO_DASHES = "--".getBytes();
  private static final byte[] SPACES = "        ".getBytes();
  private static final int BYTES_PER_LINE = 78;

  public Header() { }

  public Header(Text aName,Text aValue) {
    name = aName;
    value = aValue;
  }

  public String getValue() {
    return ISOParser.parse(value);
  }

  /** Canonizes a header name in place: the first letter and every letter
   * after a '-' are upper case, all others lower case.
   */
  public static void canonizeHeader(byte[] aBuf,int aStart,int aEnd) {
    boolean capitalize = true;
    for (int i=aStart; i<aEnd; i++) {
      aBuf[i] = capitalize ? Text.toUpper(aBuf[i]) :
                                          Text.toLower(aBuf[i]);
      // Only a '-' triggers the next capital, so "message-ID" becomes "Message-Id". This writes
      // into the caller's buffer.
      capitalize = (aBuf[i] == '-');
    }
  }

  public static void canonizeHeader(Text aText) {
    canonizeHeader(aText.buf,aText.start,aText.end);
  }

  /**  Returns true if the buffer contains a canonical header. */
  public static boolean isCanonical(byte[] aBuf, int aStart,int aEnd) {
    boolean capital = true;
    for (int i=aStart;i<aEnd;i++) {
      if (capital) {
        if (!Text.isUpper(aBuf[i])) 
          return false;
      } else { // not capital
        if (Text.isUpper(aBuf[i]))
          return false;
      }
      capital = (aBuf[i] == '-');
    }
    return true;
  }

  /**
   *  Remove any comments in a header value. Also remove leading or trailing
   *  spaces if a comment is the first thing in the string or the last.
   */
  public void stripComments() {
    value = stripComments(value.buf,value.start,value.end);
  }
  private Text stripComments(byte[] aBuf,int aStart,int aEnd) {
    // An unmatched ')' is ignored, an unclosed '(' is kept, and parentheses inside quotes are not
    // comments. A comment in the middle is cut by shifting bytes left in the shared buffer, e.g.
    // "a (x) b" becomes "a  b".
    int commentStart = 0;
    int nestingLevel = 0;
    boolean inQuote = false;
    for (int i=aStart;i<aEnd;i++) {
      if (inQuote) {
        if (aBuf[i] == '"')
          inQuote = false;
      } else if (aBuf[i] == '(') {
        if (nestingLevel++ == 0)
          commentStart = i; // update only if nestingLevel was 0
      } else if (aBuf[i] == ')') {
        if (nestingLevel == 0) // do nothing
          continue;
        if (--nestingLevel == 0) {
          if (commentStart == aStart) {
            // comment starts at beginning of the text, trim only leading
            // whitespace
            aStart = Text.trimLeft(aBuf,i+1,aEnd);
          } else if (i+1 == aEnd) {
            // comment ends at end of text, trim only trailing whitespace
            aEnd = Text.trimRight(aBuf,aStart,commentStart);
          } else {
            // remove the string, update aEnd, and continue
            System.arraycopy(aBuf,i+1,aBuf,commentStart,aEnd-i-1);
            aEnd -= (i+1-commentStart);
            // The loop's i++ then resumes scanning at commentStart, the first byte moved in.
            i = commentStart - 1; // continue right on where we were
          }
        }
      } else if (aBuf[i] == '"') {
        inQuote = true;
      } // otherwise, do nothing
    }
    return new Text(aBuf,aStart,aEnd);
  }

  /** Breaks the header into multiple continuation lines as appropriate.
   * If the header cannot be broken, it is written out onto a line longer
   * than 78 chars. Continuation lines are indented with spaces.
   */
  public static void writeHeader(OutputStream out,byte[] name,byte[] value) 
    throws IOException {

    out.write(name);
    out.write(COLON);
    int written = name.length + COLON.length;
    int toWrite = value.length;
    int pos = 0;

    while (written + toWrite > BYTES_PER_LINE) {
      // Search back from the last column for a space. The line breaks before it, and the space is
      // carried onto the continuation line after the indent. E.g. "Subject" plus ": " uses 9
      // bytes, so the first search starts at value index 69.
      int i = pos + BYTES_PER_LINE - written;
      while (i > pos && value[i] != ' ')
        i --;
      if (i==pos) { // no whitespace found; take next word
        // When there is no space before the limit, break at the next space past it, so this line
        // runs over 78 bytes.
        i = pos+BYTES_PER_LINE-written+1;
        while (i<value.length && value[i] != ' ')
          i++;
      }
      // No space remains, so the rest is written on one line whatever its length.
      if (i >= value.length)
        break;
      assert(value[i] == ' ') : "value["+i+"]:"+value[i];
      out.write(value,pos,i-pos);
      out.write(CRLF);
      pos = i;
      toWrite = value.length-i;
      out.write(SPACES);
      written = SPACES.length;
    }
    out.write(value,pos,value.length-pos);
    out.write(CRLF);
  }

  public String toString() {
    return "["+name.toString()+"="+value.toString()+"]";
  }
}
