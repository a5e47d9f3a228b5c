package st.ata.mc.exim;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.ClosableIterator;

/**
 * Shared by the tests of the mail client store readers.
 */
public class ReaderTestSupport {

  /** A coordinator, as readers get one (OpNotifier and ProtocolProgressListener), that records problems. */
  public static OpNotifier notifier(List<String> problems) {
    return (OpNotifier) Proxy.newProxyInstance(ReaderTestSupport.class.getClassLoader(),
        new Class[] { OpNotifier.class, ProtocolProgressListener.class }, (p, m, a) -> {
          String n = m.getName();
          if (n.endsWith("Problem")) {
            problems.add(String.valueOf(a[n.startsWith("notify") ? 2 : 0]));
          }
          if (n.equals("interact")) {
            return a[0];
          }
          Class<?> r = m.getReturnType();
          return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
        });
  }

  /** One item read back: its type, folder name, marks and contents. */
  public static class Read {
    public String type;
    public String folder;
    public List<String> marks;
    public String text;

    public String toString() {
      return type + " " + folder + " " + marks;
    }
  }

  /** Reads every item of the reader and closes the iterator. */
  public static List<Read> drain(DatastoreReader r, boolean messages, boolean contacts) throws Exception {
    List<Read> out = new ArrayList<>();
    ClosableIterator it = r.getItems(messages, contacts, false);
    try {
      while (it.hasNext()) {
        Item item = (Item) it.next();
        Read rd = new Read();
        rd.type = item.contenttype;
        rd.folder = item.folders.length == 0 ? null : item.folders[0].name;
        rd.marks = Arrays.asList(item.marks);
        rd.text = read(item.contents);
        out.add(rd);
      }
    } finally {
      it.close();
    }
    return out;
  }

  static String read(InputStream in) throws IOException {
    try {
      return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    } finally {
      in.close();
    }
  }
}
