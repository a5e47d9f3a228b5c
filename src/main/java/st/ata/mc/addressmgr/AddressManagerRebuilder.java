package st.ata.mc.addressmgr;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.repository.AddressManager;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.Rebuilder;

/**
 * A special Rebuilder for adressmgr
 */
public class AddressManagerRebuilder implements Rebuilder {

	private AddressManager mAm;

	private static final int ADDR_MAX = 10000;

	/**
	 * Feeds documents straight into the manager. The address book is a flat file, so most
	 * page-file phases have nothing to do.
	 */
	public AddressManagerRebuilder(AddressManager am) {
		mAm = am;
	}

	public int diskSpace() {
		return ADDR_MAX;
	}

	public int getLastKnownGoodVid() {
		return -1;
	}

	public long create(PageFile pf) {
		// do nothing
		return -1;
	}

	public void beginTransaction(PageFile pf, long pid, int newVid) {
		// do nothing
	}

	public void consolidate() {
		// do nothing
	}

	public void addDoc(DocPlus d) {
		mAm.newDocument(d);
	}

	public void flush(int vid) {
	// do nothing
	}

	public void compress() {
	// do nothing
	}

	public void abort() {
	// do nothing
	}

	public void prepare(int vid) {
	// do nothing
	}

	/**
	 * Closing saves the book; this is the only step here that writes it.
	 */
	public void commit() {
		mAm.close();
	}

}
