/*
 * Plugin that answers a query with CSV lines, one per matching message, holding subject, sender
 * name and address, date, size, flag bits, account, status and category. execute starts an
 * Analyzer thread that writes into a plugin output stream and returns the paired input stream at
 * once, so the caller reads records while the thread is still producing them.
 */
package st.ata.mc.plugin.headers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import st.ata.mc.plugin.BasicPlugin;
import st.ata.mc.plugin.DebugPlugin;
import st.ata.mc.plugin.PluginInputStream;
import st.ata.mc.plugin.PluginOutputStream;
import st.ata.mc.repository.Repository;
import st.ata.util.CSVFile;

public class Headers extends BasicPlugin implements DebugPlugin {

	public String getUsage() {
		return mProps.getProperty("USAGE");
	}
	
	public InputStream execute(String[] argv)
	{
		PluginOutputStream pos = new PluginOutputStream();
		PluginInputStream pis = new PluginInputStream(pos);

		// argv[0] is the query; an empty argv throws ArrayIndexOutOfBoundsException here.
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

            OutputStreamWriter out = null;
            HeaderStream hs = null;
            try {
            	// One nine-slot array is reused for every record, and each slot is overwritten
            	// before each write.
            	String record[] = new String[9];
            	String fields[] = new String[0];
            	mOS.open();
            	out = new OutputStreamWriter(mOS);
            	hs = new HeaderStream(mRep, mQuery);
                while(hs.next()) {
                	if(hs.message) {
                		record[0] = hs.subject;
                		record[1] = hs.senderDisplayName;
                		record[2] = hs.senderAddress;
                		record[3] = hs.date.toString();
                		record[4] = "" + hs.size;
                		record[5] = "" + hs.flags;
                		record[6] = hs.account;
                		record[7] = hs.status;
                		record[8] = hs.category;
                		record[5] = "" + hs.flags;
                		CSVFile.writeRecord(out, record);
                	}
                }
            } finally {
            	// The nested finally blocks make each close run even if an earlier one throws:
            	// first the writer is flushed and closed, then the plugin stream, then the header
            	// stream.
            	try {
            		if(out != null) {
            			out.flush();
            			out.close();
            		}
            	} finally {
            		try {
            			mOS.close();
            		} finally {
            			if(hs != null) hs.close();
            		}
            	}
            }
		}
    }
}
