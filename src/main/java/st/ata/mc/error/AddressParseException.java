package st.ata.mc.error;

/**
 * An email address that cannot be parsed. It is a user-level error (disposition 1).
 */
public class AddressParseException extends MailClientException
{
    /** The address text that failed, and why. */
    public AddressParseException(String address, String msg)
    {
        super(ED_CONTINUE, msg + ": " + address);
    }
}
