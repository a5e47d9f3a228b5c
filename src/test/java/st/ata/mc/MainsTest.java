package st.ata.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import st.ata.mc.exim.StoreFixtures;
import st.ata.mc.exim.eu.EudoraAddressParser;
import st.ata.mc.exim.ns.Netscape4xContactsParser;
import st.ata.mc.exim.olex.DBXReader;
import st.ata.mc.plugin.PluginInputStream;

/** The first commit's own main methods, run as written, from the directory their paths expect. */
class MainsTest {
  /** What the main of class cls printed, run in this JVM. */
  static String here(String cls) throws Exception {
    Method main = Class.forName("st.ata.mc." + cls).getMethod("main", String[].class);
    main.setAccessible(true); // ISOParser is not public
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      main.invoke(null, (Object) new String[0]);
    } finally {
      System.setOut(old);
    }
    return out.toString();
  }

  /** What the main of cls printed, run in a new JVM with working directory dir; it must end well. */
  static String in(File dir, Class<?> cls) throws Exception {
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), cls.getName()).directory(dir)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    assertEquals(0, p.waitFor(), cls.getName());
    return out;
  }

  @Test
  void mainsRunAsWritten(@TempDir Path dir) throws Exception {
    String out = here("calendar.RepeatRule");
    assertTrue(out.startsWith("RRULE:FREQ=MONTHLY;BYDAY=-1SU;COUNT=10") && out.contains(" ==> 19970126T090000 026"), out);
    assertEquals(10, out.split(" ==> ").length - 1, out);

    out = here("calendar.VTimeZone");
    assertTrue(out.contains("RRULE:FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU"), out);
    assertTrue(out.contains("offset=-28800000,dstSavings=3600000,useDaylight=true,startYear=0,startMode=2,startMonth=3"), out);
    assertTrue(out.contains("TZOFFSETTO:+0530") && out.contains("Standard Time,offset=19800000"), out);

    out = here("doc.ISOParser");
    assertTrue(out.startsWith("(a") && out.contains("b)") && !out.contains("=?"), out);

    // the store readers' mains read fixed names in the working directory
    StoreFixtures.olex(dir);
    StoreFixtures.ldif(Files.createDirectories(dir.resolve("c:/temp")).resolve("nsab.ldif"));
    Files.writeString(dir.resolve("Outlook Express.txt"), "alias jdoe john@example.com\n"
        + "note jdoe <first:John><last:Doe><phone:555-1234>Met at work\n");
    out = in(dir.toFile(), DBXReader.class);
    assertEquals(2, out.split("EmailStruct : ").length - 1, out);
    in(dir.toFile(), EudoraAddressParser.class);
    in(dir.toFile(), Netscape4xContactsParser.class);

    // PluginInputStream streams its own source, from the source root
    out = in(new File("src/main/java"), PluginInputStream.class);
    // the writer's "!!!Finished!!!" line may land anywhere in the reader's output, even inside a word
    assertTrue(out.contains("!!!Finished!!!") && out.replace("!!!Finished!!!" + System.lineSeparator(), "").contains("class PluginInputStream"), out);
  }
}
