package st.ata.mc.term;

import java.util.Locale;

/**
 * Lower-cases tokens.
 */
public class CaseFolderTokenListener extends FilterTokenListener {

  /** next: the listener that gets each lower-cased token, or null. */
  public CaseFolderTokenListener(FilterTokenListener next) {
    super(next);
  }

  protected String filterToken(String token) {
    return token.toLowerCase(Locale.ROOT);
  }
}
