package st.ata.util;

import java.util.Comparator;

/**
 * Orders Text objects by their bytes (see Text.compareTo).
 */
public class CompareText implements Comparator {
    /** A shared instance. */
    public static final CompareText COMPARATOR = new CompareText();

    /** Compares two Text objects byte-wise. */
    public int compare(Object a, Object b) {
        return ((Text) a).compareTo(b);
    }
}
