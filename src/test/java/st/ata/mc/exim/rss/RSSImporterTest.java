/*
 * Runs RSSImporter against a JDK HttpServer and against a local file. The HTTP test serves a
 * two-item feed with a fixed Last-Modified header and answers 304 when If-Modified-Since matches
 * it. Its second run therefore checks both that the importer sends back the saved date and that it
 * queues nothing for uids already in the uid database. The file test checks that a self-closing
 * image element inside the channel does not hide the item after it.
 */
package st.ata.mc.exim.rss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import st.ata.mc.exim.ImporterTestSupport;
import st.ata.mc.exim.MailTestSupport;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

class RSSImporterTest {
  /**
   * Sent as Last-Modified on every response; a request that echoes it back gets 304.
   */
  private static final String MODIFIED = "Mon, 01 Jan 2024 00:00:00 GMT";
  private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
      + "<title>T</title>"
      + "<item><title>First</title><link>http://a/1</link><description>One</description></item>"
      + "<item><title>Second</title><link>http://a/2</link><description>Two</description></item>"
      + "</channel></rss>";

  /** Records the major steps too. */
  static class Listener extends ImporterTestSupport.Listener {
    /**
     * Steps reported during a run, checked later for the no-new-items message.
     */
    final List<String> mSteps = Collections.synchronizedList(new ArrayList<>());

    public void reportMajorStep(String text) {
      mSteps.add(text);
    }
  }

  @Test
  void twoItemsBecomeTwoDocumentsAndTheSecondFetchHasNoNewItems() throws Exception {
    // Filled on the server's handler thread, so it is a synchronized list; String.valueOf turns a
    // missing header into "null".
    List<String> since = Collections.synchronizedList(new ArrayList<>());
    HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    hs.createContext("/feed.xml", ex -> {
      String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
      since.add(String.valueOf(ims));
      ex.getResponseHeaders().add("Last-Modified", MODIFIED);
      if (MODIFIED.equals(ims)) {
        // A length of -1 tells HttpServer that the response has no body.
        ex.sendResponseHeaders(304, -1);
      } else {
        byte[] b = FEED.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
      }
      ex.close();
    });
    hs.start();
    try {
      String url = "http://127.0.0.1:" + hs.getAddress().getPort() + "/feed.xml";
      AList a = new HashtableAList();
      a.putString("url", url);
      a.putString("title", "News");
      a.putString("source", "news@localhost");
      a.putString("docstore", "/store-" + System.nanoTime());
      a.putInt("managed", 1);
      MailTestSupport.MapUidDB uiddb = new MailTestSupport.MapUidDB();

      Listener l = new Listener();
      List<AList> docs = ImporterTestSupport.drain(new RSSImporter(a, uiddb, l));
      assertEquals("done", l.end);
      assertEquals(2, docs.size());
      for (int i = 0; i < 2; i++) {
        AList d = docs.get(i);
        assertEquals("rss", d.getString("doctype"));
        // The tags are "$G_" plus the title, then "managed" because managed is 1.
        assertEquals(List.of("$G_News", "managed"), List.of(d.getStringArray("tags")));
        String text = d.getString("text");
        assertTrue(text.contains("Subject: " + (i == 0 ? "First" : "Second")), text);
        assertTrue(text.contains("From: news@localhost"), text);
        // Each item's link is rendered as an anchor in the document text.
        assertTrue(text.contains("<A HREF=\"http://a/" + (i + 1) + "\">"), text);
        // The inserter records each uid.
        uiddb.put(url, d.getString("uid"), i + 1);
      }

      l = new Listener();
      // The second run uses the same settings and uid database: the server answers 304, nothing is
      // queued, and the run still ends as done.
      assertEquals(List.of(), ImporterTestSupport.drain(new RSSImporter(a, uiddb, l)));
      assertEquals("done", l.end);
      assertTrue(l.mSteps.contains("No new feed items available"), l.mSteps.toString());
      // The first request carried no If-Modified-Since; the second sent back the date from the
      // first response.
      assertEquals(List.of("null", MODIFIED), since);
    } finally {
      // Stopping in finally releases the port even when an assertion fails.
      hs.stop(0);
    }
  }

  @Test
  void aSelfClosingChannelImageKeepsTheItems(@TempDir File dir) throws Exception {
    File feed = new File(dir, "feed.xml");
    // A self-closing image element comes before the item, and the item must still be parsed; the
    // url here is a file: URI rather than http.
    Files.writeString(feed.toPath(), "<rss><channel><title>T</title><itunes:image href=\"http://a/i.jpg\"/>"
        + "<item><title>First</title><link>http://a/1</link></item></channel></rss>");
    AList a = new HashtableAList();
    a.putString("url", feed.toURI().toString());
    a.putString("title", "News");
    a.putString("source", "news@localhost");
    a.putInt("managed", 1);
    Listener l = new Listener();
    List<AList> docs = ImporterTestSupport.drain(new RSSImporter(a, new MailTestSupport.MapUidDB(), l));
    assertEquals("done", l.end);
    assertEquals(1, docs.size());
    assertTrue(docs.get(0).getString("text").contains("Subject: First"));
  }
}
