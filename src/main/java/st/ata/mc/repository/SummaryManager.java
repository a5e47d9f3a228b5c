package st.ata.mc.repository;

import st.ata.mc.summarymgr.SummaryRec;
import st.ata.util.AList;
import st.ata.util.Text;

/**
 * Interface for summary managers.
 */
public interface SummaryManager extends ResourceManager {

    /**
     * Get a summary of a document.
     */
    public AList getSummary(long docid);

    /**
     * Get summaries of a document range.
     */
    public AList[] getSummary(long[] docids, int start, int end);

    public SummaryRec getSummaryRec(long docid);

    /**
     * Batch form over docids, bounded by start and end.
     */
    public SummaryRec[] getSummaryRec(long[] docids, int start, int end);

    public AList[] getRawSummaryFormats();

    public Text getRawSummary(long docid);

    public Text[] getRawSummary(long[] docids, int start, int end);

    public byte[] getBulkSummary(long[] docids);

    public void newDocument(DocPlus d);

    public void modifyTags(long[] docids, int[] toadd, int[] torem);

    /**
     * Variant of modifyTags with an extra three-dimensional done array.
     */
    public void modifyTags(long[] docids, int[] toadd, int[] torem, boolean[][][] done);

    public String[] initialTags(long docid);

    /**
     * Returns int tag ids, unlike TagManager.getTags, which returns strings.
     */
    public int[] getTags(long docid);
}
