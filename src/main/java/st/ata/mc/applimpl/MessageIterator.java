/*
 * Walks an array of docid strings from the last element to the first. For each one it returns an
 * AList holding the docid parsed as a long and the repository's input stream for that document.
 */
package st.ata.mc.applimpl;

import java.util.NoSuchElementException;

import st.ata.mc.repository.Repository;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.HashtableAList;

public class MessageIterator implements AListIterator {
	private Repository mRepository;
	private String[] mDocids;
	private int mIdx;
	
	public MessageIterator(Repository r, String[] docids) {
		mRepository = r;
		mDocids = docids;
		mIdx = mDocids.length - 1;
	}
	
	public int count() {
		return mDocids.length;
	}
	
	public boolean hasNext() {
		return 0 <= mIdx;
	}
	
	public AList nextAList() {
		if(mIdx < 0) {
			throw new NoSuchElementException();
		}
		
		// Long.parseLong throws NumberFormatException on a non-numeric entry. The index is
		// decremented even when that happens.
		long docid = Long.parseLong(mDocids[mIdx--]); 
		AList retval = new HashtableAList();
		retval.putLong("docid", docid);
		retval.putInputStream("data", mRepository.getAsInputStream(docid));
		
		return retval;
	}
	
	public void done() {	
	}
		
	public String[] getDocids() { return mDocids;}
	
	
	public Object next() {
		return nextAList();
	}
	
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
