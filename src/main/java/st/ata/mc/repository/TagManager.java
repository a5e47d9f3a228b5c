/*
 * Maps tag strings to integer ids and back, and adds, removes, renames and deletes tags on
 * documents; addTags and removeTags have a single-document void form and a multi-document form
 * returning int[].
 */
package st.ata.mc.repository;

public interface TagManager extends ResourceManager {

    public String[] getTags(long docid);

    public int getTagid(String str);

    public String getTagString(int tagid);

    public void newDocument(DocPlus doc);

    public void addTag(long[] docids, String str);

    public void addTags(long docids, String[] toadd);

    public int[] addTags(long[] docids, String[] toadd);

    public void removeTag(long[] docids, String str);

    public void removeTags(long docids, String[] torem);

    public int[] removeTags(long[] docids, String[] torem);

    public int renameTag(String from, String to);

    public int deleteTag(String str);

    public void rebuild(SummaryManager summaries);
}
