package st.ata.mc.calendar;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * <code>RuleEngine</code> expands one RFC 2445 recurrence rule (RRULE or EXRULE) from its start
 * time. Date times are computed on the start's wall clock and returned as Calendars in the
 * start's time zone, earliest first. DTSTART is an occurrence only where the rule yields it
 * (the occurrences of RepeatRule.main are the ten last Sundays).
 * <BR>
 * Each period of the frequency (a year, month, week, day, hour, minute or second, every
 * INTERVAL periods) yields the days and times that the BY parts allow, BYSETPOS picks among
 * them, and COUNT and UNTIL end the set.
 */
public class RuleEngine implements RecurrenceIterator
{
    // frequency codes, as RepeatRule hands them over
    private static final int YEARLY   = 0;
    private static final int MONTHLY  = 1;
    private static final int WEEKLY   = 2;
    private static final int DAILY    = 4;
    private static final int HOURLY   = 6;
    private static final int MINUTELY = 7;
    private static final int SECONDLY = 8;

    /** Periods after this year are not searched, so a rule that never matches still ends. */
    private static final int LAST_YEAR = 9999;

    private Calendar mStart;
    private Calendar mUntil;
    private int mCount = -1;
    private int mFreq = -1;
    private int mInterval = 1;
    private int mWeekStart = Calendar.MONDAY;
    private int[] mByMonth;      // Calendar months, 0 based
    private int[] mByWeekNo;
    private int[] mByYearDay;
    private int[] mByMonthDay;
    private int[] mByDay;        // Calendar weekdays
    private int[][] mByDayOrdinals;
    private int[] mByHour;
    private int[] mByMinute;
    private int[] mBySecond;
    private int[] mBySetPos;
    private boolean mIncludeStart = false;

    // iteration state, set up by rewind() and the first read
    private boolean mStarted;
    private boolean mEnd;
    private Calendar mNext;
    private int mReturned;
    private long mPeriod;
    private List mPending = new ArrayList();
    private int mPendingPos;
    private LocalDateTime mStartTime;
    private int[] mMonths;
    private int[] mMonthDays;
    private int[] mDays;
    private int[][] mDayOrdinals;

    public RuleEngine()
    {
    }

    /** Sets DTSTART; the engine keeps a copy. */
    public void setStartDateTime(Calendar start)
    {
        mStart = (Calendar) start.clone();
        rewind();
    }

    /** Sets UNTIL, the last instant an occurrence may have. */
    public void setUntilDateTime(Calendar until)
    {
        mUntil = (Calendar) until.clone();
        rewind();
    }

    /** Sets COUNT, the number of occurrences (DTSTART included). */
    public void setCount(int count)
    {
        mCount = count;
        rewind();
    }

    /**
     * Sets FREQ and INTERVAL. Codes: YEARLY 0, MONTHLY 1, WEEKLY 2, DAILY 4, HOURLY 6,
     * MINUTELY 7, SECONDLY 8.
     */
    public void setFrequency(int freq, int interval)
    {
        mFreq = freq;
        mInterval = interval;
        rewind();
    }

    /** Sets WKST as a Calendar weekday (Calendar.SUNDAY to Calendar.SATURDAY). */
    public void setWeekStart(int calendarDay)
    {
        mWeekStart = calendarDay;
        rewind();
    }

    /** Sets BYMONTH, as Calendar months (0 based). */
    public void setByMonth(int[] calendarMonths)
    {
        mByMonth = calendarMonths;
        rewind();
    }

    /** Sets BYWEEKNO; negative numbers count from the last week of the year. */
    public void setByWeekNo(int[] weekNo)
    {
        mByWeekNo = weekNo;
        rewind();
    }

    /** Sets BYYEARDAY; negative numbers count from the last day of the year. */
    public void setByYearDay(int[] yearDay)
    {
        mByYearDay = yearDay;
        rewind();
    }

    /** Sets BYMONTHDAY; negative numbers count from the last day of the month. */
    public void setByMonthDay(int[] monthDay)
    {
        mByMonthDay = monthDay;
        rewind();
    }

    /**
     * Sets BYDAY: Calendar weekdays and, parallel to them, their ordinals (-1 is the last such
     * weekday of the month or year); a null row means every such weekday.
     */
    public void setByDay(int[] calendarDays, int[][] ordinals)
    {
        mByDay = calendarDays;
        mByDayOrdinals = ordinals;
        rewind();
    }

    /** Sets BYHOUR. */
    public void setByHour(int[] hours)
    {
        mByHour = sorted(hours);
        rewind();
    }

    /** Sets BYMINUTE. */
    public void setByMinute(int[] minutes)
    {
        mByMinute = sorted(minutes);
        rewind();
    }

    /** Sets BYSECOND. */
    public void setBySecond(int[] seconds)
    {
        mBySecond = sorted(seconds);
        rewind();
    }

    /** Sets BYSETPOS: positions within the occurrences of each period, negative from its end. */
    public void setBySetPosition(int[] setPos)
    {
        mBySetPos = setPos;
        rewind();
    }

