package st.ata.mc.error;

/**
 * A failure to read a file or stream, wrapping the I/O error that caused it.
 */
public class FileReadException extends MailClientException
{
    /** Wraps cause with disposition d. */
    public FileReadException(int d, Throwable cause)
    {
        super(d, cause);
    }

    /** Wraps cause with disposition d; what names the file (its path) or the stream. */
    public FileReadException(int d, Throwable cause, String what)
    {
        super(d, "Cannot read " + what, cause);
    }
}
