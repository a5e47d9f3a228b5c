/*
 * Exposes the address book through the AddressManager interface, delegating storage and matching
 * to one AddressGuesserImpl backed by "mail.abk" in the given directory. open wraps the instance
 * in a TimingProxy. New documents, completed addresses and used addresses are fed to the guesser,
 * and close and prepare persist it. The personal-address and import operations call X.noimpl.
 */
package st.ata.mc.addressmgr;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.appl.AddressUpdateException;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.repository.AddressManager;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.Rebuilder;
import st.ata.util.AList;
import st.ata.util.Text;
import st.ata.util.TimingProxy;
import st.ata.util.X;

public class AddressManagerImpl implements AddressManager {
	private static final Logger LOGGER = Logger.getLogger(AddressManagerImpl.class.getName());

	public static final String FNAME_ABOOK = "mail.abk";

	private final AddressGuesser mGuesser;

	public static AddressManager open(File d, int senderElapseTime,
			int receiverElapseTime) {
		LOGGER.info("Opening AddressManager");
		AddressManager mgr = new AddressManagerImpl(d, senderElapseTime,
				receiverElapseTime);
		mgr = (AddressManager) TimingProxy.newInstance(mgr, "AM",
				"addressManagerTimingOut");
		return mgr;
	}

	/**
	 * The address book file is loaded immediately, inside the guesser's constructor.
	 */
	public AddressManagerImpl(File d, int senderElapseTime,
			int receiverElapseTime) {
		mGuesser = new AddressGuesserImpl(d, FNAME_ABOOK, senderElapseTime,
				receiverElapseTime);
	}

	/**
	 * Both the book and its ".tmp" copy are removed; otherwise a later open would fall back to the
	 * leftover copy.
	 */
	public static void delete(File d) {
		File abkFile = new File(d, FNAME_ABOOK);
		if (abkFile.exists())
			FileUtils.checkedDelete(abkFile);
		File tmpFile = new File(d, FNAME_ABOOK + ".tmp");
		if (tmpFile.exists())
			FileUtils.checkedDelete(tmpFile);

	}

	/**
	 * Periods of 0 select the 360-day defaults. The rebuilder feeds documents to this manager and
	 * saves it when committed.
	 */
	public static Rebuilder getRebuilder(File repository, File rebuildDir,
			ProtocolProgressListener progressListener) {
		return new AddressManagerRebuilder(new AddressManagerImpl(repository,
				0, 0));
	}

	public static boolean check(File repository, int vid,
			ProtocolProgressListener progressListener) {
		// no consistency check is performed
		return true;
	}

	public synchronized void newDocument(DocPlus doc) {
		try {
			mGuesser.addAddresses(doc);
		} catch (IOException e) {
			throw new FileCloseException(0, e);
		}
	}

	public void close() {
		save();
	}

	private void save() {
		mGuesser.save();
	}

	/**
	 * The prefix is lowercased, but "others" is compared by exact string. For example, with five
	 * guesses, count 3, and the first guess in others, the second through fourth guesses are
	 * returned. Fewer than count come back when too many guesses are excluded.
	 */
	public synchronized String[] guessAddress(String prefix, String[] others,
			int count) {

		Text[] r = mGuesser.guessAddresses(new Text(prefix.toLowerCase()));
		if (count > r.length)
			count = r.length;
		List othersList = Arrays.asList(others);
		ArrayList list = new ArrayList(count);

		for (int i = 0; i < r.length && list.size() < count; i++) {
			String guess = r[i].toString();
			if (!othersList.contains(guess))
				list.add(guess);
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	public AList getPersonalAddress(String key) {
		X.noimpl();
		return null;
	}

	public void updatePersonalAddress(String oldkey, AList record)
			throws AddressUpdateException {
		X.noimpl();
	}

	/**
	 * Recorded at the current time with the own-use flag, so the sender period and display-name
	 * replacement rules apply.
	 */
	public void noteAddressCompletion(String prefix, String[] others,
			String address) {
		mGuesser.addAddresses(new Text(address),
				new Date().getTime(), true);

	}

	public void beginTransaction() {
	}

	/**
	 * Persisting happens in prepare; commit does nothing further.
	 */
	public void prepare(int vid) {
		save();
	}

	public void commit() {
	}

	public void restart(int vid) {
		LOGGER.info("Restarting AddressManager with version: " + vid);
	}

	public void importAddresses(AList format, ProtocolProgressListener listener)
			throws InterruptedException {
		X.noimpl();
	}

	/**
	 * Every address found in the string is removed. A parse error logs and stops, keeping any
	 * removals already made.
	 */
	public synchronized void removeAddress(String addr) {
		mParser.reset(new Text(addr));
		EmailAddress next;
		try {
			while ((next = mParser.getNext()) != null) {
				mGuesser.removeAddress(next);
			}
		} catch (ParseException e) {
			if (LOGGER.isLoggable(Level.FINER))
				LOGGER.finer("Error parsing " +
						addr.toString() + " " + e.getMessage());
		}
	}

	EmailAddressParser mParser = new EmailAddressParser();

	/**
	 * The docid is passed as the date with the own-use flag set.
	 */
	public void noteAddressUsed(String addr, long docid) {
		mGuesser.addAddresses(new Text(addr), docid, true);
	}

	public void zDump(PrintStream out) {
		out.println(mGuesser.toString());
	}

}
