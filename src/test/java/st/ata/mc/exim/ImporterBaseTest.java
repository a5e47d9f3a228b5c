/*
 * Tests the document queue in ImporterBase. A producer writes each document through
 * getOutputStream and queues it with addToQueue. A consumer takes entries with hasNext and
 * nextAList, then calls done, and waitUntilDone reports whether every queued document was taken.
 * close(false) ends the input normally and close(true) aborts it. The second test keeps a sliding
 * window of data streams open while hundreds of documents pass, under a time limit.
 */
package st.ata.mc.exim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import st.ata.util.AList;
import st.ata.util.HashtableAList;

class ImporterBaseTest {

  /**
   * Writes one document's bytes and closes the stream before queuing an empty AList for it; the
   * consumer gets the bytes back under "data" and their count under "size".
   */
  static void put(ImporterBase q, String doc) throws Exception {
    OutputStream out = q.getOutputStream();
    out.write(doc.getBytes());
    out.close();
    q.addToQueue(new HashtableAList());
  }

  @Test
  void queueCutsDocumentsAndReportsWhatWasConsumed() throws Exception {
    ImporterBase q = new ImporterBase(new HashtableAList());
    put(q, "first");
    put(q, "second doc");
    q.close(false);
    AList a = q.nextAList();
    assertEquals("first", new String(a.getInputStream("data").readAllBytes()));
    // "first" is 5 bytes and "second doc" 10, so each entry's size counts one put, not a running
    // total.
    assertEquals(5, a.getInt("size"));
    assertTrue(q.hasNext());
    assertEquals(10, q.nextAList().getInt("size"));
    assertFalse(q.hasNext());
    q.done();
    assertTrue(q.waitUntilDone());

    // a consumer that stops early leaves documents unconsumed
    ImporterBase early = new ImporterBase(new HashtableAList());
    put(early, "x");
    // done comes before "y" is queued, so "y" is never taken and waitUntilDone returns false.
    early.done();
    put(early, "y");
    early.close(false);
    assertFalse(early.waitUntilDone());

    // an abort drops what is queued: the consumer sees the end at once
    ImporterBase aborted = new ImporterBase(new HashtableAList());
    put(aborted, "x");
    // After close(true), hasNext is false at once, for "x" queued before the abort and "y" after
    // it; done then still lets waitUntilDone return true.
    aborted.close(true);
    put(aborted, "y");
    assertFalse(aborted.hasNext());
    aborted.done();
    assertTrue(aborted.waitUntilDone());
  }

  @Test
  void documentsKeepFlowingPastTheRebaseWhileTheConsumerKeepsTheLastOpen() {
    // 10000-byte documents, the last 24 held open: the positions are rebased after about 4 MB
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
      ImporterBase q = new ImporterBase(new HashtableAList());
      LinkedList<InputStream> open = new LinkedList<>();
      byte[] doc = new byte[10000];
      // 600 documents of 10000 bytes come to 6 MB, past the rebase; each is filled with a
      // different letter, so a read from a wrong position fails the comparison.
      for (int i = 0; i < 600; i++) {
        Arrays.fill(doc, (byte) ('a' + i % 26));
        put(q, new String(doc));
        InputStream in = q.nextAList().getInputStream("data");
        assertTrue(Arrays.equals(doc, in.readAllBytes()), "document " + i);
        open.addLast(in);
        // Once 25 streams are open the oldest is closed, so the 24 newest stay readable across the
        // rebase.
        if (open.size() > 24) {
          open.removeFirst().close();
        }
      }
    });
  }
}
