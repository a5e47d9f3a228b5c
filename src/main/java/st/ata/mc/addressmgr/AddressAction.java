package st.ata.mc.addressmgr;

import st.ata.util.AList;

/**
 * One change of the address book, as AddressSXParser reads it back from a log.
 */
class AddressAction {
	/** Indexed by op code. */
	private static final String[] OPS = { "noop", "create", "update", "delete" };

	public final int mOp;
	public final long mId;
	public final String mKey;
	public final AList mRecord;
	/** Where the record ends in the log. */
	public long mOffset;

	public AddressAction(int op, long id, String key, AList record) {
		mOp = op;
		mId = id;
		mKey = key;
		mRecord = record;
	}

	/** The op constant named op, or -1. */
	public static int getOp(String op) {
		for (int i = 0; i < OPS.length; i++) {
			if (OPS[i].equals(op))
				return i;
		}
		return -1;
	}
}
