package st.ata.mc.error;

/**
 * Base of the mail client's errors. It is unchecked. The disposition tells the caller how to go
 * on: 0 for I/O and system errors, 1 (ED_CONTINUE) for user-level errors the user may continue
 * past or cancel, 2 for corrupt data.
 */
public class MailClientException extends RuntimeException
{
    /** Disposition of a user-level error: the operation may go on or be cancelled. */
    public static final int ED_CONTINUE = 1;

    private final int mDisposition;

    /** An error with disposition d and no message. */
    public MailClientException(int d)
    {
        this(d, null, null);
    }

    /** An error with disposition d and message msg. */
    public MailClientException(int d, String msg)
    {
        this(d, msg, null);
    }

    /** An error with disposition d caused by cause; the message is the cause's. */
    public MailClientException(int d, Throwable cause)
    {
        this(d, cause == null ? null : cause.toString(), cause);
    }

    /** An error with disposition d, message msg and cause. */
    public MailClientException(int d, String msg, Throwable cause)
    {
        super(msg, cause);
        mDisposition = d;
    }

    /** Returns the disposition given at construction. */
    public int getDisposition()
    {
        return mDisposition;
    }

    /**
     * Returns the messages of this error and its causes, joined by ": ", each message once; the
     * class name when there is none.
     */
    public String getDetailsString()
    {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = this; t != null; t = t.getCause()) {
            String m = t.getMessage();
            if (m != null && sb.indexOf(m) < 0) {
                if (sb.length() > 0) sb.append(": ");
                sb.append(m);
            }
        }
        return sb.length() > 0 ? sb.toString() : getClass().getName();
    }
}
