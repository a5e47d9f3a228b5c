/*
 * Runs the store's download, upload and subscription operations end to end against an in-process
 * GreenMail server, and for RSS a JDK HttpServer on loopback. Before each test, start brings up a
 * fresh GreenMail and ApplicationImpl whose callback is the Recorder. Tests open repositories
 * under the temporary directory and start one operation at a time. run then takes the oldest
 * outcome string from the Recorder, and the store is queried directly. Recorder queues outcomes in
 * arrival order and run ignores its op argument, so each result has to be taken before the next
 * operation starts.
 */
package st.ata.mc.applimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static st.ata.mc.exim.MailTestSupport.PASS;
import static st.ata.mc.exim.MailTestSupport.USER;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.sun.net.httpserver.HttpServer;

import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.Operation;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.MailTestSupport;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/** The mail jobs end to end through a store that ApplicationImpl opens, against GreenMail. */
class MailJobsTest {
  @TempDir
  Path mDir;
  GreenMail mGm;
  ApplicationImpl mApp;
  /**
   * JUnit makes a new test instance per test by default, so each test gets an empty Recorder.
   */
  Recorder mCb = new Recorder();

  /** Records how each operation ended. */
  static class Recorder extends Appl.MyCallback {
    /**
     * Outcomes queued oldest first; end appends under the monitor and notifyAll wakes await.
     */
    final List<String> mEnds = new ArrayList<>();

    synchronized void end(String s) {
      mEnds.add(s);
      notifyAll();
    }

    /**
     * Each terminal event queues its outcome string without calling the superclass;
     * authenticationFailed drops its detail and error uses the exception's toString.
     */
    public void done(Operation op) { end("done"); }
    public void cancelled(Operation op) { end("cancelled"); }
    public void failed(Operation op, String reason) { end("failed " + reason); }
    public void authenticationFailed(Operation op, String detail) { end("authenticationFailed"); }
    public void error(Operation op, MailClientException e) { end("error " + e); }
    /**
     * Progress reports are accepted and ignored, so only terminal events reach the queue.
     */
    public void reportMajorStep(Operation op, String desc) { }
    public void reportMajorStep(Operation op, String d, String[] u, int[] min, int[] max) { }
    public void reportMinorStep(Operation op, int[] vals) { }

    /** How the next operation ended. */
    synchronized String await() throws InterruptedException {
      // Waits in slices of up to 100 ms until an outcome is queued or 30 seconds have passed; wait
      // releases the monitor so end can run meanwhile.
      for (long end = System.currentTimeMillis() + 30000; mEnds.isEmpty() && System.currentTimeMillis() < end;)
        wait(100);
      // "timeout" matches no expected outcome, so an operation that never ends fails the assertion
      // instead of hanging the test.
      return mEnds.isEmpty() ? "timeout" : mEnds.remove(0);
    }
  }

  @BeforeEach
  void start() {
    // The application starts before its callback is set; stop shuts it down before the server it
    // talks to.
    mGm = MailTestSupport.start();
    mApp = new ApplicationImpl();
    mApp.startup();
    mApp.setCallback(mCb);
  }

  @AfterEach
  void stop() {
    mApp.shutdown();
    mGm.stop();
  }

  DocumentStoreImpl open(String name) {
    String rep = mDir.resolve(name).toString();
    // The repository is created and then opened, so each name must be used only once per test.
    mApp.createRepository(rep);
    return (DocumentStoreImpl) mApp.openRepository(rep);
  }

  static int count(DocumentStore store, String query) {
    // Queries the open store directly rather than through Appl.
    return store.newQuery(query).getDocids().length;
  }

