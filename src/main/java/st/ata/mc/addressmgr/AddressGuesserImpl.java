/*
 * Keeps an address book in a text file, one entry per line: a date, a space, then either an email
 * address or "@" followed by a nickname. The constructor loads that file, or its ".tmp" fallback,
 * into a CanonicalTable keyed by lowercased addr-spec. It also indexes each entry's lowercased
 * tokens in a PossibilitiesTable, which guessAddresses queries. Messages and contacts passed to
 * addAddresses add or refresh entries, removeAddress drops them, and save rewrites the file only
 * when mNeedsSave is set. Dates carry flag bits in their high bits (0x4000000000000000 for own
 * use, 0x1000000000000000 for contacts), which CanonicalTable merges.
 */
package st.ata.mc.addressmgr;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.addr.EmailAddressTokenizer;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactImpl;
import st.ata.mc.contact.ContactUtil;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.repository.DocPlus;
import st.ata.util.Text;

class AddressGuesserImpl implements AddressGuesser {
	private final PossibilitiesTable mPossible = new PossibilitiesTable();

	private static final long mNumberOfMonths = 12;
	// addresses not used within these periods are disregarded
	private final long mSenderInvalidate;
	private final long mReceiverInvalidate;

	// the canonical table holds all remembered addresses
	private final CanonicalTable mCanonical = new CanonicalTable();

	private boolean mNeedsSave = false;

	private File mFile;
	private final File mRep;
	private final String mABook;

	private final EmailAddressParser mParser = new EmailAddressParser();

	/**
	 * A month is fixed at 30 days, 2,592,000,000 ms, so a period of 6 gives 15,552,000,000 ms.
	 */
	private static final long MILLIS_PER_MONTH = 30l * 24l * 60l * 60l * 1000l;

	private static Text FROM = new Text("From");
	private static Text TO = new Text("To");
	private static Text CC = new Text("Cc");
	private static Text BCC = new Text("Bcc");

	public AddressGuesserImpl(File rep, String aBook, int senderElapseTime,
			int receiverElapseTime) {
		// The int is multiplied by a long constant, so the product cannot overflow int. A
		// non-positive value falls back to 360 days, which is twelve of these 30-day months.
		if (senderElapseTime > 0)
			mSenderInvalidate = senderElapseTime * MILLIS_PER_MONTH;
		else
			mSenderInvalidate = 360l * 24l * 60l * 60l * 1000L;

		if (receiverElapseTime > 0)
			mReceiverInvalidate = receiverElapseTime * MILLIS_PER_MONTH;
		else
			mReceiverInvalidate = 360l * 24l * 60l * 60l * 1000L;

		mABook = aBook;
		mFile = new File(rep, mABook);
		mRep = rep;
		init(rep);
	}

	/**
	 * When neither the main file nor the ".tmp" copy left by save exists, the table simply starts
	 * empty. mFile is then left pointing at the ".tmp" name, and save switches it back.
	 */
	private void init(File d) {
		try {
			if (!mFile.exists()) {
				// fall back to the temporary copy
				mFile = new File(d, mABook + ".tmp");
			}

			if (mFile.exists()) {
				if (mFile.length() == 0 && LOGGER.isLoggable(Level.FINER))
					LOGGER.finer("starting up with null addressbook!!!");
				// The stream is closed on both paths. A read failure becomes FileReadException and
				// a close failure becomes FileCloseException.
				FileInputStream in = new FileInputStream(mFile);
				try {
					load(in);
				} catch (IOException e) {
					try {
						in.close();
					} catch (IOException ignored) {
					}
					throw new FileReadException(0, e, mFile.getAbsolutePath());
				}
				try {
					in.close();
				} catch (IOException e) {
					throw new FileCloseException(0, e, mFile.getAbsolutePath());
				}
			}
		} catch (FileNotFoundException e) {
			throw new FileOpenException(0, e, mFile.getAbsolutePath());
		}
	}

