/*
 * Builds and serializes the summary record for one stored message or plain file: a constructor
 * taking a DocPlus runs init, which pulls headers, recipients, date, attachment info and duck tags
 * from a CompoundDoc, or only the name and byte size from a SimpleDoc. The enc* methods write
 * three fixed bytes, then subject, from and to as length-prefixed byte strings, then the optional
 * fields; the dec* methods read them back in the same order. getAList, getInt, getString and
 * getAListArray expose the stored fields by key, and initialTags turns priority, attachments, spam
 * and recipient matches into tag names. A single static address parser is shared by all instances,
 * so every use of it is wrapped in a lock on that parser.
 */
package st.ata.mc.summarymgr;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.Doc;
import st.ata.mc.doc.DocAttachment;
import st.ata.mc.doc.SimpleDoc;
import st.ata.mc.error.AddressParseException;
import st.ata.mc.repository.DocPlus;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.VariableIntEncoder;
import st.ata.util.X;

/**
 * Representation of data for all messages in the system.
 */

public class SummaryRecMessage extends AbstractSummaryRec {


    private static final Logger LOGGER
        = Logger.getLogger(SummaryRecMessage.class.getName());

    //Priority is set as follows 1 is highest and 5 is low
    private static final Text SUBJECT = new Text("Subject");
    private static final Text FROM = new Text("From");
    private static final Text TO = new Text("To");
    private static final Text CC = new Text("Cc");
    private static final Text PRIORITY = new Text("X-Priority");
    private static final Text MIXED = new Text("mixed");
    private static final Text ALTERNATIVE = new Text("alternative");
    private static final Text SPAM_FLAG = new Text("X-Spam-Flag");

    private static final int PRIORITY_HIGH = 1;
    private static final int PRIORITY_NORMAL = 3;
    private static final int PRIORITY_LOW = 5;
    private static final String YES = "YES";

    private static final String TAG_PRIORITY_HIGH = "$priority_high";
    private static final String TAG_PRIORITY_LOW = "$priority_low";
    private static final String TAG_HAS_ATTACHMENT = "has-attachment";
    private static final String TAG_SPAM = "$M_spam";
    private static final String TAG_DELETED = "$F_Deleted";
    private static final String DUCK_TAG_ONLYME = "$D_Only me";
    private static final String DUCK_TAG_METOO = "$D_Me too";

    private static final int MAX_SUBJECT_LENGTH = 80;
    private static final int MAX_FROM_LENGTH = 80;
    private static final int MAX_TO_LENGTH = 80;
    private static final int MAX_TO_ADDR = 3;

    /**
     * Shared by all instances and threads; reset and getNext keep parse state between calls, so
     * callers hold a lock on this object for the whole reset-and-iterate sequence.
     */
    private static EmailAddressParser mAddressParser =
        new EmailAddressParser();

    /**
     * Byte count written by encManFixlen and read by decManFixlen: the message flag, the priority
     * and the child count, one byte each.
     */
    private static final int MANDATORY_FIXED_LENGTH = 3;

    private boolean mIsMessage;
    private byte mPriority = PRIORITY_NORMAL;
    /**
     * Stored as a byte, so an attachment count above 127 wraps when cast in init.
     */
    private byte mChildCount = 0;

    private String mSubject;
    private String mFrom;
    private String mTo;

    /**
     * Field ids written before each optional value; setField dispatches on them, and
     * OPT_VL_SUMMARY_ATTACHMENT_INFO (3) shares this id space.
     */
    private static final byte OPT_FL_SENSITIVITY = 1;
    private static final byte OPT_FL_STATUS = 2;
    private static final byte OPT_FL_SPAM = 4;
    private byte mSensitivity;
    private byte mStatus = 0;
    private boolean mSpam = false;
    public static final byte OPT_VL_SUMMARY_ATTACHMENT_INFO = 3;
    private SummaryInfo mSummaryInfo[];
    /**
     * Set only by setDuckTags, and not written by the encoding methods here, so a decoded record
     * keeps it null.
     */
    private String mDuckTag;
    /**
     * Created only by the DocPlus constructor; the no-argument constructor leaves it null, which
     * initialTags checks for.
     */
    private ArrayList mProfilesTag;

