/*
 * Plugin that measures how much space subjects and sender display names would take if each
 * repeated value were stored once. Its Analyzer thread walks the messages matching the query
 * through HeaderStream and adds the UTF-8 byte length of every subject and display name to raw
 * totals. It adds a value's length to the compressed totals only the first time its normalized
 * form is seen. The two pairs of totals are printed to the plugin stream that execute hands back
 * to the caller.
 */
package st.ata.mc.plugin.hzip;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.TreeSet;

import st.ata.mc.plugin.BasicPlugin;
import st.ata.mc.plugin.DebugPlugin;
import st.ata.mc.plugin.PluginInputStream;
import st.ata.mc.plugin.PluginOutputStream;
import st.ata.mc.plugin.headers.HeaderStream;
import st.ata.mc.repository.Repository;

/**
 * Compares the raw size of subjects and sender display names
 * with their size once duplicates are dropped.
 * 
 * Syntax: HZip queryExpression
 *
 */
public class HZip extends BasicPlugin implements DebugPlugin {

private static final String VALID_ADDR_REGEX =
"^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";

	public String getUsage() {
		return mProps.getProperty("USAGE");
	}
	
	public InputStream execute(String[] argv)
	{
		PluginOutputStream pos = new PluginOutputStream();
		PluginInputStream pis = new PluginInputStream(pos);

		// argv[0] holds the query expression.
		String query = argv[0];

		Analyzer analyzer = new Analyzer(pos, mRep, query);
		analyzer.start();
		
		return pis;
	}
	
    public static class Analyzer extends HeaderStream.Analyzer {

		public Analyzer(PluginOutputStream os, Repository myRep, String query) {
			super(os, myRep, query);
		}
			
		public void doIt() throws IOException, InterruptedException {

            PrintStream out    = null;
            HeaderStream hs    = null;
            // Normalized values already counted; a value adds to the compressed total only when it
            // is first put in one of these sets.
            TreeSet subjects   = new TreeSet();
            TreeSet names      = new TreeSet();
            
            try {
                // The query is compiled before mOS is opened; if compiling throws, hs and out stay
                // null and only mOS.close() runs in finally.
                hs = new HeaderStream(mRep, mQuery);
                mOS.open();
                out                = new PrintStream(mOS);
                int rsub           = 0; // raw subjects size
                int rdis           = 0; // raw display names size
                int csub           = 0; // compressed subjects size
                int cdis           = 0; // compressed display names size
                while(hs.next()) {
                    if(hs.message) {
                        // Example: three messages with subject Hi add 2 bytes each, so rsub ends
                        // at 6, while csub counts the first one only and stays at 2.
                        rsub   += hs.subject.getBytes("utf-8").length;
                        rdis   += hs.senderDisplayName.getBytes("utf-8").length;
                        String ns = normsub(hs.subject);
                        String nd = normdis(hs.senderDisplayName);
                        if(! subjects.contains(ns)) {
                            subjects.add(ns);
                            csub  += ns.getBytes("utf-8").length;
                        }
                        if(! names.contains(nd)) {
                            names.add(nd);
                            cdis  += nd.getBytes("utf-8").length;
                        }
                    }
                }
                // Output is two lines, each giving the raw total first and then the total for
                // distinct values.
                out.println("Subjects: " + rsub + " vs. " + csub);
                out.println("Names: " + rdis + " vs. " + cdis);
            } finally {
                if(hs != null) hs.close();
                if(out != null) {
                    out.flush();
                    out.close();
                }
                mOS.close();
            }
		}
		
		  /**
		   * Returns the subject unchanged, so only exact duplicates are merged.
		   */
		  public String normsub(String s)
		  {
		      return s;
		  }
		  
		  /**
		   * Returns the display name unchanged, so names merge only when they match exactly.
		   */
		  public String normdis(String s)
		  {
		      return s;
		  }
    }
}