    /**
     * DTSTART is no longer returned as an occurrence of its own (for an EXRULE); it is still
     * returned when the rule itself yields it.
     */
    public void excludeImplicitDTSTART()
    {
        mIncludeStart = false;
        rewind();
    }

    public void rewind()
    {
        mStarted = false;
        mEnd = false;
        mNext = null;
        mReturned = 0;
        mPeriod = 0;
        mPending.clear();
        mPendingPos = 0;
    }

    public boolean endReached()
    {
        if (mNext == null && !mEnd)
            mNext = computeNext();
        return mNext == null;
    }

    public Calendar getNextRecurrence()
    {
        if (endReached())
            return null;
        Calendar c = mNext;
        mNext = null;
        mReturned++;
        return c;
    }

    /** Finds the next occurrence, or sets mEnd and returns null. */
    private Calendar computeNext()
    {
        if (mCount > 0 && mReturned >= mCount)
            return end();
        if (!mStarted)
        {
            mStarted = true;
            init();
            if (mIncludeStart)
                return toCalendar(mStartTime);
        }
        while (true)
        {
            while (mPendingPos < mPending.size())
            {
                LocalDateTime t = (LocalDateTime) mPending.get(mPendingPos++);
                if (t.isBefore(mStartTime) || mIncludeStart && t.equals(mStartTime))
                    continue;
                Calendar c = toCalendar(t);
                if (mUntil != null && c.after(mUntil))
                    return end();
                return c;
            }
            LocalDateTime periodStart = periodStart(mPeriod);
            if (periodStart.getYear() > LAST_YEAR
                || mUntil != null && toCalendar(periodStart).after(mUntil))
                return end();
            mPending = candidates(periodStart);
            mPendingPos = 0;
            mPeriod++;
        }
    }

    private Calendar end()
    {
        mEnd = true;
        return null;
    }

    /** Reads the start's wall clock and fills in the BY parts RFC 2445 takes from DTSTART. */
    private void init()
    {
        mStartTime = LocalDateTime.of(mStart.get(Calendar.YEAR), mStart.get(Calendar.MONTH) + 1,
                                      mStart.get(Calendar.DAY_OF_MONTH), mStart.get(Calendar.HOUR_OF_DAY),
                                      mStart.get(Calendar.MINUTE), mStart.get(Calendar.SECOND));
        mMonths = mByMonth;
        mMonthDays = mByMonthDay;
        mDays = mByDay;
        mDayOrdinals = mByDayOrdinals;
        if (mByWeekNo == null && mByYearDay == null && mByMonthDay == null && mByDay == null)
        {
            if (mFreq == YEARLY || mFreq == MONTHLY)
                mMonthDays = new int[] { mStartTime.getDayOfMonth() };
            if (mFreq == YEARLY && mMonths == null)
                mMonths = new int[] { mStartTime.getMonthValue() - 1 };
            if (mFreq == WEEKLY)
            {
                mDays = new int[] { calendarDay(mStartTime.toLocalDate()) };
                mDayOrdinals = new int[1][];
            }
        }
    }

    /** The first date time of the n-th period counted from the start's period. */
    private LocalDateTime periodStart(long n)
    {
        long step = n * mInterval;
        LocalDate d = mStartTime.toLocalDate();
        switch (mFreq)
        {
            case YEARLY:
                return LocalDate.of(d.getYear(), 1, 1).plusYears(step).atStartOfDay();
            case MONTHLY:
                return d.withDayOfMonth(1).plusMonths(step).atStartOfDay();
            case WEEKLY:
                int back = (calendarDay(d) - mWeekStart + 7) % 7;
                return d.minusDays(back).plusWeeks(step).atStartOfDay();
            case DAILY:
                return d.plusDays(step).atStartOfDay();
            case HOURLY:
                return mStartTime.withMinute(0).withSecond(0).plusHours(step);
            case MINUTELY:
                return mStartTime.withSecond(0).plusMinutes(step);
            case SECONDLY:
                return mStartTime.plusSeconds(step);
            default:
                throw new IllegalStateException("No such frequency: " + mFreq);
        }
    }

    /** All date times of the period that begins at p, in order, after BYSETPOS. */
    private List candidates(LocalDateTime p)
    {
        LocalDate first = p.toLocalDate();
        LocalDate stop;
        if (mFreq == YEARLY)
            stop = first.plusYears(1);
        else if (mFreq == MONTHLY)
            stop = first.plusMonths(1);
        else if (mFreq == WEEKLY)
            stop = first.plusWeeks(1);
        else
            stop = first.plusDays(1);

        int[] hours = timeValues(mByHour, HOURLY, mStartTime.getHour(), p.getHour());
        int[] minutes = timeValues(mByMinute, MINUTELY, mStartTime.getMinute(), p.getMinute());
        int[] seconds = timeValues(mBySecond, SECONDLY, mStartTime.getSecond(), p.getSecond());

        List set = new ArrayList();
        for (LocalDate d = first; d.isBefore(stop); d = d.plusDays(1))
        {
            if (!dayMatches(d))
                continue;
            for (int h = 0; h < hours.length; h++)
                for (int m = 0; m < minutes.length; m++)
                    for (int s = 0; s < seconds.length; s++)
                        set.add(d.atTime(hours[h], minutes[m], seconds[s]));
        }
        if (mBySetPos == null)
            return set;
        List picked = new ArrayList();
        for (int i = 0; i < set.size(); i++)
        {
            if (containsSigned(mBySetPos, i + 1, set.size()))
                picked.add(set.get(i));
        }
        return picked;
    }

