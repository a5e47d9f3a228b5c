/*
 * Lookup between integer tag keys and tag strings, plus tag listings.
 */
package st.ata.mc.repository;

public interface TagMap {

    public String getTag(int key);

    public int getTagid(String tag);

    public String[] getAllTags();

    public String[] getTags();
}
