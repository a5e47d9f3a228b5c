/*
 * Holds one iCalendar DATE or DATE-TIME as separate year, zero-based month, day, hour, minute and
 * second fields, plus flags for UTC and date-only values and an optional zone name.
 * calTimeFromString fills these fields by parsing the text, calTimeNullTime builds the all-zero
 * value returned when parsing fails, and isNullTime detects that value. toString writes the fields
 * back out as iCalendar text, while timeToLong and toUtc turn them into epoch milliseconds. The
 * zone name is resolved through the static LOOKUP table of display names, or else used directly as
 * a zone ID. Malformed text is logged rather than thrown, except for a ParseException from the
 * underlying formatter.
 */
package st.ata.mc.calendar;

import com.classactionpl.PDI.FloatingTimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * The essential time unit of a calendar span.
 * </p>
 * <p>
 * Encodes an iCalendar DATE-TIME or DATE.
 * </p>
 */
public class CalTime {

  int mYear;
  /**
   * Zero-based, as read from Calendar.MONTH, so January is 0 and March is 2; toString and
   * timeToLong hand it back to Calendar unchanged.
   */
  int mMonth;
  int mDay;
  int mHour;
  int mMinute;
  int mSecond;
  /**
   * 1 for a value ending in Z and also for a DATE, 0 otherwise; it picks both the printed suffix
   * and the zone timeToLong reads the fields in.
   */
  int is_utc;
  /**
   * 1 when only year, month and day were given; hour, minute and second are then 0.
   */
  int is_date;
  /**
   * A zone ID or a LOOKUP display name, possibly null; timeToLong reads it only when is_utc is 0.
   */
  String mZone;

  private static String dt_format = "yyyyMMdd";
  private static String dttime_format = "yyyyMMddHHmmss";
  private static String time_format = "HHmmss"; //not used

  /**
   * Each instance has its own formatter in the JVM default zone, matching the default-zone
   * calendar that toString fills, so the printed date has the fields that were set.
   */
  SimpleDateFormat DEF_DATEFORMAT = new SimpleDateFormat("yyyyMMdd");
  SimpleDateFormat DEF_DATETIMEFORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
  /**
   * Shared by every parse in calTimeFromString.
   */
  public static FloatingTimeZone sFloatingTimeZone = new FloatingTimeZone();

  /**
   * The logger takes CalBuilder's class name and loads that class on first use. This runs before
   * the calBuilderClass declaration below, and the stored class survives only because that field
   * has no initializer to reset it to null. If CalBuilder cannot be loaded, the error from
   * loadClass aborts initialization of this class.
   */
  private static final Logger LOGGER =
    Logger.getLogger(CalTime.calBuilderClass == null ?
                     (CalTime.calBuilderClass = loadClass("st.ata.mc.calendar.CalBuilder")).getName() :
                     CalTime.calBuilderClass.getName());

  /**
   * Maps the display names, each with and without its (GMT±hh:mm) prefix, to zone IDs. Keys must
   * match exactly; a name not found is passed to TimeZone as an ID by timeToLong and utcOffset.
   * The Pacific Time key without prefix is put twice, which leaves a single entry.
   */
  private static HashMap LOOKUP = new HashMap();

  static Class calBuilderClass;

