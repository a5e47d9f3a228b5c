package st.ata.mc.error;

/**
 * Misuse of a transaction: an update outside a transaction, or a commit that was not prepared.
 */
public class TransactionException extends MailClientException
{
    /** An update was made while no transaction was open. */
    public static final int E_OPERATION_OUTISIDE_TRANSACTION = 1;
    /** Commit was called before prepare. */
    public static final int E_COMMIT_WITHOUT_PREPARE = 2;

    /** An error of the given code, one of the E_ constants. */
    public TransactionException(int code)
    {
        super(0, code == E_OPERATION_OUTISIDE_TRANSACTION ? "Operation outside transaction"
              : code == E_COMMIT_WITHOUT_PREPARE ? "Commit without prepare"
              : "Transaction error " + code);
    }
}