    private static String FORMAT_COLUMNS[] = {
    };

    private static final String S_SIZE = "Size";
    private static final String S_SPAM = "Spam";
    private static final String S_PRIORITY = "X-Priority";
    private static final String S_ATTACHMENT = "Attachment";
    private static final String S_DOCID = "Docid";
    private static final String S_SUBJECT = "Subject";
    private static final String S_SENDER = "Sender";
    private static final String S_FROM = "From";
    private static final String S_TO = "To";

    private static final AList[] EMPTY_LIST_ARRAY = new AList[0];

    /**
     * Describes the raw summary layout as format code 1 with the column names from FORMAT_COLUMNS.
     */
    public static AList getRawSummaryFormat() {
        HashtableAList format = new HashtableAList();
        format.putInt("FormatCode", 1);
        format.putStringArray("Columns",
                              FORMAT_COLUMNS);
        return format;
    }

    /**
     * Return the type of the format used for the summary.
     */
    protected byte getType() {
        return TYPE_MESSAGE;
    }

    /**
     * Fills every summary field from the document and always closes it afterwards, in the finally
     * block; meList and isOutgoing are used only for the duck tags of incoming messages.
     */
    private void init(Doc doc, String meList[], boolean isOutgoing)
        throws IOException {
        try {
        if (doc instanceof CompoundDoc) {
            CompoundDoc cd = (CompoundDoc)doc;
            String subject = cd.getFirstHeader(SUBJECT);
            String priority = cd.getFirstHeader(PRIORITY);
            // The priority is the numeric value of the header's first character, so "1 (Highest)"
            // gives 1 and "5 (Lowest)" gives 5; a missing or empty header gives PRIORITY_NORMAL.
            mPriority = priority == null || priority.length() == 0? PRIORITY_NORMAL :
                (byte)Character.getNumericValue(priority.charAt(0));

            mSubject = subject == null? "(None)" : subject.toString();
            if (mSubject.length() > SummaryRecMessage.MAX_SUBJECT_LENGTH) {
                // Over-long subjects keep 76 characters plus "...", 79 characters in all, so they
                // stay under MAX_SUBJECT_LENGTH.
                mSubject = mSubject.substring(0, MAX_SUBJECT_LENGTH-4) + "...";
            }

            String spamFlag = cd.getFirstHeader(SPAM_FLAG);
            // Only the exact, case-sensitive value "YES" marks the message as spam.
            if (spamFlag != null && spamFlag.equals(YES)) {
                mSpam = true;
            }
            String from = cd.getFirstHeader(FROM);
            if (from == null) {
                mFrom = "";
            } else if (from.length() > MAX_FROM_LENGTH) {
                // Cut to 79 characters, one below the limit.
                mFrom = from.substring(0, MAX_FROM_LENGTH-1);
            } else {
                mFrom = from;
            }

            String to = cd.getFirstHeader(TO);
            int count = 0;
            // Collects up to MAX_TO_ADDR normalized addresses, first from To and then from Cc,
            // each followed by a comma, so two recipients give "a@x,b@y,".
            StringBuffer sb = new StringBuffer();
            synchronized (mAddressParser) {
                // Cc is fetched here only to decide whether to parse at all; it is fetched again
                // below once the To addresses have been consumed.
                if (to != null || cd.getFirstHeader(CC) != null) {
                    String cc = "";
                    try {
                        EmailAddress a = null;
                        if (to != null) {
                            mAddressParser.reset(new Text(to));
                            a = mAddressParser.getNext();
                        }
                        int prevLength;
                        while((a != null) && (count < MAX_TO_ADDR)) {
                            prevLength = sb.length();
                            sb.append(a.getNormalForm()).append(",");
                            if (sb.length() > MAX_TO_LENGTH) {
                                // Rolls back the address that pushed the list past MAX_TO_LENGTH
                                // and stops, so only whole addresses are kept; the count is not
                                // raised for it.
                                sb.setLength(prevLength);
                                break;
                            }
                            a = mAddressParser.getNext();
                            count++;
                        }
                        //Check is there is CC
                        cc = cd.getFirstHeader(CC);
                        // Cc addresses are only taken while fewer than three have been collected
                        // from To.
                        if ((cc != null ) && (count < MAX_TO_ADDR)) {
                            mAddressParser.reset(new Text(cc));
                            a = mAddressParser.getNext();
                            while((a != null) && (count < MAX_TO_ADDR)) {
                                prevLength = sb.length();
                                sb.append(a.getNormalForm()).append(",");
                                if (sb.length() > MAX_TO_LENGTH) {
                                    sb.setLength(prevLength);
                                    break;
                                }
                                a = mAddressParser.getNext();
                                count++;
                            }
                        }
                    } catch (ParseException e) {
                        // A malformed address is logged and parsing stops, keeping whatever
                        // addresses were collected before it.
                        LOGGER.warning(
                            "bad address:" + to + ";" + cc + " "
                            + e.getMessage());
                    } catch (RuntimeException e) {
                        X.log(
                            "SummaryRecMessage", Level.SEVERE, 
                            "bad address:" + to + ";" + cc, e);
                        // Other runtime failures are logged and rethrown, so the record is not
                        // built.
                        throw e;
                    }
                }
            }
            // Caps the list at MAX_TO_LENGTH; with the rollback above this applies only if an
            // append does not add to the length.
            if (sb.length() > MAX_TO_LENGTH) {
                sb.setLength(MAX_TO_LENGTH);
            }
            mTo = sb.toString();
            mDate = cd.getDate();
            // A message without a date fails this check, so every message record carries a date.
            X.check(mDate != null);
            DocAttachment da = new DocAttachment(cd, true);
            DocAttachment.PartInfo pInfo[] = da.getSummaryInfo();
            mSummaryInfo = new SummaryInfo[pInfo.length];
            for (int i = 0; i < pInfo.length; i++) {
                mSummaryInfo[i] = new SummaryInfo(pInfo[i]);
            }
            mChildCount = (byte)da.attachmentCount();
            mIsMessage = true;
            // Outgoing mail gets no duck or profile tags.
            if (!isOutgoing) {
                setDuckTags(meList, cd.getFirstHeader(TO), cd.getFirstHeader(CC));
            }   
        } else {
            // XXX get name from the attachment
            SimpleDoc sd = (SimpleDoc)doc;
            String name  = sd.getFilename();
            mSubject = name == null? "Unknown" : name;
            mFrom = "";
            mTo = "";
            mIsMessage = false;
            InputStream in = sd.getBody();
            mSize = 0;
            byte buf[] = new byte[8192];
            int read;
            // The size is found by reading the whole body stream and counting the bytes read, 8192
            // at a time.
            while ( (read = in.read(buf)) > 0) {
                mSize += read;
            }
        }
        } finally {
        // Runs for both branches, even if an exception is thrown above.
        doc.close();
        }
    }

