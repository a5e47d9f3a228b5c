package st.ata.mc.appl;

/**
 * A personal address could not be updated.
 */
public class AddressUpdateException extends Exception {
    /** With a message. */
    public AddressUpdateException(String msg) {
        super(msg);
    }

    /** With a message and its cause. */
    public AddressUpdateException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
