package st.ata.mc.addressmgr;

import java.io.IOException;

import st.ata.mc.addr.EmailAddress;
import st.ata.mc.repository.DocPlus;
import st.ata.util.Text;

/**
 * Remembers addresses and nicknames and guesses them from a prefix.
 */
interface AddressGuesser {
	/** The addresses with a word starting with the lower-cased prefix, best first. */
	Text[] guessAddresses(Text lowerPrefix);

	/** Remembers the addresses of a document. */
	void addAddresses(DocPlus doc) throws IOException;

	/** Remembers the addresses in a header value, seen at date. */
	void addAddresses(Text addresses, long date, boolean isFromSelf);

	/** Forgets an address. */
	void removeAddress(EmailAddress a);

	/** Writes the address book if it changed. */
	void save();
}
