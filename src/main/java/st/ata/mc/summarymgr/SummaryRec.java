package st.ata.mc.summarymgr;

import st.ata.util.AList;
import st.ata.util.Text;

/*
 * Each summary record is represented by a single BTreeText object
 * All access is by docid.
 */
public interface SummaryRec {

    /**
     * One-byte codes for the kind of record.
     */
    public static final byte TYPE_MESSAGE  = (byte) 0x01;
    public static final byte TYPE_CONTACT  = (byte) 0x02;
    public static final byte TYPE_RSS      = (byte) 0x03;
    public static final byte TYPE_CALEVENT = (byte) 0x04;

    public long getDocid();

   
    /*
     * The following methods are generic representations of the underlying data
     */
    
    public long getObjectid();

    public String getCollection();

    public String getDoctype();

    /**
     * This serialized form is the value kept in the B-tree and is parsed back by
     * SummaryRecFactory.newInstance.
     */
    public Text getText();

    public AList getAList();

    /**
     * Returns true only if the tag set changed; SummaryManagerImpl marks the record dirty only
     * then.
     */
    public boolean addTag(int tag);

    public boolean removeTag(int tag);

    public int[] getTags();

    public String[] initialTags();

    public long getDate();

    public int getInt(String attribute);

    public String getString(String attribute);
    
    public AList[] getAListArray(String attribute);
    
}