  /** A loopback port where nothing listens. */
  static int closedPort() throws Exception {
    // Binds an ephemeral loopback port and closes it on leaving the try, so connecting there fails
    // as long as nothing else binds it.
    try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  /** How op ended. */
  String run(Operation op) throws InterruptedException {
    // op is not consulted; the result is the oldest queued outcome.
    return mCb.await();
  }

  /** The account Appl --download builds, with the port of the test server. */
  AList pop3(String password) {
    AList l = new HashtableAList();
    l.putString("Pop3-Server", "127.0.0.1");
    l.putInt("Pop3-Port", mGm.getPop3().getPort());
    l.putString("name", "pop3");
    l.putString("Pop3-Id", USER);
    l.putString("Pop3-Password", password);
    // Pop3-Delete 0 leaves messages on the server, which is why the inbox still holds both at the
    // end of pop3DownloadByBothPaths.
    l.putInt("Pop3-Delete", 0);
    // profile USER is what gives downloads the $P_ tag these tests query.
    l.putString("filterid", "incoming");
    l.putString("profile", USER);
    return l;
  }

  AList imap(int delete) {
    AList l = new HashtableAList();
    l.putString("name", "imap");
    l.putString("Imap-Server", "127.0.0.1");
    l.putInt("Imap-Port", mGm.getImap().getPort());
    l.putString("Imap-Id", USER);
    l.putString("Imap-Password", PASS);
    // delete goes into Imap-Delete: 0 keeps messages on the server and 1 removes them once
    // downloaded; profile "home" gives the tag $P_home.
    l.putInt("Imap-Delete", delete);
    l.putString("profile", "home");
    return l;
  }

  @Test
  void pop3DownloadByBothPaths() throws Exception {
    MailTestSupport.deliver(mGm, "one", "two");
    DocumentStoreImpl store = open("rep");
    assertEquals("done", run(store.downloadDocuments(USER, pop3(PASS), "pop3", null)));
    assertEquals(2, count(store, "tag:$P_joe"));
    assertEquals(1, count(store, "tag:$P_joe subject:two"));
    // a second run brings nothing new
    assertEquals("done", run(store.downloadDocuments(USER, pop3(PASS), "pop3", null)));
    assertEquals(2, count(store, "tag:$P_joe"));
    // The wrong password ends as authenticationFailed rather than failed.
    assertEquals("authenticationFailed", run(store.downloadDocuments(USER, pop3("wrong"), "pop3", null)));

    // The old download path into a second repository must give the same counts.
    DocumentStoreImpl old = open("rep2");
    assertEquals("done", run(old.oldDownloadDocuments(USER, pop3(PASS), "pop3", null)));
    assertEquals(2, count(old, "tag:$P_joe"));
    assertEquals(1, count(old, "tag:$P_joe subject:two"));
    assertEquals(2, MailTestSupport.inbox(mGm, USER).size());
  }

  /** The account Appl --upload builds: the tag and no filterid. */
  @Test
  void uploadSendsTheHitsAndTagsThem() throws Exception {
    MailTestSupport.deliver(mGm, "one", "two");
    DocumentStoreImpl store = open("rep");
    // The store first gets "one" and "two" by POP3 so the upload query has a hit.
    assertEquals("done", run(store.downloadDocuments(USER, pop3(PASS), "pop3", null)));
    AList l = new HashtableAList();
    l.putString("From", "me@localhost");
    l.putString("Smtp-Server", "127.0.0.1");
    l.putInt("Smtp-Port", mGm.getSmtp().getPort());
    l.putStringArray("tags", new String[] {"sent"});
    assertEquals("done", run(store.uploadDocuments("127.0.0.1", l, "upload", null, "subject:one")));
    // The resent "one" is delivered back to USER, so the server now lists it third.
    assertEquals(List.of("one", "two", "one"), MailTestSupport.subjects(mGm, USER));
    String sent = MailTestSupport.inbox(mGm, USER).get(2).getMimeMessage().getContent().toString();
    // A body line that starts with a dot arrives intact after going through SMTP.
    assertTrue(sent.contains("\n.dot line"), sent);
    assertEquals(1, count(store, "tag:sent subject:one"));

    // The same account pointed at a closed port makes the upload end failed.
    l.putInt("Smtp-Port", closedPort());
    assertTrue(run(store.uploadDocuments("127.0.0.1", l, "upload", null, "subject:two")).startsWith("failed"));
  }

  @Test
  void imapDownloadByBothPathsDeletesWhenAsked() throws Exception {
    MailTestSupport.deliver(mGm, "one", "two", "three");
    DocumentStoreImpl store = open("rep");
    // imap(0) keeps all three messages on the server.
    assertEquals("done", run(store.downloadDocuments("home", imap(0), "imap", null)));
    assertEquals(3, count(store, "tag:$P_home"));
    assertEquals(3, MailTestSupport.inbox(mGm, USER).size());

    DocumentStoreImpl old = open("rep2");
    // The old path with deletion on stores all three in rep2 and empties the server inbox.
    assertEquals("done", run(old.oldDownloadDocuments("home", imap(1), "imap", null)));
    assertEquals(1, count(old, "tag:$P_home subject:three"));
    assertEquals(3, count(old, "tag:$P_home"));
    assertEquals(0, MailTestSupport.inbox(mGm, USER).size());

    MailTestSupport.deliver(mGm, "four");
    // The first store already holds three, so the newly delivered "four" brings it to four; with
    // deletion on, the server inbox ends empty again.
    assertEquals("done", run(store.downloadDocuments("home", imap(1), "imap", null)));
    assertEquals(4, count(store, "tag:$P_home"));
    assertEquals(0, MailTestSupport.inbox(mGm, USER).size());

    AList wrong = imap(0);
    wrong.putInt("Imap-Port", closedPort());
    // An unreachable IMAP port ends the download failed.
    assertTrue(run(store.downloadDocuments("home", wrong, "imap", null)).startsWith("failed"));
  }

  @Test
  void rssFeedThenSubscriptionRulesByAge() throws Exception {
    byte[] feed = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>T</title>"
        + "<item><title>First</title><link>http://a/1</link><description>One</description></item>"
        + "<item><title>Second</title><link>http://a/2</link><description>Two</description></item>"
        + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
    // Port 0 lets the system choose a free port, which the feed URL reads back from getAddress.
    HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every request to /feed.xml gets the same two-item feed.
    hs.createContext("/feed.xml", ex -> {
      ex.sendResponseHeaders(200, feed.length);
      ex.getResponseBody().write(feed);
      ex.close();
    });
    hs.start();
    try {
      DocumentStoreImpl store = open("rep");
      AList l = new HashtableAList();
      l.putString("name", "rss");
      l.putString("url", "http://127.0.0.1:" + hs.getAddress().getPort() + "/feed.xml");
      l.putString("title", "News");
      l.putString("source", "news@localhost");
      l.putInt("managed", 1);
      assertEquals("done", run(store.downloadDocuments("News", l, "rss", null)));
      // The title News shows as tag $G_News, and managed 1 adds the tag managed.
      assertEquals(1, count(store, "tag:$G_News tag:managed subject:second"));
      assertEquals(2, count(store, "tag:$G_News"));
      // the same items again make no duplicates
      assertEquals("done", run(store.downloadDocuments("News", l, "rss", null)));
      assertEquals(2, count(store, "tag:$G_News"));

      // the rule whose age has passed applies: 0 days has, 100 years has not
      AList sub = new HashtableAList();
      sub.putString("title", "News");
      // The rule and time arrays pair up by index: "(add \"old\")" with 0 days and "(add
      // \"ancient\")" with 36500 days, about 100 years.
      sub.putStringArray("rule", new String[] {"(add \"old\")", "(add \"ancient\")"});
      sub.putIntArray("time", new int[] {0, 36500});
      sub.putInt("exclude", 0);
      AList subs = new HashtableAList();
      subs.putAListArray("subscriptions", new AList[] {sub});
      assertEquals("done", run(store.manageSubscriptions(subs, "subs", null)));
      // Both items are newer than 100 years, so only the 0-day rule applies and each gets "old".
      assertEquals(2, count(store, "tag:old"));
      assertEquals(0, count(store, "tag:ancient"));

      // Pointing the feed at a closed port ends the download failed.
      l.putString("url", "http://127.0.0.1:" + closedPort() + "/feed.xml");
      assertTrue(run(store.downloadDocuments("News", l, "rss", null)).startsWith("failed"));
    } finally {
      // Stops the server with no grace period, even when an assertion failed.
      hs.stop(0);
    }
  }
}
