package st.ata.mc.calendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Helper class to print calendar objects debug messages
 */
class CalendarPrinter {
/**
 * Print the calendar's time in its own time zone and then in UTC.
 * @param prefix
 * @param calendar
 */
public static void print(String prefix, Calendar calendar) {

    SimpleDateFormat df = null;

    // The formatter uses and mutates the calendar it is given. Working on a clone leaves the
    // caller's calendar untouched.
    Calendar cc = (Calendar) calendar.clone();
    // HH prints the 24-hour value even though 'a' also adds an AM/PM marker.
    df = new SimpleDateFormat("dd'-'MMM'-'yyyy' 'E' 'HH':'mm':'ss' 'a' 'z");
    df.setCalendar(cc);
    System.out.println(prefix + df.format(cc.getTime()));

    df = new SimpleDateFormat("dd'-'MMM'-'yyyy' 'E' 'HH':'mm':'ss' 'a' 'z");
    df.setCalendar(cc);
    // This changes the zone of the shared clone, so the second line prints the same instant in
    // UTC.
    df.setTimeZone(TimeZone.getTimeZone("UTC"));

    System.out.println(prefix + df.format(cc.getTime()));
  }
}
