/*
 * Parses address-book files with MABParser, once from a fixture resource and once from a small
 * file written here. It checks which rows become contacts or mailing lists after deletions,
 * committed or aborted edit groups, and row cuts.
 */
package st.ata.mc.exim.ns;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.exim.StoreFixtures;

class MABParserTest {

  @Test
  void cardsListsEditsAndEscapes() throws Exception {
    MABParser p = new MABParser(StoreFixtures.mabResource());
    p.parse();
    MABParser.Record[] cards = p.getContacts();
    // the card of the deleted table and the data row are left out
    assertEquals(2, cards.length);
    MABParser.Record john = cards[0];
    // Cards report type "80", the same id the inline file below maps to the card scope; the list
    // checked later reports "81".
    assertEquals("80", john.getType());
    assertEquals("Doe", john.getValue("LastName"));
    assertEquals("John Doe", john.getValue("DisplayName"));
    assertEquals("Smith ) Sons", john.getValue("Company"));
    // continuation joined, $XX left for the contact writer
    assertEquals("line one$0D$0Aline two", john.getValue("Notes"));
    // the committed group adds a nickname, the aborted one changes nothing
    assertEquals("Johnny", john.getValue("NickName"));
    assertEquals("Roe", cards[1].getValue("LastName"));
    assertEquals("555-1234", cards[1].getValue("WorkPhone"));
    // A column the second card never sets reads as null, not as an empty string.
    assertNull(cards[1].getValue("Company"));

    MABParser.Record[] lists = p.getMailingLists();
    assertEquals(1, lists.length);
    assertEquals("81", lists[0].getType());
    assertEquals("Friends", lists[0].getValue("ListName"));
    assertEquals("pals", lists[0].getValue("ListNickName"));
    // List members come back as a String array under "List", each one a quoted display name
    // followed by an address in angle brackets.
    assertArrayEquals(new String[] { "\"John Doe\" <john@example.com>", "\"Jane Roe\" <jane@example.com>" },
        (String[]) lists[0].getObject("List"));
  }

  @Test
  void cutRowAndRemovedReference(@TempDir Path dir) throws Exception {
    Path f = dir.resolve("abook.mab");
    // The header maps 80 to the card scope and 83 and 84 to column names, and table 1 holds rows 1
    // to 3; the "@$${2{@ ... @$$}2}@" group then drops row 2 with "-2" and rewrites row 1 with
    // "[-1(...)]".
    Files.writeString(f, "< <(a=c)>(80=ns:addrbk:db:row:scope:card:all)(83=FirstName)(84=LastName)>\n"
        + "{1:^80 [1(^83=Ann)(^84=Lee)] [2(^83=Bob)] [3(^83=Cy)]}\n"
        + "@$${2{@ {1:^80 -2 [-1(^83=Anne)]} @$$}2}@\n");
    MABParser p = new MABParser(f.toString());
    p.parse();
    MABParser.Record[] cards = p.getContacts();
    assertEquals(2, cards.length);
    // Row 1 keeps only the cell given in its rewrite, so FirstName is Anne and LastName is gone;
    // with row 2 dropped, Cy comes second.
    assertEquals("Anne", cards[0].getValue("FirstName"));
    assertNull(cards[0].getValue("LastName"));
    assertEquals("Cy", cards[1].getValue("FirstName"));
  }
}
