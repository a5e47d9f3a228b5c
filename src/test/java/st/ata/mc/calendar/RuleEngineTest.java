/*
 * Builds a RuleEngine from RRULE and EXRULE parameters through RepeatRule, starting at a New York
 * wall-clock time. Each test drains the engine with getNextRecurrence until it returns null,
 * formatting every occurrence in New York local time. The rules cover negative ordinals, intervals
 * with UNTIL, BYMONTH, BYSETPOS, EXRULE, rewinding and end detection. A few checks also cover
 * CalBuilder durations and CalTime conversions under a temporarily changed default zone.
 */
package st.ata.mc.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** RuleEngine on RFC 2445 rules, built the way the calendar code builds them (RepeatRule). */
class RuleEngineTest {
  /**
   * Every start and every formatted occurrence uses this zone, so the expected times stay at 09:00
   * local across the DST change.
   */
  private static final TimeZone NY = TimeZone.getTimeZone("America/New_York");

  private static RuleEngine engine(String type, String rule, String start) throws Exception {
    RepeatRule r = new RepeatRule();
    // The rule text is split on ';' into NAME=VALUE parts, the list form that setParameters takes.
    r.setParameters(type, null, Arrays.asList(rule.split(";")));
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
    f.setTimeZone(NY);
    Calendar c = Calendar.getInstance(NY);
    // The start string is read as New York wall-clock time and becomes the engine's reference
    // point.
    c.setTime(f.parse(start));
    return r.getRuleEngine(c);
  }

  /** All occurrences, local yyyyMMdd'T'HHmm. */
  private static List dates(RuleEngine e) {
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmm");
    f.setTimeZone(NY);
    List l = new ArrayList();
    Calendar c;
    // Drains until null, so every rule under test must end by COUNT or UNTIL.
    while ((c = e.getNextRecurrence()) != null)
      l.add(f.format(c.getTime()));
    return l;
  }

  @Test
  void monthlyLastSundayWithNegativeOrdinal() throws Exception {
    // DTSTART on a rule date: the last Sundays, 09:00 local across the DST change
    assertEquals(Arrays.asList("19970126T0900", "19970223T0900", "19970330T0900", "19970427T0900"),
                 dates(engine("RRULE", "FREQ=MONTHLY;BYDAY=-1SU;COUNT=4", "19970126T090000")));
    // DTSTART off the rule (RepeatRule.main): only the rule's own dates count
    RuleEngine e = engine("RRULE", "FREQ=MONTHLY;BYDAY=-1SU;COUNT=3", "19970104T090000");
    assertEquals(Arrays.asList("19970126T0900", "19970223T0900", "19970330T0900"), dates(e));
    // endReached is true once the engine has returned null; rewind then lets the same three dates
    // come again.
    assertTrue(e.endReached());
    e.rewind();
    assertEquals(3, dates(e).size());
  }

  /**
   * UNTIL is in UTC; 00:00 UTC on the 7th comes before that day's 09:00 local, and the next
   * Tuesday in the two-week cycle falls past it.
   */
  @Test
  void weeklyWithIntervalAndUntil() throws Exception {
    // every other week on Tuesday and Thursday, up to 1997-10-07 00:00 UTC
    assertEquals(Arrays.asList("19970902T0900", "19970904T0900", "19970916T0900", "19970918T0900",
                               "19970930T0900", "19971002T0900"),
                 dates(engine("RRULE", "FREQ=WEEKLY;INTERVAL=2;UNTIL=19971007T000000Z;WKST=SU;BYDAY=TU,TH",
                              "19970902T090000")));
  }

