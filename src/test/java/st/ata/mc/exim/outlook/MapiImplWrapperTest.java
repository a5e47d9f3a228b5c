package st.ata.mc.exim.outlook;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.exim.MBoxWriter;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/** The "mcoutlook" stand-in (stubs/native) as OutlookImporter and OutlookDatastoreReader call it. */
class MapiImplWrapperTest {
  static {
    System.loadLibrary("mcoutlook");
  }

  @Test
  void servesFoldersParentsFirstAndItemsTheImportersRead(@TempDir Path dir) throws Exception {
    Path store = dir.resolve("Personal Folders");
    Files.createDirectories(store.resolve("Inbox"));
    Files.createDirectories(store.resolve("Contacts"));
    Files.writeString(store.resolve("Inbox/1.eml"), "Subject: a\r\n b\r\nKeywords: Work, Big Deal\r\n\r\nbody\r\n");
    Files.writeString(store.resolve("Contacts/team.contact"),
        "MessageClass=IPM.DistList\nListName=team\nMemberEmailAddresses=a@x.org\nMemberEmailAddresses=b@x.org\n");
    AList p = new HashtableAList();
    p.putString("Mbox-Filename", store.toString());
    p.putInt("default", 1);
    p.putIntArray("ImportTypes", new int[] { 2, 0 });
    p.putInt("NewVersion", 1);
    MapiImplWrapper w = new MapiImplWrapper();

    assertEquals(0, w.init(p, null, null));
    AList[] f = p.getAListArray("folders");
    assertEquals("|Personal Folders|Contacts|Inbox", f[0].getString("name") + "|" + f[1].getString("name")
        + "|" + f[2].getString("name") + "|" + f[3].getString("name"));
    assertEquals("-1 0 1 1", f[0].getInt("parent") + " " + f[1].getInt("parent") + " "
        + f[2].getInt("parent") + " " + f[3].getInt("parent"));
    assertEquals(2, p.getInt("messages-count"));
    assertEquals("Personal Folders", p.getString("outlook-root"));

    AList c = new HashtableAList();
    assertEquals(0, w.nextDoc(c));
    assertEquals(2, c.getInt("ItemType"));
    assertEquals("IPM.DistList", c.getString("MessageClass"));
    assertEquals("", c.getString("LastName"));
    assertArrayEquals(new String[] { "a@x.org", "b@x.org" }, c.getStringArray("MemberEmailAddresses"));
    assertArrayEquals(new String[] { "Personal Folders/Contacts" }, c.getStringArray("ftags"));

    AList m = new HashtableAList();
    assertEquals(0, w.nextDoc(m));
    assertEquals("Inbox", m.getString("folder-name"));
    assertArrayEquals(new String[] { "Work", "Big Deal" }, m.getStringArray("categories"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new MBoxWriter(out).writeDoc(m, false, 1);
    assertEquals("Subject: a b\r\nKeywords: Work, Big Deal\r\n\r\nbody\r\n", out.toString(StandardCharsets.UTF_8));
    assertEquals(-1, w.nextDoc(new HashtableAList()));
    w.done();

    AList bad = new HashtableAList();
    bad.putString("Mbox-Filename", dir.resolve("none.pst").toString());
    bad.putInt("default", 1);
    assertEquals(-1, new MapiImplWrapper().init(bad, null, null));
    assertEquals("Cannot open the Outlook store " + dir.resolve("none.pst"), bad.getString("message"));
  }
}