  /* -- Timezone lookup table -- */
  static {
    LOOKUP.put("(GMT+13:00) Nuku'alofa", "Pacific/Tongatapu");
    LOOKUP.put("(GMT+12:00) Fiji, Kamchatka, Marshall Is.", "Pacific/Fiji");
    LOOKUP.put("(GMT+12:00) Auckland, Wellington", "Pacific/Auckland");
    LOOKUP.put("(GMT+11:00) Magadan, Solomon Is., New Caledonia", "Asia/Magadan");
    LOOKUP.put("(GMT+10:00) Vladivostok", "Asia/Vladivostok");
    LOOKUP.put("(GMT+10:00) Hobart", "Australia/Hobart");
    LOOKUP.put("(GMT+10:00) Guam, Port Moresby", "Pacific/Guam");
    LOOKUP.put("(GMT+10:00) Canberra, Melbourne, Sydney", "Australia/Sydney");
    LOOKUP.put("(GMT+10:00) Brisbane", "Australia/Brisbane");
    LOOKUP.put("(GMT+09:30) Adelaide", "Australia/Adelaide");
    LOOKUP.put("(GMT+09:00) Yakutsk", "Asia/Yakutsk");
    LOOKUP.put("(GMT+09:00) Seoul", "Asia/Seoul");
    LOOKUP.put("(GMT+09:00) Osaka, Sapporo, Tokyo", "Asia/Tokyo");
    LOOKUP.put("(GMT+08:00) Taipei", "Asia/Taipei");
    LOOKUP.put("(GMT+08:00) Perth", "Australia/Perth");
    LOOKUP.put("(GMT+08:00) Kuala Lumpur, Singapore", "Asia/Kuala_Lumpur");
    LOOKUP.put("(GMT+08:00) Irkutsk, Ulaan Bataar", "Asia/Irkutsk");
    LOOKUP.put("(GMT+08:00) Beijing, Chongqing, Hong Kong, Urumqi", "Asia/Hong_Kong");
    LOOKUP.put("(GMT+07:00) Krasnoyarsk", "Asia/Krasnoyarsk");
    LOOKUP.put("(GMT+07:00) Bangkok, Hanoi, Jakarta", "Asia/Bangkok");
    LOOKUP.put("(GMT+06:30) Rangoon", "Asia/Rangoon");
    LOOKUP.put("(GMT+06:00) Sri Jayawardenepura", "Asia/Colombo");
    LOOKUP.put("(GMT+06:00) Astana, Dhaka", "Asia/Dhaka");
    LOOKUP.put("(GMT+06:00) Almaty, Novosibirsk", "Asia/Almaty");
    LOOKUP.put("(GMT+05:45) Kathmandu", "Asia/Katmandu");
    LOOKUP.put("(GMT+05:30) Chennai, Kolkata, Mumbai, New Delhi", "Asia/Calcutta");
    LOOKUP.put("(GMT+05:00) Islamabad, Karachi, Tashkent", "Asia/Karachi");
    LOOKUP.put("(GMT+05:00) Ekaterinburg", "Asia/Yekaterinburg");
    LOOKUP.put("(GMT+04:30) Kabul", "Asia/Kabul");
    LOOKUP.put("(GMT+04:00) Baku, Tbilisi, Yerevan", "Asia/Baku");
    LOOKUP.put("(GMT+04:00) Abu Dhabi, Muscat", "Asia/Dubai"); 
    LOOKUP.put("(GMT+03:30) Tehran", "Asia/Tehran");
    LOOKUP.put("(GMT+03:00) Nairobi", "Africa/Nairobi");
    LOOKUP.put("(GMT+03:00) Moscow, St. Petersburg, Volgograd", "Europe/Moscow");
    LOOKUP.put("(GMT+03:00) Kuwait, Riyadh", "Asia/Kuwait");
    LOOKUP.put("(GMT+03:00) Baghdad", "Asia/Baghdad");
    LOOKUP.put("(GMT+02:00) Jerusalem", "Asia/Jerusalem");
    LOOKUP.put("(GMT+02:00) Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius", "Europe/Helsinki");
    LOOKUP.put("(GMT+02:00) Harare, Pretoria", "Africa/Harare");
    LOOKUP.put("(GMT+02:00) Cairo", "Africa/Cairo");
    LOOKUP.put("(GMT+02:00) Bucharest", "Europe/Bucharest");
    LOOKUP.put("(GMT+02:00) Athens, Istanbul, Minsk", "Europe/Athens");
    LOOKUP.put("(GMT+01:00) West Central Africa", "Africa/Lagos");
    LOOKUP.put("(GMT+01:00) Sarajevo, Skopje, Warsaw, Zagreb", "Europe/Warsaw"); 
    LOOKUP.put("(GMT+01:00) Brussels, Copenhagen, Madrid, Paris", "Europe/Brussels");
    LOOKUP.put("(GMT+01:00) Belgrade, Bratislava, Budapest, Ljubljana, Prague", "Europe/Belgrade");
    LOOKUP.put("(GMT+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna", "Europe/Amsterdam");
    LOOKUP.put("(GMT) Casablanca, Monrovia", "Africa/Casablanca");
    LOOKUP.put("(GMT) Greenwich Mean Time : Dublin, Edinburgh, Lisbon, London", "Europe/Dublin");
    LOOKUP.put("(GMT-01:00) Azores", "Atlantic/Azores");
    LOOKUP.put("(GMT-01:00) Cape Verde Is.", "Atlantic/Cape_Verde");
    LOOKUP.put("(GMT-02:00) Mid-Atlantic", "Atlantic/South_Georgia");
    LOOKUP.put("(GMT-03:00) Brasilia", "America/Sao_Paulo");
    LOOKUP.put("(GMT-03:00) Buenos Aires, Georgetown", "America/Buenos_Aires");
    LOOKUP.put("(GMT-03:00) Greenland", "America/Thule");
    LOOKUP.put("(GMT-03:30) Newfoundland", "America/St_Johns");
    LOOKUP.put("(GMT-04:00) Atlantic Time (Canada)", "America/Montreal");
    LOOKUP.put("(GMT-04:00) Caracas, La Paz", "America/Caracas");
    LOOKUP.put("(GMT-04:00) Santiago", "America/Santiago");
    LOOKUP.put("(GMT-05:00) Bogota, Lima, Quito", "America/Bogota");
    LOOKUP.put("(GMT-05:00) Eastern Time (US & Canada)", "America/New_York");
    LOOKUP.put("(GMT-05:00) Indiana (East)", "America/Indianapolis");
    LOOKUP.put("(GMT-06:00) Central America", "America/Costa_Rica");
    LOOKUP.put("(GMT-06:00) Central Time (US & Canada)", "America/Chicago");
    LOOKUP.put("(GMT-06:00) Guadalajara, Mexico City, Monterrey", "America/Mexico_City");
    LOOKUP.put("(GMT-06:00) Saskatchewan", "America/Winnipeg");
    LOOKUP.put("(GMT-07:00) Arizona", "America/Phoenix");
    LOOKUP.put("(GMT-07:00) Chihuahua, La Paz, Mazatlan", "America/Tegucigalpa");
    LOOKUP.put("(GMT-07:00) Mountain Time (US & Canada)", "America/Denver");
    LOOKUP.put("(GMT-08:00) Pacific Time (US & Canada); Tijuana", "America/Los_Angeles");
    LOOKUP.put("Pacific Time (US & Canada); Tijuana", "America/Los_Angeles");
    LOOKUP.put("(GMT-09:00) Alaska", "America/Anchorage");
    LOOKUP.put("(GMT-10:00) Hawaii", "Pacific/Honolulu");
    LOOKUP.put("(GMT-11:00) Midway Island, Samoa", "Pacific/Apia");
    LOOKUP.put("(GMT-12:00) International Date Line West", "MIT");
    LOOKUP.put("Nuku'alofa", "Pacific/Tongatapu");
    LOOKUP.put("Fiji, Kamchatka, Marshall Is.", "Pacific/Fiji");
    LOOKUP.put("Auckland, Wellington", "Pacific/Auckland");
    LOOKUP.put("Magadan, Solomon Is., New Caledonia", "Asia/Magadan");
    LOOKUP.put("Vladivostok", "Asia/Vladivostok");
    LOOKUP.put("Hobart", "Australia/Hobart");
    LOOKUP.put("Guam, Port Moresby", "Pacific/Guam");
    LOOKUP.put("Canberra, Melbourne, Sydney", "Australia/Sydney");
    LOOKUP.put("Brisbane", "Australia/Brisbane");
    LOOKUP.put("Adelaide", "Australia/Adelaide");
    LOOKUP.put("Yakutsk", "Asia/Yakutsk");
    LOOKUP.put("Seoul", "Asia/Seoul");
    LOOKUP.put("Osaka, Sapporo, Tokyo", "Asia/Tokyo");
    LOOKUP.put("Taipei", "Asia/Taipei");
    LOOKUP.put("Perth", "Australia/Perth");
    LOOKUP.put("Kuala Lumpur, Singapore", "Asia/Kuala_Lumpur");
    LOOKUP.put("Irkutsk, Ulaan Bataar", "Asia/Irkutsk");
    LOOKUP.put("Beijing, Chongqing, Hong Kong, Urumqi", "Asia/Hong_Kong");
    LOOKUP.put("Krasnoyarsk", "Asia/Krasnoyarsk");
    LOOKUP.put("Bangkok, Hanoi, Jakarta", "Asia/Bangkok");
    LOOKUP.put("Rangoon", "Asia/Rangoon");
    LOOKUP.put("Sri Jayawardenepura", "Asia/Colombo");
    LOOKUP.put("Astana, Dhaka", "Asia/Dhaka");
    LOOKUP.put("Almaty, Novosibirsk", "Asia/Almaty");
    LOOKUP.put("Kathmandu", "Asia/Katmandu");
    LOOKUP.put("Chennai, Kolkata, Mumbai, New Delhi", "Asia/Calcutta");
    LOOKUP.put("Islamabad, Karachi, Tashkent", "Asia/Karachi");
    LOOKUP.put("Ekaterinburg", "Asia/Yekaterinburg");
    LOOKUP.put("Kabul", "Asia/Kabul");
    LOOKUP.put("Baku, Tbilisi, Yerevan", "Asia/Baku");
    LOOKUP.put("Abu Dhabi, Muscat", "Asia/Dubai"); 
    LOOKUP.put("Tehran", "Asia/Tehran");
    LOOKUP.put("Nairobi", "Africa/Nairobi");
    LOOKUP.put("Moscow, St. Petersburg, Volgograd", "Europe/Moscow");
    LOOKUP.put("Kuwait, Riyadh", "Asia/Kuwait");
    LOOKUP.put("Baghdad", "Asia/Baghdad");
    LOOKUP.put("Jerusalem", "Asia/Jerusalem");
    LOOKUP.put("Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius", "Europe/Helsinki");
    LOOKUP.put("Harare, Pretoria", "Africa/Harare");
    LOOKUP.put("Cairo", "Africa/Cairo");
    LOOKUP.put("Bucharest", "Europe/Bucharest");
    LOOKUP.put("Athens, Istanbul, Minsk", "Europe/Athens");
    LOOKUP.put("West Central Africa", "Africa/Lagos");
    LOOKUP.put("Sarajevo, Skopje, Warsaw, Zagreb", "Europe/Warsaw");
    LOOKUP.put("Brussels, Copenhagen, Madrid, Paris", "Europe/Brussels");
    LOOKUP.put("Belgrade, Bratislava, Budapest, Ljubljana, Prague", "Europe/Belgrade");
    LOOKUP.put("Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna", "Europe/Amsterdam");
    LOOKUP.put("Casablanca, Monrovia", "Africa/Casablanca");
    LOOKUP.put("Greenwich Mean Time : Dublin, Edinburgh, Lisbon, London", "Europe/Dublin");
    LOOKUP.put("Azores", "Atlantic/Azores");
    LOOKUP.put("Cape Verde Is.", "Atlantic/Cape_Verde");
    LOOKUP.put("Mid-Atlantic", "Atlantic/South_Georgia");
    LOOKUP.put("Brasilia", "America/Sao_Paulo");
    LOOKUP.put("Buenos Aires, Georgetown", "America/Buenos_Aires");
    LOOKUP.put("Greenland", "America/Thule");
    LOOKUP.put("Newfoundland", "America/St_Johns");
    LOOKUP.put("Atlantic Time (Canada)", "America/Montreal");
    LOOKUP.put("Caracas, La Paz", "America/Caracas");
    LOOKUP.put("Santiago", "America/Santiago");
    LOOKUP.put("Bogota, Lima, Quito", "America/Bogota");
    LOOKUP.put("Eastern Time (US & Canada)", "America/New_York");
    LOOKUP.put("Indiana (East)", "America/Indianapolis");
    LOOKUP.put("Central America", "America/Costa_Rica");
    LOOKUP.put("Central Time (US & Canada)", "America/Chicago");
    LOOKUP.put("Guadalajara, Mexico City, Monterrey", "America/Mexico_City");
    LOOKUP.put("Saskatchewan", "America/Winnipeg");
    LOOKUP.put("Arizona", "America/Phoenix");
    LOOKUP.put("Chihuahua, La Paz, Mazatlan", "America/Tegucigalpa");
    LOOKUP.put("Mountain Time (US & Canada)", "America/Denver");
    LOOKUP.put("Pacific Time (US & Canada); Tijuana", "America/Los_Angeles");
    LOOKUP.put("Alaska", "America/Anchorage");
    LOOKUP.put("Hawaii", "Pacific/Honolulu");
    LOOKUP.put("Midway Island, Samoa", "Pacific/Apia");
    LOOKUP.put("International Date Line West", "MIT");
  }


