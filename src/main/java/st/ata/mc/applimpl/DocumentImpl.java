/*
 * Document implementation backed by an AList and a top-level flag; the string constants name
 * attachment, header and media-type keys.
 */
package st.ata.mc.applimpl;

import st.ata.mc.appl.Document;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/*package*/ class DocumentImpl implements Document
{
  /**
   * Only code inside this class can construct it.
   */
  private DocumentImpl() {
  }

  private void initializeWithAList(AList al) {
  }

  private static String ATTACHMENT = "AttachmentInfo";
  private static String HEADERNAMES = "Header-Names";
  private static String HEADERVALUES = "Header-Values";
  private static String MEDIATYPE = "Media-Type";
  private static String MEDIASUBTYPE = "Media-Subtype";

  private AList mDoc = new HashtableAList();
  private boolean mIsTopLevel = false;
}
