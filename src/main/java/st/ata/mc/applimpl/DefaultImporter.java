/*
 * Seeds a repository with welcome mail by importing mbox files from the application directory.
 * importDefaultDocuments opens the store, imports one file into Inbox and another into Filed with
 * their own tags, and closes the store on every path; importToStore runs each mbox import and
 * blocks until it finishes.
 */
package st.ata.mc.applimpl;

import java.io.File;

import st.ata.mc.appl.Callback;
import st.ata.mc.appl.DocumentStore;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

class DefaultImporter {
  /**
   * The names start with the file separator and are joined to the application path by plain
   * concatenation.
   */
  private static String WELCOME_MBOX = File.separator + "welcome.mbox";
  private static String WELCOME_LIST_MBOX = File.separator + "welcome_mail_list.mbox";
  private static String[] WELCOME_TAGS = {"$status_unread"};
  private static String[] WELCOME_LIST_TAGS = {"$status_unread", "$G_Bloomba-announce"};
  private static String DEFAULT_APPL_PATH = "";

  public static void importDefaultDocuments(ApplicationImpl app, String repPath) {
    DocumentStore store = app.openRepository(repPath);
    try {

      String applicationPath = System.getProperty("st.ata.mc.applicationPath", DEFAULT_APPL_PATH);
      // With the st.ata.mc.applicationPath property unset there is nowhere to look, so nothing is
      // imported.
      if (applicationPath.equals(DEFAULT_APPL_PATH))
        return;
      importToStore(app, store, "Inbox", (applicationPath + WELCOME_MBOX), WELCOME_TAGS);
      importToStore(app, store, "Filed", (applicationPath + WELCOME_LIST_MBOX), WELCOME_LIST_TAGS);
    } finally {
      store.close();
    } // end of try-finally
  }

  private static void importToStore(ApplicationImpl app, DocumentStore store, String
                                    rootFolder, String mboxFile, String[] tags)  {
    if (!(new File(mboxFile).exists()))
      return;
    AList importParams = new HashtableAList();

    importParams.putString("name", "mbox");
    importParams.putString("Mbox-Filename", mboxFile);
    importParams.putString("Root-Folder", rootFolder);
    importParams.putStringArray("tags", tags);

    // The app's callback is swapped for one this thread can wait on, and the old one is put back
    // even if the wait is interrupted, in which case the interrupt flag is set again.
    Appl.MyCallback cb = new Appl.MyCallback();
    Callback oldCallback = app.setCallback(cb);

    try {
      AbstractOperation op = (AbstractOperation)
        store.importDocuments("Mbox importer", importParams, "Mbox Import", null);

      cb.waitUntilDone(op);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      app.setCallback(oldCallback);
    }

  }
}
