package st.ata.mc.contact;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a contact field by field, from an importer's record or from the content lines of a
 * vCard (readVCard).
 */
public class ContactBuilder {
    private final ContactImpl mContact;

    /** A builder of a new, empty contact. */
    public ContactBuilder() {
        this(new ContactImpl(null));
    }

    ContactBuilder(ContactImpl contact) {
        mContact = contact;
    }

    public Contact getContact() {
        return mContact;
    }

    /** Line breaks of any kind become CRLF; null stays null. */
    public static String normalize(String s) {
        return s == null ? null : s.replaceAll("\r\n|\r|\n", "\r\n");
    }

    /**
     * Adds one value to the field: values are its components (null counts as empty), types its
     * types (PREF, HOME, QUOTED-PRINTABLE, ...) and unknownTypes its other parameters, name to
     * value. A value whose components are all empty is not added. Any argument but field may be
     * null.
     */
    public void setVal(String field, String[] types, Map unknownTypes, String[] values) {
        if (values == null) {
            return;
        }
        String[] comps = new String[values.length];
        boolean empty = true;
        for (int i = 0; i < values.length; i++) {
            comps[i] = values[i] == null ? "" : values[i];
            empty &= comps[i].trim().length() == 0;
        }
        if (empty) {
            return;
        }
        ArrayList t = new ArrayList();
        for (int i = 0; types != null && i < types.length; i++) {
            if (types[i] != null && types[i].length() > 0) {
                t.add(types[i].toUpperCase());
            }
        }
        Map params = unknownTypes == null ? new HashMap() : new HashMap(unknownTypes);
        mContact.add(field.toUpperCase(),
                     new FieldValue((String[]) t.toArray(new String[t.size()]), params, comps));
    }

    /** Sets N from the parts of the name. */
    public void setName(String family, String given, String middle, String prefix,
                        String suffix) {
        setVal("N", null, null, new String[] { family, given, middle, prefix, suffix });
    }

    /** Adds an ADR value of the given types. */
    public void setAddress(String[] types, String pobox, String extended, String street,
                           String city, String region, String postcode, String country) {
        setVal("ADR", types, null,
               new String[] { pobox, extended, street, city, region, postcode, country });
    }

    /**
     * Reads the next vCard from in (lines as ISO-8859-1 characters, i.e. bytes) into this
     * builder: skips to BEGIN:VCARD, unfolds the lines (a quoted-printable line ending in '=',
     * else a leading space or tab), decodes quoted-printable values and their CHARSET
     * (UTF-8 when none is given), and adds each content line as a value. False when no card was
     * left.
     */
    public boolean readVCard(BufferedReader in) throws IOException {
        String line;
        do {
            line = in.readLine();
            if (line == null) {
                return false;
            }
        } while (!line.trim().equalsIgnoreCase("BEGIN:VCARD"));
        String pending = null;
        while ((line = in.readLine()) != null) {
            boolean end = line.trim().equalsIgnoreCase("END:VCARD");
            if (pending != null && !end) {
                int colon = pending.indexOf(':');
                if (pending.endsWith("=") && colon > 0
                    && pending.substring(0, colon).toUpperCase().indexOf("QUOTED-PRINTABLE") >= 0) {
                    pending = pending.substring(0, pending.length() - 1) + line;
                    continue;
                }
                if (line.startsWith(" ") || line.startsWith("\t")) {
                    pending += line.substring(1);
                    continue;
                }
            }
            if (pending != null) {
                addLine(pending);
            }
            if (end) {
                return true;
            }
            pending = line;
        }
        if (pending != null) {
            addLine(pending);
        }
        return true;
    }

    /** Adds one unfolded content line: [group.]NAME[;param...]:value. */
    private void addLine(String line) {
        int colon = line.indexOf(':');
        if (colon <= 0) {
            return;
        }
        String[] left = line.substring(0, colon).split(";");
        String name = left[0].substring(left[0].lastIndexOf('.') + 1).trim().toUpperCase();
        if (name.equals("VERSION") || name.equals("BEGIN") || name.equals("END")) {
            return;
        }
        ArrayList types = new ArrayList();
        Map params = new HashMap();
        boolean qp = false;
        String charset = "UTF-8";
        for (int i = 1; i < left.length; i++) {
            int eq = left[i].indexOf('=');
            String key = eq < 0 ? "TYPE" : left[i].substring(0, eq).trim().toUpperCase();
            String val = left[i].substring(eq + 1).trim();
            if (key.equals("ENCODING") && val.equalsIgnoreCase("QUOTED-PRINTABLE")
                || eq < 0 && val.equalsIgnoreCase("QUOTED-PRINTABLE")) {
                qp = true;
                types.add("QUOTED-PRINTABLE");
            } else if (key.equals("CHARSET")) {
                charset = val;
            } else if (key.equals("TYPE")) {
                String[] t = val.split(",");
                for (int j = 0; j < t.length; j++) {
                    types.add(t[j].trim());
                }
            } else {
                params.put(key, val);
            }
        }
        String value = decode(line.substring(colon + 1), qp, charset);
        ArrayList comps = new ArrayList();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                sb.append(c == 'n' || c == 'N' ? '\n' : c);
            } else if (c == ';') {
                comps.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        comps.add(sb.toString());
        setVal(name, (String[]) types.toArray(new String[types.size()]), params,
               (String[]) comps.toArray(new String[comps.size()]));
    }

    /**
     * The text of a value whose characters are bytes: quoted-printable decoded if qp, then read
     * in charset; bytes that are not valid there are read as ISO-8859-1.
     */
    private static String decode(String raw, boolean qp, String charset) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            int hex = -1;
            if (qp && c == '=' && i + 2 < raw.length()) {
                try {
                    hex = Integer.parseInt(raw.substring(i + 1, i + 3), 16);
                } catch (RuntimeException e) {
                    hex = -1;
                }
            }
            if (hex >= 0) {
                bytes.write(hex);
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        try {
            return Charset.forName(charset).newDecoder()
                .decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
        } catch (CharacterCodingException | RuntimeException e) {
            return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }
}
