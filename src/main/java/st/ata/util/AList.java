package st.ata.util;

import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * A record of typed values under String keys.
 * <p>
 * getType answers the type of the value under a key, read off the value itself: 0 absent,
 * 1 AList, 2 Date, 3 int, 4 long, 5 String, 6 any other object; 128 plus the element code for
 * the arrays 129 AList[], 130 Date[], 131 int[], 132 long[], 133 String[]. A value stored with
 * putObject answers the same code as one stored with the typed put, e.g. a String answers 5.
 * Getters of object values return null for an absent key; getInt and getLong fail.
 */
public interface AList {
    /** Type code of the value under k (see the class comment); 0 when absent. */
    int getType(String k);

    /** True when k has a value. */
    boolean containsKey(String k);

    /** Keys, as Strings, of the values held when called. */
    Iterator getKeys();

    /** Keys of the values held. */
    String[] getKeyArray();

    /** The String under k, or null. */
    String getString(String k);

    /** The int under k; fails when there is none. */
    int getInt(String k);

    /** The long under k; fails when there is none. */
    long getLong(String k);

    /** The Date under k, or null. */
    Date getDate(String k);

    /** The AList under k, or null. */
    AList getAList(String k);

    /** The AList array under k, or null. */
    AList[] getAListArray(String k);

    /** The String array under k, or null. */
    String[] getStringArray(String k);

    /** The array of String arrays under k, or null. */
    String[][] getStringArrayArray(String k);

    /** The int array under k, or null. */
    int[] getIntArray(String k);

    /** The long array under k, or null. */
    long[] getLongArray(String k);

    /** The Date array under k, or null. */
    Date[] getDateArray(String k);

    /** Whatever value is under k, or null. */
    Object getObject(String k);

    /** The stream under k, or null. */
    InputStream getInputStream(String k);

    /** Stores v under k; a null v removes k. */
    void putString(String k, String v);

    /** Stores v under k. */
    void putInt(String k, int v);

    /** Stores v under k. */
    void putLong(String k, long v);

    /** Stores v under k; a null v removes k. */
    void putDate(String k, Date v);

    /** Stores v under k; a null v removes k. */
    void putAList(String k, AList v);

    /** Stores v under k; a null v removes k. */
    void putAListArray(String k, AList[] v);

    /** Stores v under k; a null v removes k. */
    void putStringArray(String k, String[] v);

    /** Stores v under k; a null v removes k. */
    void putStringArrayArray(String k, String[][] v);

    /** Stores v under k; a null v removes k. */
    void putIntArray(String k, int[] v);

    /** Stores v under k; a null v removes k. */
    void putLongArray(String k, long[] v);

    /** Stores v under k; a null v removes k. */
    void putDateArray(String k, Date[] v);

    /** Stores any value under k; its type code follows its class. A null v removes k. */
    void putObject(String k, Object v);

    /** Stores a stream under k; close() closes it. A null v removes k. */
    void putInputStream(String k, InputStream v);

    /** Stores every property of p as a String value. */
    void importProperties(Properties p);

    /** Closes the streams held, also those in contained ALists. */
    void close();
}
