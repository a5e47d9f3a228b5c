package st.ata.mc.error;

/**
 * A task stopped because its thread was interrupted.
 */
public class TaskInterruptedException extends MailClientException
{
    /** Wraps cause (the InterruptedException) with disposition d. */
    public TaskInterruptedException(int d, Throwable cause)
    {
        super(d, cause);
    }
}
