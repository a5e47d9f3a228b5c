package st.ata.mc.contact;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import st.ata.mc.appl.DocumentStore;
import st.ata.mc.error.FileReadException;

/**
 * A contact read from a vCard, or built by ContactBuilder. saveAsVCF writes it back as a
 * vCard 2.1: values with line breaks or characters outside ASCII are written quoted-printable
 * (UTF-8), and ';' and '\' inside a component are escaped with '\'.
 */
public class ContactImpl implements Contact {
    /** The standard fields kept as summary headers; the X-...-CONTACTTYPE field joins them. */
    private static final String[] INDEXABLE =
        { "N", "EMAIL", "TEL", "ORG", "ADR", "NICKNAME", "TITLE" };
    private static final String HEX = "0123456789ABCDEF";

    /** Field name (upper case) to ContactField, in the order the fields were added. */
    private final LinkedHashMap mFields = new LinkedHashMap();

    /** A new, empty contact of the store. */
    public ContactImpl(DocumentStore store) {
    }

    /**
     * The contact in the first vCard of vcf (lines before BEGIN:VCARD, such as the headers of a
     * stored contact document, are skipped). store and docid, both may be null, say where the
     * card was read from. A read error throws FileReadException.
     */
    public ContactImpl(DocumentStore store, String docid, InputStream vcf) {
        try {
            new ContactBuilder(this).readVCard(
                new BufferedReader(new InputStreamReader(vcf, StandardCharsets.ISO_8859_1)));
        } catch (IOException e) {
            throw new FileReadException(0, e, "vCard " + (docid == null ? "" : docid));
        }
    }

    void add(String name, FieldValue value) {
        ContactField f = (ContactField) mFields.get(name);
        if (f == null) {
            f = new ContactField();
            mFields.put(name, f);
        }
        f.add(value);
    }

    public String[] getAllIndexableHeaders() {
        ArrayList l = new ArrayList(Arrays.asList(INDEXABLE));
        String type = ContactUtil.extensionName(this, "-CONTACTTYPE");
        if (type != null) {
            l.add(type);
        }
        return (String[]) l.toArray(new String[l.size()]);
    }

    public boolean containsField(String name) {
        return mFields.containsKey(name);
    }

    public ContactField getContactField(String name) {
        return (ContactField) mFields.get(name);
    }

    public String[] getFieldNames() {
        return (String[]) mFields.keySet().toArray(new String[mFields.size()]);
    }

    public void saveAsVCF(OutputStream out) throws IOException {
        StringBuffer sb = new StringBuffer("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        for (Iterator it = mFields.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            FieldValue[] values = ((ContactField) e.getValue()).getFieldValues();
            for (int i = 0; i < values.length; i++) {
                appendLine(sb, (String) e.getKey(), values[i]);
            }
        }
        sb.append("END:VCARD\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Appends one content line; sb holds bytes as ISO-8859-1 characters. */
    private static void appendLine(StringBuffer sb, String name, FieldValue v) {
        StringBuffer value = new StringBuffer();
        String[] comps = v.getValues();
        boolean ascii = true;
        boolean breaks = false;
        for (int i = 0; i < comps.length; i++) {
            if (i > 0) {
                value.append(';');
            }
            for (int j = 0; j < comps[i].length(); j++) {
                char c = comps[i].charAt(j);
                if (c == ';' || c == '\\') {
                    value.append('\\');
                }
                value.append(c);
                ascii &= c < 127;
                breaks |= c == '\r' || c == '\n';
            }
        }
        boolean qp = v.containsType("QUOTED-PRINTABLE") || !ascii || breaks;
        int start = sb.length();
        sb.append(name);
        String[] types = v.getTypes();
        for (int i = 0; i < types.length; i++) {
            sb.append(';').append(types[i]);
        }
        if (qp && !v.containsType("QUOTED-PRINTABLE")) {
            sb.append(";QUOTED-PRINTABLE");
        }
        if (!ascii) {
            sb.append(";CHARSET=UTF-8");
        }
        for (Iterator it = v.getParams().entrySet().iterator(); it.hasNext();) {
            Map.Entry p = (Map.Entry) it.next();
            sb.append(';').append(p.getKey()).append('=').append(p.getValue());
        }
        sb.append(':');
        if (!qp) {
            sb.append(value).append("\r\n");
            return;
        }
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        int lineStart = start;
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            String enc = b > 32 && b < 127 && b != '=' || b == ' ' && i + 1 < bytes.length
                ? String.valueOf((char) b) : "=" + HEX.charAt(b >> 4) + HEX.charAt(b & 15);
            if (sb.length() - lineStart + enc.length() > 75) {
                // soft line break
                sb.append("=\r\n");
                lineStart = sb.length();
            }
            sb.append(enc);
        }
        sb.append("\r\n");
    }
}