    /**
     * Sets up the profile tag list before init, because setDuckTags adds to it.
     */
    SummaryRecMessage(DocPlus dp) throws IOException {
        super(dp);
        mProfilesTag = new ArrayList();
        init(dp.getDoc(), dp.getMeList(), dp.isOutgoing());
    }
 
    /**
     * Used when a record is rebuilt through decode; fields are then set by the dec* methods.
     */
    SummaryRecMessage() {}


    /**
     * Set the duck tag and the profile tags from the recipients
     * found in the me list.
     */
    private void setDuckTags(String meList[], String to, String cc) {

        if ((meList == null) || (meList.length == 0)) {
            return;
        }
        // Each parsed address is lowercased before the lookup but meList entries are compared as
        // given, so only lowercase entries can match.
        List list = Arrays.asList(meList);
        int total = 0;
        int found = 0;
        EmailAddressParser parser = new EmailAddressParser();
        if (to != null) {
            parser.reset(new Text(to));
            try {
                EmailAddress next;
                while ( (next = parser.getNext()) !=  null) {
		    String addr = next.getAddress().toLowerCase();
                    if(list.contains(addr)) {
                        mProfilesTag.add("$P_" + addr);
                        found++;
                    } 
                    // Every parsed address counts toward total, whether or not it matches; a parse
                    // error ends the scan of that header silently.
                    total++;
                }
            } catch (ParseException pe) {
            }
        }
        if (cc != null) {
            parser.reset(new Text(cc));
            try {
                EmailAddress next;
                while ( (next = parser.getNext()) !=  null) {
	            String addr = next.getAddress().toLowerCase();
                    if(list.contains(addr)) {
                        mProfilesTag.add("$P_" + addr);
                        found++;
                    } 
                    total++;
                }
            } catch (ParseException pe) {
            }
        }
        // For example, To "me@x" and Cc "other@y" with meList {"me@x"} gives found 1 of total 2,
        // so "$D_Me too"; if only me@x is present, "$D_Only me"; if no address matches, no duck
        // tag is set.
        if (total > 0) {
            if (total == found) {
                mDuckTag = DUCK_TAG_ONLYME;
            } else if (found > 0) {
                mDuckTag = DUCK_TAG_METOO;
            }
        }
    }

