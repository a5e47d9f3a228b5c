/*
 * Runs VCFImporter over a two-card vCard fixture and checks that each card is queued as its own
 * contact document. The importer takes the file path from the file-name property and reports how
 * the run ended through the listener. Each queued document's text is then parsed back with
 * ContactImpl to check the family name and the e-mail address.
 */
package st.ata.mc.exim.vcf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.contact.ContactImpl;
import st.ata.mc.contact.ContactUtil;
import st.ata.mc.exim.ImporterTestSupport;
import st.ata.mc.exim.StoreFixtures;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

class VCFImporterTest {

  @Test
  void queuesEachCardAsContactDocument(@TempDir Path dir) throws Exception {
    Path vcf = dir.resolve("book.vcf");
    StoreFixtures.vcf(vcf);
    AList p = new HashtableAList();
    p.putString("file-name", vcf.toString());
    ImporterTestSupport.Listener l = new ImporterTestSupport.Listener();

    // The expectations below assume the documents come back in the fixture's card order, Doe
    // before Roe.
    List<AList> docs = ImporterTestSupport.drain(new VCFImporter(p, l));

    assertEquals("done", l.end);
    assertEquals(2, docs.size());
    String[][] expect = { { "Doe", "john@example.com" }, { "Roe", "ann@example.com" } };
    for (int i = 0; i < 2; i++) {
      AList d = docs.get(i);
      assertEquals("vcf", d.getString("source"));
      assertEquals("contact", d.getString("doctype"));
      String text = d.getString("text");
      // The text is a header block naming the x-contact/x-vcard type, a blank line, then the card.
      // Because of that layout the whole text can be read back as a contact below.
      assertTrue(text.contains("Content-Type: x-contact/x-vcard\r\n\r\nBEGIN:VCARD\r\n"), text);
      ContactImpl c = new ContactImpl(null, null, new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
      assertEquals(expect[i][0], ContactUtil.getFirstFieldValues(c, "N")[0]);
      // Exactly one address is expected per card, so a duplicated or missing EMAIL line fails this
      // check.
      assertArrayEquals(new String[] { expect[i][1] }, ContactUtil.getAllEmailAddresses(c));
    }
  }
}
