package st.ata.mc.indexmgr.te;

/**
 * A BlockidIterator is can iterate through various offsets.
 */
public interface BlockidIterator
{
    /**
     * Ids are expected in ascending order by AndBlockidIterator and BlockStream.
     */
    public boolean hasNext();
    public int next();
}
