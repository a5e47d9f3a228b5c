/*
 * Summarizes a calendar document as a compact record. The doc constructor copies seven headers
 * (UID, recurrence id, sequence, summary, organizer, start and end) into fields, storing missing
 * headers as empty strings. init then parses the raw iCalendar body for transparency, recurrence
 * and exception rules and dates, the stamp date and whether an alarm component exists. Encoding
 * writes one fixed byte for the alarm flag, seven length-prefixed mandatory strings and tagged
 * optional values; each dec override reads its part back in the order the matching enc override
 * wrote it. encSize must stay an upper bound on what the enc methods write, and getAList,
 * getString and getInt expose the values by key.
 */
package st.ata.mc.summarymgr;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;

import st.ata.mc.calendar.CalBuilder;
import st.ata.mc.calendar.CalEvent;
import st.ata.mc.calendar.iCalObj;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.repository.DocPlus;
import st.ata.util.AList;
import st.ata.util.Text;
import st.ata.util.VariableIntEncoder;
import st.ata.util.X;

public class SummaryRecCalEvent extends AbstractSummaryRec {

   /**
    * Header names read by the doc constructor; an absent header leaves the matching field as an
    * empty string.
    */
   public static final Text UID = new Text("Uid-Bloomba-Calendar");
   public static final Text RID = new Text("Reccurence-Id-Bloomba-Calendar");
   public static final Text SEQUENCE = new Text("Sequence-Bloomba-Calendar");
   public static final Text SUMMARY = new Text("Summary-Bloomba-Calendar");
   public static final Text ORGANIZER = new Text("Organizer-Bloomba-Calendar");
   public static final Text STDATE = new Text("Datestart-Bloomba-Calendar");
   public static final Text DTEND = new Text("Dateend-Bloomba-Calendar");
   
   /**
    * Mandatory values; once the doc constructor or decManVarlen has run none is null, which
    * encSize and encManVarlen rely on since they call getBytes without a null check.
    */
   private String mUid = null;
   private String mRid = null;
   private String mSeq = null;
   private String mSummary = null;
   private String mOrganizer = null;

   /**
    * Optional values set by init or decOptionalFields; they stay null when init returns early on a
    * read error or when the encoded record carries no tag for them.
    */
   private String mTransperancy = null;
   private String mRrule = null;
   private String mExRule = null;
   private String mDtStamp = null;
   private String mRDate = null;
   private String mExDate = null;
   /**
    * 1 when the parsed calendar has a VALARM component, else 0; it is the whole fixed-length part
    * of the encoding.
    */
   private byte mAlarm = (byte)0;
   private String mStDate = null;
   private String mDtEnd = null;
   
   /**
    * Calls X.fail with an unimplemented message and returns null if that call returns.
    */
   public static AList getRawSummaryFormat() {
      X.fail("unimplemented");
      return null;
   }

   /**
    * Empty record for the decoding path; SummaryRecFactory creates it and then calls decode to
    * fill the fields.
    */
   public SummaryRecCalEvent() {
      super();
   }

   public void decode(Text x, int pos) {
      super.decode(x, pos);
   }
   
   /**
    * The superclass constructor runs first with the same doc, then the headers are copied and init
    * parses the body.
    */
   public SummaryRecCalEvent(DocPlus doc) 
         throws IOException {
      
      super(doc);
      CompoundDoc cd = doc.getDoc();
      String uid = cd.getFirstHeader(UID);
      String rid = cd.getFirstHeader(RID);
      String sequence = cd.getFirstHeader(SEQUENCE);
      String summary = cd.getFirstHeader(SUMMARY);
      String organizer = cd.getFirstHeader(ORGANIZER);
      String stdate = cd.getFirstHeader(STDATE);
      String dtend = cd.getFirstHeader(DTEND);
      
      // Nulls become empty strings so every mandatory field can be measured and written with
      // getBytes.
      mUid = (uid == null) ? "" : uid;
      mRid = (rid == null) ? "" : rid;
      mSeq = (sequence == null) ? "" : sequence;
      mSummary = (summary == null) ? "" : summary;
      mOrganizer = (organizer == null) ? "" : organizer;
      mStDate = (stdate == null) ? "" : stdate;
      mDtEnd = (dtend == null) ? "" : dtend;
     
      init(cd) ;
   }
   
