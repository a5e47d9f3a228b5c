package st.ata.mc.exim;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import st.ata.mc.repository.UidDB;

/**
 * GreenMail in process on loopback, and the fakes the mail protocol tests share.
 */
public class MailTestSupport {
  public static final String USER = "joe";
  public static final String PASS = "secret";

  /** SMTP, POP3 and IMAP on free loopback ports, with the user joe. */
  public static GreenMail start() {
    GreenMail gm = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
    gm.start();
    gm.setUser("joe@localhost", USER, PASS);
    return gm;
  }

  /** Delivers one message per subject to joe; the body has a line that starts with a dot. */
  public static void deliver(GreenMail gm, String... subjects) throws Exception {
    for (String s : subjects) {
      String raw = "From: ann@localhost\r\nTo: joe@localhost\r\nSubject: " + s
          + "\r\n\r\nText of " + s + "\r\n.dot line\r\n";
      gm.getUserManager().getUser(USER).deliver(new MimeMessage(Session.getInstance(new Properties()),
          new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1))));
    }
  }

  /** The messages in the inbox of user. */
  public static List<StoredMessage> inbox(GreenMail gm, String user) throws Exception {
    return gm.getManagers().getImapHostManager()
        .getInbox(gm.getUserManager().getUser(user)).getMessages();
  }

  /** The subjects in the inbox of user. */
  public static List<String> subjects(GreenMail gm, String user) throws Exception {
    List<String> out = new ArrayList<>();
    for (StoredMessage m : inbox(gm, user)) {
      out.add(m.getMimeMessage().getSubject());
    }
    return out;
  }

  /** A UidDB over a map keyed by class and uid. */
  public static class MapUidDB implements UidDB {
    public final Map<String, Long> mIds = new HashMap<>();

    public void put(String uidclass, String uid, long docid) {
      mIds.put(uidclass + " " + uid, docid);
    }

    public boolean isPresent(String uidclass, String uid) {
      return mIds.containsKey(uidclass + " " + uid);
    }

    public long getDocid(String uidclass, String uid) {
      Long d = mIds.get(uidclass + " " + uid);
      return d == null ? Long.MIN_VALUE : d;
    }
  }
}
