/*
 * Feeds a three-message mbox file, first as-is and then zipped, through the factory-built reader
 * and checks that both give the same three items, with separator lines dropped and quoted "From"
 * lines restored.
 */
package st.ata.mc.exim.mbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.ReaderTestSupport;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

class MboxDatastoreReaderTest {

  /**
   * Each message opens with a "From " separator line; the second body has a ">From" line, which
   * must come back without the ">".
   */
  static final String MBOX = "From a@example.com Mon Nov 25 13:21:00 2002\n"
      + "From: a@example.com\nSubject: one\n\nfirst\n\n"
      + "From b@example.com Mon Nov 25 13:22:00 2002\n"
      + "From: b@example.com\nSubject: two\n\nquoted:\n>From the archive\n\n"
      + "From c@example.com Mon Nov 25 13:23:00 2002\n"
      + "From: c@example.com\nSubject: three\n\nthird\n";

  /**
   * Builds the reader from Mbox-Filename alone, expects exactly one folder, drains and closes it,
   * and fails if the notifier reported anything.
   */
  static List<ReaderTestSupport.Read> read(Path file) throws Exception {
    AList params = new HashtableAList();
    params.putString("Mbox-Filename", file.toString());
    List<String> problems = new ArrayList<>();
    DatastoreReader r = new MboxDatastoreReaderFactory().create(params, ReaderTestSupport.notifier(problems));
    assertEquals(1, r.getMessageFolders().length);
    List<ReaderTestSupport.Read> items = ReaderTestSupport.drain(r, true, false);
    r.close();
    assertEquals(List.of(), problems);
    return items;
  }

  @Test
  void yieldsEachMessageInItsFolder(@TempDir Path dir) throws Exception {
    Path mbox = dir.resolve("in.mbox");
    Files.writeString(mbox, MBOX);
    Path zip = dir.resolve("in.zip");
    // The archive holds a single entry with the same bytes, so the loop below applies identical
    // checks to both paths.
    try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
      z.putNextEntry(new ZipEntry("in.mbox"));
      z.write(MBOX.getBytes());
    }
    for (Path p : new Path[] { mbox, zip }) {
      List<ReaderTestSupport.Read> items = read(p);
      assertEquals(3, items.size(), p.toString());
      for (ReaderTestSupport.Read it : items) {
        assertEquals("message/rfc822 mbox []", it.toString());
        // The text starts at the first header, so the separator line is not part of the message.
        assertTrue(it.text.startsWith("From: "), it.text);
      }
      assertTrue(items.get(1).text.contains("quoted:\nFrom the archive\n"), items.get(1).text);
      // The last message keeps its trailing newline and nothing after it.
      assertTrue(items.get(2).text.endsWith("\n\nthird\n"), items.get(2).text);
    }
  }
}
