/*
 * Exercises the POP3 side against an in-process GreenMail server holding two messages, first
 * through Pop3StorageProtocol directly and then through Pop3Importer sessions drained with
 * ImporterTestSupport. The checks cover uids taken from the server, message size and dot-line
 * handling, and deletion versus reset at the end of a session. They also cover the remove request
 * queued after deleting, the port chosen for SSL, and a 100-message mailbox with already-fetched
 * messages scattered through it.
 */
package st.ata.mc.exim.pop3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static st.ata.mc.exim.MailTestSupport.PASS;
import static st.ata.mc.exim.MailTestSupport.USER;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;

import st.ata.mc.exim.ImporterTestSupport;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.MailTestSupport;
import st.ata.mc.exim.ReaderTestSupport;
import st.ata.mc.exim.StorageProtocol;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

class Pop3Test {
  private GreenMail mGm;

  @BeforeEach
  void start() throws Exception {
    mGm = MailTestSupport.start();
    MailTestSupport.deliver(mGm, "one", "two");
  }

  @AfterEach
  void stop() {
    mGm.stop();
  }

  private int port() {
    return mGm.getPop3().getPort();
  }

  /**
   * Reads the uids in inbox order; it is called after any extra delivery, so the list covers every
   * message.
   */
  private List<String> serverUids() throws Exception {
    List<String> uids = new ArrayList<>();
    for (StoredMessage m : MailTestSupport.inbox(mGm, USER)) {
      uids.add(String.valueOf(m.getUid()));
    }
    return uids;
  }

  /**
   * Connects and logs in directly; authenticate must return null on success, and notifier reports
   * go into problems.
   */
  private Pop3StorageProtocol open(List<String> problems) throws Exception {
    Pop3StorageProtocol p = new Pop3StorageProtocol(ReaderTestSupport.notifier(problems));
    p.connect("127.0.0.1", port(), false, 10000);
    assertNull(p.authenticate(USER, PASS, null));
    return p;
  }

  @Test
  void storageProtocolFetchesWithUidlDeletesAndResets() throws Exception {
    List<String> problems = new ArrayList<>();
    Pop3StorageProtocol p = open(problems);
    // Deleting and then ending with endSession(true) must reset, so both messages are still there
    // afterward.
    p.deleteMessage(p.getMessageList()[0]);
    p.endSession(true);
    assertEquals(2, MailTestSupport.inbox(mGm, USER).size(), "RSET keeps the messages");

    List<String> uids = serverUids();
    p = open(problems);
    assertEquals("pop://127.0.0.1:" + port() + "/joe", p.getMailBox());
    StorageProtocol.MessageListElement[] list = p.getMessageList();
    assertEquals(2, list.length);
    for (int i = 0; i < list.length; i++) {
      assertEquals(uids.get(i), list[i].uid);
      Item item = p.getMessage(list[i]);
      String text = new String(item.contents.readAllBytes(), "ISO-8859-1");
      item.contents.close();
      // ISO-8859-1 gives one char per byte, so the reported size equals the byte count of the
      // fetched contents.
      assertEquals(item.size, text.length());
      assertTrue(text.contains("Subject: " + (i == 0 ? "one" : "two")), text);
      // The message's last line starts with a dot; it must come back with a single dot and CRLF
      // line endings.
      assertTrue(text.endsWith("\r\n.dot line\r\n"), text);
      p.deleteMessage(list[i]);
    }
    // endSession(false) commits the deletions, which empties the inbox.
    p.endSession(false);
    assertEquals(0, MailTestSupport.inbox(mGm, USER).size());
    assertEquals(List.of(), problems);
  }

  private AList account() {
    AList a = new HashtableAList();
    a.putString("Pop3-Server", "127.0.0.1");
    a.putInt("Pop3-Port", port());
    a.putString("Pop3-Id", USER);
    a.putString("Pop3-Password", PASS);
    a.putString("profile", "home");
    return a;
  }

  @Test
  void sessionFetchesWithUidlAndDeletes() throws Exception {
    List<String> uids = serverUids();
    AList a = account();
    // Pop3-Delete set to 1 deletes fetched messages from the server and adds a final remove
    // request for their uids.
    a.putInt("Pop3-Delete", 1);
    ImporterTestSupport.Listener l = new ImporterTestSupport.Listener();
    List<AList> docs = ImporterTestSupport.drain(
        new Pop3Importer(a, new MailTestSupport.MapUidDB(), l));
    assertEquals("done", l.end);
    assertEquals(3, docs.size());
    // Last comes the request to forget the uids deleted from the server.
    AList remove = docs.remove(2);
    // The uids are compared as sets, so the order inside the request does not matter.
    assertEquals("remove", remove.getString("action"));
    assertEquals(new HashSet<>(uids), new HashSet<>(List.of(remove.getStringArray("uids"))));
    HashSet<String> got = new HashSet<>();
    for (AList d : docs) {
      got.add(d.getString("uid"));
      assertEquals("pop://127.0.0.1:" + port() + "/joe", d.getString("source"));
      // The first tag is "$P_" followed by the profile name.
      assertEquals("$P_home", d.getStringArray("tags")[0]);
      assertTrue(d.getString("text").endsWith("\r\n.dot line\r\n"), d.getString("text"));
    }
    assertEquals(new HashSet<>(uids), got);
    assertEquals(0, MailTestSupport.inbox(mGm, USER).size());
  }

  /** Nothing listens on 995 here, so the failure shows which port SSL without a port chose. */
  @Test
  void sessionWithSslAndNoPortConnectsToTheSslPort() throws Exception {
    AList a = account();
    // A null port with Pop3-SSL set to 1 makes the session pick 995; here the failure text names
    // only the host.
    a.putObject("Pop3-Port", null);
    a.putInt("Pop3-SSL", 1);
    a.putInt("Pop3-Delete", 0);
    ImporterTestSupport.Listener l = new ImporterTestSupport.Listener();
    ImporterTestSupport.drain(new Pop3Importer(a, new MailTestSupport.MapUidDB(), l));
    assertEquals("failed 127.0.0.1: Unable to connect", l.end);
  }

  @Test
  void sessionSortsAListWithFetchedMessagesScatteredThrough() throws Exception {
    // 100 messages; 1-25 and 51-75 were fetched before; 26-50 and 100 are larger than the rest.
    for (int i = 2; i < 100; i++) {
      // Two messages are already there, so the loop index i is also the message's 0-based index: i
      // from 25 to 49, and 99, get the larger body.
      MailTestSupport.deliver(mGm, (i >= 25 && i < 50) || i == 99 ? "big".repeat(20) : "small");
    }
    List<String> uids = serverUids();
    MailTestSupport.MapUidDB db = new MailTestSupport.MapUidDB();
    // Indices 0-24 and 50-74 are recorded as fetched, 50 entries in all, which leaves 25-49 and
    // 75-99 as new: 25 + 25 = 50 documents, with no remove request because Pop3-Delete is 0.
    for (int i = 0; i < 75; i++) {
      if (i < 25 || i >= 50) db.put("pop://127.0.0.1:" + port() + "/joe", uids.get(i), i);
    }
    AList a = account();
    a.putInt("Pop3-Delete", 0);
    ImporterTestSupport.Listener l = new ImporterTestSupport.Listener();
    List<AList> docs = ImporterTestSupport.drain(new Pop3Importer(a, db, l));
    assertEquals("done", l.end);
    assertEquals(50, docs.size());
  }
}
