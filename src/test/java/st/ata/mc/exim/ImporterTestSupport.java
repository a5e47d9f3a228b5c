package st.ata.mc.exim;

import java.util.ArrayList;
import java.util.List;

import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.util.AList;

/**
 * Runs an importer on its own thread and drains it as the inserter does.
 */
public class ImporterTestSupport {

  /** Records how the operation ended. */
  public static class Listener extends SimpleProtocolProgressListener {
    public volatile String end;

    public void done() { end = "done"; }
    public void cancelled() { end = "cancelled"; }
    public void failed(String msg) { end = "failed " + msg; }
    public void reportFatalError(Throwable t) { end = "fatal " + t; }
  }

  /** The queued entries, each with its data read into "text" (checked against "size"). */
  public static List<AList> drain(Importer imp) throws Exception {
    Thread t = new Thread(imp);
    t.start();
    List<AList> out = new ArrayList<>();
    while (imp.hasNext()) {
      AList e = imp.nextAList();
      String text = ReaderTestSupport.read(e.getInputStream("data"));
      if (text.length() != e.getInt("size")) {
        throw new AssertionError("size " + e.getInt("size") + " for " + text.length() + " bytes");
      }
      e.putString("text", text);
      out.add(e);
    }
    imp.done();
    t.join(10000);
    return out;
  }
}
