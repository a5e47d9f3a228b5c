/*
 * Set of log callbacks for tag creation, renaming, deletion and docid changes.
 */
package st.ata.mc.tagmgr;

interface LogSink {
  void addTag(int tagID, long[] docids);
  void removeTag(int tagID, long[] docids);
  void newTag(int tagID, String tagname);
  void renameTag(int tagId, String newname);
  void deleteTag(int tagId);
}
