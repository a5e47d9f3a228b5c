package st.ata.mc.error;

/**
 * A failure to write a file or stream, wrapping the I/O error that caused it.
 */
public class FileWriteException extends MailClientException
{
    /** Wraps cause with disposition d. */
    public FileWriteException(int d, Throwable cause)
    {
        super(d, cause);
    }

    /** Wraps cause with disposition d; what names the file (its path) or the stream. */
    public FileWriteException(int d, Throwable cause, String what)
    {
        super(d, "Cannot write " + what, cause);
    }
}
