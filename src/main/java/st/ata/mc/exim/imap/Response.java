/*
 * Parses IMAP server reply lines for the command-specific response classes. setType reads the
 * first two tokens of the last line to set the reply kind and an OK, NO or BAD result.
 * scanStatusResponse turns a single line into an AList holding a Condition, Response-Code,
 * Readable-Text, a tagged marker, or a number keyed by its trailing word. Subclasses provide their
 * tag through getCmdTag and extra parsing through the two analyze hooks. The static
 * getReasonForFailure picks out the text that explains a failed reply.
 */
package st.ata.mc.exim.imap;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

public class Response {

  private static final Logger LOGGER = Logger.getLogger(Response.class.getName());

  private static final String OK = "OK";
  private static final String BYE = "BYE";
  private static final String NO = "NO";
  private static final String BAD = "BAD";
  private static final String PREAUTH = "PREAUTH";
  private static final String ALERT = "ALERT";
  private static final String NEWNAME = "NEWNAME";
  private static final String PARSE = "PARSE";
  private static final String PERMANENTFLAGS = "PERMANENTFLAGS";
  private static final String READONLY = "READ-ONLY";
  private static final String READWRITE = "READ-WRITE";
  private static final String TRYCREATE = "TRYCREATE";
  private static final String UIDVALIDITY = "UIDVALIDITY";
  private static final String UNSEEN = "UNSEEN";


  /**
   * The result stays rILLEGAL unless setType finds OK, NO or BAD as the second token.
   */
  public final static int rOK = 0x01;
  public final static int rNO = 0x02;
  public final static int rBAD = 0x03;
  public final static int rILLEGAL = 0x04;

  private final static int tSTATUS = 4;
  private final static int tCONTINUATION = 5;
  private final static int tCOMPLETION = 6;

  protected int mResultType = rILLEGAL; // default is an illegal response
  private int mType;

  public boolean isSuccessfull() {
    return mResultType == rOK;
  }

  /**
   * Only the last line is examined, and nothing happens if it is not a Text; an empty vector makes
   * lastElement throw NoSuchElementException.
   */
  protected void setType(Vector v) {
    Object l = v.lastElement();
    if (l instanceof Text) {
      setType((Text) l);
    }
  }

  /**
   * Splits the line on whitespace. The first token gives the kind ("*" status, "+" continuation,
   * anything else completion) and the second gives the result; later tokens are ignored. For
   * example, "a1 OK done" gives completion and rOK. With PREAUTH, a GreetingResponse is flagged as
   * pre-authenticated and the result stays rILLEGAL.
   */
  protected void setType(Text t) {
    final int ST_TAGIDENTIFIER = 1;
    final int ST_RESULTIDENTIFIER = 2;
    final int ST_OTHER = 3;

    StringTokenizer st1 = new StringTokenizer(t.toString());
    int i = 0;
    int state = ST_TAGIDENTIFIER;
    while (st1.hasMoreElements()) {
      String token = st1.nextToken();
      if (state == ST_TAGIDENTIFIER) {
        if (token.equals("*")) {
          mType = tSTATUS;
        } else if (token.equals("+")) {
          mType = tCONTINUATION;
        } else {
          mType = tCOMPLETION;
        }
        state = ST_RESULTIDENTIFIER;
      } else if (state == ST_RESULTIDENTIFIER) {
        if (token.equals("OK")) {
          mResultType = rOK;
        } else if (token.equals("NO")) {
          mResultType = rNO;
        } else if (token.equals("BAD")) {
          mResultType = rBAD;
        } else if (token.endsWith("PREAUTH") && this instanceof GreetingResponse) {
          GreetingResponse r = (GreetingResponse) this;
          r.setAsPreAuth();
        }
        state = ST_OTHER;
      }
    }
  }

  /**
   * Returns the text from scanStartPos up to the next space, or up to the end of the string. It
   * returns null only when the start is past the end; a start equal to the length gives "". For
   * example, ("* OK x", 2) gives "OK".
   */
  protected static String getNextToken(String response, int scanStartPos) {
    if (scanStartPos > response.length()) {
      return null ;
    }
    int pos = response.indexOf(' ', scanStartPos);
    return pos != -1 ? response.substring(scanStartPos, pos) : response.substring(scanStartPos);
  }

  /**
   * Stores the first word of the bracket contents under "Code"; for example, "UNSEEN 12" stores
   * UNSEEN.
   */
  private static void getResponseCode(String s, AList rl) {
    int scanPos = 0;
    String token = getNextToken(s, scanPos);
    if (token != null) {
      rl.putString("Code", token);
      if (token.equals(Response.NEWNAME)) {
      }
    }
  }

