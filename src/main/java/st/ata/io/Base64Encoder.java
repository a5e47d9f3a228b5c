package st.ata.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Writes base64 in MIME form: lines of 76 characters, each ended by CRLF (the last one too:
 * SmtpSession sends the output as a command line).
 */
public class Base64Encoder {

    /** Writes the base64 form of file in to file out, as a MIME body. */
    public static void encode(File in, File out) throws IOException {
        try (InputStream is = new BufferedInputStream(new FileInputStream(in));
             OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            encode(is, os);
        }
    }

    /** Encodes in to the end into out; out stays open. */
    public static void encode(InputStream in, OutputStream out) throws IOException {
        // The encoder's close writes the final group; the filter keeps it from closing out.
        OutputStream enc = Base64.getMimeEncoder().wrap(new FilterOutputStream(out) {
            public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
            public void close() throws IOException { flush(); }
        });
        in.transferTo(enc);
        enc.close();
        out.write(new byte[] {'\r', '\n'});
    }
}
