package st.ata.mc.calendar;

import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The abstraction for a period of time which is one of the value types being
 * mapped from the open document set.
 * A period of time is represented either in start/end or start/duration format
 * as specified in the icalendar standard. It can also be a null value , for instance for the summary component.
 *
 */

public class CalPeriod {

	/* For start/end format : date when the period begins*/
	CalTime 	mStart;
	/* For start/end format : date when the period ends*/
	CalTime 	mEnd;
	/* For start/duration format : the duration of the period represented in
	 * CalDuration*/
	CalDuration mDuration;


	/* An instance of the logger used for logging error messages and warnings */
    private static final Logger LOGGER = Logger.getLogger((CalPeriod.calBuilderClass == null ? (calBuilderClass = classForName("st.ata.mc.calendar.CalBuilder")) : CalPeriod.calBuilderClass).getName());




	/**
	 * Private Constructor for CalPeriod. Constructor is defined as private to ensure construction of
	 * CalPeriod object using the factory method.
	 *
	 */

	private CalPeriod() {

	}
	/**
	 * Method that accepts the reference string representing the Calendar Period and creates a CalPeriod object.
	 * Such a method can be used for scenarios like specifying the start and end time of a event or the
	 * busy period of a user.
	 * If the string cannot be parsed based on the format specified by the standard an error is logged.
	 *
	 * @param s
	 *        String that has the string representation of the period.
	 *
	 * @return CalPeriod object that is built from the reference string
	 */
	public static CalPeriod calPeriodFromString(String s) {
		CalPeriod p = new CalPeriod();
		int end=0;
		/* Start with null start and end times and a zero duration. */
			p.mStart = p.mEnd= CalTime.calTimeNullTime();;
			p.mDuration= CalDuration.calDurationZero();
			/* String cannot be null. */
		if (s == null) {
			// A null string logs an error and yields the null period, with both times null and a
			// zero duration.
			error(s,Constants.ICAL_ERRORTYPE_VALUEPARSEERROR);
			return p;
		}
		int start=0;
		/* Locating the position of '/', that represents the separation of start time and end time. */
		end=s.indexOf('/');
		if(end==-1) {
			error(s,Constants.ICAL_ERRORTYPE_VALUEPARSEERROR);
			return p;
		}
		/* Parse the start time. */
		try{
			p.mStart=CalTime.calTimeFromString(s.substring(start, end), null);
		} catch (ParseException e) {
			error(s,Constants.ICAL_ERRORTYPE_VALUEPARSEERROR);
		}
		/* Parse the end time. */
		try{
			p.mEnd=CalTime.calTimeFromString(s.substring(end + 1), null);
		} catch (ParseException e) {
			error(s,Constants.ICAL_ERRORTYPE_VALUEPARSEERROR);
		}
		/* No End time data, so try duration */
		if(p.mEnd.isNullTime()){
			p.mDuration=CalDuration.durationFromString(s.substring(end + 1));
			if(p.mDuration.durationTypetoInt()==0)
				error(s,Constants.ICAL_ERRORTYPE_VALUEPARSEERROR);

		}
		// Returned even after logged errors, so isNullPeriod is the only way to see that nothing
		// was parsed.
		return p;
	}


	/**
	 * Method that logs an error for the given period string.
	 *
	 * @param p
	 *      String that has the string representation of the period.
	 * @param error
	 *      Integer Value representing the particular error.
	 */
	public static void error(String p,int error){
		// Only the string is logged. The error code is not part of the message. The logger carries
		// the CalBuilder class name, so messages appear under that logger.
		LOGGER.log(Level.SEVERE,"Error parsing the period string "+p);
	}

/**
 * Check whether the period is NullPeriod, that is whether start and end time
 * are null times and the duration is zero.
 *
 * @return true If period is NullPeriod,
 *         false otherwise
 */
	boolean isNullPeriod(){
		// All three conditions must hold. A period with only a duration set is not null.
		if(mStart.isNullTime()&&mEnd.isNullTime()&&mDuration.durationTypetoInt()==0){
			return true;
		}
		return false;
	}

	
	/**
	* Method that converts the CalPeriod to a String representation
	*
	* @return String representation of the CalPeriod.
	*/
 
	public String toString(){
		String buf = "";
		String start=mStart.toString();
		String end;
		buf = buf.concat(start).concat("/");
		// The end time takes precedence. The duration is printed only when the end is a null time.
		if(!mEnd.isNullTime())
			end=mEnd.toString();
		else{
			end=mDuration.toString();
		}
		buf = buf.concat(end);
		return buf;
	}



	/**
	 * Cached lazily by the LOGGER initializer. Adding an initializer here would reset it after
	 * LOGGER has run.
	 */
	static Class calBuilderClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


}
