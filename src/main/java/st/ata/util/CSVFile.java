package st.ata.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes comma separated values (RFC 4180).
 */
public final class CSVFile {
    private CSVFile() {
    }

    /**
     * Writes fields as one line ended by CRLF. A field holding a comma, quote or line break is
     * quoted, its quotes doubled; a null field is written empty.
     */
    public static void writeRecord(Writer w, String[] fields) throws IOException {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) w.write(',');
            String f = fields[i] == null ? "" : fields[i];
            if (f.indexOf(',') >= 0 || f.indexOf('"') >= 0 || f.indexOf('\n') >= 0 || f.indexOf('\r') >= 0) {
                w.write('"');
                w.write(f.replace("\"", "\"\""));
                w.write('"');
            } else {
                w.write(f);
            }
        }
        w.write("\r\n");
    }
}
