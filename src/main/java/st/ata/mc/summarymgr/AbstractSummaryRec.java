/*
 * Serializes a document summary to a byte record and reads it back. getText writes a type byte,
 * size, docid, objectid and creation time, then subclass fixed fields and a 4-byte offset to the
 * tag block. After the offset come doctype and collection as length-prefixed bytes, subclass
 * variable and optional fields, and finally the tag count with ascending tag ids stored as deltas.
 * decode reads that layout in the same order. The abstract hooks must consume exactly what they
 * write, or decode's offset check fails.
 */
package st.ata.mc.summarymgr;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.error.MailClientException;
import st.ata.mc.repository.DocPlus;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.VariableIntEncoder;
import st.ata.util.X;

public abstract class AbstractSummaryRec implements SummaryRec
{
    private static final Logger LOGGER =
        Logger.getLogger(AbstractSummaryRec.class.getName());

    /**
     * Cut length passed to truncate while the encoded record exceeds 2000 bytes.
     */
    private static final int TRUNCATE_LENGTH = 400;
    protected long mDocid;
    protected String mDoctype;
    protected long mObjectid;
    protected String mCollection;

    protected int[] mTags;
    protected int mTagCount;
    protected Date mDate;
    protected int mSize;

    /**
     * Bytes written before the subclass fixed fields: 1+4+8+8+8 = 29.
     */
    private static final int MANDATORY_FIXED_LENGTH =
	1		// type of summary
	+4		// size
	+8		// created time
	+8		// docid
	+8		// objectid
	;
    AbstractSummaryRec() {
    }    

    protected void decode(Text x, int pos) {
	final byte[] buf = x.buf;
	final byte type = buf[pos++];
        mSize = X.decodeInt(buf,pos); pos+=4;
        mDocid = X.decodeLong(buf,pos); pos += 8;
        mObjectid = X.decodeLong(buf,pos); pos += 8;
        mDate = new Date(X.decodeLong(buf,pos)); pos += 8;
        Text txt = new Text(buf,pos,x.end);
        decManFixlen(txt);
        // The stored offset counts from the offset field itself, so adding it to txt.start gives
        // the tag block's absolute position; a field at byte 40 with tags at byte 75 stores 35.
        final int tag_offset = txt.start + X.decodeInt(buf,txt.start);
        txt.start += 4;

	int dtlen = VariableIntEncoder.decode(txt);
	mDoctype = new String(buf,txt.start,dtlen);
	txt.start+=dtlen;

	int clen = VariableIntEncoder.decode(txt);
	mCollection = new String(buf,txt.start,clen);
	txt.start+=clen;

        decManVarlen(txt);
        decOptionalFields(txt,tag_offset);
        // Fails if the subclass decoders stopped short of, or ran past, the tag block.
        X.check(txt.start==tag_offset);
        mTagCount = VariableIntEncoder.decode(txt);
        mTags = new int[mTagCount];
        int prev = 0;
        for(int i=0; i < mTagCount; i++) {
            // Deltas accumulate, e.g. stored 3, 2, 5 give tags 3, 5, 10.
            mTags[i] = prev + VariableIntEncoder.decode(txt);
            prev = mTags[i];
        }
    }

    AbstractSummaryRec(DocPlus dm) throws IOException {
	mSize = dm.getSize();

	mTags = dm.getTagids();
	mTagCount = mTags.length;
	mDocid = dm.getDocid();

	mDoctype = dm.getDoctype();

	mObjectid = dm.getObjectid();

	mCollection = dm.getCollection();
        mDate = new Date(dm.getCreationTime());
    }

    public long getDocid() { return mDocid; }
    public long getObjectid() { return mObjectid; }
    public String getCollection() { return mCollection; }
    public String getDoctype() { return mDoctype; }

    /**
     * Keeps mTags sorted, with slots past mTagCount set to Integer.MAX_VALUE after growth or
     * removal, so binary search over the whole array stays valid. It returns false, changing
     * nothing, if the tag is already present.
     */
    public boolean addTag(int tagid)
    {
        int pos = Arrays.binarySearch(mTags,tagid);
        if (pos < 0) {
            // Turns the encoded insertion point into an index: for [2, 7, MAX] and tag 5,
            // binarySearch returns -2, giving pos 1.
            pos = -(pos+1);
            if (mTagCount >= mTags.length) {
                // Ensure we expand by at least 2:
                int[] na = new int[
                    mTags.length==0 ? 2 : mTags.length*2
                    ];
                System.arraycopy(mTags, 0, na, 0, pos);
                System.arraycopy(mTags, pos, na, pos+1, mTagCount-pos);
                // After insertion, slots 0..mTagCount hold tags, so filler starts at mTagCount+1.
                for(int i=mTagCount+1; i < na.length; i++) {
                    na[i] = Integer.MAX_VALUE;
                }
                mTags = na;
            }
            else {
                System.arraycopy(mTags, pos, mTags, pos+1, mTagCount-pos);
            }
            mTags[pos] = tagid;
            mTagCount++;
            return(true);
        }
        return(false);
    }

    public boolean removeTag(int tagid)
    {
        int pos = Arrays.binarySearch(mTags,tagid);
        if (pos >= 0) {
            // Shifts the tail left over the removed tag and refills the freed last slot with
            // filler.
            System.arraycopy(mTags,pos+1,mTags,pos,mTagCount-pos-1);
            mTags[mTagCount-1] = Integer.MAX_VALUE;
            mTagCount--;
            return(true);
        }
        return(false);
    }
    
