package st.ata.mc.contact;

import java.util.Map;

/**
 * One value of a contact field: its components (N gives family, given, middle, prefix,
 * suffix), its types (PREF, HOME, WORK, FAX, QUOTED-PRINTABLE, ...) and its other parameters.
 */
public class FieldValue {
    private final String[] mTypes;
    private final Map mParams;
    private final String[] mValues;

    /** types are upper case; params maps other parameter names (upper case) to their values. */
    FieldValue(String[] types, Map params, String[] values) {
        mTypes = types;
        mParams = params;
        mValues = values;
    }

    /** The non-empty components joined by a space, e.g. "Acme Sales" for ORG:Acme;Sales. */
    public String getValue() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mValues.length; i++) {
            if (mValues[i].length() > 0) {
                sb.append(sb.length() > 0 ? " " : "").append(mValues[i]);
            }
        }
        return sb.toString();
    }

    /** The components, never null, e.g. {"Doe", "John", "", "", ""} for N. */
    public String[] getValues() {
        return mValues;
    }

    /** True when type (any case) is one of the value's types. */
    public boolean containsType(String type) {
        for (int i = 0; i < mTypes.length; i++) {
            if (mTypes[i].equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    String[] getTypes() {
        return mTypes;
    }

    Map getParams() {
        return mParams;
    }
}
