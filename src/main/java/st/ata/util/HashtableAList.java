/*
 * Keeps typed values under string keys in one synchronized map that remembers insertion order, so
 * getKeys, getKeyArray and toString follow the order in which keys were first stored. Every typed
 * put funnels into putObject, where a null value removes the key, so the map never holds null.
 * Typed getters cast the stored object and most return null for an absent key, while getInt and
 * getLong go through need. close walks a snapshot of the values to close streams and nested lists.
 */
package st.ata.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The AList kept in a hash table. Keys keep the order they were first stored in, so lists
 * written out (SXConfig) read in the order they were built. Safe for use by several threads.
 */
public class HashtableAList implements AList {
    /**
     * Collections.synchronizedMap makes single calls atomic, but iterating its views still needs
     * the map's own lock, which keyList and close take.
     */
    private final Map mMap = Collections.synchronizedMap(new LinkedHashMap());

    /** Makes an empty list. */
    public HashtableAList() {
    }

    /**
     * Tells the stored kind by instanceof: 0 when absent, small codes for scalars, 128 plus the
     * scalar's code for an array of that kind, and 6 for anything else, so a String[][] or an
     * InputStream answers 6.
     */
    public int getType(String k) {
        Object v = mMap.get(k);
        if (v == null) return 0;
        if (v instanceof AList) return 1;
        if (v instanceof Date) return 2;
        if (v instanceof Integer) return 3;
        if (v instanceof Long) return 4;
        if (v instanceof String) return 5;
        if (v instanceof AList[]) return 129;
        if (v instanceof Date[]) return 130;
        if (v instanceof int[]) return 131;
        if (v instanceof long[]) return 132;
        if (v instanceof String[]) return 133;
        return 6;
    }

    public boolean containsKey(String k) {
        return mMap.containsKey(k);
    }

    public Iterator getKeys() {
        // Iterates a copied key list, so later puts or removes neither change it nor throw
        // ConcurrentModificationException, and the unmodifiable wrapper makes the iterator's
        // remove throw.
        return Collections.unmodifiableList(keyList()).iterator();
    }

    public String[] getKeyArray() {
        return (String[]) keyList().toArray(new String[0]);
    }

    /** The keys and values, in the order stored (DebugPluginManager.main prints plugin records). */
    public String toString() {
        return mMap.toString();
    }

    private ArrayList keyList() {
        synchronized (mMap) {
            return new ArrayList(mMap.keySet());
        }
    }

    public String getString(String k) {
        return (String) mMap.get(k);
    }

    /**
     * need hands the value's presence to X.check before the cast, and a value of another type
     * stored under k makes the cast throw ClassCastException.
     */
    public int getInt(String k) {
        return ((Integer) need(k)).intValue();
    }

    public long getLong(String k) {
        return ((Long) need(k)).longValue();
    }

    private Object need(String k) {
        Object v = mMap.get(k);
        X.check(v != null, "No value for key " + k);
        return v;
    }

    public Date getDate(String k) {
        return (Date) mMap.get(k);
    }

    public AList getAList(String k) {
        return (AList) mMap.get(k);
    }

    public AList[] getAListArray(String k) {
        return (AList[]) mMap.get(k);
    }

    public String[] getStringArray(String k) {
        return (String[]) mMap.get(k);
    }

    public String[][] getStringArrayArray(String k) {
        return (String[][]) mMap.get(k);
    }

    public int[] getIntArray(String k) {
        return (int[]) mMap.get(k);
    }

    public long[] getLongArray(String k) {
        return (long[]) mMap.get(k);
    }

    public Date[] getDateArray(String k) {
        return (Date[]) mMap.get(k);
    }

    public Object getObject(String k) {
        return mMap.get(k);
    }

    public InputStream getInputStream(String k) {
        return (InputStream) mMap.get(k);
    }

    public void putString(String k, String v) { putObject(k, v); }

    public void putInt(String k, int v) { putObject(k, Integer.valueOf(v)); }

    public void putLong(String k, long v) { putObject(k, Long.valueOf(v)); }

    public void putDate(String k, Date v) { putObject(k, v); }

    public void putAList(String k, AList v) { putObject(k, v); }

    public void putAListArray(String k, AList[] v) { putObject(k, v); }

    public void putStringArray(String k, String[] v) { putObject(k, v); }

    public void putStringArrayArray(String k, String[][] v) { putObject(k, v); }

    public void putIntArray(String k, int[] v) { putObject(k, v); }

    public void putLongArray(String k, long[] v) { putObject(k, v); }

    public void putDateArray(String k, Date[] v) { putObject(k, v); }

    public void putInputStream(String k, InputStream v) { putObject(k, v); }

    /**
     * Storing null deletes the key, so containsKey and getType then answer false and 0.
     */
    public void putObject(String k, Object v) {
        if (v == null) {
            mMap.remove(k);
        } else {
            mMap.put(k, v);
        }
    }

    /**
     * Keys that come only from p's defaults are copied too, and a key already present is
     * overwritten.
     */
    public void importProperties(Properties p) {
        for (Iterator i = p.stringPropertyNames().iterator(); i.hasNext();) {
            String k = (String) i.next();
            putString(k, p.getProperty(k));
        }
    }

    public void close() {
        Object[] values;
        // Values are copied under the lock and closed outside it, so a nested close never runs
        // while this map's lock is held.
        synchronized (mMap) {
            values = mMap.values().toArray();
        }
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (v instanceof InputStream) {
                try {
                    ((InputStream) v).close();
                } catch (IOException e) {
                    // the stream is given up either way
                }
            } else if (v instanceof AList) {
                ((AList) v).close();
            } else if (v instanceof AList[]) {
                AList[] a = (AList[]) v;
                for (int j = 0; j < a.length; j++) {
                    // Null slots in an AList[] are skipped, and the elements are closed in array
                    // order.
                    if (a[j] != null) a[j].close();
                }
            }
        }
    }
}
