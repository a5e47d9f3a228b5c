/*
 * Turns the iCalendar object stored under "calobj" into a MIME-style message written to
 * ImporterBase's output stream. The message holds selected event properties as custom headers,
 * then MIME-Version and Content-Type, a blank line, and the full iCalendar text. After writing,
 * the one-argument constructor closes the stream, queues a record marked as a calendar from ics,
 * and calls close(false).
 */
package st.ata.mc.exim;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.calendar.CalComponent;
import st.ata.mc.calendar.iCalObj;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class SaveCalImporter extends ImporterBase
{
	private static final Logger LOGGER = Logger
			.getLogger(SaveCalImporter.class.getName());

	/**
	 * Maps each iCalendar property name in TEXT_HEADERS and DATE_HEADERS to the header name
	 * written for it.
	 */
	private static final Hashtable FIELD_HEADER_MAP = new Hashtable();
	private static final String EMPTY = "";
	/**
	 * Formats instants as UTC in compact yyyyMMdd'T'HHmmss'Z' form.
	 */
	static SimpleDateFormat ISO_SDF = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

	static
	{
		ISO_SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		FIELD_HEADER_MAP.put("UID", "Uid-Bloomba-Calendar");
		FIELD_HEADER_MAP.put("RECURRENCE-ID", "Reccurence-Id-Bloomba-Calendar");
		FIELD_HEADER_MAP.put("SEQUENCE", "Sequence-Bloomba-Calendar");
		FIELD_HEADER_MAP.put("SUMMARY", "Summary-Bloomba-Calendar");
		FIELD_HEADER_MAP.put("ORGANIZER", "Organizer-Bloomba-Calendar");
		FIELD_HEADER_MAP.put("DTSTART", "Datestart-Bloomba-Calendar");
		FIELD_HEADER_MAP.put("DTEND", "Dateend-Bloomba-Calendar");
	}

	public static final String[] TEXT_HEADERS = new String[] { "UID",
			"RECURRENCE-ID", "SEQUENCE", "SUMMARY", "ORGANIZER", };

	public static final String[] DATE_HEADERS = new String[] { "DTSTART",
			"DTEND" };

	public SaveCalImporter(AList doc)
	{
		super(doc);
		try
		{
			OutputStream os = getOutputStream();
			iCalObj ical = (iCalObj) doc.getObject("calobj");
			try
			{
				writeDoc(os, ical);
			}
			finally
			{
				// The stream is closed even when writeDoc throws, and before the record is queued.
				os.close();
			}
			AList queued = new HashtableAList();
			queued.putString("doctype", "calendar");
			queued.putString("source", "ics");
			addToQueue(queued);
		}
		catch (IOException e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new MailClientException(0, e);
		}
		// Reached only when writing and queuing succeeded; an IOException is logged and rethrown
		// as MailClientException.
		super.close(false);
	}

	/**
	 * Only runs the base constructor: nothing is written or queued, and ppl is not used.
	 */
	public SaveCalImporter(AList doc, ProtocolProgressListener ppl)
	{
		super(doc);
	}

	/**
	 * Order matters: property headers, then the default MIME headers, then CRLF ending the header
	 * block, then the iCalendar body.
	 */
	public static void writeDoc(OutputStream os, iCalObj ical)
			throws IOException
	{
		String hintName;
		String value;
		long[] dvalue;
		String dvalueStr = null;
		CalComponent cc = ical.getCalEvent();
		for (int ix = 0; ix < TEXT_HEADERS.length; ++ix)
		{
			hintName = (String) FIELD_HEADER_MAP.get(TEXT_HEADERS[ix]);
			value = cc.getTextValue(TEXT_HEADERS[ix]);
			// Properties the event lacks are left out rather than written empty.
			if (value != null)
			{
				ImporterBase.writeHeader(os, hintName, value);
			}
		}
		for (int ix = 0; ix < DATE_HEADERS.length; ++ix)
		{
			hintName = (String) FIELD_HEADER_MAP.get(DATE_HEADERS[ix]);
			dvalue = cc.getDates(DATE_HEADERS[ix]);
			if (dvalue != null)
			{
				// For dates [t1, -1, t2] the result is two timestamps joined by a comma; an array
				// holding only -1 gives an empty string, which is still written as a header.
				dvalueStr = formatDates(dvalue);
				if (dvalueStr != null)
				{
					ImporterBase.writeHeader(os, hintName, dvalueStr);
				}
			}
		}
		writeDefaultHeaders(os);
		os.write(ImporterBase.CRLF);
		ical.saveAsiCal(os);
	}

	private static String formatDates(long[] dates)
	{
		String ret = EMPTY;
		Calendar c = new GregorianCalendar();
		if (dates == null)
		{
			return ret;
		}
		for (int i = 0; i < dates.length; ++i)
		{
			// -1 marks an unset entry and is skipped.
			if (dates[i] != -1)
			{
				c.setTimeInMillis(dates[i]);

				ret += (ISO_SDF.format(c.getTime()) + ",");
			}
		}
		// Removes the trailing comma left by the loop.
		if (ret != null && ret.endsWith(","))
		{
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}

	private static void writeDefaultHeaders(OutputStream os) throws IOException
	{
		ImporterBase.writeHeader(os, "MIME-Version", "1.0");
		ImporterBase.writeHeader(os, "Content-Type", "text/calendar");
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, keeping its
	 * message.
	 */
	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
