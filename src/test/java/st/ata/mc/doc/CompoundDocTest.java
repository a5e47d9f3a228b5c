/*
 * Parses RFC 2822 messages with CompoundDoc from ISO-8859-1 bytes and checks header decoding,
 * address parsing, MIME part traversal, date parsing and the raw stream for sending. getBodyParts
 * on a multipart yields a CompoundDoc for each part, and that part's own getBodyParts yields the
 * decoded SimpleDoc body. Further cases cover RFC 2047 whitespace in ISOParser, boundary matching,
 * attachment counts from DocAttachment, and splitting mbox data with MboxInputStream under LF and
 * CRLF line ends and small buffers.
 */
package st.ata.mc.doc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

import st.ata.mc.addr.EmailAddress;
import st.ata.util.Text;

/** CompoundDoc on a multipart message: headers, parts, decoding, dates. */
class CompoundDocTest {
  /**
   * The Subject is an encoded word plus a folded line, and the boundary sits on a tab-folded
   * continuation. The attachment's filename uses RFC 2231 percent encoding, and its Base64 body
   * spans two lines.
   */
  private static final String MESSAGE =
    "Received: from a by b; Tue, 2 Sep 1997 13:00:00 +0000\r\n"
    + "From: Ann <ann@example.com>\r\n"
    + "To: bob@example.com, \"Carl C\" <carl@example.com>\r\n"
    + "Bcc: hidden@example.com\r\n"
    + "Subject: =?ISO-8859-1?Q?Gr=FC=DFe?=\r\n"
    + " folded\r\n"
    + "Content-Type: multipart/mixed;\r\n"
    + "\tboundary=\"XyZ\"\r\n"
    + "\r\n"
    + "preamble\r\n"
    + "--XyZ\r\n"
    + "Content-Type: text/plain\r\n"
    + "\r\n"
    + "Hello\r\n"
    + "--XyZ\r\n"
    + "Content-Type: application/octet-stream; name=\"a.bin\"\r\n"
    + "Content-Transfer-Encoding: Base64\r\n"
    + "Content-Disposition: attachment; filename*=UTF-8''r%C3%A9sum%C3%A9.bin\r\n"
    + "\r\n"
    + "AAEC\r\n"
    + "Aw==\r\n"
    + "--XyZ--\r\n"
    + "epilogue\r\n";

