/*
 * Fixed four-byte record value for the B-tree, holding an int encoded by X. The array-reading
 * constructor copies exactly four bytes from start, so createBTreeData ignores end. Equality and
 * hashCode use only the decoded int and require the same class, never the key, which stays 0 until
 * setKey is called.
 */
package st.ata.diskstorage.btree.pagefile;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.util.X;

//integer bTree data element
public class BTreeIntData implements BTreeData {

	final byte[] mData;
	long mKey;
	private static final int  BYTESZ_INT = 4;
	
	public BTreeIntData(byte[] data, int start){
		mData = new byte[BYTESZ_INT];
		System.arraycopy(data, start, mData, 0, BYTESZ_INT);		
	}
	
	public BTreeIntData(int value){
		mData = new byte[BYTESZ_INT];
		X.encodeInt(mData, 0, value);		
	}
	public boolean isFixLen() {
		return true;
	}

	public BTreeData createBTreeData(byte[] data, int start, int end) {
		 return new BTreeIntData(data, start);
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public byte[] getBytes() {
		return mData;
	}

	public int getStart() {
		return 0;
	}

	public int getLength() {
		return BYTESZ_INT;
	}

	public long getKey() {
		 return mKey;
	}

	public void setKey(long key) {
		 mKey = key;
	}	
	
	public boolean equals(Object obj){
		 if(obj == null  || !obj.getClass().equals(getClass())){
		    	return false;
		    }else{
		    	return getInt() == ((BTreeIntData)obj).getInt();
		    }
	}
	
	 public int hashCode(){
	    	return getInt();
	    }
	 
	 public int getInt(){
		 return X.decodeInt(mData, 0);
	 }
	 
	 public String toString(){
		 return Integer.toString(getInt());
	 }
}
