package st.ata.mc.exim.msems;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The "BlMapiImporter" stand-in (stubs/native) as ExchangeImporter calls it. */
class MapiImporterWrapperTest {

  @Test
  void servesMessagesAfterTheMarkAndDeletesOnlyWithAccess(@TempDir Path inbox) throws Exception {
    Files.writeString(inbox.resolve("a.eml"), "Subject: one\n\nx\n");
    Files.writeString(inbox.resolve("b.eml"), "Subject: two\n\ny\n");
    Files.setLastModifiedTime(inbox.resolve("a.eml"), FileTime.fromMillis(1_000_000L));
    Files.setLastModifiedTime(inbox.resolve("b.eml"), FileTime.fromMillis(2_000_000L));

    MapiImporterWrapper w = new MapiImporterWrapper();
    w.initSession(inbox.toString(), false);
    byte[][] ids = w.getNewMessageInfo(0);
    assertEquals(2, ids.length);
    assertEquals(1_000_000L, w.getMsgCreationTime(ids[0]));
    assertArrayEquals(ids[1], w.getNewMessageInfo(1_000_000L)[0]);
    assertEquals("Subject: two\n\ny\n", new String(w.getMessage(ids[1])));
    assertThrows(MapiException.MapiMsgDeletionException.class, () -> w.deleteMessage(ids[0]));
    assertThrows(MapiException.MapiNoNewMailException.class, () -> w.getNewMessageInfo(2_000_000L));
    assertTrue(w.done());

    MapiImporterWrapper d = new MapiImporterWrapper();
    d.initSession(inbox.toString(), true);
    d.deleteMessage(ids[0]);
    assertFalse(Files.exists(inbox.resolve("a.eml")));
    d.done();

    assertThrows(MapiException.MapiInitException.class,
        () -> new MapiImporterWrapper().initSession(inbox.resolve("none").toString(), true));
  }
}