    /**
     * Truncate all fields that could potentially exceed a certain size
     * to that max size.
     */
    protected void truncate(int num) {
        // Cuts by character count, so the encoded byte length can still be larger than num for
        // non-ASCII text.
        if (mSubject.length() > num) {
            mSubject = mSubject.substring(0, num);
        }
        if (mFrom.length() > num) {
            mFrom = mFrom.substring(0, num);
        }
        if (mTo.length() > num) {
            mTo = mTo.substring(0, num);
        }
    }

    public void decode(Text text, int pos) {
        super.decode(text, pos);
    }

    protected void decOptionalFields(Text t, int end) {
        byte buf[] = t.buf;
        // Each optional field is an id byte followed by its value; reading continues until end, so
        // every id written by an encoder must be handled in setField.
        while (t.start < end) {
            byte field_id = buf[t.start++];
            setField(field_id, t);
        }
    }

    protected void decManFixlen(Text t) {
        byte b[] = t.buf;
        int pos = t.start;
        // Reads the same three bytes, in the same order, that encManFixlen writes.
        mIsMessage = b[pos++] != 0;
        mPriority = b[pos++];
        mChildCount = b[pos++];
        t.start = pos;
    }

    protected void decManVarlen(Text t) {
        byte buf[] = t.buf;
        int slen = VariableIntEncoder.decode(t);
        // The bytes are turned into a string with the platform default charset, the same one
        // getBytes uses when encoding.
        mSubject = new String(buf, t.start, slen);
        t.start += slen;

        int flen = VariableIntEncoder.decode(t);
        mFrom = new String(buf, t.start, flen);
        t.start += flen;

        int tlen = VariableIntEncoder.decode(t);
        mTo = new String(buf, t.start, tlen);
        t.start += tlen;
    }

    private final void setField(int field_id, Text txt) {
        switch (field_id) {
        case OPT_FL_SENSITIVITY:
            mSensitivity = txt.buf[txt.start++];
            break;
            
        case OPT_FL_STATUS:
            mStatus = txt.buf[txt.start++];
            break;
            
        case OPT_VL_SUMMARY_ATTACHMENT_INFO:
            mSummaryInfo = SummaryInfo.decode(txt);
            break;
            
        case OPT_FL_SPAM:
            mSpam = txt.buf[txt.start++] != 0;
            break;

        default:
            // An id not known here stops the decode, rather than skipping a value whose length is
            // unknown.
            throw new RuntimeException("Unknown FIELD_ID " + field_id);
        }
    }

    /**
     * Return the encoded size of only this part.
     */
    protected int encSize() {
        // Sizes the buffer generously: 3 fixed bytes, 5 bytes reserved for each length prefix plus
        // the string bytes, 2 bytes for the spam id and value, and 5 bytes plus the size of the
        // attachment info; the superclass adds its own part.
        int length = MANDATORY_FIXED_LENGTH +
            //variable length fields with their lengths
            ((5 + mSubject.getBytes().length) +
             (5 + mFrom.getBytes().length) +
             (5 + mTo.getBytes().length)) +
            //sending only spam for now
            2 +
            (5 + 
             SummaryInfo.sizeof(mSummaryInfo));

        return length + super.encSize();
    }

