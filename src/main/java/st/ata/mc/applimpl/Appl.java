/*
 * Runs one mail-repository command from the command line. go starts an ApplicationImpl, runCommand
 * picks a handler from the first argument and the exact argument count, and go then shuts the
 * application down. Most handlers follow the same pattern: register a fresh MyCallback with the
 * application, open the repository, start an asynchronous Operation, and block the main thread on
 * the callback's monitor until the operation reports done or paused, then close the store. The
 * callback set last on mApplicationImpl receives the events of the operation started after it, so
 * setCallback must come before the operation is started.
 */
package st.ata.mc.applimpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import st.ata.mc.appl.Account;
import st.ata.mc.appl.Callback;
import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.Operation;
import st.ata.mc.appl.RefinedQuery;
import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.X;

public class Appl {
  /**
   * Created and started in go; every handler relies on it being started before runCommand runs.
   */
  private ApplicationImpl mApplicationImpl;

  private static void usage() {
    System.out.println("Appl opions\n"
        +"Options:\n"
        +"--create rep          Create repository\n"
        +"--delete rep          Delete repository\n"
        +"--check rep           Check repository\n"
        +"--rebuild rep         Rebuild repository\n"
        +"--query rep max-count query    Query repository\n"
        +"--open rep            Open and close repository\n"
        +"--upload rep query from smtp-server tags"
                                +"Upload to server\n"
        +"--download rep pop-server userid password"
                                +"Download from server\n"
        +"--import rep mbox-filename root-folder"
                                +"Import from mbox file\n"
        +"--export rep mbox-filename max-count query"
                                +" Export to mbox file\n"
        +"--addtag rep docid tag ...\n"
        +"--remtag rep docid tag ...\n"
        +"--showtags rep max-count query\n"
        +"--applyrule rep query rule\n"
        +"--runplugin pluginname rep mefile\n"
        +"--purge rep"
      );
  }

  /**
   *  Entry point.
   */
  public static void main(String[] args)
    throws InterruptedException, FilterSyntaxErrorException {
    Appl appl = new Appl();
    appl.go(args);
  }

  /**
   * A command runs only when both the flag and the argument count match, so "--query rep 10" with
   * a missing query falls through to usage rather than failing.
   */
  private void runCommand(String[] args)
    throws InterruptedException, FilterSyntaxErrorException {
    if (args.length==2 && args[0].equals("--create")) {
      create(args[1]);
    } else if (args.length==2 && args[0].equals("--delete")) {
      delete(args[1]);
    } else if (args.length==2 && args[0].equals("--check")) {
      check(args[1]);
    } else if (args.length==2 && args[0].equals("--rebuild")) {
      rebuild(args[1]);
    } else if (args.length==4 && args[0].equals("--query")) {
      query(args[1],args[2],args[3]);
    } else if (args.length==2 && args[0].equals("--open")) {
      open(args[1]);
    } else if (args.length==6 && args[0].equals("--upload")) {
      upload(args[1],args[2],args[3],args[4],new String[]{args[5]});
    } else if (args.length==5 && args[0].equals("--download")) {
      download(args[1],args[2],args[3],args[4]);
    } else if (args.length==4 && args[0].equals("--import")) {
      importMbox(args[1],args[2],args[3]);
    } else if (args.length==5 && args[0].equals("--export")) {
      exportMbox(args[1],args[2],args[3],args[4]);
    } else if (args.length>=4 && args[0].equals("--addtag")) {
      String[] tags = new String[args.length-3];
      System.arraycopy(args,3,tags,0,tags.length);
      testTags(args[1],args[2],tags,true);
    } else if (args.length>=4 && args[0].equals("--remtag")) {
      String[] tags = new String[args.length-3];
      System.arraycopy(args,3,tags,0,tags.length);
      testTags(args[1],args[2],tags,false);
    } else if (args.length==4 && args[0].equals("--showtags")) {
      showTags(args[1],args[2],args[3]);
    } else if (args.length==4 && args[0].equals("--applyrule")) {
      testApplyRules(args[1],args[2],args[3]);
    } else if (args.length==4 && args[0].equals("--runplugin")) {
      executeDebugPlugin(args[1],args[2],args[3]);
    } else if (args.length==2 && args[0].equals("--purge")) {
      purge(args[1]);
    } else {
      usage();
    }
  }