  /**
   * Private, so instances come only from calTimeFromString and calTimeNullTime.
   */
  private CalTime() {
  }

  /**
   * Parse an iCalendar DATE or DATE-TIME string into a CalTime.
   *
   * @return The parsed CalTime, or a null-time if the string is malformed.
   */
  public static CalTime calTimeFromString(String str, String zone)
  throws ParseException {

    String datetime_format; //format String to pass to SimpleDateTime
    int size = str.length();
    char tsep;
    CalTime tt;

    tt = calTimeNullTime();

    // The length selects the form: 15 is yyyyMMddTHHmmss, 16 is the same with a trailing Z, and 8
    // is a bare yyyyMMdd. For example, 20240315T093000Z has length 16.
    if (size == 15) { //local date-time without a trailing 'Z'
      tt.is_utc = 0;
      tt.is_date = 0;
    } else if (size == 16) {
      tt.is_utc = 1;
      tt.is_date = 0;
      // A 16-character value must end in Z; otherwise the error is logged and a null time is
      // returned.
      if (!(str.charAt(15) == 'Z')) {
        error(str, Constants.ICAL_ERRORTYPE_VALUEPARSEERROR);
        return (calTimeNullTime());
      }
    } else if (size == 8) {
      // A DATE is flagged as UTC too, so timeToLong reads it at midnight UTC rather than in a
      // local zone.
      tt.is_utc = 1;
      tt.is_date = 1;
    } else {
      //malformed date/time
      error(str, Constants.ICAL_ERRORTYPE_VALUEPARSEERROR);
      return (calTimeNullTime());
    }

    if (tt.is_date == 1) {
      datetime_format = dt_format;
    } else {
      //store format of date-time and get rid of the separator for 
      //SimpleDateFormat object to be happy.
      tsep = str.charAt(8);
      // Removing the separator leaves 14 digits, plus the Z for a UTC value, to match the
      // yyyyMMddHHmmss pattern.
      str = str.substring(0, 8) + str.substring(9);
      datetime_format = dttime_format;

      // Anything other than T at position 8 rejects the value; for example, 20240315 093000 gives
      // a null time.
      if (!(tsep == 'T')) {
        error(str, Constants.ICAL_ERRORTYPE_VALUEPARSEERROR);
        return (calTimeNullTime());
      }
    }

    /* Parse in the floating time zone so the fields are read back as written. */
    SimpleDateFormat formatter = new SimpleDateFormat(datetime_format);
    formatter.setTimeZone(sFloatingTimeZone);

    // parse(String) may stop before the end of the text, so the trailing Z of a UTC value is
    // ignored. Only unreadable leading digits raise a ParseException, which reaches the caller.
    // The returned Date is discarded, and the fields are read from the formatter's calendar
    // instead. The formatter is lenient by default, so out-of-range parts roll over; for example,
    // 20241301 becomes January 1, 2025.
    formatter.parse(str);

    Calendar c = formatter.getCalendar();

    // For example, 20240315T093000Z gives year 2024, month 2, day 15, hour 9, minute 30 and second
    // 0.
    tt.mDay = c.get(Calendar.DAY_OF_MONTH);
    tt.mHour = c.get(Calendar.HOUR_OF_DAY);
    tt.mMinute = c.get(Calendar.MINUTE);
    tt.mMonth = c.get(Calendar.MONTH);
    tt.mSecond = c.get(Calendar.SECOND);
    tt.mYear = c.get(Calendar.YEAR);
    // The zone is stored as given and may be null. Only timeToLong (and so toUtc) uses it, and only
    // for local date-times.
    tt.mZone = zone;

    return tt;
  }

