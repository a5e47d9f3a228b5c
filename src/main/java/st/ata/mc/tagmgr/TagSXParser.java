/*
 * Parses one s-expression record from the reader into a TagAction, converting its op, id and tag
 * name and the two docid lists, either of which may be absent; when the reader has no further
 * record, null is returned.
 */
package st.ata.mc.tagmgr;

import java.io.IOException;
import java.io.PushbackReader;
import java.text.ParseException;

import st.ata.mc.error.FormatException;
import st.ata.util.AList;
import st.ata.util.LongVector;
import st.ata.util.SXAList;
import st.ata.util.SXParser;

/**
 * Reads back the tag actions TagAction.toLogString writes.
 */
class TagSXParser
{
  /**
   * Reads one action; returns null at end of input.
   */
  public static TagAction doIt(PushbackReader r) throws IOException
  {
    AList action;
    try
    {
      action = new SXAList().readAList(r, new SXParser());
    }
    catch (ParseException e)
    {
      // A syntax error is rethrown as a FormatException instead of a ParseException.
      throw new FormatException(0, e);
    }
    if (action == null) return null;

    // A missing or non-decimal id makes Integer.parseInt throw NumberFormatException.
    return new TagAction(
      TagAction.getOp(action.getString("op")),
      Integer.parseInt(action.getString("id")),
      action.getString("tagname"),
      docids(action, "addeddocids"),
      docids(action, "removeddocids"));
  }

  private static LongVector docids(AList action, String key)
  {
    String[] s = action.getStringArray(key);
    // An absent key yields null, not an empty LongVector.
    return s == null ? null : LongVector.newInstance(s);
  }
}
