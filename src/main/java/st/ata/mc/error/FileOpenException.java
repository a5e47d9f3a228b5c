package st.ata.mc.error;

/**
 * A failure to open a file or stream, wrapping the I/O error that caused it.
 */
public class FileOpenException extends MailClientException
{
    /** Wraps cause with disposition d. */
    public FileOpenException(int d, Throwable cause)
    {
        super(d, cause);
    }

    /** Wraps cause with disposition d; what names the file (its path) or the stream. */
    public FileOpenException(int d, Throwable cause, String what)
    {
        super(d, "Cannot open " + what, cause);
    }
}
