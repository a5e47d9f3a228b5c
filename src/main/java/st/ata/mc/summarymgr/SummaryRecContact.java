/*
 * Summarizes a contact document, either a single card or a list, as a compact record. The doc
 * constructor reads the contact headers, chooses CARD or LIST from the type header and takes the
 * display name from the name header for a card or the nickname header for a list; missing headers
 * become empty strings. Encoding writes the type as one fixed byte and five length-prefixed
 * strings with no optional section, and decoding reads them back in the same order. getAList and
 * getString expose the values under two different key sets.
 */
package st.ata.mc.summarymgr;

import java.io.IOException;

import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.repository.DocPlus;
import st.ata.util.AList;
import st.ata.util.Text;
import st.ata.util.VariableIntEncoder;
import st.ata.util.X;

public class SummaryRecContact extends AbstractSummaryRec {
    /**
     * Stored type byte; getString maps TYPE_CARD to CARD and any other byte to LIST.
     */
    private static final byte TYPE_CARD = 0x01;
    private static final byte TYPE_LIST = 0x02;
    
    private static final String CARD = "CARD";
    private static final String LIST = "LIST";
    private String mTitle;
    private String mOrg;
    private String mPhone;
    private String mEmail;
    private String mName;
    private byte mType;
    
    /**
     * Header names read by the doc constructor; NICKNAME replaces NAME as the name source for
     * lists.
     */
    private static final Text NAME = new Text("Name-Bloomba-Contact");
    private static final Text E_MAIL = new Text("Email-Bloomba-Contact");
    private static final Text PHONE = new Text("Tel-Bloomba-Contact");
    private static final Text ORGANISATION = new Text("Org-Bloomba-Contact");
    private static final Text TITLE = new Text("Title-Bloomba-Contact");
    private static final Text TYPE = new Text("Contacttype-Bloomba-Contact");
    private static final Text NICKNAME = new Text("Nickname-Bloomba-Contact");
   

   public static AList getRawSummaryFormat() {
      X.fail("unimplemented");
      return null;
   }

   public SummaryRecContact() {
      super();
   }

   public void decode(Text x, int pos) {
      super.decode(x, pos);
   }

   /**
    * A missing type header counts as a card; any type other than CARD or LIST throws a
    * RuntimeException after the superclass constructor has already run.
    */
   public SummaryRecContact(DocPlus dp) throws IOException {
      super(dp);
      CompoundDoc cd = dp.getDoc();
      String email = cd.getFirstHeader(E_MAIL);
      String phone = cd.getFirstHeader(PHONE);
      String org = cd.getFirstHeader(ORGANISATION);
      String title = cd.getFirstHeader(TITLE);
      String type = cd.getFirstHeader(TYPE);
      
      mEmail = (email == null) ? "" : email;
      mPhone = (phone == null) ? "" : phone;
      mOrg = (org == null) ? "" : org;
      mTitle = (title == null) ? "" : title;
      String name;
      if(type == null || type.equals(CARD))
      {
          mType = TYPE_CARD; 
          name = cd.getFirstHeader(NAME);
      }
      else if(type.equals(LIST))
      {
          mType = TYPE_LIST;
          name = cd.getFirstHeader(NICKNAME);
      }
      else
      {
          throw new RuntimeException("Unknown contact type:"+type);
      }
      mName = (name == null) ? "" : name;
   }

