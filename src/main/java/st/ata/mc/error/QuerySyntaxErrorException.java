package st.ata.mc.error;

import java.text.ParseException;

/**
 * A syntax error in a query. It is a user-level error (disposition 1). Its cause is a
 * ParseException that carries the bare message and the column.
 */
public class QuerySyntaxErrorException extends MailClientException
{
    /** Line, column and length (in characters) of the faulty part of the query. */
    public int lineno, colno, count;

    private String mQuery;

    /** The error msg at line lineno, column colno, spanning count characters. */
    public QuerySyntaxErrorException(String msg, int lineno, int colno, int count)
    {
        super(ED_CONTINUE, msg + " at column " + colno, new ParseException(msg, colno));
        this.lineno = lineno;
        this.colno = colno;
        this.count = count;
    }

    /** Records the query the error was found in. */
    public void setQuery(String query)
    {
        mQuery = query;
    }

    /** Returns the query set by setQuery, or null. */
    public String getQuery()
    {
        return mQuery;
    }
}
