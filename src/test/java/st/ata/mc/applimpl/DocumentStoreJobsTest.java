/*
 * Exercises a store's contact, address-completion, calendar and message-saving jobs. open builds
 * the repository through ApplTest.run's --create and --import commands, importing ApplTest.MBOX
 * with its Date headers rewritten to the last few hours, and then opens it in a new
 * ApplicationImpl that shutdown ends after the test. Contacts are built the way the importers
 * build them, with the contact-type field name read by reflection from SaveContactImporter, and
 * are saved into $F_Contacts. Drafts are ALists of headers plus parts whose bodies are written to
 * files, and saveDoc turns them into stored messages.
 */
package st.ata.mc.applimpl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.appl.DocumentStore;
import st.ata.mc.calendar.iCalObj;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.contact.ContactUtil;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.summarymgr.SummaryRecFactory;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

/** The contacts, calendar and saved-message jobs of a store opened by ApplicationImpl. */
class DocumentStoreJobsTest {
  /**
   * One weekly event recurring four times, with CRLF line ends and no trailing CRLF; the store
   * hands the text back with one CRLF appended.
   */
  static final String ICS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
      + "BEGIN:VEVENT\r\nUID:ev1@example.com\r\nDTSTAMP:20240101T090000Z\r\n"
      + "DTSTART:20240108T100000Z\r\nDTEND:20240108T110000Z\r\nSUMMARY:Team meeting\r\n"
      + "ORGANIZER:MAILTO:alice@example.com\r\nRRULE:FREQ=WEEKLY;COUNT=4\r\n"
      + "END:VEVENT\r\nEND:VCALENDAR";

  @TempDir
  Path mDir;
  ApplicationImpl mApp;

