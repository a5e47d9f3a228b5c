package st.ata.mc.addressmgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import st.ata.util.Text;

/**
 * Maps lower-cased words to the address entries holding them, for guessing by prefix.
 */
class PossibilitiesTable {
	private static final long SELF = 0x4000000000000000L;
	private static final long FLAGS = 0x7000000000000000L;

	private final TreeMap mWords = new TreeMap();

	/** Most recent first, entries used by oneself before the others. */
	private static final Comparator RECENT_FIRST = new Comparator() {
		public int compare(Object o1, Object o2) {
			long d1 = ((CanonicalAddressEntry) o1).date;
			long d2 = ((CanonicalAddressEntry) o2).date;
			boolean s1 = d1 >= 0 && (d1 & SELF) != 0;
			boolean s2 = d2 >= 0 && (d2 & SELF) != 0;
			if (s1 != s2)
				return s1 ? -1 : 1;
			if (d1 >= 0)
				d1 &= ~FLAGS;
			if (d2 >= 0)
				d2 &= ~FLAGS;
			return d1 > d2 ? -1 : (d1 == d2 ? 0 : 1);
		}
	};

	/** Files e under the lower-cased word. */
	public synchronized void addWord(Text lowerWord, CanonicalAddressEntry e) {
		String w = lowerWord.toString();
		List l = (List) mWords.get(w);
		if (l == null) {
			l = new ArrayList(1);
			mWords.put(w, l);
		}
		if (!l.contains(e))
			l.add(e);
	}

	/** The addresses of the live entries with a word starting with the prefix, best first. */
	public synchronized Text[] guessAddresses(Text lowerPrefix) {
		String p = lowerPrefix.toString();
		Map seen = new IdentityHashMap();
		Iterator it = mWords.tailMap(p).entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry) it.next();
			if (!((String) me.getKey()).startsWith(p))
				break;
			for (Iterator j = ((List) me.getValue()).iterator(); j.hasNext();) {
				CanonicalAddressEntry e = (CanonicalAddressEntry) j.next();
				if (!e.isRemoved)
					seen.put(e, e);
			}
		}
		List found = new ArrayList(seen.keySet());
		Collections.sort(found, RECENT_FIRST);
		Text[] r = new Text[found.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = ((CanonicalAddressEntry) found.get(i)).address;
		return r;
	}
}
