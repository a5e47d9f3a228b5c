package st.ata.mc.term;

import java.util.Locale;

/**
 * Normalizes query words for display: lower case, letters and digits only. A word with nothing
 * left is dropped.
 */
public class Normalizer {

  /** The word lower-cased, with its words joined by spaces; empty when nothing is left. */
  public static String getNormalizedTerm(String word) {
    return getMultipleNormalizedTerms(word);
  }

  /** False when the normalized word was dropped. */
  public static boolean survived(String normalized) {
    return normalized.length() > 0;
  }

  /** Normalizes each space-separated word of text, dropping the empty ones. */
  public static String getMultipleNormalizedTerms(String text) {
    String[] w = TermUtil.words(text.toLowerCase(Locale.ROOT));
    return String.join(" ", w);
  }

  /** True when every word was dropped. */
  public static boolean eliminated(String normalized) {
    return normalized.length() == 0;
  }
}
