/*
 * Parses the values of an iCalendar RRULE or EXRULE property into checked fields, prints them back
 * as rule text, and sets up a RuleEngine that produces the occurrences. setParameters first resets
 * every field through clear. It then hands each NAME=VALUE piece to a process or parse helper,
 * which either stores the result or adds a message to mErrorList. Next generalCheck looks for
 * conflicts between fields, and finally one PDIMalformedException carries every message. Day and
 * month values are also kept as java.util.Calendar constants, which getRuleEngine and the getters
 * pass on. toString and getRuleEngine index tables by mRuleTypeIndex and mFrequencyIndex, so both
 * need a successful setParameters first.
 */
package st.ata.mc.calendar;

import com.classactionpl.PDI.PDIMalformedException;
import com.classactionpl.PDI.PDIParser;
import com.classactionpl.PDI.PDIParserCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class RepeatRule
{

    /**
     * Index into RULEType. It is -1 until storeRuleType matches, and getRuleEngine treats 1
     * (EXRULE) differently.
     */
    private int           mRuleTypeIndex; // RRULE or EXRULE

    /**
     * Messages gathered during one setParameters call. If any remain at the end, the rule is
     * rejected.
     */
    private List          mErrorList     = new ArrayList();

    /**
     * Set to 1 by clear, and only a positive INTERVAL replaces it.
     */
    private int           mInterval;

    /**
     * Index into both FREQString and FREQValue. It stays -1 when FREQ is missing or unknown.
     */
    private int           mFrequencyIndex;

    /**
     * Index into DAYString and CALDay. clear sets it to 1, which is MO.
     */
    private int           mWeekStartIndex;

    /**
     * -1 means no COUNT was given. processCount stores only positive numbers, so mCount > 0 is the
     * test for presence.
     */
    private int           mCount;

    /**
     * Month numbers 1 to 12 as written in the rule. toString prints these.
     */
    private int           mByMonth[];

    /**
     * The same months less one, to match Calendar's zero-based month constants. BYMONTH=3 is
     * stored here as 2.
     */
    private int           mByMonthForCalendar[];

    private int           mByWeekNo[];

    private int           mByYearDay[];

    private int           mByMonthDay[];

    /**
     * One DAYString index (0 = SU) per distinct weekday, in SU to SA order whatever the input
     * order was.
     */
    private int           mByDay[];

    /**
     * Calendar weekday constants, parallel to mByDay.
     */
    private int           mByDayForCalendar[];

    /**
     * One row per mByDay entry holding that weekday's ordinals, or null when the day was given
     * only bare. A weekday given both bare and with an ordinal keeps just its ordinals.
     */
    private int           mByDayOrdinals[][];

    private int           mByHour[];

    private int           mByMinute[];

    private int           mBySecond[];

    private int           mBySetPos[];

    /**
     * X- extension pieces, kept whole and uppercased. toString writes them out again.
     */
    private List          mXParamNameValue = new ArrayList();

    /**
     * UNTIL as a UTC Calendar with milliseconds set to zero.
     */
    private Calendar      mUntil;

    /**
     * Shared by processUntil and toString. processUntil reads the parsed result from this format's
     * own calendar, so its parse call and its getCalendar call must stay together.
     */
    static final DateFormat smUTCDateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

    /**
     * Position in this table is the frequency index. FREQValue holds the code at the same
     * position, so YEARLY maps to 0 and DAILY to 4.
     */
    private static final String FREQString[] =
                                     {
                                         "YEARLY",
                                         "MONTHLY",
                                         "WEEKLY",
                                         "DAILY",
                                         "HOURLY",
                                         "MINUTELY",
                                         "SECONDLY"
                                     };

    // Frequency codes handed to RuleEngine.setFrequency, parallel to FREQString.
    private static final int    FREQValue[]  =
                                             {
                                                 0,
                                                 1,
                                                 2,
                                                 4,
                                                 6,
                                                 7,
                                                 8
                                             };

    /**
     * Index 0 is RRULE and index 1 is EXRULE. getRuleEngine and isATypicalTimeZoneRule test these
     * numbers directly.
     */
    private static final String RULEType[]         =
                                             {
                                                 "RRULE",
                                                 "EXRULE"
                                             };

    /**
     * Two-letter weekday codes. processByDay takes them from the last two characters of each BYDAY
     * item.
     */
    private static final String DAYString[]        =
                                             {
                                                 "SU",
                                                 "MO",
                                                 "TU",
                                                 "WE",
                                                 "TH",
                                                 "FR",
                                                 "SA"
                                             };

    /**
     * Parallel to DAYString, turning a day index into the Calendar weekday constant.
     */
    private static final int    CALDay[]         =
                                             {
                                                 Calendar.SUNDAY,
                                                 Calendar.MONDAY,
                                                 Calendar.TUESDAY,
                                                 Calendar.WEDNESDAY,
                                                 Calendar.THURSDAY,
                                                 Calendar.FRIDAY,
                                                 Calendar.SATURDAY
                                             };

    /**
     * Makes the Z-suffixed UNTIL text parse and print as UTC instead of the JVM's default zone.
     */
    static
    {
        smUTCDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Starts from clear's defaults. The rule type and frequency stay at -1, so toString and
     * getRuleEngine need setParameters first.
     */
    public RepeatRule()
    {
        clear();
    }

    /**
     * Resets every field to its default so that one RepeatRule can be reused across setParameters
     * calls. The two lists are emptied in place rather than replaced.
     */
    private void clear()
    {
        mRuleTypeIndex = -1;
        mErrorList.clear();
        mInterval = 1;
        mFrequencyIndex = -1;
        mWeekStartIndex = 1;
        mCount = -1;

        mByMonth = null;
        mByMonthForCalendar = null;
        mByWeekNo = null;
        mByYearDay = null;
        mByMonthDay = null;
        mByDay = null;
        mByDayForCalendar = null;
        mByDayOrdinals = null;
        mByHour = null;
        mByMinute = null;
        mBySecond = null;
        mBySetPos = null;

        mUntil = null;
        mXParamNameValue.clear();
    }

    public void setParameters(String inProperty, List inParameters, List inValues) throws PDIMalformedException
    {
        // Resetting first keeps fields from an earlier rule from leaking into this one.
        clear();
        // Uppercasing makes the property name case-insensitive, so "RrULE" matches RRULE.
        storeRuleType(inProperty.toUpperCase());
        // Each entry of inValues is one NAME=VALUE piece, routed by exact name. Keys parsed with
        // negative=true (BYWEEKNO, BYYEARDAY, BYMONTHDAY, BYSETPOS) accept -max to -1 as well as
        // min to max. BYMONTH, BYHOUR, BYMINUTE and BYSECOND accept only the positive range. A
        // list key given twice is assigned twice, and the later result wins, even when that result
        // is null.
        Iterator i = inValues.iterator();
        while (i.hasNext())
        {
            // "FrEQ=monthly" becomes "FREQ=MONTHLY". X- pieces are stored in this uppercased form
            // too.
            String value = ((String) i.next()).toUpperCase().trim();
            // Splits at the first '=' and drops spaces around it. The limit of 2 leaves any later
            // '=' inside the value, so "BYDAY = -1SU" gives ["BYDAY", "-1SU"].
            String nameValuePair[] = value.split("[ ]*=[ ]*", 2);
            // A piece with no '=' is malformed unless it is an X- extension, which is kept whole
            // instead.
            if (nameValuePair.length < 2 && !nameValuePair[0].startsWith("X-"))
                mErrorList.add("Malformed value '" + value + "' in rule.");
            else if (nameValuePair[0].equals("FREQ"))
                processFreq(nameValuePair[1]);
            else if (nameValuePair[0].equals("UNTIL"))
                processUntil(nameValuePair[1]);
            else if (nameValuePair[0].equals("WKST"))
                processWkSt(nameValuePair[1]);
            else if (nameValuePair[0].equals("INTERVAL"))
                processInterval(nameValuePair[1]);
            else if (nameValuePair[0].equals("COUNT"))
                processCount(nameValuePair[1]);
            else if (nameValuePair[0].equals("BYMONTH"))
                processByMonth(nameValuePair[1]);
            else if (nameValuePair[0].equals("BYWEEKNO"))
                mByWeekNo = parseCommaSeparatedIntegerList(nameValuePair[1],
                                                           "BYWEEKNO",
                                                           1,
                                                           53,
                                                           true);
            else if (nameValuePair[0].equals("BYYEARDAY"))
                mByYearDay = parseCommaSeparatedIntegerList(nameValuePair[1],
                                                            "BYYEARDAY",
                                                            1,
                                                            366,
                                                            true);
            else if (nameValuePair[0].equals("BYMONTHDAY"))
                mByMonthDay = parseCommaSeparatedIntegerList(nameValuePair[1],
                                                             "BYMONTHDAY",
                                                             1,
                                                             31,
                                                             true);
            else if (nameValuePair[0].equals("BYDAY"))
                processByDay(nameValuePair[1]);
            else if (nameValuePair[0].equals("BYHOUR"))
                mByHour = parseCommaSeparatedIntegerList(nameValuePair[1],
                                                         "BYHOUR",
                                                         0,
                                                         23,
                                                         false);
            else if (nameValuePair[0].equals("BYMINUTE"))
                mByMinute = parseCommaSeparatedIntegerList(nameValuePair[1],
                                                           "BYMINUTE",
                                                           0,
                                                           59,
                                                           false);
            else if (nameValuePair[0].equals("BYSECOND"))
                mBySecond = parseCommaSeparatedIntegerList(nameValuePair[1],
                                                           "BYSECOND",
                                                           0,
                                                           59,
                                                           false);
            else if (nameValuePair[0].equals("BYSETPOS"))
                mBySetPos = parseCommaSeparatedIntegerList(nameValuePair[1],
                                                           "BYSETPOS",
                                                           1,
                                                           366,
                                                           true);
            else if (nameValuePair[0].startsWith("X-"))
                mXParamNameValue.add(value);
            else
                mErrorList.add("Unknown value '" + value + "' in rule.");
        }
        // Runs even after earlier errors, so one exception reports the per-value problems and the
        // cross-field conflicts together.
        generalCheck();
        // Joins the messages, each ended by a newline. The fields keep whatever was parsed before
        // the throw.
        if (mErrorList.size() > 0)
        {
            String s = "";
            for (Iterator it = mErrorList.iterator(); it.hasNext();)
                s = s + (String) it.next() + "\n";
            throw new PDIMalformedException(s);
        }
    }

    public void parse(String rrule)
    {

    }

    /**
     * The numbers compared are FREQValue codes: 0 YEARLY, 1 MONTHLY, 4 DAILY, 6 HOURLY, 7
     * MINUTELY, 8 SECONDLY. For example, FREQ=DAILY;BYMONTHDAY=1 gives code 4 and records a
     * conflict. BYWEEKNO is rejected with any frequency other than YEARLY.
     */
    private void generalCheck()
    {

        if (mFrequencyIndex == -1)
            mErrorList.add("The FREQ MUST be specified.");
        else
        {
            int freq = FREQValue[mFrequencyIndex];

            if (mByMonth != null && freq == 1)
                mErrorList.add("BYMONTH conflicts with MONTHLY frequency.");

            if (mByWeekNo != null && freq != 0)
            {
                mErrorList.add("WEEKNO can be only in YEARLY frequency.");
            }
            if (mByMonthDay != null && freq == 4)
                mErrorList.add("MONTHDAY conflicts with DAILY frequency.");
            if (mByHour != null && freq == 6)
                mErrorList.add("BYHOUR conflicts with HOURLY frequency.");
            if (mByMinute != null && freq == 7)
                mErrorList.add("BYMINUTE conflicts with MINUTELY frequency.");
            if (mBySecond != null && freq == 8)
                mErrorList.add("BYSECOND conflicts with SECONDLY frequency.");
        }

        // mCount > 0 is true only when COUNT was given, because processCount never stores zero or
        // a negative number.
        if (mUntil != null && mCount > 0)
            mErrorList.add("UNTIL conflicts with COUNT.");
    }

    /**
     * If no entry matches, mRuleTypeIndex stays -1 and an error is recorded.
     */
    private void storeRuleType(String ruleName)
    {
        for (int i = 0; i < RULEType.length; i++)
        {
            if (RULEType[i].equals(ruleName))
            {
                mRuleTypeIndex = i;
                return;
            }
        }
        mErrorList.add("'" + ruleName + "' not a rule.");
    }

    /**
     * Exact, case-sensitive match, which relies on setParameters having uppercased the value.
     * Returns -1 when nothing matches.
     */
    private static int getFreqIndex(String freq)
    {
        for (int i = 0; i < FREQString.length; i++)
        {
            if (FREQString[i].equals(freq))
                return i;
        }
        return -1;
    }

    /**
     * The returned index serves both DAYString and CALDay. Returns -1 for an unknown code.
     */
    private static int getDayIndex(String day)
    {
        for (int i = 0; i < DAYString.length; i++)
        {
            if (DAYString[i].equals(day))
                return i;
        }
        return -1;
    }

    /**
     * An invalid code leaves the current week start, MO by default.
     */
    private void processWkSt(String weekday)
    {
        int dayIndex = getDayIndex(weekday);
        if (dayIndex == -1)
            mErrorList.add("No such WKST value: '" + weekday + "'.");
        else
            mWeekStartIndex = dayIndex;
    }

    /**
     * Each item is an optional signed ordinal followed by a two-letter day. "-1SU" gives day SU
     * with ordinal -1. Ordinals are collected per weekday index and then compacted into the three
     * parallel BYDAY arrays.
     */
    private void processByDay(String list)
    {
        // Ordinals must lie in 1 to 53 or -53 to -1. Zero is always rejected.
        final int min = 1;
        final int max = 53;

        String dayString[] = list.split("[ ]*,[ ]*");
        List dayOrdinals[] = new List[7];
        int listCount = 0;
        for (int i = 0; i < dayString.length; i++)
        {
            // An item shorter than two characters cannot hold a day code.
            if (dayString[i].length() < 2)
            {
                mErrorList.add("No such BYDAY value: '" + dayString[i] + "'.");
                continue;
            }
            String day = dayString[i].substring(dayString[i].length() - 2);
            // Whatever comes before the day code is the ordinal. A non-numeric prefix such as
            // "XSU" ends in the NumberFormatException handler.
            String ordinal = dayString[i].substring(0, dayString[i].length() - 2);
            int dayIndex = getDayIndex(day);
            try
            {
                if (dayIndex >= 0)
                {
                    if (ordinal.length() > 0)
                    {
                        Integer ordinalValue = new Integer(ordinal);
                        int x = ordinalValue.intValue();
                        // -1 passes because -x is 1. Both 0 and 54 fail.
                        if (min <= x && x <= max || min <= -x && -x <= max)
                        {
                            // The first time a weekday is seen, its bucket is created and counted,
                            // so listCount ends as the number of distinct weekdays.
                            if (dayOrdinals[dayIndex] == null)
                            {
                                listCount++;
                                dayOrdinals[dayIndex] = new ArrayList();
                            }
                            dayOrdinals[dayIndex].add(ordinalValue);
                        } else
                        {
                            mErrorList.add("BYDAY ordinal '" + x + "' not in range [+/-]" + min + " to [+/-]" + max
                                           + ".");
                        }
                    } else
                    {
                        // A bare day gets an empty bucket, which later becomes a null ordinal row.
                        if (dayOrdinals[dayIndex] == null)
                        {
                            listCount++;
                            dayOrdinals[dayIndex] = new ArrayList();
                        }
                    }
                } else
                {
                    mErrorList.add("No such BYDAY value: '" + day + "'.");
                }
            } catch (NumberFormatException e)
            {
                mErrorList.add("Invalid BYDAY ordinal: '" + dayString[i] + "'.");
            }
        }
        // Walks the weekdays 0 to 6 so the output is sorted. "MO,-1SU,2SU" gives mByDay [0,1],
        // mByDayForCalendar [SUNDAY,MONDAY] and mByDayOrdinals [[-1,2], null].
        if (listCount > 0)
        {
            mByDay = new int[listCount];
            mByDayForCalendar = new int[listCount];
            mByDayOrdinals = new int[listCount][];
            for (int i = 0, j = 0; i < 7; i++)
            {
                if (dayOrdinals[i] != null)
                {
                    mByDay[j] = i;
                    mByDayForCalendar[j] = CALDay[i];
                    int size = dayOrdinals[i].size();
                    // An empty bucket leaves its row null. enlistByDay and isATypicalTimeZoneRule
                    // read null as no ordinal.
                    if (size > 0)
                    {
                        mByDayOrdinals[j] = new int[size];
                        int k = 0;
                        for (Iterator it = dayOrdinals[i].iterator(); it.hasNext();)
                            mByDayOrdinals[j][k++] = ((Integer) it.next()).intValue();
                    }
                    j++;
                }
            }
        } else
            mErrorList.add("BYDAY list missing: '" + list + "'.");
    }

    /**
     * BYMONTH=1,12 gives mByMonth [1,12] and mByMonthForCalendar [0,11].
     */
    private void processByMonth(String list)
    {
        mByMonth = parseCommaSeparatedIntegerList(list, "BYMONTH", 1, 12, false);
        if (mByMonth != null)
        {
            // Cloning first keeps the decrement from changing mByMonth, which toString prints.
            mByMonthForCalendar = mByMonth.clone();
            for (int i = 0; i < mByMonthForCalendar.length; i++)
                mByMonthForCalendar[i]--;
        }
    }

    /**
     * The value must match yyyyMMdd'T'HHmmss'Z', for example 19971224T000000Z. The result is
     * cloned so that later parses on the shared format leave it unchanged.
     */
    private void processUntil(String until)
    {
        try
        {
            smUTCDateTimeFormat.parse(until);
            mUntil = (Calendar) smUTCDateTimeFormat.getCalendar().clone();
            // UNTIL then holds a whole-second instant.
            mUntil.set(Calendar.MILLISECOND, 0);
        } catch (ParseException e)
        {
            mErrorList.add("Invalid UNTIL format: '" + until + "'.");
        }
    }

    private void processFreq(String freq)
    {
        int freqIndex = getFreqIndex(freq);
        if (freqIndex == -1)
            mErrorList.add("No such FREQ: '" + freq + "'.");
        else
            mFrequencyIndex = freqIndex;
    }

    /**
     * Zero, negative numbers, non-numbers and values too large for an int are all recorded as
     * errors, and the interval stays at 1.
     */
    private void processInterval(String interval)
    {
        try
        {
            int count = Integer.parseInt(interval);
            if (count > 0)
                mInterval = count;
            else
                mErrorList.add("INTERVAL '" + interval + "' not in range: >0.");
        } catch (NumberFormatException e)
        {
            mErrorList.add("Invalid INTERVAL: '" + interval + "'.");
        }
    }

    /**
     * Rejected input leaves mCount at -1, so the rule then has no count.
     */
    private void processCount(String count)
    {
        try
        {
            int number = Integer.parseInt(count);
            if (number > 0)
                mCount = number;
            else
                mErrorList.add("COUNT '" + count + "' not in range: >0.");
        } catch (NumberFormatException e)
        {
            mErrorList.add("Invalid COUNT: '" + count + "'.");
        }
    }

    /**
     * Splits on commas, ignoring spaces around them. Valid values are kept in input order,
     * duplicates included, and each bad item adds one message. For BYMONTHDAY "1,-1,40", it
     * returns [1,-1] and reports 40.
     */
    private int[] parseCommaSeparatedIntegerList(String list,
            String name,
            int min,
            int max,
            boolean negative)
    {
        String integerString[] = list.split("[ ]*,[ ]*");
        List integerList = new ArrayList();
        for (int i = 0; i < integerString.length; i++)
        {
            try
            {
                Integer integer = new Integer(integerString[i]);
                int x = integer.intValue();
                // With negative true, values from -max to -min also pass. When min is 1, zero
                // never passes. BYHOUR has min 0, so 0 passes on the positive branch.
                if ((negative && min <= -x && -x <= max) || min <= x && x <= max)
                    integerList.add(integer);
                else
                    mErrorList.add(name + " ordinal '" + integer + "' not in range [+" + (negative ? "/-]" : "]")
                                   + min + " to [+" + (negative ? "/-]" : "]") + max + " in list '" + list + "'.");
            } catch (NumberFormatException e)
            {
                mErrorList.add("Invalid " + name + " ordinal: '" + integerString[i] + "'.");
            }
        }
        int[] intList = new int[integerList.size()];
        int i = 0;
        for (Iterator it = integerList.iterator(); it.hasNext();)
            intList[i++] = ((Integer) it.next()).intValue();
        // Returns null only when no item was valid, so callers see the same null as for a missing
        // key. A partly bad list still returns its good values.
        if (i > 0)
            return intList;
        mErrorList.add(name + " list missing: '" + list + "'.");
        return null;
    }

    /**
     * Builds "BYDAY=" followed by the items and a closing ';', or an empty string when there are
     * no days. Days with ordinals print one item per ordinal, and positive ordinals print without
     * a sign. [0,1] with rows [[-1,2], null] gives "BYDAY=-1SU,2SU,MO;". The last day is handled
     * outside the loop so no trailing comma is written.
     */
    private String enlistByDay()
    {
        String s = "";
        if (mByDay != null && mByDay.length > 0)
        {
            s = s + "BYDAY=";
            int i;
            for (i = 0; i < mByDay.length - 1; i++)
            {
                if (mByDayOrdinals[i] != null)
                {
                    for (int j = 0; j < mByDayOrdinals[i].length; j++)
                        s = s + mByDayOrdinals[i][j] + DAYString[mByDay[i]] + ",";
                } else
                {
                    s = s + DAYString[mByDay[i]] + ",";
                }
            }
            if (mByDayOrdinals[i] != null)
            {
                int j;
                for (j = 0; j < mByDayOrdinals[i].length - 1; j++)
                    s = s + mByDayOrdinals[i][j] + DAYString[mByDay[i]] + ",";
                s = s + mByDayOrdinals[i][j] + DAYString[mByDay[i]];
            } else
            {
                s = s + DAYString[mByDay[i]];
            }
            s = s + ";";
        }
        return s;
    }

    /**
     * Returns "" for a null or empty array, otherwise "NAME=a,b;" with the separator after the
     * last value only.
     */
    private static String enlistIntegers(String name, int[] integerList)
    {
        String s = "";
        if (integerList != null && integerList.length > 0)
        {
            s = s + name + "=";
            int i = 0;
            for (i = 0; i < integerList.length - 1; i++)
                s = s + integerList[i] + ",";
            s = s + integerList[i] + ";";
        }
        return s;
    }

    /**
     * Parts appear in a fixed order, whatever the input order was. INTERVAL and WKST are always
     * written, even at their defaults, and there is no trailing ';'. The rule in main prints as
     * "RRULE:FREQ=MONTHLY;BYDAY=-1SU;COUNT=10;INTERVAL=1;WKST=MO".
     */
    public String toString()
    {
        String s = "";
        s = s + RULEType[mRuleTypeIndex] + ":";
        s = s + "FREQ=" + FREQString[mFrequencyIndex] + ";";
        s = s + enlistIntegers("BYMONTH", mByMonth);
        s = s + enlistIntegers("BYWEEKNO", mByWeekNo);
        s = s + enlistIntegers("BYYEARDAY", mByYearDay);
        s = s + enlistIntegers("BYMONTHDAY", mByMonthDay);
        s = s + enlistByDay();
        s = s + enlistIntegers("BYHOUR", mByHour);
        s = s + enlistIntegers("BYMINUTE", mByMinute);
        s = s + enlistIntegers("BYSECOND", mBySecond);
        s = s + enlistIntegers("BYSETPOS", mBySetPos);
        s = s + (mCount < 0 ? "" : "COUNT=" + mCount + ";");
        s = s + (mUntil == null ? "" : "UNTIL=" + smUTCDateTimeFormat.format(mUntil.getTime()) + ";");
        for (Iterator i = mXParamNameValue.iterator(); i.hasNext();)
            s = s + i.next() + ";";
        s = s + "INTERVAL=" + mInterval;
        s = s + ";WKST=" + DAYString[mWeekStartIndex];
        return s;
    }

    /**
     * Builds a RuleEngine from dtstart. It always sets frequency, interval and week start, then
     * sets each optional part only when present. Months and weekdays are passed in their Calendar
     * form, and the other lists as parsed. COUNT and UNTIL cannot both be present, because
     * generalCheck rejects that combination.
     */
    public RuleEngine getRuleEngine(Calendar dtstart)
    {
        RuleEngine e = new RuleEngine();
        e.setStartDateTime(dtstart);
        e.setFrequency(FREQValue[mFrequencyIndex], mInterval);
        e.setWeekStart(CALDay[mWeekStartIndex]);
        if (mByMonthForCalendar != null)
            e.setByMonth(mByMonthForCalendar);
        if (mByWeekNo != null)
            e.setByWeekNo(mByWeekNo);
        if (mByYearDay != null)
            e.setByYearDay(mByYearDay);
        if (mByMonthDay != null)
            e.setByMonthDay(mByMonthDay);
        if (mByDay != null)
            e.setByDay(mByDayForCalendar, mByDayOrdinals);
        if (mByHour != null)
            e.setByHour(mByHour);
        if (mByMinute != null)
            e.setByMinute(mByMinute);
        if (mBySecond != null)
            e.setBySecond(mBySecond);
        if (mBySetPos != null)
            e.setBySetPosition(mBySetPos);
        if (mCount > 0)
            e.setCount(mCount);
        if (mUntil != null)
            e.setUntilDateTime(mUntil);
        // Only EXRULE (index 1) calls excludeImplicitDTSTART.
        if (mRuleTypeIndex == 1)
            e.excludeImplicitDTSTART();
        return e;
    }

    /**
     * True only for an RRULE with FREQ=YEARLY, an interval of 1, no UNTIL or COUNT, exactly one
     * BYMONTH value, and one BYDAY day with exactly one ordinal, with no other BY parts.
     * "FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU" qualifies. BYDAY=SU fails because its ordinal row is
     * null. The mFrequencyIndex >= 0 test avoids indexing FREQValue with -1.
     */
    public boolean isATypicalTimeZoneRule()
    {
        if (mRuleTypeIndex == 0 && mFrequencyIndex >= 0 && FREQValue[mFrequencyIndex] == 0
            && mInterval == 1 && mUntil == null && mCount == -1 && mByMonthForCalendar != null
            && mByMonthForCalendar.length == 1 && mByWeekNo == null && mByYearDay == null && mByMonthDay == null
            && mByDayForCalendar != null && mByDayForCalendar.length == 1 && mByDayOrdinals != null
            && mByDayOrdinals.length == 1 && mByDayOrdinals[0] != null && mByDayOrdinals[0].length == 1
            && mByHour == null && mByMinute == null && mBySecond == null && mBySetPos == null)
            return true;
        return false;
    }

    public int[] getByMonthForCalendar()
    {
        // Returns a copy, so callers cannot change the stored months.
        return mByMonthForCalendar != null ? mByMonthForCalendar.clone() : null;
    }

    public int[] getByDayForCalendar()
    {
        return mByDayForCalendar != null ? mByDayForCalendar.clone() : null;
    }

    /**
     * Copies the outer array and each row. Null rows stay null in the copy.
     */
    public int[][] getByDayOrdinals()
    {
        if (mByDayOrdinals != null)
        {
            int[][] ordinals = mByDayOrdinals.clone();
            for (int i = 0; i < ordinals.length; i++)
                ordinals[i] = mByDayOrdinals[i] != null ? mByDayOrdinals[i].clone() : null;
            return ordinals;
        } else
        {
            return null;
        }
    }

    /**
     * Runs a mixed-case monthly rule through PDIParser, whose callback passes the property to
     * setParameters. It prints the rule text, then prints each recurrence from a US/Eastern start
     * until getNextRecurrence returns null.
     */
    public static void main(String args[]) throws IOException, ParseException
    {
        final String rule = "RrULE:FrEQ=MONTHLY;BYDAY=-1SU;COUNT=10";
        final RepeatRule r = new RepeatRule();
        PDIParser ruleParser = new PDIParser(new PDIParserCallback()
        {
            public void handleProperty(String inProperty, List inParameters, List inValues) throws PDIMalformedException
            {
                r.setParameters(inProperty, inParameters, inValues);
            }
        });

        ruleParser.parse(new ByteArrayInputStream(rule.getBytes()));
        System.out.println(r);
        DateFormat dsf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        dsf.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
        // The parsed Date is ignored. The engine receives the format's own calendar, which now
        // holds the parsed fields.
        dsf.parse("19970104T090000");
        RuleEngine e = r.getRuleEngine(dsf.getCalendar());

        Calendar c;
        DateFormat ridf = new SimpleDateFormat("yyyyMMdd'T'HHmmss' 'DDD' 'E' 'z");
        while ((c = e.getNextRecurrence()) != null)
        {
            // Giving ridf the recurrence's calendar makes the printed fields and zone name follow
            // that calendar's time zone.
            ridf.setCalendar(c);
            System.out.println(" ==> " + ridf.format(c.getTime()));
        }
    }
}