  /**
   * A store on a new repository holding ApplTest.MBOX in folder Inbox, dated within the last
   * hours (the address book forgets addresses of mail older than 360 days).
   */
  DocumentStore open() throws Exception {
    String rep = mDir.resolve("rep").toString();
    ApplTest.run("--create", rep);
    Path mbox = mDir.resolve("in.mbox");
    // The -1 limit keeps a trailing empty piece. parts[0] is the text before the first Date
    // header, and each later piece follows one header.
    String[] parts = ApplTest.MBOX.split("Date: [^\n]*", -1);
    StringBuilder sb = new StringBuilder(parts[0]);
    // Piece i gets a date 4 - i hours before now: the first Date becomes 3 hours ago, the second 2
    // hours ago.
    for (int i = 1; i < parts.length; i++)
      sb.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
          ZonedDateTime.now(ZoneOffset.UTC).minusHours(4 - i))).append(parts[i]);
    Files.writeString(mbox, sb);
    // The import runs through the command line, which prints "Done." when it succeeds.
    assertTrue(ApplTest.run("--import", rep, mbox.toString(), "Inbox").contains("Done."));
    // The application starts only after the command-line import has finished, so it opens the
    // filled repository.
    mApp = new ApplicationImpl();
    mApp.startup();
    return mApp.openRepository(rep);
  }

  @AfterEach
  void shutdown() {
    // iCalObjMain never starts an application, so mApp can still be null here.
    if (mApp != null)
      mApp.shutdown();
  }

  /** The contact-type field the importers write, as SaveContactImporter maps it; its list field. */
  static final String TYPE, DL;
  static {
    // Reads the importer's private static HEADER_MAPPINGS and takes the first key ending in
    // "-CONTACTTYPE". The list field name swaps that suffix for "-DL". If no key matches,
    // findFirst().get() throws. A reflection failure becomes ExceptionInInitializerError, so the
    // class fails to load.
    try {
      Field f = SaveContactImporter.class.getDeclaredField("HEADER_MAPPINGS");
      f.setAccessible(true);
      TYPE = ((Map<String, ?>) f.get(null)).keySet().stream().filter(k -> k.endsWith("-CONTACTTYPE")).findFirst().get();
      DL = TYPE.replace("-CONTACTTYPE", "-DL");
    } catch (ReflectiveOperationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /** A card (or, with members, a list) with the nickname, as the importers build them. */
  static Contact contact(String nick, String email, String... members) {
    // Any members make the contact a LIST with the members in the DL field. Otherwise it is a CARD
    // with family name Doe, the nickname as given name, and the email marked PREF.
    ContactBuilder b = new ContactBuilder();
    b.setVal(TYPE, null, null, new String[] { members.length > 0 ? "LIST" : "CARD" });
    b.setVal("NICKNAME", null, null, new String[] { nick });
    if (members.length > 0) {
      b.setVal(DL, null, null, members);
    } else {
      b.setName("Doe", nick, null, null, null);
      b.setVal("EMAIL", new String[] { "PREF" }, null, new String[] { email });
    }
    return b.getContact();
  }

  static String save(DocumentStore store, Contact c) {
    // Saved under $F_Contacts; the returned docid is what getContact and deleteContact take.
    AList doc = new HashtableAList();
    doc.putString("doctype", "contact");
    doc.putObject("contact", c);
    return store.saveDoc(doc, new String[] { "$F_Contacts" });
  }

  /** A text/plain leaf part whose body is text, written to a file in dir. */
  static AList part(Path dir, String name, String type, String text, String... headers) throws Exception {
    // The body is written to a file, and saveDoc reads it through BodyName. Each draft call
    // rewrites body.txt and att in the same directory.
    Path f = dir.resolve(name);
    Files.writeString(f, text);
    AList p = new HashtableAList();
    // headers must come in name/value pairs. Content-Type always goes first, so
    // ("Content-Disposition", "attachment; …") gives names {Content-Type, Content-Disposition}.
    String[] names = new String[1 + headers.length / 2];
    String[] values = new String[names.length];
    names[0] = "Content-Type";
    values[0] = type;
    for (int i = 0; i < headers.length; i += 2) {
      names[1 + i / 2] = headers[i];
      values[1 + i / 2] = headers[i + 1];
    }
    p.putStringArray("Header-Names", names);
    p.putStringArray("Header-Values", values);
    p.putInt("IsMultipart", 0);
    p.putString("BodyName", f.toString());
    return p;
  }

  /** A draft from alice with a body and one attachment. */
  static AList draft(Path dir, String subject, String attachType, String attachment) throws Exception {
    AList d = new HashtableAList();
    d.putStringArray("Header-Names", new String[] { "From", "To", "Subject", "Content-Type" });
    d.putStringArray("Header-Values",
        new String[] { "Alice <alice@example.com>", "bob@example.com", subject, "multipart/mixed" });
    d.putInt("IsMultipart", 1);
    // Subpart index 0 is the text body and index 1 is the attachment, which is the path the tests
    // pass as new int[] { 1 }.
    d.putAListArray("Subparts", new AList[] { part(dir, "body.txt", "text/plain", "Hello Bob.\r\n"),
        part(dir, "att", attachType, attachment, "Content-Disposition", "attachment; filename=\"a.txt\"") });
    return d;
  }

  static String read(InputStream in) throws Exception {
    // ISO-8859-1 maps each byte to one char, so the bytes come back unchanged. try closes the
    // stream.
    try (in) {
      return new String(in.readAllBytes(), "ISO-8859-1");
    }
  }

  @Test
  void contacts() throws Exception {
    DocumentStore store = open();
    String bob = save(store, contact("bob", "bob@example.com"));
    Contact c = store.getContact(bob);
    assertEquals("bob@example.com", ContactUtil.getAllEmailAddresses(c)[0]);
    assertEquals("Doe", ContactUtil.getFirstFieldValues(c, "N")[0]);
    // A contact's summary carries its email address.
    assertEquals("bob@example.com",
        SummaryRecFactory.newInstance(store.getRawSummary(bob)).getAList().getString("Email"));
    assertEquals(0, store.newContact().getFieldNames().length);

    // a message docid is no contact
    String msg = store.newQuery("from:alice").getDocids()[0];
    assertThrows(MailClientException.class, () -> store.getContact(msg));

    // a vCard attached to a message
    String withCard = store.saveDoc(draft(mDir, "card", "text/x-vcard",
        "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Roe;Carol\r\nEMAIL:carol@example.com\r\nEND:VCARD\r\n"), new String[0]);
    // Part 1 is the attached vCard. Part 0, the plain text body, is not a contact and is refused.
    Contact card = store.getContact(withCard, new int[] { 1 });
    assertEquals("carol@example.com", ContactUtil.getAllEmailAddresses(card)[0]);
    assertThrows(MailClientException.class, () -> store.getContact(withCard, new int[] { 0 }));

    // aliases and lists
    assertTrue(store.isAliasAssigned("BOB"));
    assertFalse(store.isAliasAssigned("nobody"));
    assertArrayEquals(new String[] { bob }, store.resolveToDocids("bob"));
    save(store, contact("team", null, "bob", "Dan <dan@example.com>"));
    // List members, whether an alias or "Name <address>", expand to bare addresses.
    assertArrayEquals(new String[] { "bob@example.com", "dan@example.com" },
        store.expandAlias("team").getStringArray("addresses"));
    assertTrue(store.isValidListMember("team", "dan@example.com"));
    // bob is a card, not a list, so nothing counts as its member.
    assertFalse(store.isValidListMember("bob", "bob@example.com"));

    // guessing and completion over the imported addresses
    assertTrue(Arrays.asList(store.guessAddr("ev", new String[0], 5)).toString().contains("eve@example.com"));
    store.noteAddrCompletion("ze", new String[0], "Zed <zed@example.com>");
    store.noteAddressUsed("yan@example.com", msg);
    assertTrue(Arrays.asList(store.guessAddr("ze", new String[0], 5)).toString().contains("zed@example.com"));
    assertTrue(Arrays.asList(store.guessAddr("ya", new String[0], 5)).toString().contains("yan@example.com"));
    // the addresses already entered are dropped before the count is taken
    store.noteAddrCompletion("an", new String[0], "Ann <ann@example.com>");
    String[] a = store.guessAddr("a", new String[0], 5);
    // The first call yields at least two "a" addresses. With a[0] excluded and a limit of 1,
    // exactly a[1] must come back.
    assertArrayEquals(new String[] { a[1] }, store.guessAddr("a", new String[] { a[0] }, 1));
    store.removeAddress("eve@example.com");
    assertFalse(Arrays.asList(store.guessAddr("ev", new String[0], 5)).toString().contains("eve@example.com"));

    // Deleting tags the contact "extinct" instead of removing it, and its alias is freed.
    store.deleteContact(bob);
    assertTrue(Arrays.asList(store.getTags(bob)).contains("extinct"));
    assertFalse(store.isAliasAssigned("bob"));
  }

  /** A book found only as the .tmp copy that a save leaves is saved again, not lost. */
  @Test
  void addressBookOnlyInItsTmpCopy() throws Exception {
    open();
    // Shutting down writes mail.abk, which is then renamed to the .tmp name.
    mApp.shutdown();
    Path abk = mDir.resolve("rep").resolve("mail.abk");
    Files.move(abk, abk.resolveSibling("mail.abk.tmp"));
    // The first round must recover the book from the .tmp copy and save it again. The second round
    // checks that the saved book reads back with eve still in it.
    for (int i = 0; i < 2; i++) {
      mApp = new ApplicationImpl();
      mApp.startup();
      DocumentStore store = mApp.openRepository(mDir.resolve("rep").toString());
      assertTrue(Arrays.asList(store.guessAddr("ev", new String[0], 5)).toString().contains("eve@example.com"));
      store.noteAddrCompletion("ze", new String[0], "Zed <zed@example.com>");
      mApp.shutdown();
    }
  }

  /** Lists within lists expand to every address once; a list that holds itself ends. */
  @Test
  void listsWithinLists() throws Exception {
    DocumentStore store = open();
    save(store, contact("bob", "bob@example.com"));
    // team holds all and all holds team, a cycle that expansion must end.
    save(store, contact("team", null, "bob", "dan@example.com", "all"));
    save(store, contact("all", null, "team", "eve@example.com", "bob@example.com"));
    assertArrayEquals(new String[] { "bob@example.com", "dan@example.com", "eve@example.com" },
        store.expandAlias("all").getStringArray("addresses"));
    assertTrue(store.isValidListMember("all", "dan@example.com"));
    // The alias name bob counts as a member of all, through team.
    assertTrue(store.isValidListMember("all", "bob"));
    assertFalse(store.isValidListMember("team", "carol@example.com"));
    // A list resolves to its own document only, not to its members' documents.
    assertEquals(1, store.resolveToDocids("all").length);
  }

  @Test
  void calendar() throws Exception {
    DocumentStore store = open();
    String id = store.saveCalendar(null, ICS);
    // Stored text equals the input plus one trailing CRLF.
    assertEquals(ICS + "\r\n", store.getiCalStreamForCalendar(id));
    AList sum = SummaryRecFactory.newInstance(store.getRawSummary(id)).getAList();
    assertEquals("Team meeting", sum.getString("Summary"));
    assertEquals("ev1@example.com", sum.getString("Uid"));

    // Saving with an existing docid yields a new document, and the old one is tagged extinct.
    String id2 = store.saveCalendar(id, ICS.replace("Team meeting", "Team sync"));
    assertNotEquals(id, id2);
    assertTrue(Arrays.asList(store.getTags(id)).contains("extinct"));
    assertEquals("Team sync",
        SummaryRecFactory.newInstance(store.getRawSummary(id2)).getAList().getString("Summary"));
    store.deleteCalEvent(id2);
    assertTrue(Arrays.asList(store.getTags(id2)).contains("extinct"));

    // a message is no calendar item; a text that is no iCalendar is refused
    assertNull(store.getiCalStreamForCalendar(store.newQuery("from:alice").getDocids()[0]));
    assertThrows(MailClientException.class, () -> store.saveCalendar(null, "BEGIN:VCALENDAR\r\nnonsense"));
  }

  /**
   * The recurrence of a saved event is in its summary, its parts joined by ',' (the parser hands
   * them over split at ';'); an event without one has none.
   */
  @Test
  void recurrenceInSummary() throws Exception {
    DocumentStore store = open();
    AList sum = SummaryRecFactory.newInstance(store.getRawSummary(store.saveCalendar(null, ICS))).getAList();
    // The recurrence parts come back joined by ',' where the input had ';'.
    assertEquals("FREQ=WEEKLY,COUNT=4", sum.getString("RRule"));
    String once = store.saveCalendar(null, ICS.replace("RRULE:FREQ=WEEKLY;COUNT=4\r\n", "").replace("ev1@", "ev2@"));
    assertEquals(0, SummaryRecFactory.newInstance(store.getRawSummary(once)).getAList().getType("RRule"));
  }

  /** iCalObj's main saves the file and prints the summary fields read back. */
  @Test
  void iCalObjMain() throws Exception {
    String rep = mDir.resolve("cal").toString();
    ApplTest.run("--create", rep);
    Path ics = mDir.resolve("ev.ics");
    Files.writeString(ics, ICS);
    // Runs iCalObj's main in a child JVM with this JVM's library path and classpath, passing the
    // repository and the .ics file. stderr is discarded. stdout is read to the end before waitFor,
    // so the child cannot block on a full pipe.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
        iCalObj.class.getName(), rep, ics.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String out = read(p.getInputStream());
    assertEquals(0, p.waitFor());
    // main prints each summary field as name-->value.
    assertTrue(out.contains("Summary-->Team meeting"), out);
    assertTrue(out.contains("RRule-->FREQ=WEEKLY,COUNT=4"), out);
  }

  @Test
  void messages() throws Exception {
    DocumentStore store = open();
    String id = store.saveDoc(draft(mDir, "Draft one", "text/plain", "attached text\r\n"), new String[] { "$F_Drafts" });
    // Saving with the first draft's docid replaces it: a new docid, the old one extinct, and the
    // new one tagged only $F_Drafts.
    String id2 = store.saveDoc(withDocid(draft(mDir, "Draft two", "text/plain", "attached text\r\n"), id),
        new String[] { "$F_Drafts" });
    assertNotEquals(id, id2);
    assertTrue(Arrays.asList(store.getTags(id)).contains("extinct"));
    assertEquals(List.of("$F_Drafts"), List.of(store.getTags(id2)));

    AList att = store.getPart(id2, new int[] { 1 });
    assertEquals("a.txt", att.getString("Filename"));
    // Subpart 1's body is read back through its Body stream. close then releases the part.
    assertEquals("attached text\r\n", read(att.getInputStream("Body")));
    att.close();
    Path saved = mDir.resolve("saved.eml");
    store.savePartAs(id2, new int[] { 1 }, saved.toString());
    assertTrue(Files.readString(saved).endsWith("attached text\r\n"));

    Text raw = store.getRawSummary(id2);
    assertEquals("Draft two", SummaryRecFactory.newInstance(raw).getAList().getString("Subject"));
    Text[] raws = store.getRawSummary(new String[] { id2, id });
    byte[] bulk = store.getBulkSummary(new String[] { id2, id });
    // The bulk form is as long as the two raw summaries together.
    assertEquals(raws[0].length() + raws[1].length(), bulk.length);

    // names outside ASCII are stored encoded and read back whole
    AList intl = draft(mDir, "Gr\u00fc\u00dfe", "text/plain", "x");
    // Index 1 of the header values is To, changed in place in the array the draft holds.
    intl.getStringArray("Header-Values")[1] = "J\u00f6rg Doe <bob@example.com>";
    // Index 1 of the attachment's header values is its Content-Disposition.
    intl.getAListArray("Subparts")[1].getStringArray("Header-Values")[1] =
        "attachment; filename=\"\u00e9t\u00e9.txt\"";
    String id3 = store.saveDoc(intl, new String[0]);
    AList sum = SummaryRecFactory.newInstance(store.getRawSummary(id3)).getAList();
    assertEquals("Gr\u00fc\u00dfe", sum.getString("Subject"));
    assertEquals("J\u00f6rg Doe", sum.getAListArray("To")[0].getString("Display-Name"));
    assertEquals("bob@example.com", sum.getAListArray("To")[0].getString("Address"));
    AList intlAtt = store.getPart(id3, new int[] { 1 });
    assertEquals("\u00e9t\u00e9.txt", intlAtt.getString("Filename"));
    intlAtt.close();

    // a draft without From is refused
    AList noFrom = draft(mDir, "x", "text/plain", "y");
    // The header list is replaced without From, so saveDoc refuses the draft.
    noFrom.putStringArray("Header-Names", new String[] { "To", "Subject", "Content-Type" });
    noFrom.putStringArray("Header-Values", new String[] { "bob@example.com", "x", "multipart/mixed" });
    assertThrows(MailClientException.class, () -> store.saveDoc(noFrom, new String[0]));
  }

  static AList withDocid(AList doc, String docid) {
    // A docid in the document makes saveDoc replace that document rather than add a new one.
    doc.putString("docid", docid);
    return doc;
  }
}
