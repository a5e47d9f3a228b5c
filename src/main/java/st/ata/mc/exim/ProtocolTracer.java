/*
 * Writes protocol trace messages through the java.util.logging Logger named by logType to a
 * rotating file whose name ApplicationImpl derives from loggerName. Each call to
 * logProtocolTracing writes one record at full level, whatever level the logger was set to.
 */
package st.ata.mc.exim;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.applimpl.ApplicationImpl;
import st.ata.mc.error.FileOpenException;

/**
 * This class is used for logging protocol traffic in a plain text file named
 * by ApplicationImpl.getProtocolTraceFileName().
 * 
 */

public class ProtocolTracer
{
	private final Logger TRACE_LOGGER;

	private int LIMIT = 2000000;
	private int COUNT = 3;

	public ProtocolTracer(String logType, String loggerName)
	{
		TRACE_LOGGER = Logger.getLogger(logType);
		try
		{
			String fileName = ApplicationImpl
					.getProtocolTraceFileName(loggerName);
			// Appends to existing files and rotates at 2,000,000 bytes over 3 files;
			// Logger.getLogger returns the same logger for a repeated logType, so each new tracer
			// adds another handler to it.
			final FileHandler fh = new FileHandler(fileName, LIMIT, COUNT, true);
			fh.setFormatter(new ProtocolTraceFormatter());
			TRACE_LOGGER.addHandler(fh);
		}
		catch (IOException e)
		{
			throw new FileOpenException(0, e);
		}
	}

	/**
	 * Entrance to logging facility.
	 */
	public void logProtocolTracing(String message)
	{
		// The level is raised to ALL only for this record and then put back, which may be null,
		// meaning inherited from the parent logger.
		Level level = TRACE_LOGGER.getLevel();
		TRACE_LOGGER.setLevel(Level.ALL);
		TRACE_LOGGER.log(TRACE_LOGGER.getLevel(), message);
		TRACE_LOGGER.setLevel(level);
	}
}
