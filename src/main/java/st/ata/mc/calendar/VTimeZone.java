/*
 * Models an iCalendar VTIMEZONE block. Callers fill in the zone id, an optional last-modified time
 * and URL, extension properties, and STANDARD and DAYLIGHT subcomponents, each holding offsets, a
 * start time, repeat rules, names and comments. toString writes the whole block as CRLF-terminated
 * property lines, and each subcomponent writes its own body inside BEGIN/END lines.
 * getJavaTimeZone turns the same data into a SimpleTimeZone, but only for two shapes: one standard
 * plus one daylight subcomponent with a single rule each, or a lone fixed-offset standard
 * subcomponent. Offsets are held as UTC calendars plus a sign flag and converted to milliseconds
 * by timeOffsetMS.
 */
package st.ata.mc.calendar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

public class VTimeZone {
    /**
     * The subcomponent lists are written in insertion order, all STANDARD blocks before all
     * DAYLIGHT ones; getJavaTimeZone needs exactly one standard block and at most one daylight
     * block.
     */
    private Vector mStandard = new Vector();
    private Vector mDaylight = new Vector();
    private String mTZID;
    private Calendar mLastModified;
    /**
     * One format is shared by every instance for LAST-MODIFIED values; parse leaves its result in
     * the format's own calendar, which is why callers clone it.
     */
    private static final DateFormat smUTCDf = new SimpleDateFormat(
            "yyyyMMdd'T'HHmmss'Z'");
    private String mTZURL;
    /**
     * A flat list of name, parameter-list and value-list triples, which enlistXProps reads three
     * at a time.
     */
    private Vector mXProps = new Vector();

