/*
 * Holds the SMTP command keywords that the exporter sends to the server, plus one error message,
 * each as a shared Text constant, so no command string has to be built again for each call.
 */
package st.ata.mc.exim.smtp;

import st.ata.util.Text;

/**
 * Constants used by the SMTP exporter
 */
public interface SmtpConstants {

	/**
	 * Tokens sent to the server
	 */
	static final Text MAIL_FROM = new Text("MAIL FROM");
	static final Text RCPT_TO = new Text("RCPT TO");
	static final Text HELO = new Text("HELO");
	static final Text EHLO = new Text("EHLO");
	static final Text DATA = new Text("DATA");
	static final Text RSET = new Text("RSET");
	static final Text QUIT = new Text("QUIT");

	static final Text UNEXPECTED_END_OF_STREAM = new Text(
					"Unexpected end of stream");

	static final Text AUTH = new Text("AUTH");

	static final Text STARTTLS = new Text("STARTTLS");
}
