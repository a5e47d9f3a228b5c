package st.ata.mc.exim.imap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.SocketStorageProtocol;
import st.ata.util.KT;

/**
 * IMAP for the download path of Download, on the INBOX. Messages are fetched and flagged by UID;
 * the flagged ones are expunged only at the end of the session, so the sequence numbers of the
 * list stay valid. Problems go to the coordinator as notes.
 */
public class ImapStorageProtocol extends SocketStorageProtocol {
  private static final Logger LOGGER = Logger.getLogger(ImapStorageProtocol.class.getName());
  private static final Pattern LITERAL = Pattern.compile("\\{(\\d+)\\}$");
  private static final Pattern FETCH_LINE = Pattern.compile("^\\* (\\d+) FETCH \\((.*)\\)$");
  private static final Pattern EXISTS_LINE = Pattern.compile("^\\* (\\d+) EXISTS");

  private final List mDeleted = new ArrayList();
  private boolean mPreAuth;
  private int mTag = 0x6e010;
  /** The last line read: the tagged completion after a command. */
  private String mLast = "";
  /** Whether the last command's reply carried a literal into the message stream. */
  private boolean mLiteralSeen;

  public ImapStorageProtocol(OpNotifier coordinator) {
    super(coordinator, "IMAP", "imap");
  }

  /** Port 0 means 143, or 993 when secure (implicit TLS). */
  public void connect(String host, int port, boolean secure, int timeout)
      throws KT.KillPendingException, FatalProtocolException {
    open(host, port, 143, 993, secure, timeout);
    try {
      mLast = readLine(null);
    } catch (IOException e) {
      throw fatal("Unable to connect", e);
    }
    mPreAuth = mLast.startsWith("* PREAUTH");
    if (!mPreAuth && !mLast.startsWith("* OK")) {
      throw fatal("Invalid response: " + mLast, null);
    }
  }

  /**
   * LOGIN with quoted user and password, unless the greeting was PREAUTH. Returns null, or the
   * note of the failure. account, when given, names the mailbox instead of host and user.
   */
  public Object authenticate(String userName, String password, String account)
      throws KT.KillPendingException, FatalProtocolException {
    setUser(userName, account);
    if (mPreAuth || command("LOGIN " + quote(userName) + " " + quote(password), null, null)) {
      return null;
    }
    return mCoordinator.notifyMajorProblem(0, "Authenticating", "Authentication failed: " + reason());
  }

  /** Selects the INBOX and fetches the UID and RFC822.SIZE of every message. */
  public MessageListElement[] getMessageList()
      throws KT.KillPendingException, FatalProtocolException {
    List lines = new ArrayList();
    if (!command("SELECT INBOX", lines, null)) {
      throw fatal("Select INBOX failed: " + reason(), null);
    }
    int exists = 0;
    for (int i = 0; i < lines.size(); i++) {
      Matcher m = EXISTS_LINE.matcher((String) lines.get(i));
      if (m.find()) {
        exists = Integer.parseInt(m.group(1));
      }
    }
    List list = new ArrayList();
    lines.clear();
    if (exists > 0 && !command("FETCH 1:* (UID RFC822.SIZE)", lines, null)) {
      throw fatal("Fetch failed: " + reason(), null);
    }
    for (int i = 0; i < lines.size(); i++) {
      Matcher m = FETCH_LINE.matcher((String) lines.get(i));
      if (m.find()) {
        String[] items = m.group(2).split(" ");
        MessageListElement me = new MessageListElement(Integer.parseInt(m.group(1)), null, 0);
        for (int j = 0; j + 1 < items.length; j += 2) {
          if (items[j].equalsIgnoreCase("UID")) {
            me.uid = items[j + 1];
          } else if (items[j].equalsIgnoreCase("RFC822.SIZE")) {
            me.size = Integer.parseInt(items[j + 1]);
          }
        }
        list.add(me);
      }
    }
    return (MessageListElement[]) list.toArray(new MessageListElement[list.size()]);
  }

  /** UID FETCH of BODY.PEEK[], so \Seen stays as it was; held in full before it is returned. */
  public Item getMessage(MessageListElement element)
      throws KT.KillPendingException, FatalProtocolException, MinorProtocolException {
    if (!command("UID FETCH " + element.uid + " (BODY.PEEK[])", null, mISF) || !mLiteralSeen) {
      if (mLiteralSeen) {
        closeQuietly(mISF);
      }
      throw new MinorProtocolException(mCoordinator.notifyMinorProblem(0, "FETCH",
          mServer + ": message " + element.uid + ": " + reason()));
    }
    try {
      return message();
    } catch (IOException e) {
      throw fatal("Internal error", e);
    }
  }

