package st.ata.mc.exim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Small stores of other mail programs, made by hand, shared by the reader, importer and import
 * job tests.
 */
public class StoreFixtures {

  /** Outlook Express messages: the first takes more than one body block. */
  public static final String OE_MSG1 = "From: a@example.com\r\nSubject: one\r\n\r\nfirst body, long enough to take more than one block\r\n";
  public static final String OE_MSG2 = "From: b@example.com\r\nSubject: two\r\n\r\nsecond\r\n";

  /** One Eudora message with its delimiter line. */
  public static String eudoraMsg(String day, String subject, String body) {
    return "From ???@??? " + day + " Nov 25 13:21:00 2002\r\nFrom: a@example.com\r\nTo: joe@example.com\r\n"
        + "Subject: " + subject + "\r\n\r\n" + body + "\r\n";
  }

  /** Writes a Eudora .toc of the given type; each record is {offset, length, status, priority}. */
  public static void writeToc(Path f, int type, int[][] recs) throws IOException {
    ByteBuffer b = ByteBuffer.allocate(104 + 218 * recs.length).order(ByteOrder.LITTLE_ENDIAN);
    b.put(8, "In".getBytes()).putShort(40, (short) type).putShort(102, (short) recs.length);
    for (int i = 0; i < recs.length; i++) {
      int p = 104 + 218 * i;
      b.putInt(p, recs[i][0]).putInt(p + 4, recs[i][1]).putShort(p + 12, (short) recs[i][2]).putShort(p + 16, (short) recs[i][3]);
    }
    Files.write(f, b.array());
  }

  /**
   * A Eudora directory: Eudora.ini (a POP and an IMAP persona), In (hello unread, again), Out
   * (draft, unsent), Work.fol/Projects (plan, review; its .toc is stale) and one nickname file
   * (jdoe, John Doe).
   */
  public static Path eudora(Path dir) throws IOException {
    Files.writeString(dir.resolve("Eudora.ini"), "[Settings]\nPopServer=pop.example.com:1110\nLoginName=joe\n"
        + "RealName=Joe Smith\nReturnAddress=joe@example.com\nSMTPServer=smtp.example.com\nLeaveMailOnServer=1\n"
        + "[Persona-work]\nUsesPOP=0\nUsesIMAP=1\nPopServer=imap.example.com\nLoginName=jsmith\n"
        + "ReturnAddress=jsmith@example.org\n");
    String in1 = eudoraMsg("Mon", "hello", "first");
    String in2 = eudoraMsg("Tue", "again", "second");
    Files.writeString(dir.resolve("In.mbx"), in1 + in2);
    writeToc(dir.resolve("In.toc"), 0, new int[][] { { 0, in1.length(), 0, 3 }, { in1.length(), in2.length(), 1, 3 } });
    String out = eudoraMsg("Wed", "draft", "not sent yet");
    Files.writeString(dir.resolve("Out.mbx"), out);
    writeToc(dir.resolve("Out.toc"), 1, new int[][] { { 0, out.length(), 6, 2 } });
    Path work = Files.createDirectory(dir.resolve("Work.fol"));
    String p1 = eudoraMsg("Thu", "plan", "one");
    Files.writeString(work.resolve("Projects.mbx"), p1 + eudoraMsg("Fri", "review", "two"));
    // a summary older than its mailbox: both messages are found by scanning instead
    writeToc(work.resolve("Projects.toc"), 3, new int[][] { { 0, p1.length() * 5, 1, 3 } });
    Files.createDirectory(dir.resolve("Nickname"));
    Files.writeString(dir.resolve("Nickname/Friends.txt"), "alias jdoe john@example.com\n"
        + "note jdoe <first:John><last:Doe><name:John Doe><phone:555-1234>Met at work\n");
    return dir;
  }

  static String nsMsg(String status, String subject) {
    return "From - Mon Nov 25 13:21:00 2002\nX-Mozilla-Status: " + status + "\nFrom: a@example.com\n"
        + "Subject: " + subject + "\n\nbody of " + subject + "\n\n";
  }

