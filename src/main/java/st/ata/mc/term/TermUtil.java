package st.ata.mc.term;

import java.util.ArrayList;

import st.ata.util.FPGenerator;
import st.ata.util.Text;

/**
 * Term fingerprints and the word splitting shared by the indexer and the query compiler.
 */
public class TermUtil {

  /**
   * The fingerprint of the pseudo-term every document holds. It is the largest int, and fp never
   * returns it, so it sorts after every real term.
   */
  public static final int ALLDOCS_TERM = Integer.MAX_VALUE;

  /** Words longer than this are not indexed. */
  public static final int MAX_WORD = 64;

  /**
   * The 32-bit fingerprint of a field and pattern, as stored in the index. Never ALLDOCS_TERM
   * nor Integer.MIN_VALUE (the index keys terms by their negation).
   */
  public static int fp(int field, Text pattern) {
    byte[] b = new byte[4 + pattern.length()];
    b[0] = (byte) (field >>> 24);
    b[1] = (byte) (field >>> 16);
    b[2] = (byte) (field >>> 8);
    b[3] = (byte) field;
    System.arraycopy(pattern.buf, pattern.start, b, 4, pattern.length());
    int fp = (int) (FPGenerator.std32.fp(b, 0, b.length) >>> 32);
    if (fp == ALLDOCS_TERM)
      return fp - 1;
    if (fp == Integer.MIN_VALUE)
      return fp + 1;
    return fp;
  }

  /**
   * Splits text into words: runs of letters and digits. Words longer than MAX_WORD are dropped.
   */
  public static String[] words(String text) {
    ArrayList result = new ArrayList();
    int n = text.length();
    for (int i = 0; i < n;) {
      while (i < n && !Character.isLetterOrDigit(text.charAt(i)))
        i++;
      int s = i;
      while (i < n && Character.isLetterOrDigit(text.charAt(i)))
        i++;
      if (i > s && i - s <= MAX_WORD)
        result.add(text.substring(s, i));
    }
    return (String[]) result.toArray(new String[result.size()]);
  }
}
