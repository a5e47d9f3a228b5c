package st.ata.mc.addressmgr;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import st.ata.util.Text;
import st.ata.util.X;

/**
 * A hash table capable of holding (almost) all canonical email addresses.
 */
class CanonicalTable extends Hashtable {

	/**
	 * On a miss, a new entry is stored under addrSpec. On a hit without the own-use flag, the old
	 * date is kept, and the text is replaced only for contact input or when the stored text lacks
	 * a display name. Own-use input always replaces the text and takes the new date.
	 */
	public synchronized CanonicalAddressEntry lookupOrAdd(
			final String addrSpec, final Text canonical, boolean isAddress,
			final long date) {
		X.checkargs(addrSpec != null);
		CanonicalAddressEntry e = (CanonicalAddressEntry) get(addrSpec);
		long raw_date = date;

		// an existing address is replaced if the new one is flagged as preferred,
		// comes from the contacts, or the stored one has no display name
		if (e == null) {
			e = new CanonicalAddressEntry();
			e.address = canonical;
			e.mIsAddress = isAddress;
			put(addrSpec, e);
		}
		else {
			if ((date & 0x4000000000000000L) == 0) {
				raw_date = e.date;
				if ((date & 0x1000000000000000L) != 0 
						|| !e.hasDisplayName())
                    e.address = canonical;
			}
			else {
				e.address = canonical;
			}
			
			// Bit 0x2000000000000000 is set when both the stored and new dates carry the own-use
			// flag. For example, flagged t1 followed by flagged t2 leaves t2 with
			// 0x4000000000000000 and 0x2000000000000000 set.
			if ((e.date & 0x4000000000000000L) != 0
				&& (date & 0x4000000000000000L) != 0)
				raw_date |= 0x2000000000000000L;
			// The contact and own-use flags are sticky once either side has them.
			if ((date & 0x1000000000000000L) != 0
				|| (e.date & 0x1000000000000000L) != 0)
				raw_date |= 0x1000000000000000L;
			if ((date & 0x4000000000000000L) != 0
				|| (e.date & 0x4000000000000000L) != 0)
				raw_date |= 0x4000000000000000L;
		}
		e.date = raw_date;
		return e;
	}

	public synchronized CanonicalAddressEntry removeEntry(String addressSpec) {
		return (CanonicalAddressEntry) remove(addressSpec);
	}

	/**
	 * Sorts by the raw date including flag bits, so flagged entries list after unflagged ones.
	 */
	void zDump(PrintStream out) {
		CanonicalAddressEntry[] entries = new CanonicalAddressEntry[size()];
		int i = 0;
		for (Enumeration e = elements(); e.hasMoreElements();) {
			entries[i] = (CanonicalAddressEntry) e.nextElement();
			i++;
		}

		Arrays.sort(entries, new Comparator() {
			public int compare(Object o1, Object o2) {
				CanonicalAddressEntry e1 = (CanonicalAddressEntry) o1;
				CanonicalAddressEntry e2 = (CanonicalAddressEntry) o2;
				return e1.date < e2.date ? -1 : (e1.date == e2.date ? 0 : 1);
			}
		});

		for (i = 0; i < entries.length; i++)
			out.println("" + entries[i].date + " " + entries[i].address);
		out.flush();
	}

}
