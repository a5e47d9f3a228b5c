/*
 * Runs each Appl command through Appl.main against a repository in a temporary directory,
 * capturing what it prints to System.out. filledRep creates a repository and imports the three
 * MBOX messages into Inbox; hits pulls docids out of --query and --showtags output so the tests
 * can count results and feed ids back into --addtag and --remtag. The final test checks that bad
 * queries, creating an existing repository and opening a missing one throw.
 */
package st.ata.mc.applimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.error.MailClientException;
import st.ata.mc.error.QuerySyntaxErrorException;

/** Each Appl command, run through Appl.main on a repository the test fills. */
class ApplTest {
  /**
   * Alice sends two messages (to Bob and Eve), Carol one (to Dan); each starts with a "From "
   * separator line, as mbox needs.
   */
  static final String MBOX = "From alice@example.com Mon Jan  1 10:00:00 2024\n"
      + "From: Alice <alice@example.com>\nTo: Bob <bob@example.com>\nSubject: Hello one\n"
      + "Date: Mon, 1 Jan 2024 10:00:00 +0000\nMessage-ID: <1@example.com>\n\nFirst body.\n\n"
      + "From carol@example.com Tue Jan  2 10:00:00 2024\n"
      + "From: Carol <carol@example.com>\nTo: Dan <dan@example.com>\nSubject: Second\n"
      + "Date: Tue, 2 Jan 2024 10:00:00 +0000\nMessage-ID: <2@example.com>\n\nSecond body.\n\n"
      + "From alice@example.com Wed Jan  3 10:00:00 2024\n"
      + "From: Alice <alice@example.com>\nTo: Eve <eve@example.com>\nSubject: Hello three\n"
      + "Date: Wed, 3 Jan 2024 10:00:00 +0000\nMessage-ID: <3@example.com>\n\nThird body.\n";

  @TempDir
  Path mDir;

