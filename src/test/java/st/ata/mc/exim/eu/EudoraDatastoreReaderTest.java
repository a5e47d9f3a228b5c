/*
 * Builds the Eudora directory from StoreFixtures and reads it two ways: through the
 * DatastoreReader that DatastoreReaderManager.create("eudora") returns, and through
 * EudoraImporter, drained on its own thread by ImporterTestSupport. The tests cover accounts from
 * Eudora.ini, folder names and types, message marks from .toc status values, a stale .toc,
 * nickname contacts, Date headers on Out messages, a boundary parameter after another parameter,
 * oversize messages, and TocFile's checks of a .toc file's size and records.
 */
package st.ata.mc.exim.eu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderManager;
import st.ata.mc.exim.FilesystemDatastoreReader;
import st.ata.mc.exim.ImporterBase;
import st.ata.mc.exim.ImporterTestSupport;
import st.ata.mc.exim.MessageFolder;
import st.ata.mc.exim.ReaderTestSupport;
import st.ata.mc.exim.StoreFixtures;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

class EudoraDatastoreReaderTest {

  /**
   * Both reading paths take the same parameters: the prefs file, the main folder and the name of
   * the root folder.
   */
  private static AList params(Path dir) throws Exception {
    StoreFixtures.eudora(dir);
    AList params = new HashtableAList();
    params.putString("Prefs-Filename", dir.resolve("Eudora.ini").toString());
    params.putString("MainFolder-Path", dir.toString());
    params.putString("Root-Folder", "Eudora");
    return params;
  }

  @Test
  void readsAccountsFoldersMessagesAndNicknames(@TempDir Path dir) throws Exception {
    AList params = params(dir);
    List<String> problems = new ArrayList<>();
    DatastoreReader r = DatastoreReaderManager.create("eudora", params, ReaderTestSupport.notifier(problems));

    // [Settings] yields the pop3 account, named by ReturnAddress, with port 1110 taken from
    // "pop.example.com:1110"; [Persona-work] with UsesIMAP=1 yields the imap account.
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
    // Folder names join their directories with "/" and drop ".fol"; the commontype values here are
    // In 1, Out 3 and Work/Projects 0.
    assertEquals(List.of("In:1", "Out:3", "Work/Projects:0"), folders);

    List<ReaderTestSupport.Read> items = ReaderTestSupport.drain(r, true, true);
    r.close();
    // Six items: the contact from Friends.txt comes first, then five messages. Work/Projects gives
    // both of its messages, although its stale .toc lists only one.
    assertEquals(6, items.size(), items.toString());
    assertEquals("contact", items.get(0).type);
    assertTrue(items.get(0).text.contains("Doe") && items.get(0).text.contains("555-1234"), items.get(0).text);
    // Toc status 0 gives unread and status 1 no mark in In; status 6 in Out gives draft and sent.
    String[][] expect = { { "In", "hello", "[unread]" }, { "In", "again", "[]" }, { "Out", "draft", "[draft, sent]" },
        { "Work/Projects", "plan", "[]" }, { "Work/Projects", "review", "[]" } };
    for (int i = 0; i < expect.length; i++) {
      ReaderTestSupport.Read m = items.get(i + 1);
      assertEquals("message/rfc822", m.type);
      assertEquals(expect[i][0], m.folder);
      assertTrue(m.text.contains("Subject: " + expect[i][1]), m.text);
      assertEquals(expect[i][2], m.marks.toString());
    }
    // The first message holds only "first", so the toc offset and length split In.mbx between the
    // two messages.
    assertTrue(items.get(1).text.contains("first") && !items.get(1).text.contains("second"), items.get(1).text);
  }

  @Test
  void bothContactWritersKeepTheAddressesOfTheAliasLine(@TempDir Path dir) throws Exception {
    AList params = params(dir);
    DatastoreReader r = DatastoreReaderManager.create("eudora", params, ReaderTestSupport.notifier(new ArrayList<>()));
    List<String> cards = new ArrayList<>();
    cards.add(ReaderTestSupport.drain(r, false, true).get(0).text);
    r.close();
    // and the ExIm path (-Dnewversion=false)
    for (AList d : ImporterTestSupport.drain(new EudoraImporter(params, new ImporterTestSupport.Listener()))) {
      if ("contact".equals(d.getString("doctype")))
        cards.add(d.getString("text"));
    }
    assertEquals(2, cards.size());
    for (String c : cards)
      assertTrue(c.contains("EMAIL:john@example.com"), c);
  }

  @Test
  void outMessageWithItsOwnDateKeepsOneDate(@TempDir Path dir) throws Exception {
    AList params = params(dir);
    // The Out message gets its own Date line before Subject, and its toc record has status 8.
    String out = StoreFixtures.eudoraMsg("Wed", "sent", "body").replace("Subject:", "Date: Wed, 27 Nov 2002 10:00:00 +0000\r\nSubject:");
    Files.writeString(dir.resolve("Out.mbx"), out);
    StoreFixtures.writeToc(dir.resolve("Out.toc"), 1, new int[][] { { 0, out.length(), 8, 3 } });
    ImporterTestSupport.Listener l = new ImporterTestSupport.Listener();
    List<String> sent = new ArrayList<>();
    for (AList d : ImporterTestSupport.drain(new EudoraImporter(params, l))) {
      if (d.getString("text").contains("Subject: sent"))
        sent.add(d.getString("text"));
    }
    assertEquals("done", l.end);
    assertEquals(1, sent.size());
    // Splitting on "\nDate: " yields two pieces only when the text has exactly one Date line.
    assertEquals(2, sent.get(0).split("\nDate: ", -1).length, sent.get(0));
  }