  /**
   * BYSETPOS=3 keeps the third of each month's Tuesday, Wednesday and Thursday dates, taken in
   * date order.
   */
  @Test
  void countWithByMonthAndBySetPos() throws Exception {
    // With no BYMONTHDAY or BYDAY, the day of month comes from DTSTART, so June and July each give
    // the 10th; COUNT 5 stops in June of the third year.
    assertEquals(Arrays.asList("19970610T0900", "19970710T0900", "19980610T0900", "19980710T0900",
                               "19990610T0900"),
                 dates(engine("RRULE", "FREQ=YEARLY;COUNT=5;BYMONTH=6,7", "19970610T090000")));
    // the third Tuesday, Wednesday or Thursday of each month
    assertEquals(Arrays.asList("19970904T0900", "19971007T0900", "19971106T0900"),
                 dates(engine("RRULE", "FREQ=MONTHLY;COUNT=3;BYDAY=TU,WE,TH;BYSETPOS=3", "19970904T090000")));
  }

  @Test
  void exruleLeavesOutImplicitDtstart() throws Exception {
    // BYHOUR 8 and 10 give two times a day, and the 09:00 start matches neither.
    RuleEngine e = engine("EXRULE", "FREQ=DAILY;COUNT=2;BYHOUR=8,10", "19970902T090000");
    // An EXRULE does not count DTSTART itself, so COUNT 2 gives 10:00 on the first day and 08:00
    // on the next.
    assertEquals(Arrays.asList("19970902T1000", "19970903T0800"), dates(e));
    // A further call after the end still returns null.
    assertNull(e.getNextRecurrence());
  }

  @Test
  void untilStaysWithItsRule() throws Exception {
    RepeatRule r = new RepeatRule();
    // A second RepeatRule with a later UNTIL is parsed just below; the two expected dates show
    // that r keeps its own UNTIL.
    r.setParameters("RRULE", null, Arrays.asList("FREQ=DAILY", "UNTIL=19970904T000000Z"));
    // a rule parsed later keeps its own UNTIL
    new RepeatRule().setParameters("RRULE", null, Arrays.asList("FREQ=DAILY", "UNTIL=19971231T000000Z"));
    Calendar start = Calendar.getInstance(NY);
    // clear zeroes the seconds and milliseconds, which set leaves alone, so the start is exactly
    // 09:00:00.
    start.clear();
    start.set(1997, Calendar.SEPTEMBER, 2, 9, 0);
    // UNTIL at 00:00 UTC on the 4th comes before 09:00 local that day, so only two daily
    // occurrences remain.
    assertEquals(Arrays.asList("19970902T0900", "19970903T0900"), dates(r.getRuleEngine(start)));
  }

  @Test
  void eventDurationOfSeveralDigits() throws Exception {
    String ics = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nDTSTART:20240108T100000Z\r\nDURATION:PT90M\r\n"
        + "END:VEVENT\r\nEND:VCALENDAR\r\n";
    CalEvent ev = new CalBuilder().parse(new ByteArrayInputStream(ics.getBytes())).getCalEvent();
    // PT90M has a two-digit minute count and is expected as 90 * 60 = 5400 seconds.
    assertEquals(90 * 60, ev.getDuration());
  }

  @Test
  void calTimeToLongInItsZone() throws Exception {
    TimeZone old = TimeZone.getDefault();
    // A time with no Z and no TZID is read in the default zone, so it is pinned to New York here
    // and restored in finally.
    TimeZone.setDefault(NY);
    // A floating 09:00 in January is New York standard time, five hours behind UTC, so 14:00 UTC;
    // a trailing Z is already UTC; a TZID time in July uses the four-hour summer offset, so 13:00
    // UTC.
    try {
      // whole seconds, a UTC value in UTC, a TZID value with the summer offset
      assertEquals(Instant.parse("2025-01-06T14:00:00Z").toEpochMilli(),
                   CalTime.calTimeFromString("20250106T090000", null).timeToLong());
      assertEquals(Instant.parse("2025-01-06T09:00:00Z").toEpochMilli(),
                   CalTime.calTimeFromString("20250106T090000Z", null).toUtc());
      assertEquals(Instant.parse("2025-07-07T13:00:00Z").toEpochMilli(),
                   CalTime.calTimeFromString("20250707T090000", "America/New_York").toUtc());
    } finally {
      TimeZone.setDefault(old);
    }
  }
}