    /**
     * Values of one time field within a period. A field finer than the frequency takes the BY
     * list or the start's value; otherwise the period fixes it, and the BY list only limits.
     */
    private int[] timeValues(int[] by, int level, int startValue, int periodValue)
    {
        if (mFreq < level)
            return by != null ? by : new int[] { startValue };
        if (by != null && !contains(by, periodValue))
            return new int[0];
        return new int[] { periodValue };
    }

    /** Whether day d passes BYMONTH, BYWEEKNO, BYYEARDAY, BYMONTHDAY and BYDAY. */
    private boolean dayMatches(LocalDate d)
    {
        if (mMonths != null && !contains(mMonths, d.getMonthValue() - 1))
            return false;
        if (mByWeekNo != null && !weekNoMatches(d))
            return false;
        if (mByYearDay != null && !containsSigned(mByYearDay, d.getDayOfYear(), d.lengthOfYear()))
            return false;
        if (mMonthDays != null && !containsSigned(mMonthDays, d.getDayOfMonth(), d.lengthOfMonth()))
            return false;
        if (mDays == null)
            return true;
        int wd = calendarDay(d);
        for (int i = 0; i < mDays.length; i++)
        {
            if (mDays[i] != wd)
                continue;
            int[] ords = mDayOrdinals == null ? null : mDayOrdinals[i];
            // ordinals count within the month, or the year for a YEARLY rule without BYMONTH;
            // other frequencies, and BYWEEKNO, ignore them
            if (ords == null || mFreq != MONTHLY && mFreq != YEARLY || mByWeekNo != null)
                return true;
            boolean inMonth = mFreq == MONTHLY || mMonths != null;
            int index = inMonth ? d.getDayOfMonth() : d.getDayOfYear();
            int length = inMonth ? d.lengthOfMonth() : d.lengthOfYear();
            for (int k = 0; k < ords.length; k++)
            {
                if (ords[k] > 0 ? (index - 1) / 7 + 1 == ords[k] : (length - index) / 7 + 1 == -ords[k])
                    return true;
            }
        }
        return false;
    }

    /**
     * Week numbers as RFC 2445 counts them: weeks begin on WKST, and week 1 is the first with
     * at least four days in the year.
     */
    private boolean weekNoMatches(LocalDate d)
    {
        int year = d.getYear();
        int index = d.getDayOfYear() - 1;
        int week1 = firstWeekStart(year);
        int weeks = weeksInYear(year);
        if (index < week1)
        {
            year--;
            weeks = weeksInYear(year);
            index += LocalDate.of(year, 1, 1).lengthOfYear();
            week1 = firstWeekStart(year);
        }
        int week = (index - week1) / 7 + 1;
        if (week > weeks)
        {
            week = 1;
            weeks = weeksInYear(year + 1);
        }
        return containsSigned(mByWeekNo, week, weeks);
    }

    /** Day of the year (0 based, may be negative) where week 1 of year begins. */
    private int firstWeekStart(int year)
    {
        int delta = (calendarDay(LocalDate.of(year, 1, 1)) - mWeekStart + 7) % 7;
        return 7 - delta >= 4 ? -delta : 7 - delta;
    }

    private int weeksInYear(int year)
    {
        int length = LocalDate.of(year, 1, 1).lengthOfYear();
        return (length + firstWeekStart(year + 1) - firstWeekStart(year)) / 7;
    }

    /** The wall-clock time t as a Calendar in the start's time zone. */
    private Calendar toCalendar(LocalDateTime t)
    {
        Calendar c = (Calendar) mStart.clone();
        c.clear();
        c.set(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth(), t.getHour(), t.getMinute(),
              t.getSecond());
        c.getTimeInMillis();
        return c;
    }

    private static int calendarDay(LocalDate d)
    {
        return d.getDayOfWeek().getValue() % 7 + 1;
    }

    private static boolean contains(int[] a, int v)
    {
        for (int i = 0; i < a.length; i++)
        {
            if (a[i] == v)
                return true;
        }
        return false;
    }

    /** Whether a holds index (1 based) of length items, counted from the front or, if negative, the back. */
    private static boolean containsSigned(int[] a, int index, int length)
    {
        for (int i = 0; i < a.length; i++)
        {
            if (a[i] > 0 ? a[i] == index : length + a[i] + 1 == index)
                return true;
        }
        return false;
    }

    private static int[] sorted(int[] a)
    {
        int[] s = a.clone();
        Arrays.sort(s);
        return s;
    }
}