  /**
   * Prints the plugin's output one byte at a time, cast to char, so each byte shows as one
   * character; the store is closed after the stream is drained, even when reading raises an
   * IOException.
   */
  private void executeDebugPlugin(String plugin, String rep,
      String meFile) {
    DocumentStore ds =  mApplicationImpl.openRepository(rep);
    InputStream is = ds.executeDebugPlugin(plugin, new String [] {meFile});
    int read;
    try {
      while ((read = is.read()) != -1) {
        System.out.print((char)read);
      }
      is.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    ds.close();
  }

  private void go(String[] args)
    throws InterruptedException, FilterSyntaxErrorException {
    // startup must precede any command, and shutdown runs only after runCommand returns normally.
    mApplicationImpl = new ApplicationImpl();
    mApplicationImpl.startup();
    runCommand(args);
    mApplicationImpl.shutdown();
  }

  private void create(String rep) {
    mApplicationImpl.createRepository(rep);
  }

  private void delete(String rep) {
    mApplicationImpl.deleteRepository(rep);
  }

  private void open(String rep) {
    DocumentStore repository = mApplicationImpl.openRepository(rep);
    repository.close();
  }
    /**
     * Waits for completion rather than a pause, because a check reports progress until it
     * finishes.
     */
    private void check(String rep) throws InterruptedException {
    MyCallback cb = new MyCallback();
    mApplicationImpl.setCallback(cb);
    Operation op = mApplicationImpl.checkRepository(rep,"Check",null);
    cb.waitUntilDone(op);
  }

  private void rebuild(String rep) throws InterruptedException {
    MyCallback cb = new MyCallback();
    mApplicationImpl.setCallback(cb);
    Operation op = mApplicationImpl.rebuildRepository(rep,"Rebuild",null);
    cb.waitUntilDone(op);
  }

  /**
   * The count limits how many results the query returns; Integer.parseInt throws
   * NumberFormatException on a non-numeric count.
   */
  private void query(String rep, String count,String query)
    throws InterruptedException {
    int cnt = Integer.parseInt(count);
    MyCallback cb = new MyCallback();
    mApplicationImpl.setCallback(cb);
    DocumentStore store =  mApplicationImpl.openRepository(rep);
    RefinedQuery q = store.newQuery(query);
    Operation op = q.run(cnt,query,store);
    // Returns at the first pause or end, whichever comes first, so only results delivered up to
    // then are printed before the store closes.
    cb.waitUntilPause(op);
    store.close();
  }

  /**
   * Same flow as query, but the ShowTagsCallback prints each docid with its tags instead of its
   * first recipient.
   */
  private void showTags(String rep, String count,String query)
    throws InterruptedException {
    int cnt = Integer.parseInt(count);
    MyCallback cb = new ShowTagsCallback();
    mApplicationImpl.setCallback(cb);
    DocumentStore store =  mApplicationImpl.openRepository(rep);
    RefinedQuery q = store.newQuery(query);
    Operation op = q.run(cnt,query,store);
    cb.waitUntilPause(op);
    store.close();
  }

  /**
   * Prints every event and lets the main thread block until the operation ends or pauses. The
   * flags are only ever set, never cleared, so each command creates a new instance.
   */
  static class MyCallback implements Callback {
    private boolean mDone = false;
    private boolean mPaused = false;
    /**
     * Labels of the progress counters from the last major step that named units; reportMinorStep
     * prints its values against these, so such a major step must come first.
     */
    private String[] mUnits;
    /**
     * Docids added by query results, in arrival order; removed docids are only printed, never
     * taken out.
     */
    protected Vector mVector = new Vector();

    public String[] getDocids() { 
      return (String[]) mVector.toArray(new String[mVector.size()]);
    }

    public void newOperation(Operation op) {
      System.out.println("New operation: " +
          op.getType()+" "+op.getContext()+op.getClientData());
    }

    /**
     * done, cancelled, failed, authenticationFailed and error all end the wait the same way: each
     * sets mDone under the monitor and wakes the waiting thread.
     */
    public synchronized void done(Operation op) {
      System.out.println("Done.");
      mDone = true;
      notify();
    }

    public synchronized void cancelled(Operation op) {
      System.out.println("Cancelled.");
      mDone = true;
      notify();
    }

    public synchronized void failed(Operation op, String reason) {
      System.out.println("Failed: " + reason+".");
      mDone = true;
      notify();
    }

    public synchronized void authenticationFailed(Operation op, String detail) {
      System.out.println("Authntication Failed: " + detail+".");
      mDone = true;
      notify();
    }

    public synchronized void error(Operation op, MailClientException mce) {
      System.out.println("Error: "+mce.getDetailsString()+".");
      mDone = true;
      notify();
    }

    public void reportMinorError(Operation op, String error) {
      System.out.println("Minor Error: " + error);
    }

    public void reportMajorStep(Operation op, String desc) {
      System.out.println("Major step: " + desc);
    }

    /**
     * minVals and maxVals are read at the same index as units, so they must be at least as long;
     * units are cloned so later changes by the caller do not affect the labels.
     */
    public void reportMajorStep(Operation op, String desc,
        String[] units,
        int[] minVals, int[] maxVals) {
      System.out.println("Major step: " + desc);
      if (units != null && units.length!=0) {
        mUnits = units.clone();
        System.out.println("Expecting");
        for (int i=0; i<units.length; i++) {
          System.out.println(units[i]+"\t"+minVals[i]+"-"+maxVals[i]);
        }
      }
    }

    /**
     * Prints vals[i] beside mUnits[i] for each label, so vals must be at least as long as the last
     * units array.
     */
    public void reportMinorStep(Operation op, int[] vals) {
      System.out.println("Minor step: ");
      for (int i=0; i<mUnits.length; i++) {
        System.out.println(mUnits[i]+"\t"+vals[i]);
      }
    }

    /**
     * For adocids {d1, d2} and rdocids {d3} this prints "A d1", d1's first To address, "A d2",
     * d2's first To address, then "R d3", and getDocids afterwards returns {d1, d2}. The
     * operation's client data must be a DocumentStoreImpl or null; null prints "No document store"
     * instead of the address.
     */
    public void updateQueryResults(Operation operation,
        String[] adocids, String[] rdocids) {
      for (int i=0; i<adocids.length; i++) {
        System.out.println("A "+adocids[i]);
        mVector.add(adocids[i]);
        DocumentStoreImpl store = (DocumentStoreImpl)
          operation.getClientData();
        if (store != null) {
          SummaryImpl s = store.getSummary(adocids[i]);
          AList[] a = s.getAListArray("To");
          // Documents with no To entries print only their docid line.
          if (a.length != 0) {
            System.out.println(a[0].getString("Address"));
          }
        } else {
          System.out.println("No document store");
        }
      }
      for (int j=0; j<rdocids.length; j++) {
        System.out.println("R "+rdocids[j]);
      }
    }

    public void reportQueryCount(Operation op, String[] keys,
        int[] deltae) {
    }

    public void resetQueryCount(Operation op, String[] keys) {
    }

    /**
     * Lets waitUntilPause return while the operation remains open.
     */
    public synchronized void reportPause(Operation op) {
      mPaused = true;
      notify();
    }

    public void reportAccountConflict(Operation op,Account existing,
        Account newAccount) {
    }

    /**
     * Hands back the request unchanged, so any interaction is answered with the values it
     * proposed.
     */
    public AList interact(Operation op, AList l) {
      return l;
    }

    /**
     * The loop re-tests the flags after each wakeup, so a spurious wakeup or an early notify
     * cannot end the wait too soon.
     */
    public synchronized void waitUntilPause(Operation op)
      throws InterruptedException {
      while (!mDone && !mPaused) {
        wait();
      }
    }

    public synchronized void waitUntilDone(Operation op)
      throws InterruptedException {
      while (!mDone) {
        wait();
      }
    }

    public void reportDuplicateCount(Operation op, int count) {
    }
  }

  /**
   * Prints each added docid and its tags on one line, e.g. "d1 inbox unread", while still
   * collecting the docids.
   */
  static class ShowTagsCallback extends MyCallback {
    public void updateQueryResults(Operation op,
        String[] adocids, String[] rdocids) {
      for (int i=0; i<adocids.length; i++) {
        System.out.print(adocids[i]);
        mVector.add(adocids[i]);
        DocumentStoreImpl store = (DocumentStoreImpl)
          op.getClientData();
        if (store != null) {
          SummaryImpl s = store.getSummary(adocids[i]);
          String[] tags = s.getTags();
          for (int j=0; j<tags.length; j++) {
            System.out.print(" "+tags[j]);
          }
          System.out.println();
        } else {
          System.out.println("No document store");
        }
      }
      for (int j=0; j<rdocids.length; j++) {
        System.out.println("R "+rdocids[j]);
      }
    }
  }

  private void download(String rep, String pop3Server,
      String userid, String password)
    throws InterruptedException {
    // Pop3-Delete is 0 and the filter id is "incoming"; the user id is also passed as the account
    // argument and names the profile.
    AList l = new HashtableAList();
    l.putString("Pop3-Server",pop3Server);
    l.putString("name","pop3");
    l.putString("Pop3-Id",userid);
    l.putString("Pop3-Password",password);
    l.putInt("Pop3-Delete",0);
    l.putString("filterid","incoming");
    l.putString("profile",userid);
    MyCallback cb = new MyCallback();
    mApplicationImpl.setCallback(cb);
    DocumentStore store =  mApplicationImpl.openRepository(rep);
    // Blocks until the whole download ends rather than until a pause.
    Operation op = store.downloadDocuments(userid, l,"Download",null);
    cb.waitUntilDone(op);
    store.close();
  }

  private void upload(String rep, String query, String from,
      String smtpServer, String[] tags)
    throws InterruptedException {
    // Only one tag is ever passed from the command line, as a one-element array.
    AList l = new HashtableAList();
    l.putString("From",from);
    l.putString("Smtp-Server",smtpServer);
    l.putStringArray("tags",tags);
    MyCallback cb = new MyCallback();
    mApplicationImpl.setCallback(cb);
    DocumentStore store =  mApplicationImpl.openRepository(rep);
    // The SMTP server name is passed as the account argument as well as inside the settings list;
    // the query selects which documents are uploaded.
    Operation op = store.uploadDocuments(smtpServer, l,"Upload",
        null,query);
    cb.waitUntilDone(op);
    store.close();
  }

  private void exportMbox(String rep, String mboxFilename,
      String maxCount, String query)
    throws InterruptedException {
    AList l = new HashtableAList();
    l.putString("name","mbox");
    l.putString("Mbox-Filename",mboxFilename);
    // The export count comes from the command line and must parse as an int.
    l.putInt("count", Integer.parseInt(maxCount));
    MyCallback cb = new MyCallback();
    mApplicationImpl.setCallback(cb);
    DocumentStore store =  mApplicationImpl.openRepository(rep);
    Operation op = store.exportDocuments("Mbox exporter",
        l,"Mbox export",null,query);
    cb.waitUntilDone(op);
    store.close();
  }

  private void importMbox(String rep, String mboxFilename,
      String rootFolder)
    throws InterruptedException {
    AList l = new HashtableAList();
    l.putString("name","mbox");
    l.putString("Mbox-Filename",mboxFilename);
    // Imported mail is placed under this root folder.
    l.putString("Root-Folder",rootFolder);
    MyCallback cb = new MyCallback();
    mApplicationImpl.setCallback(cb);
    DocumentStore store =  mApplicationImpl.openRepository(rep);
    Operation op = store.importDocuments("Mbox importer",
        l, "Mbox Import", null);
    cb.waitUntilDone(op);
    store.close();
  }

  private void testTags(String rep,String docid, String[] tags,
      boolean add) {
    DocumentStore ds = mApplicationImpl.openRepository(rep);
    // modifyTags takes the docids, then tags to add, then tags to remove; the empty array fills
    // the unused side.
    String[] d = new String[]{docid};
    String[] EMPTY = new String[0];
    if (add) {
      ds.modifyTags(d, tags, EMPTY);
    } else {
      ds.modifyTags(d, EMPTY, tags);
    }
    ds.close();
  }

  /**
   * Sets the rule, applies it per record through the undoable path and undoes it, then applies it
   * over the whole query. X.check fails unless rec1 and rec3 (after the undo), and rec2 and rec4,
   * hold the same docids.
   */
  private void testApplyRules(String rep,String query,String filter)
    throws FilterSyntaxErrorException, InterruptedException {
    DocumentStore ds = mApplicationImpl.openRepository(rep);
    // Set rule
    ds.setRule("test-filter",filter);
    // Run query
    String[] rec1 = runQuery(ds,query);
    // Apply rule on each record
    ds.applyRuleOn("test-filter", rec1, "Undone...","Redone...");
    // rec2 records the state after the per-record application; the whole-query application later
    // must reproduce it.
    String[] rec2 = runQuery(ds,query);
    // Reverts the tag changes made by applyRuleOn, so the next query should match rec1 again.
    ds.undo();
    String[] rec3 = runQuery(ds,query);
    // Compare with step 1
    compare(rec1,rec3); 
    // Now apply rule.
    ds.applyRule("test-filter",query);
    // Get list
    String[] rec4 = runQuery(ds,query);
    // Compare with 2
    compare(rec2,rec4);    
    ds.close();
  }

  private String[] runQuery(DocumentStore store, String query)
    throws InterruptedException {
    // Caps a query at 10000 results, so larger result sets are compared only on what was
    // delivered.
    int cnt = 10000;
    // Each call replaces the application's callback with a new one, so earlier results do not leak
    // into this list.
    MyCallback cb = new MyCallback();
    mApplicationImpl.setCallback(cb);
    RefinedQuery q = store.newQuery(query);
    Operation op = q.run(cnt,query,store);
    // Only docids delivered before the first pause or the end are returned.
    cb.waitUntilPause(op);
    return cb.getDocids();
  }

  private void purge(String rep) throws InterruptedException {
    DocumentStore ds = mApplicationImpl.openRepository(rep);
    MyCallback cb = new MyCallback();
    mApplicationImpl.setCallback(cb);
    // The new Object() is opaque client data handed to the operation.
    Operation op = ds.purge("purgeTest", new Object());
    cb.waitUntilDone(op);
    ds.close();
  }

  /**
   * Compares the two docid sets regardless of order: {b, a} and {a, b} pass. Both arrays are
   * sorted in place, so callers see their arrays reordered.
   */
  private static void compare(String[] r1, String[] r2) {
    // Checking the lengths first keeps r2[i] within bounds in the loop below.
    X.check(r1.length==r2.length);
    Comparator comparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        return ((String)o1).compareTo((String)o2);
      }
    };
    Arrays.sort(r1,comparator);
    Arrays.sort(r2,comparator);
    for (int i=0; i<r1.length; i++) {
      X.check(r1[i].equals(r2[i]));
    }
  }
}
