/*
 * Fixed eight-byte record value holding a long encoded by X. As with the int variant,
 * createBTreeData copies exactly eight bytes from start and ignores end, and equals compares only
 * the decoded value of objects of the same class, never mKey. The key stays 0 until setKey is
 * called.
 */
package st.ata.diskstorage.btree.pagefile;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.util.X;

//bTree data element holding a long value
public class BTreeLongData  implements BTreeData {

	private static final int BYTESZ_LONG = 8;
	final byte[] mData;
	long mKey;
	
	public BTreeLongData(byte[] data, int start){
		mData = new byte[BYTESZ_LONG];
		System.arraycopy(data, start, mData, 0, BYTESZ_LONG);		
	}
	
	public BTreeLongData(long value){
		mData = new byte[BYTESZ_LONG];
		X.encodeLong(mData, 0, value);		
	}
	public boolean isFixLen() {
		return true;
	}

	public BTreeData createBTreeData(byte[] data, int start, int end) {
		 return new BTreeLongData(data, start);
	}

	/**
	 * Returns the internal array itself, so changes made by callers alter this value.
	 */
	public byte[] getBytes() {
		return mData;
	}

	public int getStart() {
		return 0;
	}

	public int getLength() {
		return BYTESZ_LONG;
	}

	public long getKey() {
		 return mKey;
	}

	public void setKey(long key) {
		 mKey = key;
	}	
	
	 public boolean equals(Object obj)
	    {
	    	if(obj == null  || !obj.getClass().equals(getClass())){
	    		return false;
	    	}else{
	    		return getLong() == ((BTreeLongData)obj).getLong();
	    	}	
	    }
	    /**
	     * Folds the high 32 bits into the low: for 1L << 32 the result is 1, and for 5 it is 5.
	     */
	    public int hashCode(){
	    	long value = getLong();
	    	return (int)(value  ^ (value >>> 32));
	    }
	    
	    public long getLong(){
	    	return   X.decodeLong(mData, 0);
	    }
	    
	    public String toString(){
	    	return Long.toString(getLong());
	    }    

	    

}
