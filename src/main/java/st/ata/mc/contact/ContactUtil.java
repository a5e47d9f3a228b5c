package st.ata.mc.contact;

import java.util.ArrayList;

/**
 * Reads the fields of a contact that the address book and the saved summary need. The private
 * fields are found by their suffix whatever their X- prefix: X-...-CONTACTTYPE holds "CARD" or
 * "LIST", X-...-DL the members of a list.
 */
public final class ContactUtil {
    /** The components of the field's first value, e.g. {family, given, ...} for N; or null. */
    public static String[] getFirstFieldValues(Contact c, String field) {
        ContactField f = field == null ? null : c.getContactField(field);
        return f == null ? null : f.getFieldValues()[0].getValues();
    }

    /** "LIST" for a distribution list, otherwise "CARD". */
    public static String getType(Contact c) {
        String[] v = getFirstFieldValues(c, extensionName(c, "-CONTACTTYPE"));
        return v != null && v[0].trim().equalsIgnoreCase("LIST") ? "LIST" : "CARD";
    }

    /** The members of a distribution list (every component of every X-...-DL value). */
    public static String[] getListMembers(Contact c) {
        return collect(c, extensionName(c, "-DL"), false);
    }

    /** The first component of every EMAIL value. */
    public static String[] getAllEmailAddresses(Contact c) {
        return collect(c, "EMAIL", true);
    }

    /** The first component of the first NICKNAME value, or null. */
    public static String getNickName(Contact c) {
        String[] v = getFirstFieldValues(c, "NICKNAME");
        return v == null ? null : v[0];
    }

    /** The name of the contact's first field "X-...suffix", or null. */
    static String extensionName(Contact c, String suffix) {
        String[] names = c.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("X-") && names[i].endsWith(suffix)) {
                return names[i];
            }
        }
        return null;
    }

    /** The non-empty, trimmed components of the field's values (only the first if firstOnly). */
    private static String[] collect(Contact c, String field, boolean firstOnly) {
        ArrayList l = new ArrayList();
        ContactField f = field == null ? null : c.getContactField(field);
        FieldValue[] values = f == null ? new FieldValue[0] : f.getFieldValues();
        for (int i = 0; i < values.length; i++) {
            String[] comps = values[i].getValues();
            for (int j = 0; j < (firstOnly ? 1 : comps.length); j++) {
                if (comps[j].trim().length() > 0) {
                    l.add(comps[j].trim());
                }
            }
        }
        return (String[]) l.toArray(new String[l.size()]);
    }
}