	/**
	 * Lines without a space are skipped, and bad dates or unparsable addresses are logged and
	 * skipped. Because entries go through addCanonicalAddress, addresses older than their validity
	 * period are silently dropped while loading.
	 */
	private void load(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String s;
		int lineNo = 0;
		EmailAddressParser ap = new EmailAddressParser();
		while ((s = reader.readLine()) != null) {
			lineNo++;
			int i = s.indexOf(' ');
			if (i < 0)
				continue;
			final long date;
			try {
				// The stored date still carries its flag bits, so reloaded entries are merged by
				// the same rules as new ones.
				date = new Long(s.substring(0, i)).longValue();
			} catch (NumberFormatException e) {
				LOGGER.log(Level.WARNING, "bad date entry: "
						+ s.substring(0, i), e);
				continue;
			}
			i++;
			String rest = s.substring(i);
			boolean isAddress = !rest.startsWith("@");
			if (isAddress) {
				ap.reset(new Text(rest));
				try {
					EmailAddress a = ap.getNext();
					if (a != null)
						addCanonicalAddress(a, date);
				} catch (ParseException e) {
					LOGGER.warning("bad email address: " + rest + " "
							+ e.getMessage());
				}
			} else {
				addNickName(rest.substring(1), date);
			}
		}
		// Reset because re-adding the loaded entries set the flag, yet memory now matches the
		// file.
		mNeedsSave = false;
	}

	public Text[] guessAddresses(Text query) {
		return mPossible.guessAddresses(query);
	}

	public void addAddresses(DocPlus dp) throws IOException {

		// The message is parsed as a CompoundDoc, which is closed in the finally block even if
		// header processing throws.
		if (dp.getDoctype().equals("message/rfc822")) {
			CompoundDoc doc = null;
			try {
				doc = new CompoundDoc(dp.getAsInputStream());
				addAddresses(dp, doc, dp.getDocid());
			} finally {
				if (doc != null)
					doc.close();
			}
		} else if (dp.getDoctype().equals("contact")) {
			long docid = dp.getDocid();
			// mark the entries as coming from the contacts
			docid |= 0x1000000000000000L;

			Contact c = new ContactImpl(null, String.valueOf(docid), dp.getAsInputStream());

			String[] addrs;
			// A LIST contact contributes its members' addresses; any other contact contributes all
			// of its own email addresses.
			if (ContactUtil.getType(c).equals("LIST"))
				addrs = ContactUtil.getListMembers(c);
			else
				addrs = ContactUtil.getAllEmailAddresses(c);
			if (addrs != null) {
				for (int i = 0; i < addrs.length; i++) {
					addAddresses(new Text(addrs[i]), docid, false);
				}
			}
			String nn = ContactUtil.getNickName(c);
			if (nn != null && nn.trim().length() > 0)
				addNickName(nn, docid);
		}
	}

	private void addAddresses(DocPlus dp, CompoundDoc d, long docid)
			throws IOException {
		// Outgoing messages contribute nothing here. Only incoming messages have their From, To,
		// Cc and Bcc headers indexed, with the docid passed as the date argument.
		boolean fromSelf = (dp != null && dp.isOutgoing());
		if (!fromSelf) {
			addAddresses(Text.newText(d.getFirstHeader(FROM)), docid, fromSelf);
			addAddresses(Text.newText(d.getFirstHeader(TO)), docid, fromSelf);
			addAddresses(Text.newText(d.getFirstHeader(CC)), docid, fromSelf);
			addAddresses(Text.newText(d.getFirstHeader(BCC)), docid, fromSelf);
		}
	}

	/**
	 * Own use sets bit 0x4000000000000000 on the date, which makes addCanonicalAddress apply the
	 * sender period and makes CanonicalTable replace the stored address text.
	 */
	public synchronized void addAddresses(final Text addresses, long date,
			boolean isFromSelf) {
		if (isFromSelf)
			date |= 0x4000000000000000L;
		if (addresses == null)
			return;
		EmailAddress next;
		mParser.reset(new Text(addresses));
		try {
			while ((next = mParser.getNext()) != null) {
				// Reads as (has domain) || !isFromSelf. A domainless word typed by oneself becomes
				// a nickname; a domainless word from anywhere else reaches addCanonicalAddress and
				// is dropped there.
				if (next.domain != null && !next.domain.isEmpty() || !isFromSelf)
					addCanonicalAddress(next, date);
				else
					addNickName(next.localPart.toString(), date);
			}
		} catch (ParseException e) {
			if (LOGGER.isLoggable(Level.FINER))
				LOGGER.finer("Error parsing " + addresses.toString() + " "
						+ e.getMessage());
		}
	}