   public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append(" title:" + mTitle);
      buf.append(" org:" + mOrg);
      buf.append(" phone:" + mPhone);
      buf.append(" email:" + mEmail);
      buf.append(" name:" + mName);
      buf.append(" type:" + mType);
      return buf.toString();
   }

   /**
    * Uses descriptive keys such as Title and Email, whereas getString expects the short S_ keys;
    * the type is not added.
    */
   public AList getAList() {
      AList result = super.getAList();
      result.putString("Title", mTitle);
      result.putString("Organisation", mOrg);
      result.putString("Phone", mPhone);
      result.putString("Email", mEmail);
      result.putString("Name", mName);
      return result;
   }

   public int getInt(String key) {
      if (key.equals("Size"))
         return mSize;
      else
         return -1;
   }

   private static final String S_NAME = "N";
   private static final String S_E_MAIL = "EMAIL";
   private static final String S_PHONE = "TEL";
   private static final String S_ORGANISATION = "ORG";
   private static final String S_TITLE = "TITLE";
   private static final String S_DOCID = "Docid";
   private static final String S_TYPE = "TYPE";

   /**
    * Unknown keys give an empty string; TYPE yields the text CARD or LIST.
    */
   public String getString(String key) {
      String result;
      if(key.equals(S_NAME))
         result = mName;
      else if (key.equals(S_E_MAIL))
         result = mEmail;
      else if (key.equals(S_PHONE))
         result = mPhone;
      else if (key.equals(S_ORGANISATION))
         result = mOrg;
      else if (key.equals(S_TITLE))
         result = mTitle;
      else if (key.equals(S_DOCID))
         result = String.valueOf(mDocid);
      else if (key.equals(S_TYPE))
         result = (mType == TYPE_CARD) ? CARD : LIST;
      else
         result = "";
      return result;
   }

   public AList[] getAListArray(String key) {
      return new AList[0];
   }

   /**
    * Sums 6 bytes, the five strings' byte counts in the default charset and 5 bytes after each of
    * the name, email, phone and organisation counts, then the superclass part. Example: a 4-byte
    * name with all others empty gives 6 + 9 + 5 + 5 + 5 = 30.
    */
   protected int encSize() {

      int length = 6
                   +  mName.getBytes().length + 5
                   + mEmail.getBytes().length + 5 
                   + mPhone.getBytes().length + 5
                   + mOrg.getBytes().length + 5
                   + mTitle.getBytes().length
                   ;
      return length + super.encSize();
      
   }
   
   /**
    * No optional section: pos comes back untouched, and decOptionalFields likewise reads nothing.
    */
   protected int encOptionalFields(byte[] buffer, int pos) {
      return pos;
   }

   protected int encManFixlen(byte[] buffer, int pos) {
      buffer[pos++] = mType;
      return pos;
   }

   /**
    * Writes name, email, phone, organisation and title, each as a varint byte count then its
    * bytes; decManVarlen must keep this order.
    */
   protected int encManVarlen(byte[] buf, int pos) {
      byte[] na = mName.getBytes();
      byte[] em = mEmail.getBytes();
      byte[] ph = mPhone.getBytes();
      byte[] or = mOrg.getBytes();
      byte[] ti = mTitle.getBytes();
      
      
      pos = VariableIntEncoder.encode(buf, pos, na.length);
      System.arraycopy(na, 0, buf, pos, na.length);
      pos += na.length;
 
      pos = VariableIntEncoder.encode(buf, pos, em.length);
      System.arraycopy(em, 0, buf, pos, em.length);
      pos += em.length;
     
      pos = VariableIntEncoder.encode(buf, pos, ph.length);
      System.arraycopy(ph, 0, buf, pos, ph.length);
      pos += ph.length;
     
      pos = VariableIntEncoder.encode(buf, pos, or.length);
      System.arraycopy(or, 0, buf, pos, or.length);
      pos += or.length;
     
      pos = VariableIntEncoder.encode(buf, pos, ti.length);
      System.arraycopy(ti, 0, buf, pos, ti.length);
      pos += ti.length;
      
      return pos;
   }


   /**
    * Shortens each of the five strings to at most num characters; the cut counts chars, so byte
    * lengths can stay larger for multi-byte text. The type is left alone.
    */
   protected void truncate(int num) {
       if (mTitle.length() > num) {
           mTitle = mTitle.substring(0, num);
       }
       if (mOrg.length() > num) {
           mOrg = mOrg.substring(0, num);
       }
       if (mPhone.length() > num) {
           mPhone = mPhone.substring(0, num);
       }
       if (mEmail.length() > num) {
           mEmail = mEmail.substring(0, num);
       }
       if (mName.length() > num)
       {
           mName = mName.substring(0, num);
           
       }
       
   }

   protected byte getType() {
      return TYPE_CONTACT;
   }


   protected void decOptionalFields(Text t, int end) {    }

   /**
    * Reads the type byte that encManFixlen wrote and advances one byte.
    */
   protected void decManFixlen(Text t) {
       mType = t.buf[t.start++];
   }

   /**
    * Reads the five strings in the order encManVarlen wrote them, each a varint length then that
    * many bytes.
    */
   protected void decManVarlen(Text t) {
      byte[] buf = t.buf;
      
      int nlen = VariableIntEncoder.decode(t);
      mName = new String(buf, t.start, nlen); // name
      t.start += nlen;
      
      int elen = VariableIntEncoder.decode(t);
      mEmail = new String(buf, t.start, elen); // email
      t.start += elen;
      
      int plen = VariableIntEncoder.decode(t);
      mPhone = new String(buf, t.start, plen); // phonework
      t.start += plen;
      
      int olen = VariableIntEncoder.decode(t);
      mOrg = new String(buf, t.start, olen); // organisation
      t.start += olen;

      int tlen = VariableIntEncoder.decode(t);
      mTitle = new String(buf, t.start, tlen); // title
      t.start += tlen;
   }

}
