package st.ata.diskstorage.btree.pagefile;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.util.Text;

/**
 * A variable-length value holding a Text. The Text is a private copy whose buffer is exactly
 * its bytes, starting at 0.
 */
public class BTreeTextData implements BTreeData {

	private final Text mText;
	long mKey;

	/** Copies the bytes of t. */
	public BTreeTextData(Text t) {
		this(t.buf, t.start, t.end);
	}

	private BTreeTextData(byte[] data, int start, int end) {
		byte[] b = new byte[end - start];
		System.arraycopy(data, start, b, 0, b.length);
		mText = new Text(b);
	}

	/** The value. */
	public Text getText() {
		return mText;
	}

	public boolean isFixLen() {
		return false;
	}

	/** Copies data[start..end). */
	public BTreeData createBTreeData(byte[] data, int start, int end) {
		return new BTreeTextData(data, start, end);
	}

	public byte[] getBytes() {
		return mText.buf;
	}

	public int getStart() {
		return 0;
	}

	public int getLength() {
		return mText.buf.length;
	}

	public long getKey() {
		return mKey;
	}

	public void setKey(long key) {
		mKey = key;
	}

	public String toString() {
		return mText.toString();
	}
}