  /** Flags the message \Deleted; it goes at the end of the session. A refusal is minor. */
  public void deleteMessage(MessageListElement element)
      throws KT.KillPendingException, FatalProtocolException {
    if (command("UID STORE " + element.uid + " +FLAGS.SILENT (\\Deleted)", null, null)) {
      mDeleted.add(element.uid);
    } else {
      mCoordinator.notifyMinorProblem(0, "STORE",
          mServer + ": message " + element.uid + ": " + reason());
    }
  }

  /**
   * Expunges the flagged messages, or with keepMessages takes their flag off again; then
   * LOGOUT.
   */
  protected void quit(boolean keepMessages) throws Exception {
    if (!mDeleted.isEmpty()) {
      StringBuffer uids = new StringBuffer();
      for (int i = 0; i < mDeleted.size(); i++) {
        uids.append(i == 0 ? "" : ",").append(mDeleted.get(i));
      }
      command(keepMessages ? "UID STORE " + uids + " -FLAGS.SILENT (\\Deleted)" : "EXPUNGE",
          null, null);
    }
    command("LOGOUT", null, null);
  }

  /**
   * Sends one tagged command and reads to its completion. Untagged lines go to untagged when
   * given; a literal goes to literals when given, otherwise into its line. True for OK.
   */
  private boolean command(String cmd, List untagged, OutputStream literals)
      throws KT.KillPendingException, FatalProtocolException {
    String tag = Integer.toHexString(++mTag);
    mCoordinator.notifyTrace("IMAP", tag + " " + (cmd.startsWith("LOGIN ") ? "LOGIN ****" : cmd));
    mLiteralSeen = false;
    try {
      mOut.write((tag + " " + cmd + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
      mOut.flush();
      while (true) {
        mLast = readLine(literals);
        if (mLast.startsWith(tag + " ")) {
          return mLast.startsWith(tag + " OK");
        }
        if (untagged != null) {
          untagged.add(mLast);
        }
      }
    } catch (IOException e) {
      throw fatal("Network error", e);
    }
  }

  /** The server's text after the status token of the last completion. */
  private String reason() {
    String[] parts = mLast.split(" ", 3);
    return parts.length == 3 ? parts[2] : mLast;
  }

  /**
   * Reads one response line without its line end. A literal "{n}" at the end of a line is read
   * and copied to literals, or into the line when literals is null; the line then goes on.
   */
  private String readLine(OutputStream literals) throws IOException, KT.KillPendingException {
    StringBuffer line = new StringBuffer();
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    while (true) {
      KT.checkKillPending();
      b.reset();
      int c;
      while ((c = mIn.read()) != '\n') {
        if (c < 0) {
          throw new IOException("Unexpected end of stream");
        }
        b.write(c);
      }
      String part = new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
      part = part.endsWith("\r") ? part.substring(0, part.length() - 1) : part;
      mCoordinator.notifyTrace("IMAP", part);
      line.append(part);
      Matcher m = LITERAL.matcher(part);
      if (!m.find()) {
        return line.toString();
      }
      OutputStream to = literals != null ? literals : b;
      b.reset();
      byte[] buf = new byte[8192];
      for (int n = Integer.parseInt(m.group(1)); n > 0; ) {
        KT.checkKillPending();
        int r = mIn.read(buf, 0, Math.min(n, buf.length));
        if (r < 0) {
          throw new IOException("Unexpected end of stream");
        }
        to.write(buf, 0, r);
        n -= r;
      }
      mLiteralSeen |= literals != null;
      if (literals == null) {
        line.append(new String(b.toByteArray(), StandardCharsets.ISO_8859_1));
      }
    }
  }

  /** A quoted string, with \ and " escaped. */
  private static String quote(String s) {
    return "\"" + (s == null ? "" : s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /** Ends the partly written document in isf and drops it. */
  private static void closeQuietly(ISFactoryOutputStream isf) {
    try {
      isf.done().in.close();
    } catch (IOException e) {
      LOGGER.log(Level.FINE, "Dropped document", e);
    }
  }
}
