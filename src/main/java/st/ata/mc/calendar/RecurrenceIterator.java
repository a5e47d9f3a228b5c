package st.ata.mc.calendar;

import java.util.Calendar;

/**
 * <code>RecurrenceIterator</code> steps through the date times of a recurrence set, earliest
 * first. RuleEngine, DateEngine and RecurrenceEngine implement it.
 */
public interface RecurrenceIterator
{
    /**
     * @return the next date time, or null when there is none left
     */
    Calendar getNextRecurrence();

    /** Starts again from the first date time. */
    void rewind();

    /**
     * @return true when no date time is left to return
     */
    boolean endReached();
}
