package st.ata.mc.calendar;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * <code>DateEngine</code> implements the <code>RecurranceIterator</code> interface for a
 * collection of dates, be they RDATES or EXDATES.
 */
public class DateEngine implements RecurrenceIterator
{

	/**
	 * Dates are ordered by instant, and equal instants compare as 0. The TreeSet therefore keeps
	 * only one of two dates that share an instant, even if their time zones differ.
	 */
	private TreeSet mDates = new TreeSet(new Comparator() {
		public int compare(Object o1, Object o2)
		{
			if (((Calendar) o1).before(o2))
			{
				return -1;
			}
			else if (((Calendar) o1).after(o2))
			{
				return +1;
			}
			else
			{
				return 0;
			}
		}
	});
 

	private Iterator mDateIterator = null;

	public DateEngine() {
		clear();
	}

	public void addDateTime(Calendar dateTime) 
	{
		// create a copy to store so we don't mess with settings on the object.
		Calendar toStore = (Calendar) dateTime.clone();
		// remove millisecond settings so sort works properly.
		toStore.set(Calendar.MILLISECOND, 0);
		// Because of the zeroed milliseconds, two times that differ only in milliseconds collapse
		// to one entry.
		this.mDates.add(toStore);
		// The set changed, so an existing iterator would be stale. Dropping it makes the next read
		// start again from the earliest date.
		rewind();
	}

	public void rewind()
	{
		mDateIterator = null;
	}

	private void initialize()
	{
		mDateIterator = mDates.iterator();
	}

	public void clear()
	{
		this.mDates.clear();
		rewind();
	}
 
	public boolean endReached()
	{
		if (mDateIterator == null)
		{
			initialize();
		}
		return !mDateIterator.hasNext();
	}

	/**
	 * Returns null once every date has been returned.
	 */
	public Calendar getNextRecurrence()
	{
		if (!endReached())
		{
			return (Calendar) mDateIterator.next();
		}
		return null;
	}

}
