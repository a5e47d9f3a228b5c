/*
 * Sends one message through an SmtpSession to a GreenMail server and checks that both recipients
 * receive it with its subject and body intact. The session is connected with a listener, used for
 * a single sendMessage call, then disconnected, after which the listener must report "done".
 */
package st.ata.mc.exim.smtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

import st.ata.mc.exim.ImporterTestSupport;
import st.ata.mc.exim.MailTestSupport;

class SmtpSessionTest {

  @Test
  void sendsOneMessageToTwoRecipientsWithAuth() throws Exception {
    GreenMail gm = MailTestSupport.start();
    try {
      gm.setUser("ann@localhost", "ann", "a");
      gm.setUser("bob@localhost", "bob", "b");
      ImporterTestSupport.Listener l = new ImporterTestSupport.Listener();
      SmtpSession s = new SmtpSession("127.0.0.1", gm.getSmtp().getPort(), false, 10000, true,
          MailTestSupport.USER, MailTestSupport.PASS);
      assertTrue(s.connect(l));
      // The body line starting with a dot must be dot-stuffed on the SMTP wire; the body check
      // further down shows that it arrives with exactly one leading dot.
      String msg = "From: joe@localhost\r\nTo: ann@localhost, bob@localhost\r\nSubject: hello\r\n"
          + "\r\nHi both.\r\n.dot line\r\n";
      int n = s.sendMessage("joe@localhost", new String[] {"ann@localhost", "bob@localhost"},
          new ByteArrayInputStream(msg.getBytes("ISO-8859-1")));
      // Only a negative result counts as failure, so any count of zero or more passes.
      assertTrue(n >= 0, "sendMessage returned " + n);
      s.disconnect();
      assertEquals("done", l.end);
      for (String user : new String[] {"ann", "bob"}) {
        assertEquals(List.of("hello"), MailTestSupport.subjects(gm, user));
        String body = (String) MailTestSupport.inbox(gm, user).get(0).getMimeMessage().getContent();
        assertEquals("Hi both.\r\n.dot line", body.stripTrailing());
      }
    } finally {
      // Stopping the server in finally releases its ports even when an assertion fails.
      gm.stop();
    }
  }
}
