/*
 * Read-only wrapper around a SummaryRec that answers field lookups by key name. Tag ids are
 * resolved to strings once, in the constructor. Most getters pass straight through to the record.
 * getType reports a DT_ code for each key from a static table filled at class load, and keys not
 * in the table report DT_UNKNOWN.
 */
package st.ata.mc.applimpl;

import java.util.HashMap;

import st.ata.mc.repository.Repository;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class SummaryImpl
{

//
// Constants used as return values by getType(String)
//
   public static final int DT_UNKNOWN = 0;
   /**
    * Type codes that getType returns for known keys.
    */
   public static final int DT_INT = 1;
   public static final int DT_DATE = 2;
   public static final int DT_STRING = 3;
   public static final int DT_ALIST = 4;
   public static final int DT_STRING_VECTOR = 5;
   public static final int DT_ALIST_VECTOR = 6;

   /**
    * Shared empty results returned for unsupported keys.
    */
   private static final String[] EMPTY = new String[0];
   private static final AList EMPTY_LIST = new HashtableAList();
   private static final HashMap MAP = new HashMap();

//
// Constructor
//

   public SummaryImpl(SummaryRec rec, Repository rep)
   {
      mSummary = rec;
      int[] tagids = mSummary.getTags();
      // Tags are resolved once here, so tag changes made later in the repository are not seen by
      // this object.
      mTags = rep.getTagStrings(tagids);
   }

//
// Methods
//

   public long getDate()
   {
      return mSummary.getDate();
   }

   public String getDocid()
   {
      // The numeric docid is returned as a decimal string.
      return String.valueOf(mSummary.getDocid());
   }

   public String getDoctype()
   {
      return mSummary.getDoctype();
   }

   /**
    * This method returns the size of the mail message
    *
    * @return the size of the mail message
    */
   public int getSize()
   {
      return mSummary.getInt(SIZE);
   }

   public String getSubject()
   {
      return mSummary.getString(SUBJECT);
   }

   /**
    * A message counts as deleted when any of its tags equals $F_Deleted; null tag entries are
    * skipped.
    */
   public boolean isDeleted()
   {
      for (int i = 0; i < mTags.length; ++i)
      {
         if (mTags[i] != null &&
             mTags[i].equals("$F_Deleted"))
            return true;
      }
      return false;
   }

   public AList[] getAListArray(String key)
   {
      return mSummary.getAListArray(key);
   }

   public boolean  hasAttachments()
   {
      // True only when the Attachment count is positive.
      return mSummary.getInt(ATTACHMENT) > 0;
   }

   public String[] getStringArray(String key)
   {
      // Only the "Tags" key has data; any other key gets the shared empty array.
      if (key.equals("Tags"))
         return getTags();
      else
         return EMPTY;
   }

   public int getType(String key)
   {
      // The type comes from the MAP table alone, whether or not the record holds a value for the
      // key.
      Object type = MAP.get(key);
      if (type != null)
         return ((Integer)type).intValue();
      else
         return DT_UNKNOWN;
   }

   public int getInt(String key)
   {
      return mSummary.getInt(key);
   }

   public String getString(String key)
   {
      return mSummary.getString(key);
   }

   public AList getAList(String key)
   {
      // Returns the same shared empty list for every key.
      return EMPTY_LIST;
   }

   public long getDate(String key)
   {
      // Only the "Date" key is supported, and any other key throws.
      if (key.equals("Date"))
         return getDate();
      else
         throw new RuntimeException("Unknown key " + key);
   }

   public String[] getTags()
   {
      // Returns the internal array itself, not a copy.
      return mTags;
   }

//
// Data Members
//

   private final SummaryRec mSummary;
   private final String[] mTags;

   private static final String DATE = "Date";
   private static final String ATTACHMENT = "Attachment";
   private static final String TAGS = "Tags";
   private static final String SIZE = "Size";
   private static final String SPAM = "Spam";
   private static final String PRIORITY = "X-Priority";
   private static final String DOCID = "Docid";
   private static final String SUBJECT = "Subject";
   private static final String SENDER = "Sender";
   private static final String FROM = "From";
   private static final String TO = "To";
   private static final String NAME = "N";
   private static final String EMAIL = "EMAIL";
   private static final String TEL = "TEL";
   private static final String ORG = "ORG";
   private static final String TITLE = "TITLE";
   private static final String TYPE = "TYPE";
   private static final String LINK = "Link";

   /**
    * Fills MAP once at class load; From and To are typed as AList vectors, and N through Link as
    * strings.
    */
   static 
   {
      MAP.put(SIZE, new Integer(DT_INT));
      MAP.put(SPAM, new Integer(DT_INT));
      MAP.put(PRIORITY, new Integer(DT_INT));
      MAP.put(ATTACHMENT, new Integer(DT_INT));
      MAP.put(DATE, new Integer(DT_DATE));
      MAP.put(DOCID, new Integer(DT_STRING));
      MAP.put(SUBJECT, new Integer(DT_STRING));
      MAP.put(SENDER, new Integer(DT_STRING));
      MAP.put(TAGS, new Integer(DT_STRING_VECTOR));
      MAP.put(FROM, new Integer(DT_ALIST_VECTOR));
      MAP.put(TO, new Integer(DT_ALIST_VECTOR));
      MAP.put(NAME, new Integer(DT_STRING));
      MAP.put(EMAIL, new Integer(DT_STRING));
      MAP.put(TEL, new Integer(DT_STRING));
      MAP.put(ORG, new Integer(DT_STRING));
      MAP.put(TITLE, new Integer(DT_STRING));
      MAP.put(TYPE, new Integer(DT_STRING));
      MAP.put(LINK, new Integer(DT_STRING));
   }
}
