/*
 * Exercises the IMAP side against an in-process GreenMail server holding three messages with
 * subjects "one", "two" and "three", plus two endpoints where no real mail server answers. The
 * first test drives ImapStorageProtocol directly through open(). The others build settings with
 * account() and drain an ImapImporter, reading how the session ended from the Listener's end field
 * and what it queued from the drained list. Server UIDs are captured once per test in mUids, in
 * delivery order, so each assertion can tie a document or list entry back to its subject.
 */
package st.ata.mc.exim.imap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static st.ata.mc.exim.MailTestSupport.PASS;
import static st.ata.mc.exim.MailTestSupport.USER;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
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

class ImapTest {
  private GreenMail mGm;
  /**
   * Server UIDs as strings in delivery order, so index 0 is "one" and index 2 is "three"; JUnit
   * builds a new instance for each test, so the list never carries over between tests.
   */
  private List<String> mUids = new ArrayList<>();

  @BeforeEach
  void start() throws Exception {
    mGm = MailTestSupport.start();
    // Delivery has to come before the inbox scan below, otherwise mUids stays empty and every
    // index lookup fails.
    MailTestSupport.deliver(mGm, "one", "two", "three");
    for (StoredMessage m : MailTestSupport.inbox(mGm, USER)) {
      mUids.add(String.valueOf(m.getUid()));
    }
  }

  @AfterEach
  void stop() {
    mGm.stop();
  }

  private int port() {
    return mGm.getImap().getPort();
  }

  /**
   * Shared connect-and-login for the direct protocol test; authenticate must return null for the
   * right credentials, and every notifier report lands in problems, which the caller later expects
   * to be empty.
   */
  private ImapStorageProtocol open(List<String> problems) throws Exception {
    ImapStorageProtocol p = new ImapStorageProtocol(ReaderTestSupport.notifier(problems));
    p.connect("127.0.0.1", port(), false, 10000);
    assertNull(p.authenticate(USER, PASS, null));
    return p;
  }

  @Test
  void storageProtocolFetchesByUidAndDeletesTheRightTwo() throws Exception {
    List<String> problems = new ArrayList<>();
    ImapStorageProtocol p = open(problems);
    // Marks the second listed message deleted, then ends with endSession(true); the check below
    // shows that ending this way leaves all three messages on the server.
    p.deleteMessage(p.getMessageList()[1]);
    p.endSession(true);
    assertEquals(List.of("one", "two", "three"), MailTestSupport.subjects(mGm, USER));

    p = open(problems);
    assertEquals("imap://127.0.0.1:" + port() + "/joe", p.getMailBox());
    StorageProtocol.MessageListElement[] list = p.getMessageList();
    assertEquals(3, list.length);
    // i takes 0 then 2, skipping "two"; deleting the first entry before fetching the third checks
    // that lookups go by UID and not by a position a deletion could shift.
    for (int i = 0; i < 3; i += 2) {
      assertEquals(mUids.get(i), list[i].uid);
      Item item = p.getMessage(list[i]);
      // ISO-8859-1 maps each byte to one char, so the text matches the raw message bytes exactly.
      String text = new String(item.contents.readAllBytes(), "ISO-8859-1");
      item.contents.close();
      assertEquals(list[i].size, item.size);
      assertTrue(text.contains("Subject: " + (i == 0 ? "one" : "three")), text);
      p.deleteMessage(list[i]);
    }
    // Unlike the first session, endSession(false) applies the deletions, so only "two" is left.
    p.endSession(false);
    assertEquals(List.of("two"), MailTestSupport.subjects(mGm, USER));
    assertEquals(List.of(), problems);
  }

  /**
   * Settings read by ImapImporter; with Imap-Delete at 0, fetched messages stay on the server, as
   * the final check of the next test shows.
   */
  private AList account(String password) {
    AList a = new HashtableAList();
    a.putString("Imap-Server", "127.0.0.1");
    a.putInt("Imap-Port", port());
    a.putString("Imap-Id", USER);
    a.putString("Imap-Password", password);
    a.putString("profile", "home");
    a.putInt("Imap-Delete", 0);
    return a;
  }

