/*
 * Holds the shared integer codes and name strings for the calendar package and, when the class is
 * first used, fills two lookup tables from them. The int codes fall in three bands: error types
 * from 1000, value kinds from 2000, and enumerated property values such as TRANSP and METHOD from
 * 3000. The static block maps upper-case property names to value-kind codes, and METHOD text to
 * method codes. It stores each code as an Integer. Java runs the static block when the class is
 * initialized, so both maps are filled before any caller can read them.
 */
package st.ata.mc.calendar;

import java.util.Hashtable;
import java.util.Map;

public class Constants {

	/**
	 * Error-type codes run consecutively from 1000 to 1008, with NONE as the last value rather
	 * than zero, so a zero int is not a valid error type here.
	 */
	public static final int ICAL_ERRORTYPE_COMPONENTPARSEERROR = 1000;
	public static final int ICAL_ERRORTYPE_PROPERTYPARSEERROR = 1001;
	public static final int ICAL_ERRORTYPE_PARAMETERNAMEPARSEERROR = 1002;
	public static final int ICAL_ERRORTYPE_PARAMETERVALUEPARSEERROR = 1003;
	public static final int ICAL_ERRORTYPE_VALUEPARSEERROR = 1004;
	public static final int ICAL_ERRORTYPE_INVALIDITIP = 1005;
	public static final int ICAL_ERRORTYPE_UNKNOWNVCALPROPERROR = 1006;
	public static final int ICAL_ERRORTYPE_MIMEPARSEERROR = 1007;
	public static final int ICAL_ERRORTYPE_NONE = 1008;

	/**
	 * Value-kind codes run from 2000 to 2028 and are what mPropertyToValueKind stores. Not every
	 * kind appears as a map value; for example BOOLEAN, FLOAT, ANY and NO are never put by the
	 * static block.
	 */
	public static final int ICAL_ANY_VALUE = 2000;
	public static final int ICAL_BOOLEAN_VALUE = 2001;
	public static final int ICAL_UTCOFFSET_VALUE = 2002;
	public static final int ICAL_RECUR_VALUE = 2003;
	public static final int ICAL_METHOD_VALUE = 2004;
	public static final int ICAL_CALADDRESS_VALUE = 2005;
	public static final int ICAL_PERIOD_VALUE = 2006;
	public static final int ICAL_STATUS_VALUE = 2007;
	public static final int ICAL_BINARY_VALUE = 2008;
	public static final int ICAL_TEXT_VALUE = 2009;
	public static final int ICAL_DATETIMEDATE_VALUE = 2010;
	public static final int ICAL_DURATION_VALUE = 2011;
	public static final int ICAL_DATETIMEPERIOD_VALUE = 2012;
	public static final int ICAL_INTEGER_VALUE = 2013;
	public static final int ICAL_TIME_VALUE = 2014;
	public static final int ICAL_URI_VALUE = 2015;
	public static final int ICAL_TRIGGER_VALUE = 2016;
	public static final int ICAL_ATTACH_VALUE = 2017;
	public static final int ICAL_CLASS_VALUE = 2018;
	public static final int ICAL_FLOAT_VALUE = 2019;
	public static final int ICAL_QUERY_VALUE = 2020;
	public static final int ICAL_STRING_VALUE = 2021;
	public static final int ICAL_TRANSP_VALUE = 2022;
	public static final int ICAL_X_VALUE = 2023;
	public static final int ICAL_DATETIME_VALUE = 2024;
	public static final int ICAL_GEO_VALUE = 2025;
	public static final int ICAL_DATE_VALUE = 2026;
	public static final int ICAL_ACTION_VALUE = 2027;
	public static final int ICAL_NO_VALUE = 2028;

	/*@ spec_public @*/public static Map mPropertyToValueKind;

	/**
	 * TRANSP codes 3000 to 3003 share the 3000 band with the METHOD codes, so a code alone does
	 * not say which property it belongs to. No table here maps TRANSP text to these codes.
	 */
	public static final int ICAL_TRANSP_X = 3000;
	public static final int ICAL_TRANSP_OPAQUE = 3001;
	public static final int ICAL_TRANSP_TRANSPARENT = 3002;
	public static final int ICAL_TRANSP_NONE = 3003;