	private void addCanonicalAddress(EmailAddress a, long date) {
		if (a.domain == null || a.domain.isEmpty())
			return; // ignore nick names -- should never happen

		long invalidate = mReceiverInvalidate;
		long timeLag = System.currentTimeMillis() - date;
		// For flagged dates the flag is subtracted before the age test. For example, own use two
		// months ago with a 12-month sender period passes, because the lag is about 5.2e9 ms
		// against a limit of about 3.1e10 ms.
		if (date > 0x4000000000000000L) {
			// addresses used by oneself: strip the flag and use the sender period
			timeLag = System.currentTimeMillis() - (date - 0x4000000000000000L);
			invalidate = mSenderInvalidate;
		}

		if (timeLag > invalidate)
			return;

		// The key is the lowercased addr-spec, so differently cased spellings share one entry; the
		// stored text is the parser's normal form.
		CanonicalAddressEntry c = mCanonical.lookupOrAdd(getAddressSpec(a), a
				.getNormalForm(), true, date);
		mNeedsSave = true;
		// Every non-empty lowercased token of the address is indexed against the same entry, so a
		// query can reach it through any token.
		mToker.reset(a);
		Text next;
		while ((next = mToker.getNext()) != null) {
			next.toLower();
			if (next.length() == 0)
				continue;
			mPossible.addWord(next, c);
		}
	}

	/**
	 * The nickname itself, not lowercased, is the table key. It is stored with isAddress false so
	 * save writes it with the "@" prefix, and its whole lowercased text is the single indexed
	 * word.
	 */
	private void addNickName(String name, long date) {
		if (name.trim().length() > 0) {
			Text t = new Text(name);
			CanonicalAddressEntry c = mCanonical.lookupOrAdd(name, new Text(
					name), false, date);
			mNeedsSave = true;
			t.toLower();
			mPossible.addWord(t, c);
		}
	}

	/**
	 * Only the canonical table entry is removed; the possibilities index still references it, and
	 * isRemoved marks it as gone.
	 */
	public void removeAddress(EmailAddress a) {
		CanonicalAddressEntry c = mCanonical.removeEntry(getAddressSpec(a));
		if (c != null) {
			c.isRemoved = true;
			mNeedsSave = true;
		}
	}

	public void save() {
		if (!mNeedsSave)
			return;
		try {
			// The existing file is first renamed to ".tmp" and only then is a new file written. If
			// writing fails, the previous contents survive in ".tmp", which init falls back to
			// when the main file is absent.
			if (mFile.exists() && !mFile.equals(new File(mRep, mABook + ".tmp"))) {
				// keeping temp file like this guarantees that
				// if the rename fails the abook file stays untouched.
				File bakFile = new File(mRep, mABook + ".tmp");
				if (bakFile.exists())
					FileUtils.checkedDelete(bakFile); // only delete file if
				// there's a new one.
				FileUtils.checkedRenameTo(mFile, bakFile);
			}
			// Reset because init may have left mFile pointing at the ".tmp" name.
			mFile = new File(mRep, mABook);
			FileOutputStream out = new FileOutputStream(mFile);
			try {
				save(out);
			} finally {
				out.close();
			}
			if (mFile.length() == 0 && LOGGER.isLoggable(Level.FINER))
				LOGGER.finer("closing with null addressbook!!!");
		} catch (IOException e) {
			throw new FileWriteException(0, e, mFile.getAbsolutePath());
		}
	}

	/**
	 * PrintStream swallows write errors, so checkError is the only failure signal. mNeedsSave is
	 * cleared only after it reports none.
	 */
	private void save(OutputStream out) throws IOException {
		PrintStream p = new PrintStream(out);

		for (Enumeration en = mCanonical.keys(); en.hasMoreElements();) {
			CanonicalAddressEntry e = (CanonicalAddressEntry) mCanonical.get(en
					.nextElement());
			e.save(p);
		}
		p.flush();
		if (p.checkError())
			throw new IOException("error writing address book");
		mNeedsSave = false;
	}

	private static String getAddressSpec(EmailAddress a) {
		String addrSpec = (a.localPart != null ? a.localPart.toString() : "")
				+ (a.domain == null || a.domain.isEmpty() ? "" : "@"
						+ a.domain.toString());
		return addrSpec.toLowerCase();
	}

	private EmailAddressTokenizer mToker = new EmailAddressTokenizer();

	/**
	 * Renders the canonical table sorted by date, one entry per line.
	 */
	public String toString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(baos);
		mCanonical.zDump(out);
		return new String(baos.toByteArray());
	}

	/**
	 * Logs under AddressManagerImpl's name, so both classes write to the same logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(AddressManagerImpl.class.getName());
}
