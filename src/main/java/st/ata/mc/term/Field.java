package st.ata.mc.term;

/**
 * Field numbers of index terms. Tags (field 0) are kept by the tag manager, not in the index.
 */
public class Field {
  /** Tags. */
  public static final int FP_TAG = 0;
  /** Every word of a document: subject, addresses and body. Bare query words search it. */
  public static final int FP_TEXT = 1;
  /** Words of the body. */
  public static final int FP_BODY = 2;
  /** Words of the subject. */
  public static final int FP_SUBJECT = 3;
  /** Words of the From header. */
  public static final int FP_FROM = 4;
  /** Words of the To and Cc headers. */
  public static final int FP_TOCC = 5;
  /** Words of any address header. */
  public static final int FP_PERSON = 6;
  /** The doctype, whole. */
  public static final int FP_DOCTYPE = 7;
  /** The collection, whole. */
  public static final int FP_COLLECTION = 8;
  /** The objectid, in decimal. */
  public static final int FP_OBJECTID = 9;
}
