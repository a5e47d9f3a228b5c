/*
 * Parses a vCard 2.1 stream with ContactImpl, checks its fields through ContactUtil and the field
 * API, then writes it with saveAsVCF and parses the output again to show nothing is lost.
 * ContactBuilder cases cover quoted-printable line breaks, skipped empty values and escaped
 * components across the same round trip.
 */
package st.ata.mc.contact;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ContactImplTest {

  /**
   * A Name-Header line and a blank line come before BEGIN:VCARD. The NOTE value ends its first
   * line with a quoted-printable soft break ("="), and X-MC-DL continues on a line that starts
   * with a space.
   */
  static final String CARD = "Name-Header: John Doe\r\n\r\n"
      + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;John;;;\r\n"
      + "EMAIL;INTERNET:john@work.example\r\n"
      + "EMAIL;INTERNET;PREF:john@home.example\r\n"
      + "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:First line=0D=0ASecond line, caf=C3=A9 =\r\n"
      + "and more\r\n"
      + "X-MC-CONTACTTYPE:LIST\r\n"
      + "X-MC-DL:a@example.com;\r\n b@example.com\r\n"
      + "END:VCARD\r\n";

  static void check(Contact c) {
    // N has five components; the empty trailing ones stay as empty strings.
    assertArrayEquals(new String[] { "Doe", "John", "", "", "" }, ContactUtil.getFirstFieldValues(c, "N"));
    assertArrayEquals(new String[] { "john@work.example", "john@home.example" }, ContactUtil.getAllEmailAddresses(c));
    FieldValue[] mail = c.getContactField("EMAIL").getFieldValues();
    // Type matching ignores case: the PREF parameter is found when asked for "pref".
    assertTrue(mail[1].containsType("pref") && !mail[0].containsType("PREF"));
    // =0D=0A decodes to CRLF, =C3=A9 decodes as UTF-8 to é, and the soft break joins the two
    // physical lines.
    assertEquals("First line\r\nSecond line, caf\u00e9 and more", c.getContactField("NOTE").getFieldValues()[0].getValue());
    assertEquals("LIST", ContactUtil.getType(c));
    // The continuation line is joined and the value is split on ';', leaving two addresses without
    // separators or spaces.
    assertArrayEquals(new String[] { "a@example.com", "b@example.com" }, ContactUtil.getListMembers(c));
    assertTrue(Arrays.asList(c.getAllIndexableHeaders()).contains("X-MC-CONTACTTYPE"));
  }

  @Test
  void readsCardAndWritesItBackReadable() throws Exception {
    // ISO-8859-1 maps each char to one byte, so the parser sees exactly the bytes in CARD.
    Contact c = new ContactImpl(null, "1", new ByteArrayInputStream(CARD.getBytes(StandardCharsets.ISO_8859_1)));
    check(c);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    c.saveAsVCF(out);
    String vcf = out.toString(StandardCharsets.ISO_8859_1);
    assertTrue(vcf.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\n") && vcf.endsWith("END:VCARD\r\n"), vcf);
    for (String line : vcf.split("\r\n")) {
      // Every written line stays within 76 characters and is ASCII, so the é in NOTE must go out
      // quoted-printable encoded.
      assertTrue(line.length() <= 76 && line.chars().allMatch(ch -> ch < 127), line);
    }
    // The card as written must pass the same checks; a null id is accepted.
    check(new ContactImpl(null, null, new ByteArrayInputStream(out.toByteArray())));
  }

  /** The soft line break falls just before a space, which then starts the next line. */
  @Test
  void quotedPrintableLineStartingWithASpaceKeepsIt() throws Exception {
    // The length puts the encoder's break right at the space; the parser must keep that leading
    // space instead of treating it as folding.
    String note = "x".repeat(53) + " y";
    ContactBuilder cb = new ContactBuilder();
    cb.setVal("NOTE", new String[] { "QUOTED-PRINTABLE" }, null, new String[] { note });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    cb.getContact().saveAsVCF(out);
    assertTrue(out.toString(StandardCharsets.ISO_8859_1).contains("=\r\n y"), out.toString());
    Contact back = new ContactImpl(null, null, new ByteArrayInputStream(out.toByteArray()));
    assertEquals(note, back.getContactField("NOTE").getFieldValues()[0].getValue());
  }

  @Test
  void builderSkipsEmptyValuesAndEscapesComponents() throws Exception {
    ContactBuilder cb = new ContactBuilder();
    // A null and an empty value give no TEL field at all.
    cb.setVal("TEL", new String[] { "WORK" }, null, new String[] { null, "" });
    // The ';' and the backslash must be escaped when written, so each component reads back whole.
    cb.setVal("ORG", new String[0], null, new String[] { "Smith; Sons", "Sales\\East" });
    Contact c = cb.getContact();
    assertTrue(!c.containsField("TEL"));
    // With no X-MC-CONTACTTYPE line the type reads as CARD.
    assertEquals("CARD", ContactUtil.getType(c));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    c.saveAsVCF(out);
    Contact back = new ContactImpl(null, null, new ByteArrayInputStream(out.toByteArray()));
    assertArrayEquals(new String[] { "Smith; Sons", "Sales\\East" }, ContactUtil.getFirstFieldValues(back, "ORG"));
  }
}
