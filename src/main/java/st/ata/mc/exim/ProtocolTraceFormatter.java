package st.ata.mc.exim;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats protocol trace lines: a timestamp, the message and a line break.
 */
public class ProtocolTraceFormatter extends Formatter {
    private static final String EOL = System.getProperty("line.separator");

    private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /** "yyyy-MM-dd HH:mm:ss.SSS message" and a line break. */
    public synchronized String format(LogRecord record) {
        return mFormat.format(new Date(record.getMillis())) + " " + formatMessage(record) + EOL;
    }
}
