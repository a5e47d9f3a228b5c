/*
 * Reads one address-action record in SX form from a reader and builds an AddressAction from its
 * op, addresskey, id and record fields.
 */
package st.ata.mc.addressmgr;

import java.io.IOException;
import java.io.PushbackReader;
import java.text.ParseException;

import st.ata.mc.error.FormatException;
import st.ata.util.AList;
import st.ata.util.SXAList;
import st.ata.util.SXParser;

class AddressSXParser {

	/**
	 * Returns null when the converter yields no record. An id field that is not a decimal long
	 * throws NumberFormatException.
	 */
	public static AddressAction doIt(PushbackReader rd) throws IOException {
		SXParser parser = new SXParser();
		SXAList converter = new SXAList();
		AList action = null;
		// The counter is shared by all calls and is printed to help locate the failing record on a
		// parse error.
		count++;
		try {
			action = converter.readAList(rd, parser);
		} catch (ParseException pe) {
			System.out.println(count + " th record");
			throw new FormatException(0, pe);
		}
		if (action == null)
			return null;

		String op = action.getString("op");
		String key = action.getString("addresskey");
		long id = Long.parseLong(action.getString("id"));
		AList record = action.getAList("record");

		AddressAction act = new AddressAction(AddressAction.getOp(op),
				id, key, record);
		// Adds the characters the parser consumed to the action's offset.
		act.mOffset += parser.getConsumed();
		return act;
	}

	static int count = 0;
}