  @Test
  void boundaryAfterAnotherParameterIsKept(@TempDir Path dir) throws Exception {
    AList params = params(dir);
    // The boundary comes after type="text/html"; the "--b1" delimiter lines must survive in the
    // text that is read.
    String msg = StoreFixtures.eudoraMsg("Mon", "parts", "--b1\r\nContent-Type: text/html\r\n\r\n<p>hi</p>\r\n--b1--")
        .replace("Subject:", "Content-Type: multipart/related; type=\"text/html\"; boundary=\"b1\"\r\nSubject:");
    Files.writeString(dir.resolve("In.mbx"), msg);
    StoreFixtures.writeToc(dir.resolve("In.toc"), 0, new int[][] { { 0, msg.length(), 1, 3 } });
    DatastoreReader r = DatastoreReaderManager.create("eudora", params, ReaderTestSupport.notifier(new ArrayList<>()));
    List<ReaderTestSupport.Read> items = ReaderTestSupport.drain(r, true, false);
    r.close();
    assertEquals("In", items.get(0).folder);
    assertTrue(items.get(0).text.contains("Subject: parts") && items.get(0).text.contains("--b1"), items.get(0).text);
  }

  @Test
  void aSkippedBigMessageLeavesTheNextOneWhole(@TempDir Path dir) throws Exception {
    AList params = params(dir);
    String big = StoreFixtures.eudoraMsg("Mon", "big", "x".repeat(500));
    String small = StoreFixtures.eudoraMsg("Tue", "small", "second");
    Files.writeString(dir.resolve("In.mbx"), big + small);
    StoreFixtures.writeToc(dir.resolve("In.toc"), 0, new int[][] { { 0, big.length(), 1, 3 }, { big.length(), small.length(), 1, 3 } });
    int max = FilesystemDatastoreReader.MAX_MSG_SZ;
    int oldMax = ImporterBase.MAX_MSG_SZ;
    // A limit of 400 falls between the two messages: big has a 500-byte body and small is far
    // shorter. Both limits are restored in finally so later tests see the original values.
    FilesystemDatastoreReader.MAX_MSG_SZ = ImporterBase.MAX_MSG_SZ = 400;
    try {
      DatastoreReader r = DatastoreReaderManager.create("eudora", params, ReaderTestSupport.notifier(new ArrayList<>()));
      ReaderTestSupport.Read first = ReaderTestSupport.drain(r, true, false).get(0);
      r.close();
      assertEquals("In", first.folder);
      // Skipping big must not shift where small starts, so the first item read is small, whole.
      assertTrue(first.text.contains("Subject: small") && first.text.contains("second"), first.text);
      // and the ExIm path
      String all = "";
      for (AList d : ImporterTestSupport.drain(new EudoraImporter(params, new ImporterTestSupport.Listener())))
        all += d.getString("text");
      assertTrue(all.contains("Subject: small") && !all.contains("Subject: big"), all);
    } finally {
      FilesystemDatastoreReader.MAX_MSG_SZ = max;
      ImporterBase.MAX_MSG_SZ = oldMax;
    }
  }

  @Test
  void checkTocFileNamesWhatIsWrong(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("In.mbx"), "x".repeat(100));
    File toc = dir.resolve("In.toc").toFile();
    // No In.toc exists yet, so the check reports a problem (non-null).
    assertNotNull(TocFile.checkTocFile(toc));
    StoreFixtures.writeToc(toc.toPath(), 0, new int[][] { { 0, 60, 0, 3 }, { 60, 40, 7, 9 } });
    // The two records cover bytes 0 to 60 and 60 to 100, matching the 100-byte mailbox, so the
    // check passes (null).
    assertNull(TocFile.checkTocFile(toc));
    TocFile t = new TocFile(toc);
    assertTrue(t.isIn());
    TocRecord a = t.next();
    TocRecord b = t.next();
    assertNull(t.next());
    t.close();
    // Status 0 reads as unread and not unsent; status 7 as unsent and not unread, with priority 9
    // read as 3.
    assertTrue(a.mUnread && !a.mUnsent && a.getLength() == 60);
    // queued counts as unsent; a priority out of 1..5 reads as normal
    assertTrue(!b.mUnread && b.mUnsent && b.mPriority == 3 && b.getOffset() == 60);
    // A two-record toc is 104 + 2 × 218 = 540 bytes, so cutting it to 300 leaves the second record
    // incomplete.
    Files.write(toc.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(toc.toPath()), 300));
    assertNotNull(TocFile.checkTocFile(toc));
    // 50 bytes is shorter than the 104-byte header.
    Files.write(toc.toPath(), new byte[50]);
    assertNotNull(TocFile.checkTocFile(toc));
  }
}
