package st.ata.mc.error;

/**
 * A failure to close a file or stream, wrapping the I/O error that caused it.
 */
public class FileCloseException extends MailClientException
{
    /** Wraps cause with disposition d. */
    public FileCloseException(int d, Throwable cause)
    {
        super(d, cause);
    }

    /** Wraps cause with disposition d; what names the file (its path) or the stream. */
    public FileCloseException(int d, Throwable cause, String what)
    {
        super(d, "Cannot close " + what, cause);
    }
}