   /**
    * Parses the raw body with CalBuilder and reads properties from the event getCalEvent returns.
    * An IOException is logged and init returns, leaving the optional fields null and mAlarm at 0;
    * a RuntimeException is logged and rethrown, which aborts the constructor.
    */
   public void init( CompoundDoc cd){
      iCalObj iCal = null;
      CalEvent ev = null;
      try
      {
         CalBuilder builder = new CalBuilder();
         iCal = builder.parse(cd.getRawBody());
         ev = iCal.getCalEvent();
      }
      catch (IOException e)
      {
         X.log("SummaryRecCalEvent", Level.SEVERE, "Error reading ical stream", e);
         return;
      }
      catch(RuntimeException e)
      {
         X.log("SummaryRecCalEvent", Level.SEVERE, "Error parsing the ical stream", e);
         throw e;
      }
      mTransperancy = ev.getTextValue("TRANSP");
      mRrule = ev.getTextValue("RRULE");
      mExRule = ev.getTextValue("EXRULE");
      // Date lists become comma-separated UTC stamps through formatDates; a null list becomes an
      // empty string, which encField then skips.
      mRDate = formatDates(ev.getDates("RDATE"));
      mExDate = formatDates(ev.getDates("EXDATE"));
      // The alarm is looked up on the whole parsed calendar object rather than on the event.
      mAlarm = (iCal.getFirstComponent("VALARM") != null) ? (byte)1 : (byte)0;
      
      mDtStamp = formatDates(ev.getDates("DTSTAMP"));
      
   }