  /**
   * A token starting with "[" is a response code running up to the first "]" at or after scanPos,
   * and scanning resumes just after it. Any remaining text of more than one character is trimmed
   * and stored as Readable-Text. For example, "a1 NO [ALERT] bad pw" with scanPos 6 gives Code
   * ALERT, and the text from 13 becomes "bad pw".
   */
  protected void scanResponseCodeAndReadableText(String resp, int scanPos, AList l) {
    String s = getNextToken(resp, scanPos);
    if (s != null) {
      if (s.startsWith("[")) {
        int endPos = resp.indexOf("]", scanPos);
        AList rl = new HashtableAList();
        getResponseCode(resp.substring(scanPos + 1, endPos), rl);
        l.putAList("Response-Code", rl);
        scanPos = endPos + 1;
      }
      if (resp.length() > scanPos + 1) {
        l.putString("Readable-Text", resp.substring(scanPos).trim());
      }
    }
  }

  protected AList scanStatusResponse(Text t) {
    String s;
    int scanPos;

    AList l = new HashtableAList();

    String resp = t.toString();
    // An empty line yields an empty AList.
    if (t.isEmpty()) {
      return l;
    }

    scanPos = 0;
    s = getNextToken(resp, scanPos);
    // Moves past the first token and the space after it.
    scanPos += s.length() + 1;

    if (s.equals("*")) {

      s = getNextToken(resp, scanPos);
      if (s == null) {
        return l;
      } else if (s.equals(Response.OK)
                || s.equals(Response.BAD)
                || s.equals(Response.PREAUTH)
                || s.equals(Response.NO)
                || s.equals(Response.BYE)) {
        l.putString("Condition", s);
        scanPos += s.length() + 1;
        // The position is clamped when the line ends right at the keyword, so the substring calls
        // that follow stay in range.
        if (scanPos > resp.length()) {
          scanPos = resp.length();
        }
        scanResponseCodeAndReadableText(resp, scanPos, l);
      } else {
        try {
          int val = Integer.parseInt(s);
          int newScanPos = scanPos + s.length() + 1;
          String token = getNextToken(resp, newScanPos);
          // A number followed by exactly one final word is stored under that word. "* 23 EXISTS"
          // has newScanPos 5 and token length 6, and since 11 is not less than 11 it stores
          // EXISTS=23. Longer lines are passed to analyzeFurther.
          if (newScanPos + token.length() < resp.length()) {
            analyzeFurther(resp.substring(scanPos), l);
          } else {
            l.putInt(token, val);
          }
        } catch (NumberFormatException e) {
          if (scanPos > resp.length()) {
            scanPos = resp.length();
          }
          analyzeFurther(resp.substring(scanPos), l);
        }
      }
    } else if (s.equals("+")) {
      if (scanPos > resp.length()) {
        scanPos = resp.length();
      }
      analyzeCommandContinuation(resp.substring(scanPos), l);
    } else {
      // In the base class getCmdTag returns null and equals(null) is false, so only subclasses
      // that return their tag get IsTaggedResponse.
      if (s.equals(getCmdTag())) {
        l.putInt("IsTaggedResponse", 1);
      }
      s = getNextToken(resp, scanPos);
      if (s.equals(Response.OK) || s.equals(Response.BAD) || s.equals(Response.NO)) {
        l.putString("Condition", s);
        scanPos += s.length() + 1;
        scanResponseCodeAndReadableText(resp, scanPos, l);
      }
    }

    return l;
  }

  public String getCmdTag() {
    return null;
  }

  protected void analyzeFurther(String resp, AList l) {
    // no-op to be overridden
  }

  protected void analyzeCommandContinuation(String resp, AList l) {
    // no-op to be overridden
  }

  /**
   * Returns null for a successful reply and an empty string otherwise.
   */
  public String getReasonForFailure() {
    if (mResultType == rOK) {
      return null;
    } else {
      return "";
    }
  }

  /**
   * Scans the lines in order. A tagged NO or BAD line returns its Readable-Text if it has one, and
   * otherwise scanning continues. A tagged line with any other Condition stops at once with null.
   * Among untagged lines, only BYE with text counts, so an untagged NO is skipped. The result is
   * null when nothing matches.
   */
  protected static String getReasonForFailure(Vector v) {
    Iterator it = v.iterator();
    while (it.hasNext()) {
      AList l = (AList) it.next();
      if (l.getType("IsTaggedResponse") == 3) {
        if (l.getType("Condition") == 5) {
          String s = l.getString("Condition");
          if (s.equals(NO) || s.equals(BAD)) {
            if (l.getType("Readable-Text") == 5) {
              return l.getString("Readable-Text");
            }
          } else {
            return null;
          }
        }
      } else {
        if (l.getType("Condition") == 5) {
          String s = l.getString("Condition");
          if (s.equals(BYE)) {
            if (l.getType("Readable-Text") == 5) {
              return l.getString("Readable-Text");
            }
          }
        }
      }
    }
    return null;
  }

}