    /**
     * Add whichever optional attributes are set. Here only if the email was 
     * marked as a spam or not. This is stored as 0 or 1 and field type 
     * indicates if the following field is spam flag.
     */
    protected int encOptionalFields(byte buf[], int pos) {
        // mark spam with a single byte. 0 if not set
        buf[pos++] = OPT_FL_SPAM; 
        // The spam field is always written, with its value 0 or 1, so a decoded record always has
        // mSpam set.
        buf[pos++] = mSpam? (byte)1 : (byte)0;      
        // Attachment info is written only when there is at least one entry.
        if (mSummaryInfo != null && mSummaryInfo.length > 0) { 
            pos = SummaryInfo.encode(buf, pos, mSummaryInfo);
        }
        return pos;
    }
 
    protected int encManFixlen(byte buf[], int pos) {
        buf[pos++] = mIsMessage? (byte)1 : (byte)0;
        buf[pos++] = mPriority;
        buf[pos++] = mChildCount;
        return pos;
    }

    protected int encManVarlen(byte buf[], int pos) {
        // The byte lengths are prefixed rather than the character counts, so decManVarlen can
        // slice the buffer exactly; the order subject, from, to must match decManVarlen.
        byte s[] = mSubject.getBytes();
        byte f[] = mFrom.getBytes();
        byte t[] = mTo.getBytes();
        pos = VariableIntEncoder.encode(buf, pos, s.length);
        System.arraycopy(s, 0, buf, pos, s.length);
        pos += s.length;
        pos = VariableIntEncoder.encode(buf, pos, f.length);
        System.arraycopy(f, 0, buf, pos, f.length);
        pos += f.length;
        pos = VariableIntEncoder.encode(buf, pos, t.length);
        System.arraycopy(t, 0, buf, pos, t.length);
        pos += t.length;
        return pos;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(" subject:" + mSubject);
        buf.append(" from:" + mFrom);
        buf.append(" to:" + mTo);
        buf.append(" spam:" + mSpam);
        buf.append(" duck:" + mDuckTag);
        if (mSummaryInfo != null) {
            buf.append(" summaryinfocount:" + mSummaryInfo.length);
            for (int i = 0; i < mSummaryInfo.length; i++) {
                SummaryInfo info = mSummaryInfo[i];
                if (info == null) {
                    buf.append(" summaryinfo[" + i + "] == null");
                } else {
                    buf.append(" summaryinfo[" + i + "] == " + info.toString());
                }
            }
        } else {
            buf.append(" summaryinfo: null");
        }
        return buf.toString();
    }

