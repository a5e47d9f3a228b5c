/*
 * Builds a store directory with StoreFixtures and reads it through DatastoreReaderManager under
 * the "outlookexpress" key. It checks the account and SMTP server taken from the settings, the
 * folder tree and its byte total, and the two messages with their marks. Two more tests check
 * failures: a folder file without local folders makes getMessageFolders throw
 * FatalReaderException, and an Inbox.dbx with a refused header makes the Olex constructor throw
 * IOException.
 */
package st.ata.mc.exim.olex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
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

class OutlookExpressDatastoreReaderTest {

  /**
   * The accounts array holds ALists told apart by "type": an "account" entry for POP and an
   * "smtp-server" entry whose name is the host.
   */
  static AList params(Path dir) {
    AList pop = new HashtableAList();
    pop.putString("type", "account");
    pop.putString("name", "Joe");
    pop.putString("pop-server", "pop.example.com");
    pop.putString("pop-id", "joe");
    pop.putInt("pop-port", 1110);
    // Setting delete to 0 is what shows up as leaveOnServer being true below.
    pop.putInt("delete", 0);
    AList smtp = new HashtableAList();
    smtp.putString("type", "smtp-server");
    smtp.putString("name", "smtp.example.com");
    smtp.putInt("smtp-port", 2525);
    AList p = new HashtableAList();
    p.putString("olex-directory", dir.toString());
    p.putString("Root-Folder", "<top>");
    p.putAListArray("accounts", new AList[] { pop, smtp });
    return p;
  }

  /**
   * Joins names up the parent chain, so a top-level folder yields its own name and a child yields
   * "Parent/Child".
   */
  static String path(MessageFolder f) {
    return f.parent == null ? f.name : path(f.parent) + "/" + f.name;
  }

  @Test
  void readsLocalFoldersMessagesAndAccounts(@TempDir Path dir) throws Exception {
    StoreFixtures.olex(dir);
    List<String> problems = new ArrayList<>();
    DatastoreReader r = DatastoreReaderManager.create("outlookexpress", params(dir),
        ReaderTestSupport.notifier(problems));

    assertEquals(1, r.getAccounts().length);
    assertEquals("pop3", r.getAccounts()[0].type);
    assertEquals("pop.example.com", r.getAccounts()[0].hostname);
    assertEquals(1110, r.getAccounts()[0].port);
    assertTrue(r.getAccounts()[0].leaveOnServer);
    assertEquals(1, r.getSmtpServers().length);
    assertEquals(2525, r.getSmtpServers()[0].port);

    MessageFolder[] mf = r.getMessageFolders();
    List<String> paths = new ArrayList<>();
    for (MessageFolder f : mf) {
      paths.add(path(f) + ":" + f.commontype);
    }
    // Inbox/Lists comes right after Inbox and before Deleted Items, so subfolders follow their
    // parent ahead of its next sibling.
    assertEquals(List.of("Outlook Express:0", "Outlook Express/Local Folders:0",
        "Outlook Express/Local Folders/Inbox:1", "Outlook Express/Local Folders/Inbox/Lists:0",
        "Outlook Express/Local Folders/Deleted Items:4"), paths);
    // With these flags the byte total equals the size of Inbox.dbx alone.
    assertEquals(Files.size(dir.resolve("Inbox.dbx")), r.getItemBytes(true, false, false));

    List<ReaderTestSupport.Read> items = ReaderTestSupport.drain(r, true, true);
    r.close();
    // no Windows Address Book here: no contacts, one problem reported
    assertTrue(problems.contains("Error initializing Windows Addressbook"), problems.toString());
    // Both messages come from Inbox in stored order, and their text equals the fixture strings
    // exactly.
    assertEquals(2, items.size());
    assertEquals("message/rfc822", items.get(0).type);
    assertEquals("Inbox", items.get(0).folder);
    assertEquals(StoreFixtures.OE_MSG1, items.get(0).text);
    assertEquals(List.of("flagged"), items.get(0).marks);
    assertEquals(StoreFixtures.OE_MSG2, items.get(1).text);
    assertEquals(List.of("unread", "replied", "forwarded"), items.get(1).marks);
  }

  @Test
  void storeWithoutLocalFoldersIsFatal(@TempDir Path dir) throws Exception {
    // The folder file lists only a root and an entry named "news", so there are no local folders.
    StoreFixtures.writeDbx(dir.resolve("Folders.dbx").toFile(), true, new Object[][] { { 0, 0, "Root", null }, { 5, 0, "news", null } });
    DatastoreReader r = DatastoreReaderManager.create("outlookexpress", params(dir),
        ReaderTestSupport.notifier(new ArrayList<>()));
    // create succeeds here; the failure surfaces only when folders are requested.
    assertThrows(DatastoreReader.FatalReaderException.class, r::getMessageFolders);
  }

  @Test
  void oe4FileIsRejected(@TempDir Path dir) throws Exception {
    File f = dir.resolve("Inbox.dbx").toFile();
    // A 512-byte little-endian buffer whose first two ints are header values Olex must refuse; the
    // rest stays zero.
    ByteBuffer b = ByteBuffer.allocate(0x200).order(ByteOrder.LITTLE_ENDIAN).putInt(0x36464d4a).putInt(0x00010003);
    Files.write(f.toPath(), b.array());
    assertThrows(IOException.class, () -> new Olex(f));
  }
}