   /**
    * Debug text with the mandatory fields except the end date; optional fields are left out.
    */
   public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append(" uid:" + mUid);
      buf.append(" rid:" + mRid);
      buf.append(" sequence:" + mSeq);
      
      
      buf.append(" summary:" + mSummary);
      buf.append(" organizer:" + mOrganizer);
      buf.append(" stdate:" + mStDate);
      return buf.toString();
   }

   /**
    * Adds this record's values to the superclass list. Start and end dates become UTC
    * milliseconds, -1 when the text is empty or does not parse; optional keys are added only when
    * set, while Alarm is always present as 0 or 1.
    */
   public AList getAList() {
      AList result = super.getAList();
      result.putString(S_UID, mUid);
      result.putString(S_RID, mRid);
      result.putString(S_SEQUENCE, mSeq);
      result.putString(S_SUMMARY, mSummary);
      result.putString(S_ORGANIZER, mOrganizer);
      result.putLong(S_STDATE, getUTCDate(mStDate));
      result.putLong(S_ENDDATE, getUTCDate(mDtEnd));
      if(mTransperancy != null) result.putString("Transperancy", mTransperancy);
      if(mRrule != null) result.putString("RRule", mRrule);
      if(mExRule != null) result.putString("ExRule", mExRule);
      if(mDtStamp != null) result.putLong("DateStamp", getUTCDate(mDtStamp));
      result.putInt("Alarm", mAlarm);
      return result;
   }
   
   protected byte getType() {
      return TYPE_CALEVENT;
   }

   /**
    * Tag bytes for the optional section; each tagged value in the buffer starts with one of them.
    * The alarm flag is written by encManFixlen, not under OPT_FL_ALARM.
    */
   private static final int OPT_FL_TRANSP = 1;
   private static final int OPT_FL_RRULE = 2;
   private static final int OPT_FL_EXRULE = 3;
   private static final int OPT_FL_DTSTAMP =4;
   private static final int OPT_FL_RDATE = 5;
   private static final int OPT_FL_EXDATE = 6;
   private static final int OPT_FL_ALARM = 7;
   

   /**
    * Writes the six optional values in tag order; encField skips null or empty ones, so a record
    * with none returns pos unchanged.
    */
   protected int encOptionalFields(byte[] buf, int pos) {
      pos = encField(OPT_FL_TRANSP, buf, pos);
      pos = encField(OPT_FL_RRULE, buf, pos);
      pos = encField(OPT_FL_EXRULE, buf, pos);
      pos = encField(OPT_FL_DTSTAMP, buf, pos);
      pos = encField(OPT_FL_RDATE, buf, pos);
      pos = encField(OPT_FL_EXDATE, buf, pos);
      return pos;
   }

   /**
    * Picks the field for the tag and, if it holds text, writes the tag byte then the value via
    * realEncode; a tag outside 1 to 6 throws, and OPT_FL_ALARM (7) also lands in the default
    * branch.
    */
   private int encField(int field_id, byte[] buf, int pos) {
      switch (field_id) {
         case OPT_FL_TRANSP:
            if (mTransperancy != null && mTransperancy.length() > 0) {
               buf[pos++] = OPT_FL_TRANSP; 
               pos = realEncode(mTransperancy, buf, pos);
            }
            break;
            
         case OPT_FL_RRULE:  
            
            if (mRrule != null && mRrule.length() > 0) {
               buf[pos++] = OPT_FL_RRULE;
               pos = realEncode(mRrule, buf, pos);
            }
            break;

         case OPT_FL_EXRULE:
            
            if (mExRule != null && mExRule.length() > 0) {
               buf[pos++] = OPT_FL_EXRULE;
               pos = realEncode(mExRule, buf, pos);
            }
            break;
         case OPT_FL_DTSTAMP:
            if (mDtStamp != null && mDtStamp.length() > 0) {
               buf[pos++] = OPT_FL_DTSTAMP;
               pos = realEncode(mDtStamp, buf, pos);
            }
            break;

         case OPT_FL_RDATE:
            if (mRDate != null && mRDate.length() > 0) {               
               buf[pos++] = OPT_FL_RDATE;
               pos = realEncode(mRDate, buf, pos);
            }
            break;

         
         case OPT_FL_EXDATE:
            if (mExDate != null && mExDate.length() > 0) {
               buf[pos++] = OPT_FL_EXDATE;
               pos = realEncode(mExDate, buf, pos);
            }
            break;
            

        
         default:
            throw new RuntimeException("Unknown FIELD_ID " + field_id);
      }
      return pos;
   }
   
   /**
    * Example: for a 6-byte value pos moves past the varint count, then 6 + 4 = 10 more; with
    * encField's tag byte, optFieldSize budgets 1 + 5 + 6 + 4 = 16 for it. Bytes come from the
    * platform default charset.
    */
   private int realEncode(String fl, byte[] buf, int pos)
   {
      if(fl != null && fl.length()>0)
      {
         pos = VariableIntEncoder.encode(buf, pos, fl.getBytes().length);
         System.arraycopy(fl.getBytes(), 0, buf, pos, fl.getBytes().length);
         // 4 bytes are left after each optional value; decOptionalFields skips them
         pos += fl.getBytes().length + 4;
      }
      return pos;
   }
   
   /**
    * The fixed part is the single alarm byte; decManFixlen reads exactly one byte back.
    */
   protected int encManFixlen(byte[] buffer, int pos) {
      buffer[pos++] = mAlarm;
      return pos;
   }

   /**
    * Upper-bound size: 6 bytes plus, for each of the seven mandatory strings, its byte count and 5
    * bytes reserved for its varint length, then optFieldSize per optional value and the superclass
    * part. Example: a 3-byte UID contributes 3 + 5 = 8.
    */
   protected int encSize() {
      int length = 6 + mUid.getBytes().length + 5
             + mRid.getBytes().length + 5
             + mSeq.getBytes().length + 5
             + mSummary.getBytes().length + 5
             + mOrganizer.getBytes().length + 5
             + mStDate.getBytes().length + 5
             + mDtEnd.getBytes().length + 5;
      
      length += optFieldSize(mTransperancy);
      length += optFieldSize(mRrule);
      length += optFieldSize(mExRule);
      length += optFieldSize(mDtStamp);
      length += optFieldSize(mRDate);
      length += optFieldSize(mExDate);
      return length + super.encSize();
      
   }

   // field id, length varint, value bytes and the 4 bytes left after the value
   private static int optFieldSize(String fl) {
      if (fl == null || fl.length() == 0)
         return 0;
      return 1 + 5 + fl.getBytes().length + 4;
   }

   /**
    * Writes each mandatory string as a varint byte count then its bytes, in the order uid, rid,
    * sequence, summary, organizer, start, end; decManVarlen reads the same order, so the two must
    * change together. An empty string still costs its length prefix.
    */
   protected int encManVarlen(byte[] buf, int pos) {
      byte[] uid = mUid.getBytes();
      byte[] rid = mRid.getBytes();
      byte[] seq = mSeq.getBytes();
      
      byte[] summary = mSummary.getBytes();
      byte[] organizer = mOrganizer.getBytes();
      byte[] stdate = mStDate.getBytes();
      byte[] dtend = mDtEnd.getBytes();
      
      pos = VariableIntEncoder.encode(buf, pos, uid.length);
      System.arraycopy(uid, 0, buf, pos, uid.length);
      pos += uid.length;
 
      pos = VariableIntEncoder.encode(buf, pos, rid.length);
      System.arraycopy(rid, 0, buf, pos, rid.length);
      pos += rid.length;
 
      
      pos = VariableIntEncoder.encode(buf, pos, seq.length);
      System.arraycopy(seq, 0, buf, pos, seq.length);
      pos += seq.length;
     
      
      pos = VariableIntEncoder.encode(buf, pos, summary.length);
      System.arraycopy(summary, 0, buf, pos, summary.length);
      pos += summary.length;
     
      
      pos = VariableIntEncoder.encode(buf, pos, organizer.length);
      System.arraycopy(organizer, 0, buf, pos, organizer.length);
      pos += organizer.length;
     
      
      pos = VariableIntEncoder.encode(buf, pos, stdate.length);
      System.arraycopy(stdate, 0, buf, pos, stdate.length);
      pos += stdate.length;
     
      
      pos = VariableIntEncoder.encode(buf, pos, dtend.length);
      System.arraycopy(dtend, 0, buf, pos, dtend.length);
      pos += dtend.length;
      return pos;
   }


    /**
     * Reads tagged values until t.start reaches end: each step takes the tag byte, setField reads
     * the length and text, then the 4 trailing bytes are passed over. Tags may come in any order;
     * a tag absent from the buffer leaves that field as it was, and an unknown tag makes setField
     * throw.
     */
    protected void decOptionalFields(Text t, int end) {
      byte[] buf = t.buf;
      while (t.start < end) {
         byte field_id = buf[t.start++];

         setField(field_id, t);
         t.start += 4; // skip the 4 bytes left after the value
      }
   }

   /**
    * The varint length is read before the tag is examined, so t.start ends just past the value for
    * every valid tag; bytes are turned into text with the same default charset getBytes used when
    * encoding.
    */
   private final void setField(int field_id, Text t) {
      byte[] buf = t.buf;
      int len = VariableIntEncoder.decode(t);
      switch (field_id) {
         case OPT_FL_TRANSP:
            mTransperancy = new String(buf, t.start, len);
            break;
            
         case OPT_FL_RRULE:  
            mRrule = new String(buf, t.start, len);
            break;
         
         case OPT_FL_EXRULE:
            mExRule = new String(buf, t.start, len);
            break;
         
         case OPT_FL_DTSTAMP:
            mDtStamp = new String(buf, t.start, len);
            break;
         
         case OPT_FL_RDATE:
            mRDate = new String(buf, t.start, len);
            break;

         
         case OPT_FL_EXDATE:
            mExDate = new String(buf, t.start, len);
            break;
            

         default:
            throw new RuntimeException("Unknown FIELD_ID " + field_id);
      }
      t.start += len;
   }

    /**
     * Leaves every field unchanged, whatever num is.
     */
    protected void truncate(int num) {

    }

   /**
    * Reads the one alarm byte at t.start and advances past it; the byte is kept as written.
    */
   protected void decManFixlen(Text t) {
      byte[] b = t.buf;
      int pos = t.start;
      mAlarm = b[pos++];
      
      t.start = pos;
   }

   /**
    * Each string is a varint length followed by that many bytes, read in the order encManVarlen
    * wrote them; t.start ends just past the end date.
    */
   protected void decManVarlen(Text t) {
      int len = 0;
      byte[] buf = t.buf;

      len = VariableIntEncoder.decode(t);
      mUid = new String(buf, t.start, len); // UID
      t.start += len;
      
      len = VariableIntEncoder.decode(t);
      mRid = new String(buf, t.start, len); // RID
      t.start += len;
            
      len = VariableIntEncoder.decode(t);
      mSeq = new String(buf, t.start, len); // SEQUENCE ID      
      t.start += len;

      len = VariableIntEncoder.decode(t);
      mSummary = new String(buf, t.start, len); // SUMMARY
      t.start += len;
      
      len = VariableIntEncoder.decode(t);
      mOrganizer = new String(buf, t.start, len); // ORGANIZER
      t.start += len;
      
      len = VariableIntEncoder.decode(t);
      mStDate = new String(buf, t.start, len); // STDATE
      t.start += len;
      
      len = VariableIntEncoder.decode(t);
      mDtEnd = new String(buf, t.start, len); // DTEND
      t.start += len;
      
   }

   /**
    * Formatter shared by getUTCDate and formatDates for the compact stamp pattern; the instance
    * initializer below sets its zone to UTC, so parsing and formatting ignore the machine's zone.
    */
   SimpleDateFormat sf = new SimpleDateFormat(
         "yyyyMMdd'T'HHmmss'Z'");
   {
      sf.setTimeZone(TimeZone.getTimeZone("UTC"));
   }

   /**
    * Returns milliseconds for a stamp in sf's pattern, or -1 for null, empty or unparseable text.
    * The time is read from sf's own calendar after parse, replacing the GregorianCalendar made
    * first.
    */
   private long getUTCDate(String date) {
      long lDate = -1L;
      if (date != null && date.length() > 0) {
         Calendar c = new GregorianCalendar();
         try {
            sf.parse(date);
            c = sf.getCalendar(); 
            lDate = c.getTimeInMillis();
         }
         catch (ParseException e) {
            return lDate;
         }
      }
      return lDate;
   }

   /**
    * Joins the times as UTC stamps separated by commas, skipping -1 entries; null gives an empty
    * string. Example: {t1, -1, t2} builds "S1,S2," and the final comma is cut, giving "S1,S2".
    */
   private String formatDates(long[] lDates){
	   String dates ="";
	  Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
	  if( lDates == null)
		  return dates;
	  
	  for (int k = 0; k < lDates.length; k++)
      {
         if(lDates[k] != -1L)
         {
            c.setTimeInMillis(lDates[k]);
            dates = dates + sf.format(c.getTime())+ ","; 
         }
      }
	  
	  if(dates !=null && dates.endsWith(",")) 
		  dates = dates.substring(0,dates.length()-1);
	  return dates;
   }
   
   /**
    * Keys for getString; getAList uses the same S_ names for mandatory values but literal keys for
    * optional ones.
    */
   private static final String S_DOCID = "Docid";
   private static final String S_UID = "Uid";
   private static final String S_RID = "Rid";
   private static final String S_SEQUENCE = "Sequence";
   
   private static final String S_SUMMARY = "Summary";
   private static final String S_ORGANIZER = "Organizer";
   private static final String S_STDATE = "StartDate";
   private static final String S_ENDDATE = "EndDate";

   /**
    * Returns the stored text for a known key, the decimal docid for Docid and an empty string
    * otherwise; StartDate and EndDate give the raw stamp text, unlike getAList's milliseconds.
    */
   public String getString(String key) {
      String result;
      if (key.equals(S_DOCID))
         result = String.valueOf(mDocid);
      else if (key.equals(S_UID))
         result = mUid;
      else if (key.equals(S_RID))
         result = mRid;
      else if (key.equals(S_SEQUENCE))
         result = mSeq;
      else if (key.equals(S_SUMMARY))
         result = mSummary;
      else if (key.equals(S_ORGANIZER))
         result = mOrganizer;
      else if (key.equals(S_STDATE))
         result = mStDate;
      else if (key.equals(S_ENDDATE))
         result = mDtEnd;
      else
         result = "";
      return result;
   }

   /**
    * Only Size is supported; any other key gives -1.
    */
   public int getInt(String key) {
      if (key.equals("Size"))
         return mSize;
      else
         return -1;
   }

   /**
    * No list-valued entries: every key gives an empty array.
    */
   public AList[] getAListArray(String key) {
      return new AList[0];
   }

 

}