  /**
   * Create and return an empty CalTime with all fields set to zero.
   *
   * @return An empty calTime all fields set to zero.
   */
  public static CalTime calTimeNullTime() {

    // Zero in every field is what isNullTime tests for and what callers treat as a failed parse.
    CalTime tt = new CalTime();

    tt.mDay = 0;
    tt.mHour = 0;
    tt.is_date = 0;
    tt.is_utc = 0;
    tt.mMinute = 0;
    tt.mMonth = 0;
    tt.mSecond = 0;
    tt.mYear = 0;
    tt.mZone = null;

    return tt;
  }

  /**
   * Default error handler used by parsing routines.
   */
  public static void error(String tt, int error) {
    // Only the string goes into the SEVERE message; each caller decides what to return after
    // logging.
    LOGGER.log(Level.SEVERE, "Error parsing the date-time string " + tt);
  }

  /**
   * Set the time zone and return prev zone.
   * @param zone
   * @return The zone of this CalTime before setting the zone.
   */
  public String setTimeZone(String zone) {
    String savedZone;

    // The previous zone may be null, for example for a value parsed with a null zone.
    savedZone = mZone;
    mZone = zone;

    return savedZone;
  }

  /**
   * Test if the CalTime is a null-time.
   * @return The existence of a nulltime.
   */
  boolean isNullTime() {
    // The sum of the six date and time fields is zero only when all are zero, provided none is
    // negative. The flags and the zone are ignored, so a null time with is_utc set is still null.
    if ((mSecond + mMinute + mHour + mDay + mMonth + mYear) == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Get the date in a String with specific format.
   * @return String with specific format.
   */
  public String toString() {
    String value = "";

    // A null time prints as the empty string.
    if (isNullTime()) {
      return "";
    }

    // The calendar is in the JVM default zone, and the formatters below use that zone too, so the
    // printed fields are the ones set whatever that zone is.
    Calendar cal = new GregorianCalendar();

    if (is_date == 1) {
      // Only year, month and day are set; the hour and the other fields keep the current time but
      // are not printed. For example, 2024, 2, 15 prints 20240315.
      cal.set(mYear, mMonth, mDay);
      value = DEF_DATEFORMAT.format(cal.getTime());
    } else {
      String fmt;
      if (is_utc == 1) {
        // The quoted T and Z are copied literally, giving for example 20240315T093000Z.
        fmt = "yyyyMMdd'T'HHmmss'Z'";
      } else {
        // A percent sign is not a pattern letter, so it is printed literally before the date,
        // giving for example %20240315T093000.
        fmt = "%yyyyMMdd'T'HHmmss";
      }

      cal.set(mYear, mMonth, mDay, mHour, mMinute, mSecond);
      SimpleDateFormat sf = new SimpleDateFormat(fmt);
      value = sf.format(cal.getTime());
    }

    return value;
  }


  /**
   * Return time as a long. Can be used to for comparing times.
   * @return The long value.
   */
  long timeToLong() {

    // A UTC value (a DATE too) is read in UTC, a value with a zone in that zone (an ID or a display
    // name from the lookup table), any other in the JVM default zone.
    String zone = is_utc == 1 ? "UTC" : (String) LOOKUP.getOrDefault(mZone, mZone);
    // Looking up a null zone in the HashMap gives null, which selects the default zone; an ID that
    // TimeZone does not know gives GMT. For example, Eastern Time (US & Canada) resolves to
    // America/New_York.
    Calendar c = new GregorianCalendar(zone == null ? TimeZone.getDefault()
                                       : TimeZone.getTimeZone(zone));

    // The null check comes after the calendar is built; a null time gives 0 whatever its zone.
    if (isNullTime()) {
      return 0;
    }

    // Every field down to the millisecond is overwritten, so nothing of the current time is left
    // in the result. For example, 2024-01-15 09:00:00 in America/New_York gives the instant of
    // 14:00:00 UTC.
    c.set(Calendar.DAY_OF_MONTH, mDay);
    c.set(Calendar.HOUR_OF_DAY, mHour);
    c.set(Calendar.MINUTE, mMinute);
    c.set(Calendar.MONTH, mMonth);
    c.set(Calendar.SECOND, mSecond);
    c.set(Calendar.YEAR, mYear);
    c.set(Calendar.MILLISECOND, 0);

    return c.getTimeInMillis();
  }

  /**
   * Get offset relative to the UTC time for the given time zone.
   *
   * @param tzid - Time zone ID or a display name from the lookup table.
   * @return offset Offset in milliseconds.
   */
  public long utcOffset(String tzid) {
    String old_tz = null;

    // mZone is swapped to tzid and restored at the end only when it was non-null. Nothing in
    // between reads it, so the value's own zone ends as it began.
    if (mZone != null) {
      old_tz = setTimeZone(tzid);
    }

    // tzid is first tried as a LOOKUP display name and then as a zone ID; an unknown ID gives GMT
    // and therefore an offset of 0.
    String zone = (String) LOOKUP.get(tzid);
    Calendar c;
    if (zone != null) {
      c = GregorianCalendar.getInstance(TimeZone.getTimeZone(zone));
    } else {
      c = GregorianCalendar.getInstance(TimeZone.getTimeZone(tzid));
    }

    // ZONE_OFFSET is the standard offset at the current instant, without summer time, and does not
    // depend on this value's fields. For example, (GMT+05:30) Chennai, Kolkata, Mumbai, New Delhi
    // maps to Asia/Calcutta and gives 19800000.
    long offset_tt = (long) c.get(Calendar.ZONE_OFFSET);

    if (mZone != null) {
      setTimeZone(old_tz);
    }

    return offset_tt;
  }

  /**
   * Convert this CalTime to UTC, return as long.
   * @return long
   */
  public long toUtc() {

    // Dates and UTC values are read in UTC, others in their zone, with the offset (summer time
    // included) in force then.
    return (timeToLong());
  }

  /**
   * Resolves a class by name and turns a missing class into a NoClassDefFoundError. When this
   * happens during the logger's static initialization, the class becomes unusable.
   */
  static Class loadClass(String className) {
    try {
      return (Class.forName(className));
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
