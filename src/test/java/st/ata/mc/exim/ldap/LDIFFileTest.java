/*
 * Writes a two-record LDIF file in UTF-8 and checks how LDIFFile decodes base64 values, joins
 * folded lines and collects repeated attributes, and that it returns null once the records run
 * out.
 */
package st.ata.mc.exim.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.util.AList;

/** LDIFFile reading records, one with a base64 value. */
class LDIFFileTest {
  @TempDir
  File mDir;

  @Test
  void readsBase64AndFoldedValues() throws Exception {
    File f = new File(mDir, "a.ldif");
    // "cn::" marks a base64 value, and a line starting with one space continues the previous one
    // ("long" + "er text"); the two blank lines between records must still count as a single
    // separator.
    Files.write(f.toPath(), ("dn: cn=Ren\u00e9\n"
                             + "cn:: UmVuw6kgTcO8bGxlcg==\n"
                             + "description: long\n"
                             + " er text\n"
                             + "member: cn=a\n"
                             + "member: cn=b\n"
                             + "\n\n"
                             + "dn: cn=x\n"
                             + "objectclass: person\n").getBytes(StandardCharsets.UTF_8));
    LDIFFile l = new LDIFFile(f.getPath());
    AList r = l.getNextRecord();
    assertEquals("Ren\u00e9 M\u00fcller", r.getString("cn"));
    assertEquals("longer text", r.getString("description"));
    // Repeated member lines come back as one string array under "members", in file order.
    assertArrayEquals(new String[] { "cn=a", "cn=b" }, r.getStringArray("members"));
    AList r2 = l.getNextRecord();
    // The second record's objectclass value reports type code 5 from AList.getType.
    assertEquals(5, r2.getType("objectclass"));
    assertNull(l.getNextRecord());
  }
}
