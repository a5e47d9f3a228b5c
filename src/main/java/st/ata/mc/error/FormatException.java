package st.ata.mc.error;

/**
 * Input that does not have the expected format (a bad file or query), wrapping the parse error.
 */
public class FormatException extends MailClientException
{
    /** Wraps cause with disposition d. */
    public FormatException(int d, Throwable cause)
    {
        super(d, cause);
    }
}
