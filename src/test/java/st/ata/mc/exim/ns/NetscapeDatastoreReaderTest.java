/*
 * Builds a mail profile on disk with StoreFixtures, opens it through DatastoreReaderManager under
 * the "netscape" key, and checks the single account and the folder list with its common types. It
 * then drains the reader and checks the items: contacts first, then messages folder by folder,
 * with their marks.
 */
package st.ata.mc.exim.ns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderManager;
import st.ata.mc.exim.MessageFolder;
import st.ata.mc.exim.ReaderTestSupport;
import st.ata.mc.exim.StoreFixtures;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

class NetscapeDatastoreReaderTest {

  @Test
  void readsProfileFoldersMarksAndAddressBook(@TempDir Path dir) throws Exception {
    StoreFixtures.netscape(dir);
    AList params = new HashtableAList();
    params.putString("Prefs-Filename", dir.resolve("prefs.js").toString());
    params.putString("Root-Folder", "Netscape");
    List<String> problems = new ArrayList<>();
    // Every problem the reader reports is collected and printed if the item count is off.
    DatastoreReader r = DatastoreReaderManager.create("netscape", params, ReaderTestSupport.notifier(problems));

    assertEquals(1, r.getAccounts().length);
    assertEquals("joe@example.com", r.getAccounts()[0].name);
    assertEquals("pop.example.com", r.getAccounts()[0].hostname);
    List<String> folders = new ArrayList<>();
    for (MessageFolder f : r.getMessageFolders()) {
      // Each folder is summarised as name:commontype, so the expected list pins both order and
      // type.
      folders.add(f.name + ":" + f.commontype);
    }
    assertEquals(List.of("Inbox:0", "Sent:3"), folders);

    List<ReaderTestSupport.Read> items = ReaderTestSupport.drain(r, true, true);
    r.close();
    // Six items: three contacts, then two Inbox messages and one Sent message, in that order.
    assertEquals(6, items.size(), items + " " + problems);
    for (int i = 0; i < 3; i++) {
      assertEquals("contact", items.get(i).type);
    }
    assertTrue(items.get(0).text.contains("Doe"), items.get(0).text);
    assertTrue(items.get(2).text.contains("jane@example.com"), items.get(2).text);
    assertEquals("Inbox", items.get(3).folder);
    assertTrue(items.get(3).text.contains("Subject: seen"), items.get(3).text);
    // An already-read message carries no marks; the next one carries three, in the order unread,
    // flagged, replied.
    assertEquals(List.of(), items.get(3).marks);
    assertEquals(List.of("unread", "flagged", "replied"), items.get(4).marks);
    assertEquals("Sent", items.get(5).folder);
    assertEquals(List.of("sent"), items.get(5).marks);
  }
}
