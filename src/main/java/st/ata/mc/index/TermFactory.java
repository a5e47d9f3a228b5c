package st.ata.mc.index;

import st.ata.mc.term.TermUtil;
import st.ata.util.Text;

/**
 * Provides the ability to manufacture an immutable index term. This term class
 * caches specified search attributes which eliminates much of the computation
 * of associated term attributes when using the generalized term as part of
 * the search.
 */
public abstract class TermFactory {

  /**
   * Instantiate an implementation of a generalized term from
   * a pattern string and specified field number.
   * @param patStr  pattern string to be matched against documents
   * @return Term object
   */
  public static Term getInstance(int field, String patStr) {
    return new TermImpl(field,patStr);
  }

  /**
   * Instantiate an implementation of a generalized term from
   * a pattern and specified field number.
   * @param pattern  a pattern to be matched against documents
   * @return Term object
   */
  public static Term getInstance(int field, Text pattern) {
    return new TermImpl(field,pattern);
  }

  /**
   * Instantiate an implementation of a generalized term from
   * a pattern string and specified field number.
   * @param patStr  a pattern to be matched against documents
   * @param patText  Text version of patStr
   * @return Term object
   */
  public static Term getInstance(int field, String patStr, Text patText) {
    return new TermImpl(field,patStr,patText);
  }

  /**
   * Equality and hashing rest only on the fingerprint of field and pattern text. Two terms with
   * equal fingerprints are treated as the same term even if their strings differ.
   */
  public static class TermImpl implements Term {
    private final int mField;
    private final String mPatternString;
    private final Text mPatternText;
    private final int mFingerprint;
    /**
     * This caches the wildcard test as three states: 0 not yet computed, 1 contains a wildcard, -1
     * does not.
     */
    private int mContainsRegexp = 0;
    /**
     * The lower-case forms are computed on first request and then reused.
     */
    private String mPatternStringLower = null;
    private Text mPatternTextLower = null;

    private TermImpl(int field, String patternStr) {
      mField = field;
      mPatternString = patternStr;
      mPatternText = new Text(patternStr);
      mFingerprint = TermUtil.fp(field, mPatternText);
    }

    private TermImpl(int field, Text patternText) {
      mField = field;
      mPatternString = patternText.toString();
      mPatternText = patternText;
      mFingerprint = TermUtil.fp(field, mPatternText);
    }

    /**
     * The string and the Text are not checked against each other. The fingerprint comes only from
     * the Text, so a mismatched pair makes getPatternString disagree with equality.
     */
    private TermImpl(int field, String patternStr, Text patternText) {
      mField = field;
      mPatternString = patternStr;
      mPatternText = patternText;
      mFingerprint = TermUtil.fp(field, mPatternText);
    }

    public int getField() {
      return mField;
    }

    public String getPatternString() {
      return mPatternString;
    }

    public Text getPatternText() {
      return mPatternText;
    }

    public String getPatternStringLower() {
      if (mPatternStringLower == null) {
        mPatternStringLower = getPatternString().toLowerCase();
      }
      return mPatternStringLower;
    }

    public Text getPatternTextLower() {
      if (mPatternTextLower == null) {
        // Lower-casing goes through the String form, using String.toLowerCase with the default
        // locale.
        mPatternTextLower = new Text(getPatternText().toString().toLowerCase());
      }
      return mPatternTextLower;
    }

    public int getFingerprint() {
      return mFingerprint;
    }

    /**
     * Indicates whether the term contains a wildcard.
     * @return true if term contains a wildcard
     */
    public boolean containsRegexp() {
      if (mContainsRegexp == 0) {
        if (getPatternText().containsWildCard())
          mContainsRegexp = 1;
        else
          mContainsRegexp = -1;
      }
      assert mContainsRegexp == 1 || mContainsRegexp == -1 : "contains:"+mContainsRegexp;
      if (mContainsRegexp == 1)
        return true;
      else
        return false;
    }

    public boolean equals(Object obj) {
      // The classes must match exactly, so a different Term implementation with the same
      // fingerprint is never equal.
      if (obj == null || !obj.getClass().equals(getClass()))
        return false;
      TermImpl term = (TermImpl) obj;
      return mFingerprint == term.getFingerprint();
    }

    public int hashCode() {
      return mFingerprint;
    }
  }
}
