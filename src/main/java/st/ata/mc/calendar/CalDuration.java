package st.ata.mc.calendar;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The abstraction for CalDuration which is one of the value types being mapped
 * from the open document set. Represents an amount of time in seconds divided
 * into weeks , days , hours ,second and the is_neg representing whether the
 * duration is negative or not. Some of the parts are absent in certain
 * CalDuration object depending on the duration format.
 * 
 * 
 */
public class CalDuration {

    /* The flag that determines whether the duration is negative of not. */
    private int is_neg;

    /* mDay is the number of days in the duration. */
    private int mDays;

    /* mWeeks is the number of weeks in the duration. */
    private int mWeeks;

    /* mHours is the number of hours in the duration. */
    private int mHours;

    /* is the number of minutes in the duration. */
    private int mMinutes;

    /* is the number of seconds in the duration. */
    private int mSeconds;

    /* An instance of the logger used for logging error messages and warnings */
    private static final Logger LOGGER = Logger.getLogger((CalDuration.durationClass == null ? (durationClass = classForName("st.ata.mc.calendar.CalDuration")) : CalDuration.durationClass).getName());

    /**
     * Default constructor for CalDuration. Default Constructor is defined as
     * private to ensure construction of CalDuration object using the factory
     * methods. All the fields of the objects are initialized to zero in this
     * constructor.
     */
    private CalDuration() {

    }

    /**
     * Factory method for constructing the duration object from the String
     * representation given in the document.For instance a String representation
     * "-P7D" representation denotes a duration minus 7 days. All the inputs
     * must adhere to the standard format and the absence of the standard format
     * must be considered an error.
     * 
     * @param duration
     *            String that represents the duration.
     * @return A newly created CalDuration object that represents the given
     *         duration.
     */
    public static CalDuration durationFromString(String duration) {
        /* The current state of the parsing process state can be time , date */
        CalDuration d = calDurationZero();
        char[] str = duration.toCharArray();
        // Collects the digits of the number waiting for the next designator. It is emptied after
        // each designator is consumed.
        String timeBuilt = new String();
        /* true if it is begun parsing the document */
        boolean begin_flag = false;
        /* true if in time part */
        boolean time_flag = false;
        /* true if in date part */
        boolean date_flag = false;
        /* true if in week part */
        boolean week_flag = false;
        // A value of -1 means no digit has been read since the last designator. Each of W, D, H, M
        // and S rejects a designator that has no number before it, and resets this to -1
        // afterwards.
        int digits = -1;
        int size = str.length;
        for (int i = 0; i != size; i++) {
            char p = str[i];
            switch (p) {
            case '-':
                // The sign is accepted only as the very first character, before any 'P'.
                if (i != 0 || begin_flag == true)
                    error(duration);
                d.is_neg = 1;
                break;
            case 'P':

                // 'P' must come first, or second after a leading '-'.
                if (i != 0 && i != 1)
                    error(duration);
                begin_flag = true;
                break;
            case 'T':
                time_flag = true;
                break;
            case 'W':
                /* We don't expect time to occur before W */
                if (time_flag == true || date_flag == true || d.mWeeks != 0
                        || digits == -1)
                    error(duration);
                // Once weeks are read, any later D, H, M or S is rejected, so weeks stand alone.
                week_flag = true;
                // timeBuilt is empty when no digit came before the designator; that error is logged
                // and the part is read as zero.
                d.mWeeks = parsePart(timeBuilt);
                timeBuilt = "";
                digits = -1;
                break;
            case 'D':
                if (time_flag == true || week_flag == true || d.mDays != 0
                        || digits == -1)
                    error(duration);
                // Setting date_flag makes a later 'W' invalid, so weeks cannot follow days.
                date_flag = true;
                d.mDays = parsePart(timeBuilt);
                timeBuilt = "";
                digits = -1;
                break;
            case 'H':
                // Hours, minutes and seconds are only valid after 'T'. A non-zero value already
                // stored counts as a repeated designator.
                if (time_flag == false || week_flag == true || d.mHours != 0
                        || digits == -1)
                    error(duration);
                d.mHours = parsePart(timeBuilt);
                timeBuilt = "";
                digits = -1;
                break;
            case 'M':
                if (time_flag == false || week_flag == true || d.mMinutes != 0
                        || digits == -1)
                    error(duration);
                d.mMinutes = parsePart(timeBuilt);
                timeBuilt = "";
                digits = -1;
                break;
            case 'S':
                if (time_flag == false || week_flag == true || d.mSeconds != 0
                        || digits == -1)
                    error(duration);
                d.mSeconds = parsePart(timeBuilt);
                timeBuilt = "";
                digits = -1;
                break;

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                /* P should occur before digits */
                if (begin_flag == false)
                    error(duration);
                timeBuilt = timeBuilt.concat(Character.toString(p));
                digits = Integer.parseInt(timeBuilt);
                if (timeBuilt.length() == 0) {
                    error(duration);
                }
                break;
            default:
                error(duration);
                break;
            }

        }

        // Returned even when errors were logged. The caller cannot tell a bad string from a valid
        // one except through the log.
        return d;
    }