  /**
   * A Mozilla profile: prefs.js (one POP account, one SMTP server), Mail/pop.example.com with
   * Inbox (seen; new, unread+flagged+replied) and Sent (sent one), and the test abook.mab (John
   * Doe, Jane Roe, list Friends).
   */
  public static Path netscape(Path dir) throws Exception {
    Path mail = Files.createDirectories(dir.resolve("Mail/pop.example.com"));
    String[] prefs = { "mail.accountmanager.accounts", "account1", "mail.account.account1.server", "server1",
        "mail.account.account1.identities", "id1", "mail.server.server1.hostname", "pop.example.com",
        "mail.server.server1.type", "pop3", "mail.server.server1.userName", "joe",
        "mail.server.server1.directory", mail.toString(), "mail.identity.id1.useremail", "joe@example.com",
        "mail.identity.id1.fullName", "Joe Smith", "mail.smtpservers", "smtp1",
        "mail.smtpserver.smtp1.hostname", "smtp.example.com" };
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < prefs.length; i += 2) {
      sb.append("user_pref(\"").append(prefs[i]).append("\", \"").append(prefs[i + 1]).append("\");\n");
    }
    Files.writeString(dir.resolve("prefs.js"), sb.toString());
    Files.writeString(mail.resolve("Inbox"), nsMsg("0001", "seen") + nsMsg("0006", "new"));
    Files.writeString(mail.resolve("Inbox.msf"), "");
    Files.writeString(mail.resolve("Sent"), nsMsg("0001", "sent one"));
    Files.writeString(mail.resolve("Sent.msf"), "");
    Files.copy(Paths.get(mabResource()), dir.resolve("abook.mab"));
    return dir;
  }

  /** The path of the hand-made Mork address book (test resource). */
  public static String mabResource() throws Exception {
    return new File(StoreFixtures.class.getResource("ns/abook.mab").toURI()).getPath();
  }

  /** A Netscape 4.x LDIF export: card John Doe (base64 note, folded line) and list Friends. */
  public static Path ldif(Path f) throws IOException {
    Files.writeString(f, "# exported\n"
        + "dn: cn=John Doe,mail=john@example.com\nobjectclass: top\nobjectclass: person\n"
        + "cn: John Doe\nsn: Doe\ngivenname: John\nmail: john@example.com\nxmozillanickname: jd\n"
        + "xmozillaanyphone: 555-1234\ndescription:: TWV0IGF0IHdvcms=\nlocality: Spring\n stead\n\n"
        + "dn: cn=Friends\nobjectclass: top\nobjectclass: groupOfNames\ncn: Friends\n"
        + "member: cn=John Doe,mail=john@example.com\nmember: cn=Jane Roe,mail=jane@example.com\n");
    return f;
  }

  /** A .vcf file: John Doe (2.1), an empty card, Ann Roe (3.0, LF line ends). */
  public static Path vcf(Path f) throws IOException {
    Files.writeString(f, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;John\r\nEMAIL;PREF:john@example.com\r\nEND:VCARD\r\n"
        + "BEGIN:VCARD\r\nVERSION:3.0\r\nEND:VCARD\r\n"
        + "BEGIN:VCARD\nVERSION:3.0\nN:Roe;Ann;;;\nEMAIL;TYPE=INTERNET:ann@example.com\nEND:VCARD\n");
    return f;
  }

  /** An address book for the "mcwab" stand-in: card Ann Lee (two addresses) and list Friends. */
  public static Path wab(Path f) throws IOException {
    Files.writeString(f, "display-name=Ann Lee\nemail-addresses=ann@x.org\nemail-addresses=ann@y.org\n\n"
        + "display-name=Friends\ndistribution-list=ann@x.org\n");
    return f;
  }

  /**
   * An Outlook Express store: Folders.dbx (Local Folders with Inbox, Inbox/Lists, Deleted Items;
   * an IMAP tree beside it) and Inbox.dbx with OE_MSG1 (flagged) and OE_MSG2 (unread, replied,
   * forwarded).
   */
  public static Path olex(Path dir) throws IOException {
    writeDbx(dir.resolve("Folders.dbx").toFile(), true, new Object[][] {
        { 0, 0, "Outlook Express", null },
        { 1, 0, "Local Folders", null },
        { 2, 1, "Inbox", "Inbox.dbx" },
        { 3, 1, "Deleted Items", "Deleted Items.dbx" },
        { 4, 2, "Lists", null },
        { 5, 0, "imap.example.com", null },
        // outside Local Folders: never read, though its file exists
        { 6, 5, "INBOX", "Inbox.dbx" } });
    writeDbx(dir.resolve("Inbox.dbx").toFile(), false, new Object[][] {
        { 0x80 | 0x20, OE_MSG1 },
        { 0x80000 | 0x100000, OE_MSG2 } });
    return dir;
  }

  /**
   * Writes a .dbx the way DBXReader reads it: a folder item is {id, parentid, name, fname}, a
   * message item {flag, rfc822 text}; bodies are chained in blocks of at most 40 bytes.
   */
  public static void writeDbx(File f, boolean folders, Object[][] items) throws IOException {
    ByteBuffer b = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(0xfe12adcf).putInt(folders ? 0x6f74fdc6 : 0x6f74fdc5).putInt(0x11d1e366).putInt(0xc0004e9a);
    b.putInt(0xc4, items.length).putInt(0xe4, 0x100);
    b.position(0x100);
    b.putInt(0x100).putInt(0).putInt(0).putInt(0).put((byte) 0).put((byte) items.length).putShort((short) 0).putInt(0);
    int table = b.position();
    b.position(table + 12 * items.length);
    for (int i = 0; i < items.length; i++) {
      List<int[]> ptrs = new ArrayList<>();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      if (folders) {
        ptrs.add(new int[] { 0x80, (Integer) items[i][0] });
        ptrs.add(new int[] { 0x81, (Integer) items[i][1] });
        for (int k = 2; k < 4; k++) {
          if (items[i][k] != null) {
            ptrs.add(new int[] { k, data.size() });
            data.writeBytes(((String) items[i][k] + "\0").getBytes(StandardCharsets.ISO_8859_1));
          }
        }
      } else {
        ptrs.add(new int[] { 0x81, (Integer) items[i][0] });
        ptrs.add(new int[] { 0x84, b.position() });
        byte[] body = ((String) items[i][1]).getBytes(StandardCharsets.ISO_8859_1);
        for (int at = 0; at < body.length; at += 40) {
          int len = Math.min(40, body.length - at);
          int pos = b.position();
          b.putInt(pos).putInt(0).putShort((short) len).putShort((short) 0);
          b.putInt(at + len < body.length ? pos + 16 + len : 0).put(body, at, len);
        }
      }
      int pos = b.position();
      b.putInt(table + 12 * i, pos);
      b.putInt(pos).putInt(4 * ptrs.size() + data.size()).putShort((short) 0).put((byte) ptrs.size()).put((byte) 0);
      for (int[] p : ptrs) {
        b.putInt((p[0] & 0xff) | (p[1] << 8));
      }
      b.put(data.toByteArray());
    }
    Files.write(f.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
  }
}
