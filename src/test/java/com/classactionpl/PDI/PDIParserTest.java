package com.classactionpl.PDI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The content-line parser the calendar code reads iCalendar with. */
class PDIParserTest {
  private final List mCalls = new ArrayList();

  private void parse(String s) throws Exception {
    new PDIParser(new PDIParserCallback() {
        public void handleProperty(String property, List params, List values) {
          mCalls.add(new Object[] { property, params, values });
        }
      }).parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  void foldedLineWithParametersAndEscapedSemicolon() throws Exception {
    parse("BEGIN:VEVENT\r\n"
          + "Summary;LANGUAGE=en;X-P=\"a;b:c\",d:Lunch\\; then\r\n"
          + "  talk;second\r\n"
          + "\r\n"
          + "END:VEVENT");
    assertEquals(3, mCalls.size());
    Object[] begin = (Object[])mCalls.get(0);
    assertEquals("BEGIN", begin[0]);
    assertNull(begin[1]);
    assertEquals(Arrays.asList("VEVENT"), begin[2]);
    Object[] p = (Object[])mCalls.get(1);
    assertEquals("Summary", p[0]);
    List params = (List)p[1];
    assertEquals(2, params.size());
    PDIParser.ParameterPair lang = (PDIParser.ParameterPair)params.get(0);
    assertEquals("LANGUAGE", lang.mName);
    assertEquals(Arrays.asList("en"), lang.mValues);
    assertEquals(Arrays.asList("a;b:c", "d"), ((PDIParser.ParameterPair)params.get(1)).mValues);
    // unfolded (one leading space dropped), split at the unescaped ';' only, escapes kept
    assertEquals(Arrays.asList("Lunch\\; then talk", "second"), p[2]);
    assertEquals("END", ((Object[])mCalls.get(2))[0]);
  }

  @Test
  void lineWithoutValueIsMalformed() {
    assertThrows(PDIMalformedException.class, () -> parse("BEGIN:VCALENDAR\nSUMMARY\n"));
  }
}
