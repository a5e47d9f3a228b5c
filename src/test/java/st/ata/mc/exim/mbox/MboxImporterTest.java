/*
 * Runs MboxImporter over the same three-message mbox and checks the documents it queues: their
 * source, folder tag, import flag and text. It then checks that ignoring messages queues nothing
 * while the run still ends as done.
 */
package st.ata.mc.exim.mbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.exim.ImporterTestSupport;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

class MboxImporterTest {

  @Test
  void queuesEachMessageWithDataAndSize(@TempDir Path dir) throws Exception {
    Path mbox = dir.resolve("in.mbox");
    Files.writeString(mbox, MboxDatastoreReaderTest.MBOX);
    AList p = new HashtableAList();
    p.putString("Mbox-Filename", mbox.toString());
    // Root-Folder "Old" becomes the tag "$F_Old" on every document.
    p.putString("Root-Folder", "Old");
    ImporterTestSupport.Listener l = new ImporterTestSupport.Listener();

    List<AList> docs = ImporterTestSupport.drain(new MboxImporter(p, l));

    assertEquals("done", l.end);
    assertEquals(3, docs.size());
    for (AList d : docs) {
      assertEquals("mbox://" + mbox, d.getString("source"));
      assertArrayEquals(new String[] { "$F_Old" }, d.getStringArray("tags"));
      assertEquals(1, d.getInt("isImport"));
    }
    assertTrue(docs.get(0).getString("text").startsWith("From: a@example.com\nSubject: one\n"));
    // The ">From" escape is undone in imported text as well.
    assertTrue(docs.get(1).getString("text").contains("\nFrom the archive\n"));

    // messages the caller ignores queue nothing
    p.putStringArray("import-ignore", new String[] { "messages" });
    // p keeps its other settings, so only the ignore list differs between the two runs.
    l = new ImporterTestSupport.Listener();
    assertEquals(0, ImporterTestSupport.drain(new MboxImporter(p, l)).size());
    assertEquals("done", l.end);
  }
}
