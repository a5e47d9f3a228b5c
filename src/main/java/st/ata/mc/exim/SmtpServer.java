/*
 * Plain holder for one outgoing SMTP server profile, with public fields set directly.
 */
package st.ata.mc.exim;

/**
 * Data structure, defines an SMTP outgoing server profile
 */
public class SmtpServer {
	
  public String name;
  public int port;
  public boolean isDefault;
  public boolean isSecure;
  public boolean isAuthenticated;
  public String username;

  /**
   * Yields "SmtpServer: " and then space-separated name=value pairs for every field.
   */
  public String toString() {
    return new StringBuffer("SmtpServer: ")
      .append("  name=").append(name)
      .append(" port=").append(port)
      .append(" isDefault=").append(isDefault)
      .append(" isSecure=").append(isSecure)
      .append(" isAuthenticated=").append(isAuthenticated)
      .append(" username=").append(username).toString();
  }
	
}
