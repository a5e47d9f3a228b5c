package st.ata.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DecodingStreamsTest {
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void quotedPrintableDecodesHexAndSoftBreaks() throws IOException {
        String s = readAll(new QPInputStream(new ByteArrayInputStream(bytes("a=3Db=\r\nc=e9=\nd =ZZ=4"))));
        assertEquals("a=bc\u00e9d =ZZ=4", s);
        // a soft break at the very end (before a part's delimiter line)
        assertEquals("ab", readAll(new QPInputStream(new ByteArrayInputStream(bytes("ab=")))));
    }

    @Test
    void base64SkipsLineBreaksAndHandlesPadding() throws IOException {
        assertEquals("Hello, world", readAll(new Base64InputStream(
            new ByteArrayInputStream(bytes("SGVsbG8s\r\nIHdv\ncmxk")))));
        // Padding ends a group: parts encoded one after another decode whole.
        assertArrayEquals(bytes("AB\u00ff"), new Base64InputStream(
            new ByteArrayInputStream(bytes("QQ==Qg==/w=="))).readAllBytes());
    }

    @Test
    void delimitedStreamStopsAtEachDelimiter() throws IOException {
        ByteArrayInputStream file = new ByteArrayInputStream(bytes("one\r\ntwo\nthree\rbody\r\nNEXT"));
        BoundedInputStream bounded = new BoundedInputStream(file, 24, false);
        // A 2-byte buffer makes lines span refills.
        DelimitedInputStream dis = new DelimitedInputStream(bounded, 2);
        assertEquals("one", dis.readLine().toString());
        assertEquals(5, dis.getCurrentOffset());
        assertEquals("two", dis.readLine().toString());
        assertEquals("three", dis.readLine().toString());
        assertEquals(15, dis.getCurrentOffset());
        assertEquals('b', dis.read());
        assertEquals("ody", dis.readLine().toString());
        assertEquals(21, dis.getCurrentOffset());
        // Closing the bound skips its unread rest ("NEX") and leaves the file open after it.
        bounded.close();
        assertEquals("T", readAll(file));
    }
}
