package st.ata.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Decodes quoted-printable while reading: "=XX" (hex, either case) gives that byte, and a soft
 * line break ("=" at the end of a line, CRLF or LF, or of the input) gives nothing. A "=" that
 * starts neither is kept as it is.
 */
public class QPInputStream extends DecodingInputStream {

    /** Decodes the quoted-printable text read from in. */
    public QPInputStream(InputStream in) {
        super(new PushbackInputStream(in, 2));
    }

    /** Returns the next decoded byte, or -1 at the end. */
    public int read() throws IOException {
        PushbackInputStream pin = (PushbackInputStream) in;
        while (true) {
            int c = pin.read();
            if (c != '=') return c;
            int c1 = pin.read();
            if (c1 == '\n' || c1 < 0) continue;
            if (c1 == '\r') {
                int c2 = pin.read();
                if (c2 != '\n' && c2 >= 0) pin.unread(c2);
                continue;
            }
            int c2 = c1 < 0 ? -1 : pin.read();
            int h = Character.digit(c1, 16), l = Character.digit(c2, 16);
            if (h >= 0 && l >= 0) return (h << 4) | l;
            if (c2 >= 0) pin.unread(c2);
            if (c1 >= 0) pin.unread(c1);
            return '=';
        }
    }

    /** Returns 0: the decoded length is not known ahead. */
    public int available() throws IOException {
        return 0;
    }
}
