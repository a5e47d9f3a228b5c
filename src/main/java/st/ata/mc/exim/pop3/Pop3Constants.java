/*
 * Shared POP3 values for this package: the default plain and SSL ports, authentication status
 * strings, and POP3 command and response keywords held as Text.
 */
package st.ata.mc.exim.pop3;

import st.ata.util.Text;

interface Pop3Constants
{

    static final int POP3_PORT = 110;
    static final int SSL_POP3_PORT = 995;
    static final String AUTHENTICATING = "Authenticating";
    static final String AUTHENTICATED = "Authenticated";
    /**
     * Ends with ": " so a failure reason can be appended directly.
     */
    static final String AUTHENTICATION_FAILED = "Authentication failed: ";
    static final Text USER = new Text("USER");
    static final Text PASS = new Text("PASS");
    static final Text OK = new Text("+OK");
    static final Text ERR = new Text("-ERR");
    static final Text RETR = new Text("RETR");
    static final Text DELE = new Text("DELE");
    static final Text LIST = new Text("LIST");
    static final Text RSET = new Text("RSET");
    static final Text UIDL = new Text("UIDL");
    static final Text QUIT = new Text("QUIT");

}