  @Test
  void sessionFetchesNewMessagesAndDeletesTheOneAskedFor() throws Exception {
    // "two" is stored already and was deleted locally; deleting it first must not renumber
    // the messages still to fetch.
    MailTestSupport.MapUidDB uiddb = new MailTestSupport.MapUidDB();
    // Records "two" as already imported under document id 42, keyed by the same mailbox string
    // that getMailBox returns.
    uiddb.put("imap://127.0.0.1:" + port() + "/joe", mUids.get(1), 42);
    AList a = account(PASS);
    // DELETEDUIDS and DELETEDDOCIDS are parallel arrays: the uid of "two" pairs with document 42,
    // and the session is asked to remove that message from the server.
    a.putStringArray(ImapSession.DELETEDUIDS, new String[] {mUids.get(1)});
    a.putLongArray(ImapSession.DELETEDDOCIDS, new long[] {42});
    ImporterTestSupport.Listener l = new ImporterTestSupport.Listener();
    List<AList> docs = ImporterTestSupport.drain(new ImapImporter(a, uiddb, l));
    assertEquals("done", l.end);
    // Three documents: the two unseen messages, then a final request naming the removed uid;
    // removing index 2 leaves the fetched ones, whose uids sit at mUids indices 0 and 2 (2 * i for
    // i = 0, 1).
    assertEquals(3, docs.size());
    AList remove = docs.remove(2);
    assertEquals(List.of(mUids.get(1)), List.of(remove.getStringArray("uids")));
    for (int i = 0; i < 2; i++) {
      AList d = docs.get(i);
      assertEquals(mUids.get(2 * i), d.getString("uid"));
      assertTrue(d.getString("text").contains("Subject: " + (i == 0 ? "one" : "three")));
    }
    // "two" is gone from the server while the fetched messages stay, because Imap-Delete is 0.
    assertEquals(List.of("one", "three"), MailTestSupport.subjects(mGm, USER));
  }

  /** Nothing listens on 993 here, so the failure shows which port SSL without a port chose. */
  @Test
  void sessionWithSslAndNoPortConnectsToTheSslPort() throws Exception {
    AList a = account(PASS);
    // With no port and Imap-SSL set to 1 the session picks 993; the failure text has the form
    // "failed host:port: Unable to connect".
    a.putObject("Imap-Port", null);
    a.putInt("Imap-SSL", 1);
    ImporterTestSupport.Listener l = new ImporterTestSupport.Listener();
    ImporterTestSupport.drain(new ImapImporter(a, new MailTestSupport.MapUidDB(), l));
    assertEquals("failed 127.0.0.1:993: Unable to connect", l.end);
  }

  /** A server that answers OK to everything but SELECT. */
  @Test
  void sessionEndsFailedWhenTheFolderCannotBeSelected() throws Exception {
    // Port 0 takes a free loopback port, and a backlog of 1 is enough because the fake server
    // accepts only one connection.
    try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      new Thread(() -> {
        try (Socket s = ss.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
          Writer out = new OutputStreamWriter(s.getOutputStream(), "ISO-8859-1");
          // Greets with an untagged OK, then answers each command line with its own tag (its first
          // word): NO for any SELECT and OK for everything else.
          out.write("* OK ready\r\n");
          out.flush();
          for (String line; (line = in.readLine()) != null; ) {
            out.write(line.split(" ")[0] + (line.contains(" SELECT ") ? " NO no such folder\r\n" : " OK done\r\n"));
            out.flush();
          }
        } catch (IOException e) {
          // the session closed the connection
        }
      }).start();
      AList a = account(PASS);
      a.putInt("Imap-Port", ss.getLocalPort());
      ImporterTestSupport.Listener l = new ImporterTestSupport.Listener();
      // Without a selected folder nothing is queued, and the listener's end reads "failed Select
      // INBOX Failed".
      assertEquals(List.of(), ImporterTestSupport.drain(new ImapImporter(a, new MailTestSupport.MapUidDB(), l)));
      assertEquals("failed Select INBOX Failed", l.end);
    }
  }

  @Test
  void sessionWithWrongPasswordEndsInAuthenticationFailed() throws Exception {
    // Overriding authenticationFailed records that callback in end, so the assertion tells a
    // rejected login apart from any other failure.
    ImporterTestSupport.Listener l = new ImporterTestSupport.Listener() {
      public void authenticationFailed(String msg) {
        end = "authenticationFailed";
      }
    };
    assertEquals(List.of(), ImporterTestSupport.drain(
        new ImapImporter(account("wrong"), new MailTestSupport.MapUidDB(), l)));
    assertEquals("authenticationFailed", l.end);
  }

  @Test
  void sessionLogsInWithASpaceInThePassword() throws Exception {
    // GreenMail is given a password containing a space; the login must carry it intact, and three
    // queued documents show the session logged in and fetched every message.
    mGm.getUserManager().getUser(USER).setPassword("open sesame");
    ImporterTestSupport.Listener l = new ImporterTestSupport.Listener();
    List<AList> docs = ImporterTestSupport.drain(
        new ImapImporter(account("open sesame"), new MailTestSupport.MapUidDB(), l));
    assertEquals("done", l.end);
    assertEquals(3, docs.size());
  }
}