  /** Runs Appl with args and returns what it printed. */
  static String run(String... args) throws Exception {
    // System.out is restored in finally so a throwing command does not leave later output
    // captured.
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      Appl.main(args);
    } finally {
      System.setOut(old);
    }
    return out.toString();
  }

  /** A repository holding the three messages of MBOX, imported into folder Inbox. */
  String filledRep() throws Exception {
    String rep = mDir.resolve("rep").toString();
    run("--create", rep);
    Path mbox = mDir.resolve("in.mbox");
    Files.writeString(mbox, MBOX);
    assertTrue(run("--import", rep, mbox.toString(), "Inbox").contains("Done."));
    return rep;
  }

  /** The docids a --query or --showtags output lists. */
  static List<String> hits(String out, boolean showTags) {
    // Query results are lines "A <docid>"; --showtags lines are a docid alone or followed by a
    // space and its tags.
    List<String> ids = new ArrayList<>();
    for (String line : out.split("\n")) {
      if (!showTags && line.startsWith("A "))
        ids.add(line.substring(2).trim());
      else if (showTags && line.matches("\\d+( .*)?"))
        ids.add(line.trim());
    }
    return ids;
  }

  /** --create imports the welcome mailboxes of st.ata.mc.applicationPath (DefaultImporter). */
  @Test
  void createOpenDelete() throws Exception {
    File rep = mDir.resolve("rep").toFile();
    Files.writeString(mDir.resolve("welcome.mbox"), MBOX);
    // The property is cleared in finally so later --create calls do not import the welcome
    // mailbox.
    System.setProperty("st.ata.mc.applicationPath", mDir.toString());
    try {
      run("--create", rep.getPath());
    } finally {
      System.clearProperty("st.ata.mc.applicationPath");
    }
    assertEquals(DocumentStoreImpl.EXISTS, DocumentStoreImpl.exists(rep));
    // All three welcome messages are in Inbox and unread right after --create.
    assertEquals(3, hits(run("--query", rep.getPath(), "10", "tag:$F_Inbox tag:$status_unread"), false).size());
    run("--open", rep.getPath());
    assertEquals(DocumentStoreImpl.EXISTS, DocumentStoreImpl.exists(rep));
    run("--delete", rep.getPath());
    assertEquals(DocumentStoreImpl.DOES_NOT_EXIST, DocumentStoreImpl.exists(rep));
  }

  @Test
  void importQueryExport() throws Exception {
    String rep = filledRep();
    String out = run("--query", rep, "10", "from:alice");
    assertEquals(2, hits(out, false).size(), out);
    // Alice wrote to Bob and Eve; Dan appears only in Carol's message.
    assertTrue(out.contains("bob@example.com") && out.contains("eve@example.com"), out);
    assertFalse(out.contains("dan@example.com"), out);
    Path file = mDir.resolve("out.mbox");
    assertTrue(run("--export", rep, file.toString(), "10", "from:carol").contains("Done."));
    String mbox = Files.readString(file);
    assertTrue(mbox.startsWith("From ") && mbox.contains("Subject: Second"), mbox);
    assertFalse(mbox.contains("Subject: Hello"), mbox);
  }

  @Test
  void queryForNoHits() throws Exception {
    // With 0 in place of 10 the query lists no docids and reports no error.
    String out = run("--query", filledRep(), "0", "from:alice");
    assertEquals(0, hits(out, false).size(), out);
    assertFalse(out.contains("Error"), out);
  }

  @Test
  void addShowRemoveTags() throws Exception {
    String rep = filledRep();
    String id = hits(run("--query", rep, "10", "from:carol"), false).get(0);
    run("--addtag", rep, id, "red", "blue");
    assertEquals(List.of(id + " blue red"), sorted(hits(run("--showtags", rep, "10", "tag:red"), true)));
    run("--remtag", rep, id, "red");
    assertEquals(List.of(), hits(run("--showtags", rep, "10", "tag:red"), true));
    assertEquals(1, hits(run("--showtags", rep, "10", "tag:blue"), true).size());
  }

  /** Orders the tags after the docid on each line. */
  static List<String> sorted(List<String> lines) {
    List<String> r = new ArrayList<>();
    for (String l : lines) {
      String[] w = l.split(" ");
      List<String> tags = new ArrayList<>(List.of(w).subList(1, w.length));
      // Only red and blue are kept, so other tags on a message do not affect the comparison, and
      // sorting makes their order fixed.
      tags.removeIf(t -> !t.equals("red") && !t.equals("blue"));
      tags.sort(null);
      r.add(w[0] + (tags.isEmpty() ? "" : " " + String.join(" ", tags)));
    }
    return r;
  }

  @Test
  void applyRuleTagsTheHits() throws Exception {
    String rep = filledRep();
    // The rule adds the tag "ruled" to both of Alice's messages.
    run("--applyrule", rep, "from:alice", "(add \"ruled\")");
    assertEquals(2, hits(run("--showtags", rep, "10", "tag:ruled"), true).size());
    // a rule that changes what its query finds
    run("--applyrule", rep, "tag:ruled", "(remove \"ruled\")");
    assertEquals(0, hits(run("--showtags", rep, "10", "tag:ruled"), true).size());
  }

  @Test
  void checkRebuildPurge() throws Exception {
    String rep = filledRep();
    assertTrue(run("--check", rep).contains("Done."));
    assertTrue(run("--rebuild", rep).contains("Done."));
    List<String> ids = hits(run("--query", rep, "10", "from:example"), false);
    assertEquals(3, ids.size());
    // Exactly one of the three messages gets "extinct", and the purge output must report removal
    // of 1 of 1 message.
    run("--addtag", rep, ids.get(0), "extinct");
    String out = run("--purge", rep);
    assertTrue(out.contains("removal of 1 of 1 message") && out.contains("Done."), out);
  }

  @Test
  void runPlugins() throws Exception {
    String rep = filledRep();
    File plugins = new File(rep, "plugins");
    plugins.mkdirs();
    // Each plugin jar holds only its META-INF/plugin.properties, copied from src/main/plugins.
    for (String name : new String[] { "headers", "hzip", "mimetypes" }) {
      try (OutputStream os = Files.newOutputStream(new File(plugins, "debug" + name + ".jar").toPath());
          JarOutputStream jar = new JarOutputStream(os)) {
        jar.putNextEntry(new JarEntry("META-INF/plugin.properties"));
        jar.write(Files.readAllBytes(Path.of("src/main/plugins", name, "META-INF/plugin.properties")));
      }
    }
    assertTrue(run("--runplugin", "headers", rep, "from:carol").contains("Second"));
    assertTrue(run("--runplugin", "hzip", rep, "from:alice").contains("Subjects: 20 vs. 20"));
    assertTrue(run("--runplugin", "mimetypes", rep, "x").contains("plain"));
    // a sender with no address (read first, being the newest) leaves the other rows
    Path bounce = mDir.resolve("bounce.mbox");
    // A sender with an empty address "<>", dated after the other messages; the headers plugin must
    // still print Carol's row.
    Files.writeString(bounce, "From MAILER-DAEMON Thu Jan  4 10:00:00 2024\n"
        + "From: Mail Delivery System <>\nSubject: Failed\nDate: Thu, 4 Jan 2024 10:00:00 +0000\n\nx\n");
    run("--import", rep, bounce.toString(), "Inbox");
    assertTrue(run("--runplugin", "headers", rep, "subject:second OR subject:failed").contains("Second"));
  }

  @Test
  void mistakesAreReported() throws Exception {
    String rep = filledRep();
    // An unbalanced parenthesis is a syntax error, --create on an existing repository fails, and
    // --open of a missing one throws.
    assertThrows(QuerySyntaxErrorException.class, () -> run("--query", rep, "10", "from:(alice"));
    assertThrows(MailClientException.class, () -> run("--create", rep));
    assertThrows(RuntimeException.class, () -> run("--open", mDir.resolve("none").toString()));
  }
}
