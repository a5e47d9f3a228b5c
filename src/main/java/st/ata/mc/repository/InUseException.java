package st.ata.mc.repository;

import st.ata.mc.error.MailClientException;

/**
 * The repository is held by another user.
 */
public class InUseException extends MailClientException {
    public InUseException(String msg) {
        super(0, msg);
    }
}
