package st.ata.mc.exim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;

import org.junit.jupiter.api.Test;

import st.ata.util.AList;
import st.ata.util.HashtableAList;

class ImporterBaseTest {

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
    assertEquals(5, a.getInt("size"));
    assertTrue(q.hasNext());
    assertEquals(10, q.nextAList().getInt("size"));
    assertFalse(q.hasNext());
    q.done();
    assertTrue(q.waitUntilDone());

    // a consumer that stops early leaves documents unconsumed
    ImporterBase early = new ImporterBase(new HashtableAList());
    put(early, "x");
    early.done();
    put(early, "y");
    early.close(false);
    assertFalse(early.waitUntilDone());

    // an abort drops what is queued: the consumer sees the end at once
    ImporterBase aborted = new ImporterBase(new HashtableAList());
    put(aborted, "x");
    aborted.close(true);
    put(aborted, "y");
    assertFalse(aborted.hasNext());
    aborted.done();
    assertTrue(aborted.waitUntilDone());
  }
}
