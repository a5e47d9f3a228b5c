/*
 * Builds and serializes the summary record for an RSS item: the constructor reads the From,
 * X-Link-Bloomba-Rss and Subject headers as source, link and title, plus the document date. The
 * encoding has no fixed-length or optional fields, only the three strings as length-prefixed byte
 * strings in the order source, link, title, which decManVarlen reads back in that order.
 * getString, getInt, getAListArray and getAList expose these fields by key on top of what the
 * superclass provides.
 */
package st.ata.mc.summarymgr;

import java.io.IOException;

import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.repository.DocPlus;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.VariableIntEncoder;

public class SummaryRecRss extends AbstractSummaryRec {
    private String mSource;
    private String mLink;
    private String mTitle;
    
    /**
     * The source is taken from the From header and the title from the Subject header.
     */
    private static final Text SOURCE = new Text("From"); 
    private static final Text LINK = new Text("X-Link-Bloomba-Rss");
    private static final Text TITLE = new Text("Subject");

    public SummaryRecRss() {
    }
    
    public void decode(Text text, int pos) {
        super.decode(text, pos);
    }
       
    public SummaryRecRss(DocPlus dp) throws IOException {
        super(dp);
        CompoundDoc cd = dp.getDoc();
        String source = cd.getFirstHeader(SOURCE);
        String link = cd.getFirstHeader(LINK);
        String headline = cd.getFirstHeader(TITLE);
        // Missing headers become empty strings, so the encoding and truncate methods never see
        // null.
        mSource = source == null? "" : source.toString();
        mLink = link == null? "" :  link.toString();
        mTitle = headline == null? "" : headline.toString();
        mDate = cd.getDate();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(" source:" + mSource);
        buf.append(" link:" + mLink);
        buf.append(" title:" + mTitle);
        // mDate comes straight from the document and is not checked here, so a record without a
        // date fails in this call.
        buf.append(" date:" + mDate.toString());
        return buf.toString();
    }

    public AList getAList() {
        AList result = super.getAList();
        result.putString("Title", mTitle);
        result.putString("Link", mLink);
        result.putString("Source", mSource);
        return result;
    }

    /**
     * Only "Size" is answered; every other key returns 0 instead of throwing.
     */
    public int getInt(String key) {
        if(key.equals("Size")) {  
            return mSize;
        } else {
            return 0;
        }
    }

    private static final String S_FROM = "From";
    private static final String S_SUBJECT = "Subject";
    private static final String S_LINK = "Link";

    public String getString(String key) {
        String result = "";
        if (key.equals(S_SUBJECT)) {
            result = mTitle;
        } else if (key.equals(S_LINK)) {
            result = mLink;
        }
        return result;
    }

    public AList[] getAListArray(String key) {
        // The source is returned as a single address list holding only a display name, without
        // parsing.
        if (key.equals(S_FROM)) {
            AList l = new HashtableAList();
            l.putString("Display-Name", mSource); 
            return new AList[]{l};
        }
        return new AList[0];
    }

    protected int encSize() {
        // Reserves 5 bytes for each length prefix plus the string bytes; there are no fixed or
        // optional fields to add.
        int length = 
            //variable length fields with their lengths
            ((5 + mSource.getBytes().length) + 
             (5 + mLink.getBytes().length) + 
             (5 + mTitle.getBytes().length));
        return length + super.encSize();
    }

    protected int encOptionalFields(byte buffer[], int pos) {
        return pos;
    }

    /**
     * RSS records have no fixed-length fields, so nothing is written and decManFixlen reads
     * nothing.
     */
    protected int encManFixlen(byte buffer[], int pos) {
        return pos;
    }

    protected int encManVarlen(byte buf[], int pos) {
        byte so[] = mSource.getBytes();
        byte li[] = mLink.getBytes();
        byte hl[] = mTitle.getBytes();
        
        // Byte lengths, not character counts, prefix each string, and the order must match
        // decManVarlen.
        pos = VariableIntEncoder.encode(buf, pos, so.length);
        System.arraycopy(so, 0, buf, pos, so.length);
        pos += so.length;
        pos = VariableIntEncoder.encode(buf, pos, li.length);
        System.arraycopy(li, 0, buf, pos, li.length);
        pos += li.length;
        pos = VariableIntEncoder.encode(buf, pos, hl.length);
        System.arraycopy(hl, 0, buf, pos, hl.length);
        pos += hl.length;
        return pos;
    }

    protected byte getType() {
        return TYPE_RSS;
    }
    
    /**
     * Cuts by character count, so the encoded byte length can still exceed num for non-ASCII text.
     */
    protected void truncate(int num) {
        if (mSource.length() > num) {
            mSource = mSource.substring(0, num);
        }
        if (mLink.length() > num) {
            mLink = mLink.substring(0, num);
        }
        if (mTitle.length() > num) {
            mTitle = mTitle.substring(0, num);
        }
    }

    protected void decOptionalFields(Text t, int end) {
    }

    protected void decManFixlen(Text t) {
    }

    protected void decManVarlen(Text t) {
        byte buf[] = t.buf;
        int nlen = VariableIntEncoder.decode(t);
        // The bytes are turned into a string with the platform default charset, the same one
        // getBytes uses in encManVarlen.
        mSource  = new String(buf, t.start, nlen);
        t.start += nlen;

        int elen = VariableIntEncoder.decode(t);
        mLink = new String(buf, t.start, elen);
        t.start += elen;

        int plen = VariableIntEncoder.decode(t);
        mTitle = new String(buf, t.start, plen);
        t.start += plen;
    }
}
