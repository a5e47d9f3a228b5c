package st.ata.mc.exim.olex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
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
import st.ata.util.AList;
import st.ata.util.HashtableAList;

class OutlookExpressDatastoreReaderTest {

  static final String MSG1 = "From: a@example.com\r\nSubject: one\r\n\r\nfirst body, long enough to take more than one block\r\n";
  static final String MSG2 = "From: b@example.com\r\nSubject: two\r\n\r\nsecond\r\n";

  /**
   * Writes a .dbx the way DBXReader reads it: a folder item is {id, parentid, name, fname}, a
   * message item {flag, rfc822 text}; bodies are chained in blocks of at most 40 bytes.
   */
  static void writeDbx(File f, boolean folders, Object[][] items) throws IOException {
    ByteBuffer b = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(0xfe12adcf).putInt(folders ? 0x6f74fdc6 : 0x6f74fdc5).putInt(0x11d1e366).putInt(0xc0004e9a);
    b.putInt(0xc4, items.length).putInt(0xe4, 0x100);
    b.position(0x100);
    b.putInt(0x100).putInt(0).putInt(0).putInt(0).put((byte) 0).put((byte) items.length).putShort((short) 0).putInt(0);
    int table = b.position();
    b.position(table + 12 * items.length);
    for (int i = 0; i < items.length; i++) {
      List<int[]> ptrs = new ArrayList<>();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      if (folders) {
        ptrs.add(new int[] { 0x80, (Integer) items[i][0] });
        ptrs.add(new int[] { 0x81, (Integer) items[i][1] });
        for (int k = 2; k < 4; k++) {
          if (items[i][k] != null) {
            ptrs.add(new int[] { k, data.size() });
            data.writeBytes(((String) items[i][k] + "\0").getBytes(StandardCharsets.ISO_8859_1));
          }
        }
      } else {
        ptrs.add(new int[] { 0x81, (Integer) items[i][0] });
        ptrs.add(new int[] { 0x84, b.position() });
        byte[] body = ((String) items[i][1]).getBytes(StandardCharsets.ISO_8859_1);
        for (int at = 0; at < body.length; at += 40) {
          int len = Math.min(40, body.length - at);
          int pos = b.position();
          b.putInt(pos).putInt(0).putShort((short) len).putShort((short) 0);
          b.putInt(at + len < body.length ? pos + 16 + len : 0).put(body, at, len);
        }
      }
      int pos = b.position();
      b.putInt(table + 12 * i, pos);
      b.putInt(pos).putInt(4 * ptrs.size() + data.size()).putShort((short) 0).put((byte) ptrs.size()).put((byte) 0);
      for (int[] p : ptrs) {
        b.putInt((p[0] & 0xff) | (p[1] << 8));
      }
      b.put(data.toByteArray());
    }
    Files.write(f.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
  }

  static AList params(Path dir) {
    AList pop = new HashtableAList();
    pop.putString("type", "account");
    pop.putString("name", "Joe");
    pop.putString("pop-server", "pop.example.com");
    pop.putString("pop-id", "joe");
    pop.putInt("pop-port", 1110);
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

  static String path(MessageFolder f) {
    return f.parent == null ? f.name : path(f.parent) + "/" + f.name;
  }

  @Test
  void readsLocalFoldersMessagesAndAccounts(@TempDir Path dir) throws Exception {
    writeDbx(dir.resolve("Folders.dbx").toFile(), true, new Object[][] {
        { 0, 0, "Root", null },
        { 1, 0, "Local Folders", null },
        { 2, 1, "Inbox", "Inbox.dbx" },
        { 3, 1, "Deleted Items", "Deleted Items.dbx" },
        { 4, 2, "Lists", null },
        { 5, 0, "imap.example.com", null },
        // outside Local Folders: never read, though its file exists
        { 6, 5, "INBOX", "Inbox.dbx" } });
    writeDbx(dir.resolve("Inbox.dbx").toFile(), false, new Object[][] {
        { 0x80 | 0x20, MSG1 },
        { 0x80000 | 0x100000, MSG2 } });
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
    assertEquals(List.of("Outlook Express:0", "Outlook Express/Local Folders:0",
        "Outlook Express/Local Folders/Inbox:1", "Outlook Express/Local Folders/Inbox/Lists:0",
        "Outlook Express/Local Folders/Deleted Items:4"), paths);
    assertEquals(Files.size(dir.resolve("Inbox.dbx")), r.getItemBytes(true, false, false));

    List<ReaderTestSupport.Read> items = ReaderTestSupport.drain(r, true, true);
    r.close();
    // no Windows Address Book here: no contacts, one problem reported
    assertTrue(problems.contains("Error initializing Windows Addressbook"), problems.toString());
    assertEquals(2, items.size());
    assertEquals("message/rfc822", items.get(0).type);
    assertEquals("Inbox", items.get(0).folder);
    assertEquals(MSG1, items.get(0).text);
    assertEquals(List.of("flagged"), items.get(0).marks);
    assertEquals(MSG2, items.get(1).text);
    assertEquals(List.of("unread", "replied", "forwarded"), items.get(1).marks);
  }

  @Test
  void storeWithoutLocalFoldersIsFatal(@TempDir Path dir) throws Exception {
    writeDbx(dir.resolve("Folders.dbx").toFile(), true, new Object[][] { { 0, 0, "Root", null }, { 5, 0, "news", null } });
    DatastoreReader r = DatastoreReaderManager.create("outlookexpress", params(dir),
        ReaderTestSupport.notifier(new ArrayList<>()));
    assertThrows(DatastoreReader.FatalReaderException.class, r::getMessageFolders);
  }

  @Test
  void oe4FileIsRejected(@TempDir Path dir) throws Exception {
    File f = dir.resolve("Inbox.dbx").toFile();
    ByteBuffer b = ByteBuffer.allocate(0x200).order(ByteOrder.LITTLE_ENDIAN).putInt(0x36464d4a).putInt(0x00010003);
    Files.write(f.toPath(), b.array());
    assertThrows(IOException.class, () -> new Olex(f));
  }
}
