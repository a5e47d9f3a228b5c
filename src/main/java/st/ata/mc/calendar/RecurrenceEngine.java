package st.ata.mc.calendar;

import java.util.Calendar;
import java.util.Vector;

/**
 * <code>RecurrenceEngine</code> coallates recurrance
 * results. It is designed to add rules and sets in with each addX() method,
 * and generate date times using the RecurranceIterator interface.
 * <BR>
 * @see RecurrenceIterator
 * <BR>
 */
public class RecurrenceEngine implements RecurrenceIterator
{

	/**
	 * mReadings and mFlags hold inclusion entries first, then exclusion entries starting at index
	 * mInclusionSize.
	 */
	private Vector mInclusionSet = new Vector();
	private Vector mExclusionSet = new Vector();

	private Calendar[] mReadings;
	private boolean[] mFlags;

	private boolean mStopFlag;
	private boolean mExcludeFlag;

	private int mSize;
	private int mInclusionSize;
	private int mExclusionSize;

	/**
	 * Adds a <code>RuleEngine</code> to the inclusion set.
	 */
	public void addRRule(RuleEngine rule)
	{
		this.mInclusionSet.add(rule);
		// Growing these keeps the readings not yet returned and sizes the arrays for the new set.
		growReadings();
	}

	/**
	 * Adds a <code>DateEngine</code> to the inclusion set.
	 */
	public void addRDates(DateEngine dates)
	{
		this.mInclusionSet.add(dates);
		growReadings();
	}

	/**
	 * Adds a <code>DateEngine</code> to the exclusion set.
	 */
	public void addExDates(DateEngine dates)
	{
		this.mExclusionSet.add(dates);
		growReadings();

	}

	/**
	 * Adds a <code>RuleEngine</code> to the exclusion set.
	 * This method also implicitly sets the rule to not compute the
	 * DTSTART time. If it generates the DTSTART time itself,
	 * the engine will actually exclude the DTSTART.
	 */
	public void addExRule(RuleEngine rule)
	{
		rule.excludeImplicitDTSTART();
		this.mExclusionSet.add(rule);
		growReadings();
	}

	private void initialize()
	{
		mInclusionSize = mInclusionSet.size();
		mExclusionSize = mExclusionSet.size();
		mSize = mInclusionSize + mExclusionSize;
		mFlags = new boolean[mSize];
		for (int i = 0; i < mFlags.length; i++)
		{
			// Every flag starts true, so the first takeReadings pulls one date from each iterator.
			mFlags[i] = true;
		}
		mReadings = new Calendar[mSize];
	}

	private void growReadings()
	{
		if (mFlags == null)
		{
			return;
		}
		Calendar[] readings = mReadings;
		boolean[] flags = mFlags;
		int oldInclusion = mInclusionSize;
		initialize();
		int shift = mInclusionSize - oldInclusion;
		for (int i = 0; i < readings.length; i++)
		{
			int j = (i < oldInclusion) ? i : i + shift;
			mReadings[j] = readings[i];
			mFlags[j] = flags[i];
		}
	}

	private Calendar takeReadings()
	{
		int i = 0;
		int least = 0;

		mStopFlag = false;
		mExcludeFlag = false;

		// all flag clearing must be done in takeReadings() .

		for (i = 0; i < mInclusionSize; i++)
		{
			if (mFlags[i])
			{
				mFlags[i] = false;
				mReadings[i] = ((RecurrenceIterator) mInclusionSet
						.get(i - 0)).getNextRecurrence();
			}
			// Ties go to the later index. If every inclusion reading is null, least stays 0 and
			// iteration stops.
			if (mReadings[i] != null
					&& (mReadings[least] == null
							|| !mReadings[i].after(mReadings[least])))
			{
				least = i;
			}
		}

		// we have to check whether the iterator for least is exhausted.
		// it is a lot easier to do it here than to check all sets above.
		if (mInclusionSize == 0 || mReadings[least] == null)
		{
			mStopFlag = true;
			return null;
		}

		for (; i < mSize; i++)
		{
			if (mFlags[i])
			{
				mFlags[i] = false;
				mReadings[i] = ((RecurrenceIterator) mExclusionSet
						.get(i - mInclusionSize)).getNextRecurrence();
			}
			// Because the test is !after, an exclusion equal to the smallest inclusion date wins
			// the tie. Example: inclusion gives Mon then Wed, exclusion gives Wed. Mon is returned
			// first. Then Wed ties, the exclusion index becomes least, and Wed is discarded.
			if (mReadings[i] != null && !mReadings[i].after(mReadings[least]))
			{
				least = i;
			}

		}
		// Finding 'least' will mean reset flags.
		markLeast(least);
		if (least >= mInclusionSize)
		{
			mExcludeFlag = true;
		}
		return mReadings[least];
	}

	/**
	 * Executed from takeReadings(), this sets the flags of all readings
	 * equal to the least one, so they are read again next time.
	 * @param least int
	 */
	private void markLeast(int least)
	{
		// Every reading at the same instant as least is flagged to be read again, so duplicates
		// across sets come out once. Exhausted iterators keep a false flag and are never polled
		// again.
		for (int i = 0; i < mSize; i++)
		{
			if (mReadings[i] != null)
			{
				mFlags[i] = false;
				if (!mReadings[i].before(mReadings[least])
						&& !mReadings[i].after(mReadings[least]))
				{
					mFlags[i] = true;
				}
			}
		}

	}

	/**
	 * The end is reached when there are no more events in the inclusion set.
	 * Even if the exclusion set does contain
	 * events, they are useless if the system does not contain them
	 * in the first place.
	 */
	public boolean endReached()
	{
		// Only takeReadings sets this flag, so it is false before the first getNextRecurrence
		// call, even when the sets are empty.
		return mStopFlag;
	}

	public void rewind()
	{
		for (int i = 0; i < mInclusionSize; i++)
		{
			((RecurrenceIterator) mInclusionSet.get(i)).rewind();
		}
		for (int i = 0; i < mExclusionSize; i++)
		{
			((RecurrenceIterator) mExclusionSet.get(i)).rewind();
		}
		// Nulling the arrays forces initialize, so every iterator is read again from its start.
		mFlags = null;
		mReadings = null;
		mStopFlag = false;
	}

	/**
	 * Draws from sets in inclusion first and checks eclusion to see
	 * if there is anything to modify from it. Compares all current
	 * events at this postion in exclusion - if the generated value
	 * is present in exclusion, it is excluded from the result.
	 * @return Calendar
	 */
	public Calendar getNextRecurrence()
	{
		Calendar o = null;
		if (mFlags == null)
		{
			initialize();
		}
		// Excluded dates are skipped here. At the end, takeReadings returns null with mExcludeFlag
		// false, which ends the loop.
		do
		{
			o = takeReadings();
		}
		while (mExcludeFlag);
		return o;
		
	}

}
