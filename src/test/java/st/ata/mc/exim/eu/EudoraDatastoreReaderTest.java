package st.ata.mc.exim.eu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import st.ata.util.AList;
import st.ata.util.HashtableAList;

class EudoraDatastoreReaderTest {

  static String msg(String day, String subject, String body) {
    return "From ???@??? " + day + " Nov 25 13:21:00 2002\r\nFrom: a@example.com\r\nTo: joe@example.com\r\n"
        + "Subject: " + subject + "\r\n\r\n" + body + "\r\n";
  }

  /** Writes a .toc of the given type; each record is {offset, length, status, priority}. */
  static void writeToc(Path f, int type, int[][] recs) throws IOException {
    ByteBuffer b = ByteBuffer.allocate(104 + 218 * recs.length).order(ByteOrder.LITTLE_ENDIAN);
    b.put(8, "In".getBytes()).putShort(40, (short) type).putShort(102, (short) recs.length);
    for (int i = 0; i < recs.length; i++) {
      int p = 104 + 218 * i;
      b.putInt(p, recs[i][0]).putInt(p + 4, recs[i][1]).putShort(p + 12, (short) recs[i][2]).putShort(p + 16, (short) recs[i][3]);
    }
    Files.write(f, b.array());
  }

  @Test
  void readsAccountsFoldersMessagesAndNicknames(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("Eudora.ini"), "[Settings]\nPopServer=pop.example.com:1110\nLoginName=joe\n"
        + "RealName=Joe Smith\nReturnAddress=joe@example.com\nSMTPServer=smtp.example.com\nLeaveMailOnServer=1\n"
        + "[Persona-work]\nUsesPOP=0\nUsesIMAP=1\nPopServer=imap.example.com\nLoginName=jsmith\n"
        + "ReturnAddress=jsmith@example.org\n");
    String in1 = msg("Mon", "hello", "first");
    String in2 = msg("Tue", "again", "second");
    Files.writeString(dir.resolve("In.mbx"), in1 + in2);
    writeToc(dir.resolve("In.toc"), 0, new int[][] { { 0, in1.length(), 0, 3 }, { in1.length(), in2.length(), 1, 3 } });
    String out = msg("Wed", "draft", "not sent yet");
    Files.writeString(dir.resolve("Out.mbx"), out);
    writeToc(dir.resolve("Out.toc"), 1, new int[][] { { 0, out.length(), 6, 2 } });
    Path work = Files.createDirectory(dir.resolve("Work.fol"));
    String p1 = msg("Thu", "plan", "one");
    Files.writeString(work.resolve("Projects.mbx"), p1 + msg("Fri", "review", "two"));
    // a summary older than its mailbox: both messages are found by scanning instead
    writeToc(work.resolve("Projects.toc"), 3, new int[][] { { 0, p1.length() * 5, 1, 3 } });
    Files.createDirectory(dir.resolve("Nickname"));
    Files.writeString(dir.resolve("Nickname/Friends.txt"), "alias jdoe john@example.com\n"
        + "note jdoe <first:John><last:Doe><name:John Doe><phone:555-1234>Met at work\n");

    AList params = new HashtableAList();
    params.putString("Prefs-Filename", dir.resolve("Eudora.ini").toString());
    params.putString("MainFolder-Path", dir.toString());
    params.putString("Root-Folder", "Eudora");
    List<String> problems = new ArrayList<>();
    DatastoreReader r = DatastoreReaderManager.create("eudora", params, ReaderTestSupport.notifier(problems));

    assertEquals(2, r.getAccounts().length);
    assertEquals("pop3", r.getAccounts()[0].type);
    assertEquals("joe@example.com", r.getAccounts()[0].name);
    assertEquals(1110, r.getAccounts()[0].port);
    assertEquals("imap", r.getAccounts()[1].type);
    assertEquals("imap.example.com", r.getAccounts()[1].hostname);
    assertEquals("smtp.example.com", r.getSmtpServers()[0].name);

    List<String> folders = new ArrayList<>();
    for (MessageFolder f : r.getMessageFolders()) {
      folders.add(f.name + ":" + f.commontype);
    }
    assertEquals(List.of("In:1", "Out:3", "Work/Projects:0"), folders);

    List<ReaderTestSupport.Read> items = ReaderTestSupport.drain(r, true, true);
    r.close();
    assertEquals(6, items.size(), items.toString());
    assertEquals("contact", items.get(0).type);
    assertTrue(items.get(0).text.contains("Doe") && items.get(0).text.contains("555-1234"), items.get(0).text);
    String[][] expect = { { "In", "hello", "[unread]" }, { "In", "again", "[]" }, { "Out", "draft", "[draft, sent]" },
        { "Work/Projects", "plan", "[]" }, { "Work/Projects", "review", "[]" } };
    for (int i = 0; i < expect.length; i++) {
      ReaderTestSupport.Read m = items.get(i + 1);
      assertEquals("message/rfc822", m.type);
      assertEquals(expect[i][0], m.folder);
      assertTrue(m.text.contains("Subject: " + expect[i][1]), m.text);
      assertEquals(expect[i][2], m.marks.toString());
    }
    assertTrue(items.get(1).text.contains("first") && !items.get(1).text.contains("second"), items.get(1).text);
  }

  @Test
  void checkTocFileNamesWhatIsWrong(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("In.mbx"), "x".repeat(100));
    File toc = dir.resolve("In.toc").toFile();
    assertNotNull(TocFile.checkTocFile(toc));
    writeToc(toc.toPath(), 0, new int[][] { { 0, 60, 0, 3 }, { 60, 40, 7, 9 } });
    assertNull(TocFile.checkTocFile(toc));
    TocFile t = new TocFile(toc);
    assertTrue(t.isIn());
    TocRecord a = t.next();
    TocRecord b = t.next();
    assertNull(t.next());
    t.close();
    assertTrue(a.mUnread && !a.mUnsent && a.getLength() == 60);
    // queued counts as unsent; a priority out of 1..5 reads as normal
    assertTrue(!b.mUnread && b.mUnsent && b.mPriority == 3 && b.getOffset() == 60);
    Files.write(toc.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(toc.toPath()), 300));
    assertNotNull(TocFile.checkTocFile(toc));
    Files.write(toc.toPath(), new byte[50]);
    assertNotNull(TocFile.checkTocFile(toc));
  }
}
