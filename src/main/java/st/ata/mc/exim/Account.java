/*
 * Holds one mail account read from another client's settings as public fields that callers set
 * directly, with no checks. toStringBrief joins the fields that identify the account on one line,
 * and toString adds every other field after it, so a new field shows up in either only if it is
 * appended there.
 */
package st.ata.mc.exim;

/**
 * A mail account found in another client's settings.
 */
public class Account {
    /** "pop3" or "imap". */
    public String type;
    public String name;
    public String hostname;
    public String username;
    public String directory;
    public String displayName;
    public String organization;
    public String replyTo;
    public String bccTo;
    public String specificSmtpServer;
    public int port;
    public int checkInterval;
    public boolean isSecure;
    public boolean leaveOnServer;
    public boolean deleteOnDelete;
    public boolean checkAtStartup;
    public boolean rememberPassword;
    public boolean specificSmtpServerEnabled;

    /** Type, name, user, host and port on one line. */
    public String toStringBrief() {
        // Only the name is quoted, since it may hold spaces; a field never set prints as "null",
        // and port prints 0.
        return "account-type=" + type + " account-name=\"" + name + "\" user=" + username
            + " host=" + hostname + " port=" + port;
    }

    public String toString() {
        // The output starts with "Account: " and the brief form, so both strings share their first
        // fields.
        return new StringBuffer("Account: ").append(toStringBrief())
            .append(" directory=").append(directory)
            .append(" displayName=").append(displayName)
            .append(" organization=").append(organization)
            .append(" replyTo=").append(replyTo)
            .append(" bccTo=").append(bccTo)
            .append(" checkInterval=").append(checkInterval)
            .append(" isSecure=").append(isSecure)
            .append(" leaveOnServer=").append(leaveOnServer)
            .append(" deleteOnDelete=").append(deleteOnDelete)
            .append(" checkAtStartup=").append(checkAtStartup)
            .append(" rememberPassword=").append(rememberPassword)
            .append(" specificSmtpServer=").append(specificSmtpServer)
            .append(" specificSmtpServerEnabled=").append(specificSmtpServerEnabled).toString();
    }
}
