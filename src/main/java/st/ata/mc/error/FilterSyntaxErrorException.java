package st.ata.mc.error;

/**
 * A syntax error in a rule (filter) spec. It is a user-level error (disposition 1).
 */
public class FilterSyntaxErrorException extends MailClientException
{
    private final int mColumn;
    private final String mToken;

    /** The error msg found at column of the spec. */
    public FilterSyntaxErrorException(String msg, int column)
    {
        this(msg, column, null);
    }

    /** The error msg found at column of the spec, on token. */
    public FilterSyntaxErrorException(String msg, int column, String token)
    {
        super(ED_CONTINUE, msg + " at column " + column + (token == null ? "" : " (" + token + ")"));
        mColumn = column;
        mToken = token;
    }

    /** Returns the column where the error was found. */
    public int getColumnNumber()
    {
        return mColumn;
    }

    /** Returns the token at the error, or null. */
    public String getToken()
    {
        return mToken;
    }
}
