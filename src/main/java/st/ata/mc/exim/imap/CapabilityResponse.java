package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The reply to CAPABILITY, and the SASL mechanism the session can use from its AUTH= tokens.
 */
class CapabilityResponse extends LoginResponse {

  CapabilityResponse(String cmdTag, Vector v) {
    super(cmdTag, v);
  }

  /** "PLAIN" or "LOGIN" when the server offers it (PLAIN first), otherwise "". */
  public String getAuthenticationType() {
    boolean plain = false;
    boolean login = false;
    Enumeration e = mResponse.elements();
    while (e.hasMoreElements()) {
      String line = e.nextElement().toString();
      if (!line.startsWith("* CAPABILITY ")) {
        continue;
      }
      StringTokenizer st = new StringTokenizer(line);
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        plain |= token.equalsIgnoreCase("AUTH=PLAIN");
        login |= token.equalsIgnoreCase("AUTH=LOGIN");
      }
    }
    return plain ? "PLAIN" : login ? "LOGIN" : "";
  }
}