	/**
	 * METHOD codes continue the same band from 3004 to 3020. mValueToEnum returns some of them as
	 * Integer objects; for example get("REPLY") yields 3007.
	 */
	public static final int ICAL_METHOD_X = 3004;
	public static final int ICAL_METHOD_PUBLISH = 3005;
	public static final int ICAL_METHOD_REQUEST = 3006;
	public static final int ICAL_METHOD_REPLY = 3007;
	public static final int ICAL_METHOD_ADD = 3008;
	public static final int ICAL_METHOD_CANCEL = 3009;
	public static final int ICAL_METHOD_REFRESH = 3010;
	public static final int ICAL_METHOD_COUNTER = 3011;
	public static final int ICAL_METHOD_DECLINECOUNTER = 3012;
	public static final int ICAL_METHOD_CREATE = 3013;
	public static final int ICAL_METHOD_READ = 3014;
	public static final int ICAL_METHOD_RESPONSE = 3015;
	public static final int ICAL_METHOD_MOVE = 3016;
	public static final int ICAL_METHOD_MODIFY = 3017;
	public static final int ICAL_METHOD_GENERATEUID = 3018;
	public static final int ICAL_METHOD_DELETE = 3019;
	public static final int ICAL_METHOD_NONE = 3020;
	/*@ spec_public @*/public static Map mValueToEnum;

	/**
	 * These three codes sit at 3021, 3031 and 3041, after METHOD_NONE. They are the only STATUS,
	 * ACTION and CLASS codes declared here.
	 */
	public static final int ICAL_STATUS_X = 3021;
	public static final int ICAL_ACTION_X = 3031;
	public static final int ICAL_CLASS_X = 3041;

	/**
	 * Names are upper case, matching the keys put in mPropertyToValueKind, so they can be passed
	 * straight to get. Hashtable lookup is case-sensitive, so "dtstart" would return null.
	 */
	public static final String ICAL_VALUE_PARAMETER = "VALUE";
	public static final String ICAL_TZID_PARAMETER = "TZID";
	public static final String ICAL_DTSTART_PROPERTY = "DTSTART";
	public static final String ICAL_DTEND_PROPERTY = "DTEND";
	public static final String ICAL_DURATION_PROPERTY = "DURATION";
	public static final String ICAL_ORGANIZER_PROPERTY = "ORGANIZER";
	public static final String ICAL_UID_PROPERTY = "UID";
	public static final String ICAL_TRANSP_PROPERTY = "TRANSP";
	public static final String ICAL_DESCRIPTION_PROPERTY = "DESCRIPTION";
	public static final String ICAL_SUMMARY_PROPERTY = "SUMMARY";
	public static final String ICAL_RRULE_PROPERTY = "RRULE";
	public static final String ICAL_SEQUENCE_PROPERTY = "SEQUENCE";
	public static final String ICAL_RDATE_PROPERTY = "RDATE";
	public static final String ICAL_EXDATE_PROPERTY = "EXDATE";
	public static final String ICAL_RECCURENCE_PROPERTY = "RECURRENCE-ID";
	public static final String ICAL_EXRULE_PROPERTY = "EXRULE";
	public static final String ICAL_LOCATION_PROPERTY = "LOCATION";
	public static final String ICAL_DTSTAMP_PROPERTY = "DTSTAMP";
	public static final String ICAL_CATEGORIES_PROPERTY = "CATEGORIES";
	/**
	 * The constant name is plural but its value is the singular "ATTENDEE", the same key used in
	 * the value-kind table.
	 */
	public static final String ICAL_ATTENDEES_PROPERTY = "ATTENDEE";
	public static final String ICAL_PRODID_PROPERTY = "PRODID";
	public static final String ICAL_CALSCALE_PROPERTY = "CALSCALE";
	public static final String ICAL_VERSION_PROPERTY = "VERSION";
	public static final String ICAL_PRIORITY_PROPERTY = "PRIORITY";

	public static final String ICAL_VALUEPARSEERROR_PROPERTY = "XVALUEPARSE";

	public static final String ICAL_MISSING_CALEVENT = "Expected Calendar Event missing";
	
