package st.ata.mc.exim.olex;

/**
 * Holds data about one folder of Folders.dbx. DBXReader sets the fields by reflection, so they
 * stay public.
 */
public class FolderStruct
{
  /** Index of the item in Folders.dbx. */
  public int num;
  /** Item kind; 2 for a folder. */
  public char type;
  /** Folder id. */
  public int id;
  /** Id of the parent folder; the root is its own parent. */
  public int parentid;
  /** Display name. */
  public String name;
  /** File name of the folder's .dbx, relative to the store directory; null if it has none. */
  public String fname;

  public String toString()
  {
    return "FolderStruct : num=[" + num + "], id=[" + id + "], parentid=[" + parentid
      + "], name=[" + name + "], fname=[" + fname + "]";
  }
}
