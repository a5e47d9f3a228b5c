package st.ata.mc.index;

import st.ata.util.Text;

/**
 * A search term: a field number and a pattern, which may hold '*' wildcards. Field 0 holds tags.
 */
public interface Term {

  /** The field number. */
  int getField();

  /** The pattern as a String. */
  String getPatternString();

  /** The pattern as a Text. */
  Text getPatternText();

  /** The pattern lower-cased, as a String. */
  String getPatternStringLower();

  /** The pattern lower-cased, as a Text. */
  Text getPatternTextLower();

  /** The 32-bit fingerprint of field and pattern, the term's identity in the index. */
  int getFingerprint();

  /** True when the pattern holds a wildcard. */
  boolean containsRegexp();
}
