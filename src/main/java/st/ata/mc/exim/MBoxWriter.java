package st.ata.mc.exim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import st.ata.mc.doc.MboxWriter;
import st.ata.util.AList;
import st.ata.util.Text;

/**
 * Writes one RFC 822 message from an AList of its parts, the same form saveDoc takes:
 * "Header-Names" and "Header-Values" (String[]); then either "IsMultipart" (int, not 0) with
 * "Subparts" (AList[] of parts of this form), or the body as "Body" (String, written as UTF-8)
 * or "BodyName" (the name of a file holding the body bytes).
 */
public class MBoxWriter {
    private final OutputStream mOut;

    public MBoxWriter(OutputStream out) {
        mOut = out;
    }

    /**
     * Writes the message. fromLine puts it into mbox form: a From_ line first, and body lines
     * starting with "From " escaped with '>'. level is the nesting depth of item, 1 for a message;
     * it keeps the boundaries of nested parts apart.
     */
    public void writeDoc(AList item, boolean fromLine, int level) throws IOException {
        if (fromLine) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            write(b, item, level);
            new MboxWriter(mOut).newDoc(new ByteArrayInputStream(b.toByteArray()),
                                        new Text(""), new Text(""));
        } else {
            write(mOut, item, level);
        }
    }

    private static void write(OutputStream out, AList item, int level) throws IOException {
        String[] names = item.getType("Header-Names") == 133
            ? item.getStringArray("Header-Names") : new String[0];
        String[] values = item.getType("Header-Values") == 133
            ? item.getStringArray("Header-Values") : new String[0];
        boolean multipart = item.getType("IsMultipart") == 3 && item.getInt("IsMultipart") != 0;
        // "=_" never occurs in base64 or quoted-printable text.
        String boundary = "=_Part_" + level + "_" + System.currentTimeMillis() + "_"
            + Integer.toHexString(System.identityHashCode(item));
        boolean typed = false;
        for (int i = 0; i < names.length && i < values.length; i++) {
            String value = values[i];
            if (names[i].equalsIgnoreCase("Content-Type")) {
                typed = true;
                if (multipart) {
                    value += "; boundary=\"" + boundary + "\"";
                }
            }
            ImporterBase.writeHeader(out, names[i], value);
        }
        if (multipart && !typed) {
            ImporterBase.writeHeader(out, "Content-Type",
                                     "multipart/mixed; boundary=\"" + boundary + "\"");
        }
        out.write(ImporterBase.CRLF);
        if (multipart) {
            AList[] parts = item.getAListArray("Subparts");
            for (int i = 0; parts != null && i < parts.length; i++) {
                out.write(("\r\n--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII));
                write(out, parts[i], level + 1);
            }
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        } else if (item.getType("Body") == 5) {
            out.write(item.getString("Body").getBytes(StandardCharsets.UTF_8));
        } else if (item.getType("BodyName") == 5) {
            InputStream in = new FileInputStream(item.getString("BodyName"));
            try {
                in.transferTo(out);
            } finally {
                in.close();
            }
        }
    }
}