    /**
     * Factory method that returns a CalDuration object that represents the
     * duration of the time zero. The CalDuration returned by the method is of
     * the minimal representation.
     * 
     * @return Duration object that represent duration of time Zero.
     */
    public static CalDuration calDurationZero() {
        // The explicit zeroes match the field defaults. The result serves as the start state for
        // both parsing and conversion.
        CalDuration dd = new CalDuration();
        dd.is_neg = 0;

        dd.mDays = 0;
        dd.mWeeks = 0;
        dd.mHours = 0;
        dd.mMinutes = 0;
        dd.mSeconds = 0;
        return dd;

    }

    /**
     * Logs the parsing error.
     * 
     * @param durt
     */
    public static void error(String durt) {
        LOGGER.log(Level.SEVERE, "Error parsing the duration string " + durt);
    }

    private static int parsePart(String part) {
        return part.length() == 0 ? 0 : Integer.parseInt(part);
    }

    /**
     * A String representation of this CalDuration in the format as specified in
     * the iCalendar standard. The String representation must contain the 'P'
     * indicating Period, Date information, optional time information and the
     * optional signing symbol.
     * 
     * @return A String object denoting the duration based on the iCalendar
     *         standard.
     */
    public String toString() {
        String value = "";

        // The sign and "P" are written only for a non-zero total. A zero duration, negative or
        // not, prints as "PT0S".
        int seconds = durationTypetoInt();
        if (!(seconds == 0)) {
            /* if negative duration , '-' is concatenated */
            if (is_neg == 1)
                value = value.concat("-");
            /* Construct the string following the standard */
            value = value.concat("P");
            // Zero parts are left out. For example, 1 week and 2 hours gives "P1WT2H", and -1 day
            // gives "-P1D".
            if (mWeeks != 0)
                value = value.concat(String.valueOf(mWeeks) + "W");
            if (mDays != 0)
                value = value.concat(String.valueOf(mDays) + "D");
            if (mHours != 0 || mMinutes != 0 || mSeconds != 0) {
                value = value.concat("T");

                if (mHours != 0)
                    value = value.concat(String.valueOf(mHours) + "H");
                if (mMinutes != 0)
                    value = value.concat(String.valueOf(mMinutes) + "M");
                if (mSeconds != 0)

                    value = value.concat(String.valueOf(mSeconds) + "S");

            }
        } else {
            /* temporary value being put */
            value = value.concat("PT0S");
        }
        return value;
    }

    /**
     * Function that converts the duration to seconds.
     * 
     * @return Duration converted to seconds() which represents the duration
     */
    int durationTypetoInt() {
        // Example: P1DT2H gives 86400 + 7200 = 93600, and -P1DT2H gives -93600. The sum is an int,
        // so it wraps past Integer.MAX_VALUE, which is a little over 3550 weeks.
        return (((is_neg == 1) ? -1 : 1) * (mSeconds + (mMinutes * 60)
                + (mHours * 3600) + (mDays * 86400) + (mWeeks * 604800)));

    }

    /**
     * Factory method that constructs a CalDuration object that represents the
     * duration t which is in seconds and is of minimal representation.
     * Assumption: One day is always 86,400 seconds. One week is equal to seven
     * days. One hour is always equal 60 minutes. One minute is always equal to
     * 60 seconds.
     * 
     * @param t
     *            Duration represented in seconds.
     * @return Duration of the time specified in t represented in CalDuration
     *         object.
     */
    public static CalDuration calDurationFromInt(int t) {
        int used = 0;
        CalDuration dur = calDurationZero();
        // The sign is taken off first so that every division below works on a non-negative amount.
        if (t < 0) {
            dur.is_neg = 1;
            t = -t;
        }

        /* remaining fraction is being counted here */
        dur.mWeeks = (t - used) / (604800);
        used += dur.mWeeks * (604800);
        dur.mDays = (t - used) / (86400);
        used += dur.mDays * (86400);
        dur.mHours = (t - used) / (3600);
        used += dur.mHours * (3600);
        dur.mMinutes = (t - used) / (60);
        used += dur.mMinutes * (60);
        dur.mSeconds = (t - used);

        return dur;

    }

    /**
     * Filled lazily by the LOGGER initializer. It must keep no initializer of its own, because a
     * declaration after LOGGER would run later and overwrite the cached class.
     */
    static Class durationClass;

    static Class classForName(String className) {
        // Turns the checked exception into an Error so this can be called from a static field
        // initializer.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
