/*
 * Checks two writers. MBoxWriter.writeDoc turns an AList tree of headers and bodies into a message
 * that CompoundDoc parses back; with mbox framing on, it adds a From line and quotes body lines
 * that begin with "From ". MboxWriter.newDoc copies a raw message after its own From line and
 * returns the number of bytes it wrote.
 */
package st.ata.mc.exim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.Doc;
import st.ata.mc.doc.DocStream;
import st.ata.mc.doc.MboxWriter;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

class MBoxWriterTest {

  /**
   * Headers travel as two parallel arrays, names and values, matched by index.
   */
  static AList part(String[] names, String[] values) {
    AList l = new HashtableAList();
    l.putStringArray("Header-Names", names);
    l.putStringArray("Header-Values", values);
    return l;
  }

  @Test
  void writesMultipartMessage(@TempDir Path dir) throws Exception {
    Path att = dir.resolve("att.bin");
    Files.writeString(att, "From the attachment\n");
    AList msg = part(new String[] { "From", "Subject", "Content-Type" },
                     new String[] { "a@example.com", "Caf\u00e9 report", "multipart/mixed" });
    // With IsMultipart set to 1, the Subparts become body parts: the first takes its body from the
    // Body string, the second from the file named by BodyName.
    msg.putInt("IsMultipart", 1);
    AList text = part(new String[] { "Content-Type" }, new String[] { "text/plain; charset=UTF-8" });
    text.putString("Body", "Hello\r\n");
    AList file = part(new String[] { "Content-Type" }, new String[] { "application/octet-stream" });
    file.putString("BodyName", att.toString());
    msg.putAListArray("Subparts", new AList[] { text, file });

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new MBoxWriter(out).writeDoc(msg, false, 1);

    CompoundDoc doc = new CompoundDoc(new ByteArrayInputStream(out.toByteArray()));
    // The subject contains a non-ASCII letter, which must come back unchanged after encoding and
    // parsing.
    assertEquals("Caf\u00e9 report", doc.getFirstHeader(new Text("Subject")));
    assertTrue(doc.isMultipart());
    DocStream parts = doc.getBodyParts();
    Doc p1 = parts.nextDoc();
    assertEquals("Hello\r\n", new String(p1.getRawBody().readAllBytes()));
    Doc p2 = parts.nextDoc();
    assertEquals("From the attachment\n", new String(p2.getRawBody().readAllBytes()));
    assertNull(parts.nextDoc());

    ByteArrayOutputStream mbox = new ByteArrayOutputStream();
    // Passing true adds mbox framing: the output starts with "From ", and the attachment's line is
    // written as ">From the attachment" so it cannot be read as the start of a new message.
    new MBoxWriter(mbox).writeDoc(msg, true, 1);
    String s = mbox.toString("ISO-8859-1");
    assertTrue(s.startsWith("From ") && s.contains("\n>From the attachment\n"), s);
  }

  @Test
  void messageEndingInCrLfSplitAcrossReadsGetsNoSecondLineBreak() throws Exception {
    // 8193 bytes: the CR is the last byte of the first 8192-byte read, the LF the whole second
    byte[] msg = new byte[8193];
    Arrays.fill(msg, (byte) 'x');
    msg[8191] = '\r';
    msg[8192] = '\n';
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int n = new MboxWriter(out).newDoc(new ByteArrayInputStream(msg), new Text("a@b"), new Text("d"));
    String s = out.toString("ISO-8859-1");
    // The From line "From a@b d\r\n" is 12 bytes and the message is 8193, so n is 8205; s.length()
    // equal to n shows no extra line break was added after the split CR LF.
    assertEquals("From a@b d\r\n".length() + 8193, n);
    assertTrue(s.endsWith("xx\r\n") && s.length() == n, s.substring(s.length() - 8));
  }
}
