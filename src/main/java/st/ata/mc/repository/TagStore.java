/*
 * Supplies the integer tag ids attached to a document id.
 */
package st.ata.mc.repository;

public interface TagStore {

    public int[] getTagids(long docid);
}