    /**
     * Returns a copy of only the used slots, never the filler.
     */
    public int[] getTags() {
        int[] result;
        if (mTagCount==mTags.length)
            result = mTags.clone();
        else {
            result = new int[mTagCount];
            System.arraycopy(mTags,0,result,0,mTagCount);
        }
        return(result);
    }

    public String[] initialTags()
    {
        return(new String[0]);
    }

    public long getDate() {
        return(mDate.getTime());
    }

    public AList getAList()
    {
        AList result = new HashtableAList();
	
        result.putInt("Size", mSize);
        result.putDate("Date", mDate);
        result.putIntArray("Tags", getTags());
        result.putString("Docid",  new Long(mDocid).toString());
	result.putString("Doctype", mDoctype);
	result.putString("Objectid",  Long.toString(mObjectid));
	result.putString("Collection", mCollection);
        return(result);
    }

    /**
     * Upper bound on record size that reserves 5 bytes for each variable-length int. With a 4-byte
     * doctype, a 3-byte collection and 2 tags this gives 33 + 9 + 8 + 15 = 65.
     */
    protected int encSize()
    {
	// fixed fields plus the 4-byte tag offset
	int length = MANDATORY_FIXED_LENGTH + 4;

	length += 5 + mDoctype.getBytes().length;
	length += 5 + mCollection.getBytes().length;
	length += 5 + 5*mTagCount;
	return length;
    }  

    protected abstract byte getType();

    protected abstract int encOptionalFields(byte[] buf, int pos);

    protected abstract int encManFixlen(byte[] buf, int pos);

    protected abstract int encManVarlen(final byte[] buf, int pos);

    public Text getText() 
    {
	try {
	    byte[] dt = mDoctype.getBytes();
	    byte[] c = mCollection.getBytes();
	    int sz = encSize();
	    if (sz > 2000) {
                LOGGER.warning(
                    "big SummaryRecMessage for "+mDocid+
                    ". breakdown follows:"+mDoctype.length()+";"+
                    mCollection.length()+";"+encSize()+";"+sz+";this = "+this);
                // Ends when truncate no longer lowers encSize: hundreds of tags, or texts already
                // shorter than the cut, keep it high (tags take far less than their estimate).
                for (int was = 0; sz > 2000 && sz != was;) {
                    truncate(TRUNCATE_LENGTH);
                    was = sz;
                    sz = encSize();
                }
	    }
	    // The buffer may be larger than needed; the returned Text ends at the last byte actually
	    // written.
	    final byte[] buf = new byte[sz];
        
	    int pos = 0;
	    buf[pos++] = getType();
        
	    X.encodeInt(buf,pos,mSize); pos+=4;
	    X.encodeLong(buf,pos,mDocid); pos += 8;
	    X.encodeLong(buf,pos,mObjectid); pos += 8;
	    X.encodeLong(buf,pos,mDate.getTime()); pos+=8;
	    pos = encManFixlen(buf,pos);
	    // Reserves the tag-offset slot, which is filled in once the variable and optional fields
	    // have been written.
	    final int tag_pos_offset = pos;
	    pos += 4;
	    pos = VariableIntEncoder.encode(buf,pos,dt.length);
	    System.arraycopy(dt,0,buf,pos,dt.length); pos += dt.length;
	    pos = VariableIntEncoder.encode(buf,pos,c.length);
	    System.arraycopy(c,0,buf,pos,c.length); pos += c.length;
	    pos = encManVarlen(buf,pos);
	    pos = encOptionalFields(buf,pos);
	    X.encodeInt(buf,tag_pos_offset,pos-tag_pos_offset);
	    pos = VariableIntEncoder.encode(buf,pos,mTagCount);
            // Sorting keeps the deltas non-negative; the Integer.MAX_VALUE filler sorts after the
            // used slots, so the first mTagCount entries are the tags.
            Arrays.sort(mTags);
	    int prev = 0;
	    for(int i=0; i < mTagCount; i++) {
		pos = VariableIntEncoder.encode(buf,pos,mTags[i]-prev);
		prev = mTags[i];
	    }
	    return new Text(buf,0,pos);
	}
	catch(IndexOutOfBoundsException ioobe) {
	    throw new MailClientException(0, "summary has surprising length",
					  ioobe);
	}
        catch(RuntimeException e) {
            try {
                LOGGER.log(Level.SEVERE,
                           ("Unexpected exception processing summary: "+
                            "docid:"+mDocid+" "+
                            "objid:"+mObjectid+" "+
                            "col:"+mCollection+" "+
                            "tags:"+mTags+" "+
                            "tagcount:"+mTagCount+" "+
                            "date:"+mDate+" "+
                            "size:"+mSize+" "+
                            ":::"+this), e);
            }
            catch(Exception e2) {
                LOGGER.log(Level.SEVERE,
                           ("Unable to execute toString for summary:"+
                            "docid:"+mDocid+" "+
                            "objid:"+mObjectid+" "+
                            "col:"+mCollection+" "+
                            "tags:"+mTags+" "+
                            "tagcount:"+mTagCount+" "+
                            "date:"+mDate+" "+
                            "size:"+mSize), e2);
            }
            throw e;
        }
    }

    protected abstract void truncate(int trunc_len);

    protected abstract void decOptionalFields(final Text txt, int tag_offset);

    protected abstract void decManFixlen(final Text txt);

    protected abstract void decManVarlen(final Text txt);
}
