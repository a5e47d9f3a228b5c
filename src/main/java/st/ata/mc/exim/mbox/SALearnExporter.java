/*
 * Exports messages to a temporary mbox file and then feeds that file to an external learning
 * command. Once the base exporter has written the messages, done() builds a command line from the
 * account's "salearnlocation" and "spamorham" values and the mbox path. It runs that command from
 * the directory holding the location, and two StreamReader threads drain its output and error
 * streams. A zero exit reports the last output line and completes normally; any other exit fails
 * with the last error line. cleanup() removes the temporary file.
 */
package st.ata.mc.exim.mbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;
import st.ata.util.AListIterator;

class SALearnExporter extends MboxExporter {
  private static final Logger LOGGER = Logger.getLogger(MboxImporter.class.getName());

  public SALearnExporter(AList acct, AListIterator docs, ProtocolProgressListener l) {
    super(acct, docs, l);
    mAccount = acct;
  }

  /**
   * The name is fixed inside the JVM temp directory, so every call gives the same path, e.g.
   * /tmp/salearn.mbox when java.io.tmpdir is /tmp.
   */
  protected String getMboxFile() {
    String tmpdir = System.getProperty("java.io.tmpdir") + File.separator;
    tmpdir += "salearn.mbox";
    LOGGER.finer("temporary mbox for salearn : " + tmpdir);
    return tmpdir;
  }

  protected void done() {
    // With no messages written there is nothing to learn from, so the command is skipped and the
    // base completion runs.
    if (getMessageCount() > 0) {

      if (mAccount.getType("salearnlocation") == 0) {
        doneAbnormal("SAProxy does not support learning");
        return;
      }

      // The path is quoted so a location containing spaces stays one token; only Windows
      // strips the quotes, so elsewhere it goes bare. The mode option is
      // "--" followed by the account's "spamorham" value.
      String q = File.separatorChar == '\\' ? "\"" : "";
      String cmd = q + mAccount.getString("salearnlocation") + q;
      cmd += " --" + mAccount.getString("spamorham");
      cmd += " --mbox " + mMboxFilename;

      String os = System.getProperty("os.name");
      String execcmd = "";
      // Only an exact, case-insensitive "Windows 98" match gets the "start /m" prefix; every other
      // system runs the command directly.
      if (os.compareToIgnoreCase("Windows 98") == 0) {
        execcmd = "start /m " + cmd;
      } else {
        execcmd = cmd;
      }

      LOGGER.info("Executing command + " + execcmd);

      Runtime r = Runtime.getRuntime();
      try {
        File f = new File(mAccount.getString("salearnlocation"));
        // The working directory is the folder containing the learning program; a location with no
        // parent gives null, which makes exec use the current directory.
        Process p = r.exec(execcmd, null, f.getParentFile());                
        
        InputStream input = p.getInputStream(); 
        InputStream error = p.getErrorStream();
        // Each stream is read on its own thread so the child never stalls on a full pipe while
        // this thread waits for it.
        StreamReader out = new StreamReader(input);
        StreamReader err = new StreamReader(error);
        out.start();
        err.start();
        p.waitFor();
        
        // Joining after waitFor makes sure each reader has reached end of stream, so getInfo
        // returns the final line.
        out.join();
        err.join();
        
        if (p.exitValue() != 0) {
          doneAbnormal(err.getInfo());
        } else {
          mPPL.reportMajorStep(out.getInfo());
          super.done();
        }
      } catch (IOException e) {
        doneAbnormal(e);
      } catch (InterruptedException e) {
        doneAbnormal(e);
      }
    } else {
      super.done();
    }    
  }
  
  protected void cleanup() {
    if (mMboxFilename != null) {
      File mboxFile = new File(mMboxFilename);
      boolean deleted = FileUtils.deleteWithRetry(mboxFile);
      if (deleted) {
        LOGGER.finer("successfully deleted " + mMboxFilename);
      } else {
        LOGGER.warning("unable to delete " + mMboxFilename);
      }
    }
  }
  
  public class StreamReader extends Thread {
    private InputStream mInputStream;
    private String mInfo;
    
    public StreamReader(InputStream is) {
      mInputStream = is;
    }
    
    /**
     * Holds only the last line read, or null if the stream produced none; earlier lines are only
     * logged.
     */
    public String getInfo() {
      return mInfo;
    }
    public void run() {
      try {
        BufferedReader br = 
          new BufferedReader(new InputStreamReader(mInputStream));
        String line=null;
        while ( (line = br.readLine()) != null) {
          mInfo = line;
          LOGGER.info("SALEARN INFO: " + line);
        }    
      } catch (IOException ioe) {
        ioe.printStackTrace();  
      }
    }
  }
}