    static {
        // Runs once at class load so the Z-suffixed timestamps are read and written as UTC rather
        // than in the JVM's default zone.
        smUTCDf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * One STANDARD or DAYLIGHT block. setTZOffsetFrom, setTZOffsetTo and setDateStartTime must all
     * be called before toString or getJavaTimeZone, which read their results without null checks.
     */
    public static class Subcomponent {

        /**
         * Each offset is kept as a calendar whose hour, minute and second fields hold its
         * magnitude. The sign is kept in the matching boolean, and the format that parsed the
         * offset is reused for output.
         */
        private Calendar mTzOffsetFrom;
        private DateFormat mFromOffsetFormat;
        private boolean mNegativeFromOffset;
        private Calendar mTzOffsetTo;
        private DateFormat mToOffsetFormat;
        private boolean mNegativeToOffset;
        private Calendar mDtStart;
        private static final String smPosUTCSecondOffset = "'+'HHmmss";

        private static final String smNegUTCSecondOffset = "'-'HHmmss";
        private static final String smPosUTCOffset = "'+'HHmm";

        private static final String smNegUTCOffset = "'-'HHmm";
        /**
         * No time zone is set, so DTSTART values are parsed and printed in the JVM's default zone;
         * getJavaTimeZone reads only their hour, minute and second fields.
         */
        private static final DateFormat smDateStartFormat = new SimpleDateFormat(
                "yyyyMMdd'T'HHmmss");
        private Vector mRepeatRules = new Vector();
        private Vector mRepeatDates = new Vector();
        private Vector mTzNames = new Vector();
        private Vector mComments = new Vector();
        private Vector mXProps = new Vector();

        public Subcomponent() {
        }

        public void setDateStartTime(String dtStartString)
                throws ParseException {
            smDateStartFormat.parse(dtStartString);
            // the format's calendar is shared, so keep a private copy
            mDtStart = (Calendar) smDateStartFormat.getCalendar().clone();
        }

        /**
         * Picks the pattern by length and leading sign, where more than five characters means
         * seconds are present. For -0700 the length is 5 and the first character is '-', so the
         * '-'HHmm pattern parses hour 7 and minute 0, and the negative flag is set. A value of
         * +053000 takes the seconds pattern with a plus sign.
         */
        public void setTZOffsetTo(String UTCOffset) throws ParseException {
            if (UTCOffset.length() > 5) {
                if (UTCOffset.charAt(0) == '-') {
                    mToOffsetFormat = new SimpleDateFormat(smNegUTCSecondOffset);
                    mNegativeToOffset = true;
                } else {
                    mToOffsetFormat = new SimpleDateFormat(smPosUTCSecondOffset);
                    mNegativeToOffset = false;
                }
                // Parsing in UTC keeps the parsed hour and minute equal to the offset digits, free
                // of any local zone shift.
                mToOffsetFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                mToOffsetFormat.parse(UTCOffset);
                mTzOffsetTo = mToOffsetFormat.getCalendar();
            } else {
                if (UTCOffset.charAt(0) == '-') {
                    mToOffsetFormat = new SimpleDateFormat(smNegUTCOffset);
                    mNegativeToOffset = true;
                } else {
                    mToOffsetFormat = new SimpleDateFormat(smPosUTCOffset);
                    mNegativeToOffset = false;
                }
                mToOffsetFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                mToOffsetFormat.parse(UTCOffset);
                mTzOffsetTo = mToOffsetFormat.getCalendar();
                // The short form has no seconds field, so seconds are cleared here.
                mTzOffsetTo.set(Calendar.SECOND, 0);
            }
            // Pinning milliseconds and the calendar day leaves only the hour, minute and second
            // fields carrying the offset, so equal offsets convert to equal millisecond values.
            mTzOffsetTo.set(Calendar.MILLISECOND, 0);
            mTzOffsetTo.set(Calendar.DAY_OF_MONTH, 11);
            mTzOffsetTo.set(Calendar.MONTH, 8);
            mTzOffsetTo.set(Calendar.YEAR, 2001);
        }

        /**
         * Mirrors setTZOffsetTo for the offset in force before the transition, filling the From
         * calendar, the From format and the From sign flag.
         */
        public void setTZOffsetFrom(String UTCOffset) throws ParseException {
            if (UTCOffset.length() > 5) {
                if (UTCOffset.charAt(0) == '-') {
                    mFromOffsetFormat = new SimpleDateFormat(
                            smNegUTCSecondOffset);
                    mNegativeFromOffset = true;
                } else {
                    mFromOffsetFormat = new SimpleDateFormat(
                            smPosUTCSecondOffset);
                    mNegativeFromOffset = false;
                }
                mFromOffsetFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                mFromOffsetFormat.parse(UTCOffset);
                mTzOffsetFrom = mFromOffsetFormat.getCalendar();
            } else {
                if (UTCOffset.charAt(0) == '-') {
                    mFromOffsetFormat = new SimpleDateFormat(smNegUTCOffset);
                    mNegativeFromOffset = true;
                } else {
                    mFromOffsetFormat = new SimpleDateFormat(smPosUTCOffset);
                    mNegativeFromOffset = false;
                }
                mFromOffsetFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                mFromOffsetFormat.parse(UTCOffset);
                mTzOffsetFrom = mFromOffsetFormat.getCalendar();
                mTzOffsetFrom.set(Calendar.SECOND, 0);
            }
            mTzOffsetFrom.set(Calendar.MILLISECOND, 0);
            mTzOffsetFrom.set(Calendar.DAY_OF_MONTH, 11);
            mTzOffsetFrom.set(Calendar.MONTH, 8);
            mTzOffsetFrom.set(Calendar.YEAR, 2001);
        }

        public void addRRule(RepeatRule rr) {
            mRepeatRules.add(rr);
        }

        private void addRDate(Object rd) {
            mRepeatDates.add(rd);
        }

        public void addTimeZoneName(String name) {
            mTzNames.add(name);
        }

        public void addComment(String comment) {
            mComments.add(comment);
        }

        /**
         * Appends three consecutive entries so the shared enlistXProps can read them back as one
         * property; null lists are accepted and add nothing to the output.
         */
        public void setXProp(String name, List params, List values) {
            mXProps.add(name);
            mXProps.add(params);
            mXProps.add(values);
        }

        /**
         * Produces the body lines only; VTimeZone.toString adds the surrounding BEGIN/END lines.
         * The order is fixed: offsets and start, then each rule, each extra date through its own
         * toString, each TZNAME, each COMMENT, and finally the extension properties.
         */
        public String toString() {
            String line = "";
            // Each offset is printed with the same pattern that parsed it, so a -0700 input prints
            // back as -0700 and a six-digit input keeps its seconds.
            line += "TZOFFSETFROM:"
                    + mFromOffsetFormat.format(mTzOffsetFrom.getTime()) + "\r\n";
            line += "TZOFFSETTO:"
                    + mToOffsetFormat.format(mTzOffsetTo.getTime()) + "\r\n";

            line += "DTSTART:"
                    + smDateStartFormat.format(mDtStart.getTime()) + "\r\n";
            Iterator it = null;
            RepeatRule rr;
            Object rdate;
            String tzName;
            String comment;

            it = mRepeatRules.iterator();
            while (it.hasNext()) {
                rr = (RepeatRule) it.next();
                // Each RepeatRule supplies its full property line through its own toString.
                line += (rr + "\r\n");
            }

            it = mRepeatDates.iterator();
            while (it.hasNext()) {
                rdate = it.next();
                line += (rdate.toString() + "\r\n");
            }

            it = mTzNames.iterator();
            while (it.hasNext()) {
                tzName = (String) it.next();
                line += ("TZNAME:" + tzName + "\r\n");
            }

            it = mComments.iterator();
            while (it.hasNext()) {
                comment = (String) it.next();
                line += ("COMMENT:" + comment + "\r\n");
            }

            line += enlistXProps(mXProps);

            return line;
        }

    }

    public void setTimeZoneID(String TZID) {
        mTZID = TZID;
    }

    public void addDaylightComponent(Subcomponent d) {
        mDaylight.add(d);
    }

    public void addStandardComponent(Subcomponent s) {
        mStandard.add(s);
    }

    /**
     * Expects a UTC stamp in the yyyyMMdd'T'HHmmss'Z' form. A ParseException leaves any previous
     * value in place, because the assignment comes after the parse.
     */
    public void setLastModifiedDateTime(String lastModified)
            throws ParseException {
        smUTCDf.parse(lastModified);
        // Cloned because the static format reuses its calendar on every later parse.
        mLastModified = (Calendar) smUTCDf.getCalendar().clone();
    }

    public void setTimeZoneURL(String URL) {
        mTZURL = URL;
    }

    public void addXProps(String name, List params, List values) {
        mXProps.add(name);
        mXProps.add(params);
        mXProps.add(values);
    }

    /**
     * Builds one line per triple: the name, each parameter after ';', then the values, the first
     * after ':' and the rest after ';'. For name X-A, params [P=1] and values [v1, v2] the line is
     * X-A;P=1:v1;v2 plus CRLF. A null or empty list adds nothing, and a trailing name without its
     * lists still yields a line.
     */
    private static String enlistXProps(Vector xProps) {
        String xPropString = "";

        // entries come in triples: name, parameter list, value list
        Iterator it = xProps.iterator();
        while (it.hasNext()) {
            String line = "";
            line += ((String) it.next());

            List params;
            if (it.hasNext()) {
                params = (List) it.next();
                if (params != null) {
                    Iterator paramIt = params.iterator();
                    while (paramIt.hasNext()) {
                        line += (";" + (String) paramIt.next());
                    }
                }
            }

            List values;
            String valuePrefix;
            if (it.hasNext()) {
                values = (List) it.next();
                valuePrefix = ":";
                if (values != null) {
                    Iterator valueIt = values.iterator();
                    while (valueIt.hasNext()) {
                        line += (valuePrefix + (String) valueIt.next());
                        valuePrefix = ";";
                    }
                }
            }

            xPropString += (line + "\r\n");
        }

        return xPropString;
    }

    /**
     * Writes TZID first, then the LAST-MODIFIED and TZURL lines only when they are set, then the
     * extension properties and the subcomponent blocks. The closing END:VTIMEZONE has no CRLF
     * after it, so a caller writing further lines must add one.
     */
    public String toString() {
        String s = "BEGIN:VTIMEZONE\r\n";

        s += ("TZID:" + mTZID + "\r\n");

        if (mLastModified != null) {
            s += ("LAST-MODIFIED:" + smUTCDf.format(mLastModified.getTime()) + "\r\n");
        }

        if (mTZURL != null) {
            s += ("TZURL:" + mTZURL + "\r\n");
        }

        s += (enlistXProps(mXProps));

        Iterator it = null;

        it = mStandard.iterator();
        while (it.hasNext()) {
            s += "BEGIN:STANDARD\r\n";
            // Appends the Subcomponent's toString body between the BEGIN and END lines.
            s += it.next();
            s += "END:STANDARD\r\n";
        }

        it = mDaylight.iterator();
        while (it.hasNext()) {
            s += "BEGIN:DAYLIGHT\r\n";
            s += it.next();
            s += "END:DAYLIGHT\r\n";
        }

        s += "END:VTIMEZONE";

        return s;
    }

    /**
     * Reads only the hour, minute and second fields and applies the sign. For example, +0530 gives
     * 5*3600000 + 30*60000 = 19800000, and -0800 with the negative flag set gives -28800000. It is
     * also called with negative false on DTSTART to get the time of day since midnight.
     */
    private static int timeOffsetMS(Calendar offset, boolean negative) {
        int offsetMS = offset.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000
                + offset.get(Calendar.MINUTE) * 60 * 1000
                + offset.get(Calendar.SECOND) * 1000;
        if (negative)
            return -offsetMS;
        return offsetMS;
    }

    /**
     * Returns a SimpleTimeZone only for the two shapes it recognises. Anything else throws
     * RuntimeException, including extra subcomponents, more than one rule or any repeat dates.
     */
    public TimeZone getJavaTimeZone() {
        TimeZone javaTimeZone = null;
        if (mStandard.size() == 1 && mDaylight.size() == 1) {
            Subcomponent standard = (Subcomponent) mStandard.get(0);
            Subcomponent daylight = (Subcomponent) mDaylight.get(0);
            if (standard.mRepeatRules.size() == 1
                    && daylight.mRepeatRules.size() == 1
                    && standard.mRepeatDates.size() == 0
                    && daylight.mRepeatDates.size() == 0) {

                RepeatRule standardRule = (RepeatRule) standard.mRepeatRules
                        .get(0);
                RepeatRule daylightRule = (RepeatRule) daylight.mRepeatRules
                        .get(0);

                int dylOffsetToMS = timeOffsetMS(daylight.mTzOffsetTo,
                        daylight.mNegativeToOffset);
                int dylOffsetFromMS = timeOffsetMS(daylight.mTzOffsetFrom,
                        daylight.mNegativeFromOffset);
                int stdOffsetToMS = timeOffsetMS(standard.mTzOffsetTo,
                        standard.mNegativeToOffset);
                int stdOffsetFromMS = timeOffsetMS(standard.mTzOffsetFrom,
                        standard.mNegativeFromOffset);

                // The standard block must leave the offset the daylight block enters, and vice
                // versa, and the standard rule must pass isATypicalTimeZoneRule; otherwise control
                // falls through to the exception. Only the first month, day and ordinal entry of
                // each rule is used.
                if (stdOffsetFromMS == dylOffsetToMS
                        && stdOffsetToMS == dylOffsetFromMS
                        && standardRule.isATypicalTimeZoneRule()) {
                    int[] stdByMonthForCalendar = standardRule
                            .getByMonthForCalendar();
                    int[] dylByMonthForCalendar = daylightRule
                            .getByMonthForCalendar();
                    int[] stdByDayForCalendar = standardRule
                            .getByDayForCalendar();
                    int[] dylByDayForCalendar = daylightRule
                            .getByDayForCalendar();
                    int[][] stdByDayOrdinals = standardRule.getByDayOrdinals();
                    int[][] dylByDayOrdinals = daylightRule.getByDayOrdinals();

                    // Each DTSTART's time of day becomes the transition time since midnight, read
                    // as wall time; a start at 02:00 gives 7200000.
                    int dylOffsetMS = timeOffsetMS(daylight.mDtStart, false);
                    int stdOffsetMS = timeOffsetMS(standard.mDtStart, false);

                    // Savings is the jump between the daylight offsets: going from -0800 to -0700
                    // gives -25200000 - (-28800000) = 3600000. The raw offset passed below is the
                    // daylight From offset, -28800000.
                    int dylSavingsMS = dylOffsetToMS - dylOffsetFromMS;

                    // The zone name is built from the daylight block's first TZNAME.
                    String tzName = constructTZName(daylight);

                    javaTimeZone = new SimpleTimeZone(dylOffsetFromMS, tzName, // Raw
                                                                               // Offset
                            dylByMonthForCalendar[0], // Start Month
                            dylByDayOrdinals[0][0], // Start nth day in Month
                            dylByDayForCalendar[0], // Start day of week of nth
                                                    // day
                            dylOffsetMS, // Offset from Midnight
                            SimpleTimeZone.WALL_TIME, // Start time mode
                            stdByMonthForCalendar[0], // End Month
                            stdByDayOrdinals[0][0], // End nth day in Month
                            stdByDayForCalendar[0], // End day of week of nth
                                                    // day
                            stdOffsetMS, // Offset from Midnight
                            SimpleTimeZone.WALL_TIME, // End time mode
                            dylSavingsMS); // Savings in ms
                    return javaTimeZone;
                }
            }
        } else if (mStandard.size() == 1 && mDaylight.size() == 0) {
            Subcomponent standard = (Subcomponent) mStandard.get(0);

            int stdOffsetToMS = timeOffsetMS(standard.mTzOffsetTo,
                    standard.mNegativeToOffset);
            int stdOffsetFromMS = timeOffsetMS(standard.mTzOffsetFrom,
                    standard.mNegativeFromOffset);
            if (standard.mRepeatRules.size() == 0
                    && standard.mRepeatDates.size() == 0
                    && stdOffsetFromMS == stdOffsetToMS) {

                String tzName = constructTZName(standard);
                int offsetToMS = timeOffsetMS(standard.mTzOffsetTo,
                        standard.mNegativeToOffset);
                javaTimeZone = new SimpleTimeZone(offsetToMS, tzName);
                return javaTimeZone;
            }
        }
        throw new RuntimeException(
                "Can not create Java's SimpleTimeZone for this iCAL VTimeZone");
    }

    /**
     * Takes the first TZNAME, or an empty string when none was added, and prepends the fixed
     * prefix unless the name already begins with it, compared case-insensitively. For example,
     * Daylight Time becomes the prefix followed by Daylight Time.
     */
    private String constructTZName(Subcomponent subcomponent) {
        String tzName = "";
        String firstTZName = "";
        if (subcomponent.mTzNames.size() > 0) {
            firstTZName = (String) subcomponent.mTzNames.get(0);
        }
        if (firstTZName.toUpperCase().startsWith("X-BLOOMBA-TZ-")) {
            tzName = firstTZName;
        } else {
            tzName = "X-BLOOMBA-TZ-" + firstTZName;
        }

        return tzName;
    }

    /**
     * Builds a two-block zone with yearly October and April rules. It prints the zone's VTIMEZONE
     * text, Java's built-in US/Pacific zone and the converted zone for comparison.
     */
    private static void testConstructPacificTimeZone() throws ParseException {
        VTimeZone vtz = new VTimeZone();

        Subcomponent std = new Subcomponent();
        std.setDateStartTime("20031026T020000");

        RepeatRule rr = new RepeatRule();
        ArrayList ruleParts = new ArrayList();
        ruleParts.add("FREQ=YEARLY");
        ruleParts.add("BYDAY=-1SU");
        ruleParts.add("BYMONTH=10");

        rr.setParameters("RRULE", null, ruleParts);
        std.addRRule(rr);

        std.setTZOffsetFrom("-0700");
        std.setTZOffsetTo("-0800");
        std.addTimeZoneName("Standard Time");
        vtz.addStandardComponent(std);

        Subcomponent dyl = new Subcomponent();
        dyl.setDateStartTime("20031026T020000");

        RepeatRule rr1 = new RepeatRule();
        ArrayList ruleParts1 = new ArrayList();
        ruleParts1.add("FREQ=YEARLY");
        ruleParts1.add("BYDAY=1SU");
        ruleParts1.add("BYMONTH=4");
        rr1.setParameters("RRULE", null, ruleParts1);
        dyl.addRRule(rr1);

        dyl.setTZOffsetFrom("-0800");
        dyl.setTZOffsetTo("-0700");
        dyl.addTimeZoneName("Daylight Time");
        vtz.addDaylightComponent(dyl);

        vtz.setTimeZoneID("US-Eastern");

        System.out.println();
        System.out.println(vtz);
        System.out.println();
        System.out.println(TimeZone.getTimeZone("US/Pacific"));
        System.out.println();
        System.out.println(vtz.getJavaTimeZone());

    }

    /**
     * Exercises the single-standard branch: equal +0530 offsets and no rule yield a fixed zone
     * with raw offset 19800000, printed next to Java's Asia/Calcutta zone.
     */
    private static void testConstructIndianTimeZone() throws ParseException {
        VTimeZone vtz = new VTimeZone();

        // BEGIN:STANDARD
        // DTSTART:16010101T000000
        // TZOFFSETFROM:+0530
        // TZOFFSETTO:+0530
        // END:STANDARD

        Subcomponent std = new Subcomponent();
        std.setDateStartTime("16010101T000000");
        std.setTZOffsetFrom("+0530");
        std.setTZOffsetTo("+0530");
        std.addTimeZoneName("Standard Time");
        vtz.addStandardComponent(std);

        vtz.setTimeZoneID("Indian-Standard-Time");

        System.out.println();
        System.out.println(vtz);
        System.out.println();
        System.out.println(TimeZone.getTimeZone("Asia/Calcutta"));
        System.out.println();
        System.out.println(vtz.getJavaTimeZone());

    }

    /**
     * Runs both demonstrations in turn; a ParseException from any setter ends the run.
     */
    public static void main(String[] args) throws ParseException {
        testConstructPacificTimeZone();
        testConstructIndianTimeZone();
    }

}