    /**
     * Messages expose the full set of keys; file records only get Type, Size and Name.
     */
    public AList getAList() {
        AList result = new HashtableAList();
        result.putString("Type", mIsMessage ? "Message" : "File");
        result.putInt(S_SIZE, mSize);
        
        if (mIsMessage) {
            result.putString("Docid", 
                             new Long(mDocid).toString());
            result.putString("Doctype", mDoctype);
            result.putString("Objectid", 
                             Long.toString(mObjectid));
            result.putString("Collection", 
                             mCollection);
            result.putString("Subject", mSubject);
            result.putString(S_SENDER, mFrom);
            result.putInt(S_SPAM, mSpam ? 1 :0);
            result.putInt(S_PRIORITY, mPriority);

            // The stored From and To text is reparsed into address lists under the shared parser
            // lock; a failure leaves that key out of the result.
            synchronized (mAddressParser) {
                try {
                    mAddressParser.reset(new Text(mFrom));
                    EmailAddress a = mAddressParser.getNext();
                    if (a != null) {
                        result.putAList(S_FROM, a.getAsAList());
                    }
                } catch (ParseException e) {
                    LOGGER.warning("bad address: "
                                   + mDocid + " " + mFrom + " " + e.getMessage());
                } catch (RuntimeException e) {
                }
                try {
                    // mTo holds the comma-joined normal forms built in init, at most three
                    // addresses.
                    mAddressParser.reset(new Text(mTo));
                    EmailAddress a = mAddressParser.getNext();
                    Vector tos = new Vector();
                    while (a != null) {
                        tos.add(a.getAsAList());
                        a = mAddressParser.getNext();
                    }
                    result.putAListArray(S_TO, (AList[])tos.toArray(new AList[0]));
                } catch (ParseException e) {
                    X.log(
                        "SummaryManagerImpl", Level.SEVERE, 
                        mDocid + ": Parse Exception " + mTo, e);
                } catch (RuntimeException e) {
                    X.log(
                        "SummaryManagerImpl", Level.SEVERE,
                        mDocid + ": Runtime Exception " + mTo, e);
                }
            }
            result.putInt(S_ATTACHMENT, mChildCount);
            result.putDate("Date", mDate);
            // Tags come from getTags, not from initialTags.
            result.putIntArray("Tags", getTags());
            if (mSummaryInfo != null && mSummaryInfo.length > 0) {
                AList lists[] = new AList[mSummaryInfo.length];
                for (int i = 0; i < mSummaryInfo.length; i++) {
                    lists[i] = mSummaryInfo[i].getAsAList();
                }
                result.putAListArray("AttachmentInfo",
                                     lists);
            }
        } else {
            result.putString("Name", mSubject);
        }
        return result;
    }

    public String[] initialTags() {
        ArrayList lst = new ArrayList(5);
        // A lower number means higher priority, so 1 or 2 gives "$priority_high", 4 or 5 gives
        // "$priority_low" and 3 gives neither.
        if (mPriority < PRIORITY_NORMAL) {
            lst.add(TAG_PRIORITY_HIGH);
        } else if (mPriority > PRIORITY_NORMAL) {
            lst.add(TAG_PRIORITY_LOW);
        }
        if (mChildCount > 0) {
            lst.add(TAG_HAS_ATTACHMENT);
        }
	// Marking Spam Messages always as Deleted
        if (mSpam) {
            lst.add(TAG_SPAM);
            lst.add(TAG_DELETED);
        }
        if (mDuckTag != null) {
            lst.add(mDuckTag);
        }
        if (mProfilesTag != null) {
            lst.addAll(mProfilesTag);
	}
        return(String[])lst.toArray(new String[lst.size()]);
    }

    /**
     * Unknown keys throw, unlike getString, which returns an empty string.
     */
    public int getInt(String key) {
        if(key.equals(S_SIZE)) {  
            return mSize;
        } else if (key.equals(S_SPAM)) {
            return mSpam? 1 : 0;
        } else if (key.equals(S_PRIORITY)) {
            return mPriority;
        } else if (key.equals(S_ATTACHMENT)) {
            return mChildCount;
        } else {
            throw new RuntimeException("Unknown key " + key);
        }
    }

    public String getString(String key) {
        String result = "";
        if (key.equals(S_DOCID)) {
            result = String.valueOf(mDocid);
        } else if (key.equals(S_SUBJECT)) {
            result = mSubject;
        } else if (key.equals(S_SENDER)) {
            result = mFrom;
        }
        return result;
    }

    public AList[] getAListArray(String key) {
        if (key.equals(S_FROM)) {
            return getAddrs(mFrom);
        } else if (key.equals(S_TO)) {
            return getAddrs(mTo);
        }
        // The same shared empty array is returned for every unknown key.
        return EMPTY_LIST_ARRAY;
    }

    private AList[] getAddrs(String addr) {
        try {
            // A fresh parser for each call, so no lock on the shared parser is needed.
            return new EmailAddressParser().parseAddresses(addr);
        } catch (AddressParseException e) {
            X.log(
                "SummaryManagerImpl",
                Level.INFO, 
                mDocid + ": Parse Exception " + addr, e);
            return new AList[0];
        }
    }
}
