/*
 * Groups small calendar value types with their parsing: CalSpan holds a start, an end and a busy
 * flag, and CalTrigger holds either a time or a duration. triggerFromString tries the text as a
 * CalTime first and falls back to a CalDuration only when that gives a null time. Problems are
 * logged through the shared error method rather than thrown.
 */
package st.ata.mc.calendar;

import java.text.ParseException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holder for small calendar types and their parsing helpers.
 */
public class CalTypes {

  // error values
  public static final int ICAL_MALFORMEDDATA_ERROR = 2;
  public static final int ICAL_PARSE_ERROR = 3;

  private CalTypes() {
  }

  public static class CalSpan {

    Calendar mStart;
    Calendar mEnd;
    int is_busy;
  }

  public static class CalTrigger {

    CalTime mTime;
    CalDuration mDuration;

    /**
     * Create a new CalTrigger object from a String, either as a time or as a duration.
     * 
     * @return The parsed CalTrigger object
     */
    public static CalTrigger triggerFromString(String str) {

      CalTrigger tr = new CalTrigger();

      tr.mTime = CalTime.calTimeNullTime();
      tr.mDuration = CalDuration.calDurationZero();

      if (str == null) {
        error(str, ICAL_MALFORMEDDATA_ERROR);
      }

      try {
        // A ParseException leaves mTime as the null time set above, which sends the text to the
        // duration parser. Text of the wrong length also comes back as a null time, already logged
        // by CalTime.
        tr.mTime = CalTime.calTimeFromString(str, null);
      } catch (ParseException e) {
        error(str, ICAL_PARSE_ERROR);
      }

      if (tr.mTime.isNullTime()) {
        tr.mDuration = CalDuration.durationFromString(str);
        if (tr.mDuration.durationTypetoInt() == 0) {
          error(str, ICAL_MALFORMEDDATA_ERROR);
        }
      }

      // The trigger itself is never null; when the time parsed, mDuration stays the zero duration.
      return tr;
    }
  }

  public static void error(String str, int e) {
    LOGGER.log(Level.SEVERE, "Error parsing the string " + str);
  }

  /**
   * This follows the same pattern as CalTime: calBuilderClass, declared below without an
   * initializer, keeps the class loaded here.
   */
  private static final Logger LOGGER =
    Logger.getLogger(CalTypes.calBuilderClass == null ?
                     (CalTypes.calBuilderClass = loadClass("st.ata.mc.calendar.CalBuilder")).getName() :
                     CalTypes.calBuilderClass.getName());

  static Class loadClass(String className) {
    try {
      return (Class.forName(className));
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  static Class calBuilderClass;
}
