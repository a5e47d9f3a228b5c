package st.ata.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A map from a long fingerprint to an object.
 */
public class FPTable {
    private final HashMap mMap = new HashMap();

    /** Maps fp to v, replacing any earlier value. */
    public void put(long fp, Object v) {
        mMap.put(Long.valueOf(fp), v);
    }

    /** The value of fp, or null. */
    public Object get(long fp) {
        return mMap.get(Long.valueOf(fp));
    }

    /** The number of fingerprints. */
    public int size() {
        return mMap.size();
    }

    /** The high 32 bits of every fingerprint (the 32-bit fingerprints). */
    public int[] intKeyArray() {
        int[] keys = new int[mMap.size()];
        int i = 0;
        for (Iterator it = mMap.keySet().iterator(); it.hasNext();) {
            keys[i++] = (int) (((Long) it.next()).longValue() >> 32);
        }
        return keys;
    }
}
