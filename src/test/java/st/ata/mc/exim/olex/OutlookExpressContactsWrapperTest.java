package st.ata.mc.exim.olex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.exim.StoreFixtures;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/** The "mcwab" stand-in (stubs/native) as the Outlook Express importer and reader call it. */
class OutlookExpressContactsWrapperTest {

  @Test
  void servesCardsAndLists(@TempDir Path dir) throws Exception {
    Path wab = dir.resolve("book.wab");
    StoreFixtures.wab(wab);
    // unset again at the end: other tests expect no address book
    try {
      System.setProperty("mcwab.file", wab.toString());
      OutlookExpressContactsWrapper w = new OutlookExpressContactsWrapper(new HashtableAList(), null, null);
      assertTrue(w.isValid());
      AList card = new HashtableAList();
      w.nextDoc(card);
      assertEquals("Ann Lee", card.getString("display-name"));
      assertArrayEquals(new String[] { "ann@x.org", "ann@y.org" }, card.getStringArray("email-addresses"));
      assertEquals(0, card.getType("distribution-list"));
      AList list = new HashtableAList();
      w.nextDoc(list);
      assertEquals("ann@x.org", list.getAListArray("distribution-list")[0].getString("email-address"));
      assertEquals(-1, w.nextDoc(new HashtableAList()));
      w.done();

      System.setProperty("mcwab.file", dir.resolve("none.wab").toString());
      AList p = new HashtableAList();
      assertFalse(new OutlookExpressContactsWrapper(p, null, null).isValid());
      assertEquals("Cannot open the address book " + dir.resolve("none.wab"), p.getString("message"));
    } finally {
      System.clearProperty("mcwab.file");
    }
  }
}
