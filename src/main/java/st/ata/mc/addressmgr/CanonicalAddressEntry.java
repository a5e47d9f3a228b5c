/*
 * Holds one remembered address or nickname with its flagged date. save writes the "date address"
 * or "date @nickname" line that AddressGuesserImpl.load reads back.
 */
package st.ata.mc.addressmgr;

import java.io.PrintStream;

import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.util.Text;

class CanonicalAddressEntry {
	/**
	 * The high bits carry the flags that CanonicalTable merges, so the value is not a plain
	 * timestamp.
	 */
	public long date = Long.MIN_VALUE;

	public Text address;

	public boolean mIsAddress;

	public boolean isRemoved = false;

	public String toString() {
		return "" + date + " : " + address.toString();
	}

	private static final EmailAddressParser ap = new EmailAddressParser();

	/**
	 * Parses the stored text again on each call. A null address, no parsed address, or any
	 * exception yields false.
	 */
	public synchronized boolean hasDisplayName() {
		if (address == null)
			return false;

		ap.reset(new Text(address));
		try {
			EmailAddress a = ap.getNext();
			if (a == null)
				return false;
			return (a.displayName != null && !a.displayName.isEmpty());
		} catch (Exception e) {
			return false;
		}
	}

	public void save(PrintStream out) {
		out.print(date);
		out.print(' ');
		if (!mIsAddress)
			out.print('@');
		out.println(address.toString());
	}
}