	/**
	 * These two strings are lower case, unlike the property and parameter names above.
	 */
	public static final String ICAL_DOCTYPE = "doctype";
	public static final String ICAL_SOURCE = "source";
	static {

		// Hashtable rejects null keys, so get(null) throws NullPointerException instead of
		// returning null; callers must check a name before lookup. Values are Integer, so a caller
		// unboxes with intValue(). For example, get("DTSTART") gives 2024, ICAL_DATETIME_VALUE,
		// and an unlisted name gives null.
		mPropertyToValueKind = new Hashtable();

		mPropertyToValueKind.put("ACTION", new Integer(ICAL_ACTION_VALUE));
		mPropertyToValueKind.put("ATTACH", new Integer(ICAL_ATTACH_VALUE));
		mPropertyToValueKind
				.put("ATTENDEE", new Integer(ICAL_CALADDRESS_VALUE));
		mPropertyToValueKind.put("CALSCALE", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("CATEGORIES", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("CLASS", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("COMMENT", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("COMPLETED", new Integer(ICAL_DATETIME_VALUE));
		mPropertyToValueKind.put("CONTACT", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("CREATED", new Integer(ICAL_DATETIME_VALUE));
		mPropertyToValueKind.put("DESCRIPTION", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("DTEND", new Integer(ICAL_DATETIME_VALUE));
		mPropertyToValueKind.put("DTSTAMP", new Integer(ICAL_DATETIME_VALUE));
		mPropertyToValueKind.put("DTSTART", new Integer(ICAL_DATETIME_VALUE));
		mPropertyToValueKind.put("DUE", new Integer(ICAL_DATETIME_VALUE));
		mPropertyToValueKind.put("DURATION", new Integer(ICAL_DURATION_VALUE));
		mPropertyToValueKind.put("EXDATE", new Integer(ICAL_DATETIME_VALUE));
		mPropertyToValueKind.put("EXRULE", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("FREEBUSY", new Integer(ICAL_PERIOD_VALUE));
		mPropertyToValueKind.put("GEO", new Integer(ICAL_GEO_VALUE));
		mPropertyToValueKind
				.put("LAST-MODIFIED", new Integer(ICAL_DATETIME_VALUE));
		mPropertyToValueKind.put("LOCATION", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("MAXRESULTS", new Integer(ICAL_INTEGER_VALUE));
		mPropertyToValueKind.put("MAXRESULTSSIZE", new Integer(
				ICAL_INTEGER_VALUE));
		mPropertyToValueKind.put("METHOD", new Integer(ICAL_METHOD_VALUE));
		// ORGANIZER maps to the text kind 2009, while ATTENDEE above maps to the cal-address kind
		// 2005, so code that dispatches on the kind handles the two differently.
		mPropertyToValueKind
				.put("ORGANIZER", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("PERCENT-COMPLETE", new Integer(
				ICAL_INTEGER_VALUE));
		mPropertyToValueKind.put("PRIORITY", new Integer(ICAL_INTEGER_VALUE));
		mPropertyToValueKind.put("PRODID", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("QUERY", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("QUERYNAME", new Integer(ICAL_TEXT_VALUE));
		// RDATE is the only property mapped to the date-time-or-period kind 2012, while EXDATE
		// maps to plain date-time 2024.
		mPropertyToValueKind.put("RDATE", new Integer(ICAL_DATETIMEPERIOD_VALUE));
		mPropertyToValueKind.put("RECURRENCE-ID", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("RELATED-TO", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("REPEAT", new Integer(ICAL_INTEGER_VALUE));
		mPropertyToValueKind.put("REQUEST-STATUS", new Integer(
				ICAL_STRING_VALUE));
		mPropertyToValueKind.put("RESOURCES", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("RRULE", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("SCOPE", new Integer(ICAL_TEXT_VALUE));
		// SEQUENCE yields the text kind 2009 even though PRIORITY and REPEAT yield the integer
		// kind 2013, so a SEQUENCE value is handled as text.
		mPropertyToValueKind.put("SEQUENCE", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("STATUS", new Integer(ICAL_STATUS_VALUE));
		mPropertyToValueKind.put("SUMMARY", new Integer(ICAL_TEXT_VALUE));
		// A second put for the same key replaces the entry with an equal value, so the table keeps
		// one SUMMARY entry. The repeated RECURRENCE-ID below behaves the same way.
		mPropertyToValueKind.put("SUMMARY", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("TARGET", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("TRANSP", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("TRIGGER", new Integer(ICAL_TRIGGER_VALUE));
		mPropertyToValueKind.put("TZID", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("TZNAME", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("TZOFFSETFROM", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("TZOFFSETTO", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("TZURL", new Integer(ICAL_URI_VALUE));
		mPropertyToValueKind.put("VERSION", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("UID", new Integer(ICAL_TEXT_VALUE));
		mPropertyToValueKind.put("RECURRENCE-ID", new Integer(ICAL_TEXT_VALUE));
		// "X" is a literal key; a name such as "X-FOO" does not match it and gets null.
		mPropertyToValueKind.put("X", new Integer(ICAL_TEXT_VALUE));
		

		// Maps METHOD text to codes. Any other method name returns null.
		mValueToEnum = new Hashtable();

		// Only four distinct names are stored: PUBLISH, REQUEST, REPLY and RESPONSE. The repeated
		// REQUEST puts leave one entry mapped to 3006. Codes such as ICAL_METHOD_CANCEL have no
		// text key in this table.
		mValueToEnum.put("PUBLISH", new Integer(ICAL_METHOD_PUBLISH));
		mValueToEnum.put("REQUEST", new Integer(ICAL_METHOD_REQUEST));
		mValueToEnum.put("REPLY", new Integer(ICAL_METHOD_REPLY));
		mValueToEnum.put("RESPONSE", new Integer(ICAL_METHOD_RESPONSE)); 
		mValueToEnum.put("REQUEST", new Integer(ICAL_METHOD_REQUEST));
		mValueToEnum.put("REQUEST", new Integer(ICAL_METHOD_REQUEST));
		
	}
}
