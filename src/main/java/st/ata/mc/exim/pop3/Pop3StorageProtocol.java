package st.ata.mc.exim.pop3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.SocketStorageProtocol;
import st.ata.util.KT;

/**
 * POP3 for the download path of Download: USER, PASS, LIST, UIDL, RETR, DELE, RSET, QUIT.
 * Deletions take effect at QUIT; RSET undoes them. Problems go to the coordinator as notes.
 */
public class Pop3StorageProtocol extends SocketStorageProtocol implements Pop3Constants {
	/** The text after the status token of the last reply. */
	private String mResp = "";

	public Pop3StorageProtocol(OpNotifier coordinator) {
		super(coordinator, "POP3", "pop");
	}

	/** Port 0 means 110, or 995 when secure (implicit TLS). */
	public void connect(String host, int port, boolean secure, int timeout)
			throws KT.KillPendingException, FatalProtocolException {
		open(host, port, POP3_PORT, SSL_POP3_PORT, secure, timeout);
		if (!response()) {
			throw fatal("Invalid response: " + mResp, null);
		}
	}

	/**
	 * USER and PASS (an empty password is sent as "X"). Returns null, or the note of the
	 * failure. account, when given, names the mailbox instead of host and user.
	 */
	public Object authenticate(String userName, String password, String account)
			throws KT.KillPendingException, FatalProtocolException {
		setUser(userName, account);
		String pass = password == null || password.length() == 0 ? "X" : password;
		if (command(USER + " " + userName) && command(PASS + " " + pass)) {
			return null;
		}
		return mCoordinator.notifyMajorProblem(0, AUTHENTICATING, AUTHENTICATION_FAILED + mResp);
	}

	/** LIST for numbers and sizes, UIDL for the uids. */
	public MessageListElement[] getMessageList()
			throws KT.KillPendingException, FatalProtocolException {
		if (!command(LIST.toString())) {
			throw fatal(LIST + " failed: " + mResp, null);
		}
		Map bySeqNo = new HashMap();
		ArrayList list = new ArrayList();
		String[] lines = readMultiLine();
		for (int i = 0; i < lines.length; i++) {
			StringTokenizer st = new StringTokenizer(lines[i]);
			Integer n = Integer.valueOf(st.nextToken());
			MessageListElement me = new MessageListElement(n.intValue(), null,
				Integer.parseInt(st.nextToken()));
			bySeqNo.put(n, me);
			list.add(me);
		}
		if (!list.isEmpty()) {
			// Without uids nothing could be matched with the UidDB.
			if (!command(UIDL.toString())) {
				throw fatal(UIDL + " failed: " + mResp, null);
			}
			lines = readMultiLine();
			for (int i = 0; i < lines.length; i++) {
				StringTokenizer st = new StringTokenizer(lines[i]);
				MessageListElement me = (MessageListElement) bySeqNo.get(Integer.valueOf(st.nextToken()));
				if (me != null) {
					me.uid = st.nextToken();
				}
			}
		}
		return (MessageListElement[]) list.toArray(new MessageListElement[list.size()]);
	}

	/** RETR, undoing the dot-stuffing; the message is held in full before it is returned. */
	public Item getMessage(MessageListElement element)
			throws KT.KillPendingException, FatalProtocolException, MinorProtocolException {
		if (!command(RETR + " " + element.seqNo)) {
			throw new MinorProtocolException(mCoordinator.notifyMinorProblem(0, RETR.toString(),
				mServer + ": message " + element.seqNo + ": " + mResp));
		}
		try {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			while (readLine(line, true)) {
				byte[] b = line.toByteArray();
				int off = b.length > 0 && b[0] == '.' ? 1 : 0;
				mISF.write(b, off, b.length - off);
			}
			return message();
		} catch (IOException e) {
			throw fatal("Network error", e);
		}
	}

	/** DELE; the message goes at QUIT. A refusal is a minor problem. */
	public void deleteMessage(MessageListElement element)
			throws KT.KillPendingException, FatalProtocolException {
		if (!command(DELE + " " + element.seqNo)) {
			mCoordinator.notifyMinorProblem(0, DELE.toString(),
				mServer + ": message " + element.seqNo + ": " + mResp);
		}
	}

	/** RSET first when keepMessages, then QUIT. */
	protected void quit(boolean keepMessages) throws Exception {
		if (keepMessages) {
			command(RSET.toString());
		}
		command(QUIT.toString());
	}

	/** Sends one command line; true for +OK. */
	private boolean command(String line) throws KT.KillPendingException, FatalProtocolException {
		mCoordinator.notifyTrace("POP3", line.startsWith(PASS + " ") ? PASS + " ****" : line);
		try {
			mOut.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			mOut.flush();
		} catch (IOException e) {
			throw fatal("Network error", e);
		}
		return response();
	}

	/** Reads a status line into mResp; true for +OK. */
	private boolean response() throws KT.KillPendingException, FatalProtocolException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			readLine(b, false);
		} catch (IOException e) {
			throw fatal("Network error", e);
		}
		String line = new String(b.toByteArray(), StandardCharsets.ISO_8859_1).stripTrailing();
		mCoordinator.notifyTrace("POP3", line);
		boolean ok = line.startsWith(OK.toString());
		mResp = line.substring(Math.min(line.length(), ok ? 4 : ERR.length() + 1));
		return ok;
	}

	/** The lines of a multi-line reply, without CRLF and dot-stuffing. */
	private String[] readMultiLine() throws KT.KillPendingException, FatalProtocolException {
		ArrayList lines = new ArrayList();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			while (readLine(b, true)) {
				String s = new String(b.toByteArray(), StandardCharsets.ISO_8859_1).trim();
				if (s.length() > 0) {
					lines.add(s.startsWith(".") ? s.substring(1) : s);
				}
			}
		} catch (IOException e) {
			throw fatal("Network error", e);
		}
		return (String[]) lines.toArray(new String[lines.size()]);
	}

	/**
	 * Reads one line, with its line end, into b (emptied first). With multi, false at the
	 * terminating ".".
	 */
	private boolean readLine(ByteArrayOutputStream b, boolean multi)
			throws IOException, KT.KillPendingException {
		KT.checkKillPending();
		b.reset();
		int c;
		do {
			c = mIn.read();
			if (c < 0) {
				throw new IOException("Unexpected end of stream");
			}
			b.write(c);
		} while (c != '\n');
		byte[] l = b.toByteArray();
		return !(multi && l[0] == '.' && (l.length == 2 || l.length == 3 && l[1] == '\r'));
	}
}