  private static CompoundDoc doc(String s) {
    // ISO-8859-1 keeps each char as one byte, so byte output can be compared with the String.
    return new CompoundDoc(new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1)));
  }

  private static byte[] read(InputStream in) throws Exception {
    return in.readAllBytes();
  }

  @Test
  void multipartHeadersAndParts() throws Exception {
    CompoundDoc d = doc(MESSAGE);
    // Header names match regardless of case; the encoded word decodes to "Grüße", and the folded
    // line joins after one space.
    assertEquals("Gr\u00fc\u00dfe folded", d.getFirstHeader(new Text("subject")));
    EmailAddress[] to = d.getAddresses(new Text("To"));
    assertEquals(2, to.length);
    assertEquals("carl", to[1].localPart.toString());
    // An absent header gives null, not an empty array.
    assertNull(d.getAddresses(new Text("Cc")));
    assertEquals(Doc.MT_MULTIPART, d.getMType());
    assertTrue(d.isMultipart());

    DocStream parts = d.getBodyParts();
    CompoundDoc p1 = (CompoundDoc)parts.nextDoc();
    assertEquals("plain", p1.getMediaSubtype().toString());
    SimpleDoc b1 = (SimpleDoc)p1.getBodyParts().nextDoc();
    // The CRLF before the next delimiter belongs to the boundary, so the body is just "Hello".
    assertEquals("Hello", new String(read(b1.getBody()), StandardCharsets.ISO_8859_1));

    CompoundDoc p2 = (CompoundDoc)parts.nextDoc();
    assertEquals(Doc.DT_ATTACHMENT, p2.getDispositionType());
    // The filename* value is percent-decoded as UTF-8, so %C3%A9 becomes é.
    assertEquals("r\u00e9sum\u00e9.bin", p2.getFilename());
    SimpleDoc b2 = (SimpleDoc)p2.getBodyParts().nextDoc();
    // AAEC and Aw== decode across the line break to the four bytes 0, 1, 2, 3.
    assertArrayEquals(new byte[] { 0, 1, 2, 3 }, read(b2.getBody()));
    // The closing --XyZ-- ends the stream, and the epilogue yields no part.
    assertNull(parts.nextDoc());

    // parts left unread are skipped
    parts = doc(MESSAGE).getBodyParts();
    int n = 0;
    while (parts.nextDoc() != null)
      n++;
    assertEquals(2, n);
  }

  @Test
  void dateFromHeaderReceivedOrNow() {
    Date sep2 = new Date(873205200000L); // 1997-09-02T13:00:00Z
    // MESSAGE has no Date header, so the date is expected from the time on the Received line.
    assertEquals(sep2, doc(MESSAGE).getDate());
    // 09:00 EDT is 13:00 UTC, and the trailing comment is ignored.
    assertEquals(sep2, CompoundDoc.parseDate("Tue, 2 Sep 1997 09:00 EDT (comment)"));
    // A form with no weekday and a two-digit year is accepted; 97 is read as 1997.
    assertEquals(sep2, CompoundDoc.parseDate("2 Sep 97 13:00:00 GMT"));
    assertEquals(sep2, CompoundDoc.parseDate("Tue Sep  2 13:00:00 1997"));
    // 15:00 at GMT+02:00 is 13:00 UTC.
    assertEquals(sep2, CompoundDoc.parseDate("1997-09-02T15:00:00 GMT+02:00"));
    assertNull(CompoundDoc.parseDate("yesterday"));
    // With neither a Date nor a Received header, getDate still returns a value.
    assertNotNull(doc("Subject: none\r\n\r\nbody").getDate());
  }

  @Test
  void rawStreamForSendingDropsBcc() throws Exception {
    // Passing true gives the sending form: only the Bcc line is removed, and every other byte
    // stays as it was.
    String raw = new String(read(doc(MESSAGE).getRFC2822Stream(true)), StandardCharsets.ISO_8859_1);
    assertFalse(raw.contains("Bcc:"));
    assertEquals(MESSAGE.replace("Bcc: hidden@example.com\r\n", ""), raw);
    // With false the stream reproduces the input exactly, Bcc included.
    assertEquals(MESSAGE, new String(read(doc(MESSAGE).getRFC2822Stream(false)), StandardCharsets.ISO_8859_1));
    // getFP is the same for identical input and changes when a single body byte changes.
    assertEquals(doc(MESSAGE).getFP(), doc(MESSAGE).getFP());
    assertNotEquals(doc(MESSAGE).getFP(), doc(MESSAGE.replace("Hello", "Hallo")).getFP());
  }

  @Test
  void encodedWordsInSubjectAndAddresses() {
    CompoundDoc d = doc("From: =?UTF-8?Q?Doe=2C_J=C3=B6rg?= <jd@example.com>\r\n"
                        + "Subject: =?UTF-8?Q?=C3=A9t=C3=A9?=\r\n\r\n");
    // The UTF-8 Q-encoded bytes =C3=A9 decode to é.
    assertEquals("\u00e9t\u00e9", d.getFirstHeader(new Text("Subject")));
    // decoded names stay one quoted name, so the address list still parses
    assertEquals("\"Doe, J\u00f6rg\" <jd@example.com>", d.getFirstHeader(new Text("From")));
    EmailAddress[] from = d.getAddresses(new Text("From"));
    assertEquals(1, from.length);
    // The display name comes back without its quotes.
    assertEquals("Doe, J\u00f6rg", from[0].displayName.toString());
  }

  @Test
  void whitespaceOnlyBetweenEncodedWordsIsDropped() {
    // RFC 2047, 6.2 and its examples
    assertEquals("(ab)", ISOParser.parse(new Text("(=?ISO-8859-1?Q?a?=\n =?ISO-8859-1?Q?b?=)")));
    // Whitespace between an encoded word and plain text is kept.
    assertEquals("(a b)", ISOParser.parse(new Text("(=?ISO-8859-1?Q?a?= b)")));
    // Whitespace before the first encoded word is kept too.
    assertEquals("( a b)", ISOParser.parse(new Text("( =?ISO-8859-1?Q?a?= b)")));
  }

  @Test
  void delimiterLineAndMissingBoundary() throws Exception {
    // "--XyZx" starts like the delimiter but is a body line
    DocStream parts = doc(MESSAGE.replace("Hello\r\n", "--XyZx\r\n")).getBodyParts();
    SimpleDoc b1 = (SimpleDoc)((CompoundDoc)parts.nextDoc()).getBodyParts().nextDoc();
    // Only an exact delimiter line ends a part, so the longer line comes back as the whole body.
    assertEquals("--XyZx", new String(read(b1.getBody()), StandardCharsets.ISO_8859_1));
    // a multipart without a boundary is read as plain text
    CompoundDoc d = doc("Content-Type: multipart/mixed\r\n\r\n--X\r\n");
    // With no boundary parameter the type falls back to text.
    assertEquals(Doc.MT_TEXT, d.getMType());
    // Read as text, the message has no attachments.
    assertEquals(0, new DocAttachment(d, true).attachmentCount());
  }

  @Test
  void singlePartAttachmentCountsOnce() throws Exception {
    CompoundDoc d = doc("Content-Type: application/pdf\r\n"
                        + "Content-Disposition: attachment; filename=a.pdf\r\n\r\nx\r\n");
    // A message that is not multipart but has an attachment disposition counts as one attachment.
    assertEquals(1, new DocAttachment(d, true).attachmentCount());
  }

  @Test
  void crlfMboxSplitsAsAnLfOne() throws Exception {
    // Two messages, each opened by a From_ line and separated by a blank line; neither is expected
    // in what the stream returns.
    String lf = "From a\nA: 1\n\nx\n\nFrom b\nA: 2\n\ny\n";
    for (String eol : new String[] { "\n", "\r\n" }) {
      byte[] mbox = lf.replace("\n", eol).getBytes(StandardCharsets.ISO_8859_1);
      // a small buffer also splits line breaks from the From_ lines after them
      for (int size : new int[] { 8192, 14, 19 }) {
        // next moves to the following message, and reading the stream then returns only that
        // message's bytes.
        MboxInputStream in = new MboxInputStream(new ByteArrayInputStream(mbox), size);
        for (String m : new String[] { "A: 1\n\nx\n", "A: 2\n\ny\n" }) {
          assertTrue(in.next());
          // The input's line ends are kept, so CRLF input stays CRLF in the result.
          assertEquals(m.replace("\n", eol), new String(read(in), StandardCharsets.ISO_8859_1));
        }
        // After the last message, next returns false.
        assertFalse(in.next());
      }
    }
  }

  @Test
  void crlfMboxReadInShortPieces() throws Exception {
    // one byte a read, as a gzip stream may end a read between CR and LF
    InputStream slow = new FilterInputStream(new ByteArrayInputStream(
        "From a\r\nA: 1\r\n\r\nx\r\n".getBytes(StandardCharsets.ISO_8859_1))) {
        // Caps each read at one byte, so CR and LF always arrive in separate reads.
        public int read(byte[] b, int off, int len) throws IOException {
          return super.read(b, off, Math.min(len, 1));
        }
      };
    MboxInputStream in = new MboxInputStream(slow);
    assertTrue(in.next());
    // CR and LF still pair up across reads, and the From_ line is still dropped.
    assertEquals("A: 1\r\n\r\nx\r\n", new String(read(in), StandardCharsets.ISO_8859_1));
  }
}
