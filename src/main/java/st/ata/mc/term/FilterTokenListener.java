package st.ata.mc.term;

/**
 * Normalizes tokens before they are indexed or searched, so index and query terms agree.
 * Listeners chain: a token goes through this one, then through the next. Instances are shared
 * between threads, so they keep no state.
 */
public abstract class FilterTokenListener {
  private final FilterTokenListener mNext;

  /** next: the listener that gets each filtered token, or null. */
  protected FilterTokenListener(FilterTokenListener next) {
    mNext = next;
  }

  /** The token after this listener and the ones after it, or null when it is dropped. */
  public String filter(String token) {
    String t = filterToken(token);
    return t == null || mNext == null ? t : mNext.filter(t);
  }

  /** This listener's own step; null drops the token. */
  protected abstract String filterToken(String token);
}
