/*
 * A zero-length, fixed-length value for key-only trees: each instance returns one shared empty
 * array, so a leaf entry takes just its 8-byte key.
 */
package st.ata.diskstorage.btree.pagefile;

import st.ata.diskstorage.btree.BTreeData;

/**
 * The empty value of a tree that only keeps keys.
 */
public class BTreeNullData implements BTreeData {

	private static final byte[] EMPTY = new byte[0];
	long mKey;

	public boolean isFixLen() {
		return true;
	}

	/**
	 * Ignores its input and returns a new instance, so each value read carries its own key.
	 */
	public BTreeData createBTreeData(byte[] data, int start, int end) {
		return new BTreeNullData();
	}

	public byte[] getBytes() {
		return EMPTY;
	}

	public int getStart() {
		return 0;
	}

	public int getLength() {
		return 0;
	}

	public long getKey() {
		return mKey;
	}

	public void setKey(long key) {
		mKey = key;
	}
}
