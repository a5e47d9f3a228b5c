/*
 * Plugin that surveys the content types of all RFC 822 messages in the repository and prints
 * counts of types, subtypes, filename extensions and transfer encodings. execute starts an
 * Analyzer thread that writes into a plugin output stream and returns the paired input stream. The
 * thread queries the indexes for message documents, opens each one, descends through nested
 * multipart bodies and records every leaf part in a static TreeMap of Type objects. Each Type
 * holds SubType objects that count encodings and extensions. After the scan, four report sections
 * are printed from that shared map in sorted key order.
 */
package st.ata.mc.plugin.mimetypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.Doc;
import st.ata.mc.doc.DocStream;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.plugin.BasicPlugin;
import st.ata.mc.plugin.DebugPlugin;
import st.ata.mc.plugin.PluginInputStream;
import st.ata.mc.plugin.PluginOutputStream;
import st.ata.mc.repository.Repository;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.term.CaseFolderTokenListener;

/**
 * Generate some basic information about content types
 *
 */
public class MimeTypes extends BasicPlugin implements DebugPlugin {

	public String getUsage() {
		return mProps.getProperty("USAGE");
	}
	
	/**
	 * argv is not read; the query is fixed inside the Analyzer.
	 */
	public InputStream execute(String[] argv)
	{
		PluginOutputStream pos = new PluginOutputStream();
		PluginInputStream pis = new PluginInputStream(pos);

		Analyzer analyzer = new Analyzer(pos, mRep);
		analyzer.start();
		
		return pis;
	}
	
    private static final Logger LOGGER = Logger.getLogger(MimeTypes.class.getName());
	
	private static class Analyzer extends Thread
	{
		private PluginOutputStream mos;
		private Repository mRep;
		
		private Analyzer(PluginOutputStream os, Repository myRep) {
			mos = os;
			mRep = myRep;
		}

        /**
         * Compiles the query against the repository's indexes and closes the index iterator
         * afterwards, logging rather than rethrowing a failure to close it. Returns null if
         * interrupted while getting the indexes or compiling.
         */
        private PostingStream getDocs(String query)
            throws IOException
        {
            LOGGER.info("MimeTypes query:" + query);
            ParsedQuery q = new ParsedQuery(query, new CaseFolderTokenListener(null));
            try {
                IndexIterator ii = mRep.getIndexes();
                try {
                    return q.compile(ii);
                } finally {
                    try {
                        ii.close();
                    } catch (RuntimeException e) {
                        LOGGER.log(Level.SEVERE, "Error closing index iterator", e);
                    }
                }
            } catch (InterruptedException e) {
                return null;
            }
        }

        /**
         * Static, like mTypes, so the count persists across runs of the plugin within one process;
         * run updates it only while holding the class-wide lock.
         */
        private static int mDocCount = 0;
		
        private void scanForData(PrintStream out) throws IOException
        {
            out.print("Scanning...");
            out.flush();
            PostingStream ps = getDocs("doctype:\"message/rfc822\"");
            // Long.MIN_VALUE from the posting stream marks the end of the results.
            for (long docid = ps.get(); docid != Long.MIN_VALUE; docid = ps.next()) {
                CompoundDoc cd = mRep.makeDocPlus(docid, false).getDoc();
                // The document is closed in finally, even if getData throws.
                try {
                    getData(cd);
                } finally {
                    cd.close();
                }
                ++ mDocCount;
                // Progress: every 1000 documents the running count is logged and printed followed
                // by a dot, and a new line starts every 10000, giving 1000.2000. and so on.
                if(mDocCount % 1000 == 0) {
                    LOGGER.info("MimeTypes document count:" + mDocCount);
                    out.print(mDocCount + ".");
                    if(mDocCount % 10000 == 0) out.println();
                    out.flush();
                }
            }
            out.println();
            out.println();
            out.flush();
        }
        
        /**
         * Recursive walk: a multipart document contributes only its leaf parts, nested compound
         * parts are walked in turn, and every part is closed after use. A non-multipart document
         * counts as a single part.
         */
        private void getData(CompoundDoc cd) throws IOException
        {
            if(cd.isMultipart()) {
                DocStream docs = cd.getBodyParts();
                Doc doc;
                while((doc = docs.nextDoc()) != null) {
                    try {
                        if(doc instanceof CompoundDoc) getData((CompoundDoc)doc);
                        else addData(doc);
                    } finally {
                        doc.close();
                    }
                }
            } else {
                addData(cd);
            }
        }
        
        private void addData(Doc doc)  throws IOException
        {
            String type      = (doc.getMediaType() != null) ? doc.getMediaType().toString().toLowerCase().trim() : "";
            String subtype   = (doc.getMediaSubtype() != null) ? doc.getMediaSubtype().toString().toLowerCase().trim() : "";
            String encoding  = (doc.getContentEncoding() != null) ? doc.getContentEncoding().toString().toLowerCase().trim() : "";
            String filename  = (doc.getFilename() != null) ? doc.getFilename().toString().toLowerCase().trim() : "<none>";
            // size is fixed at -1, and the counters below do not use it.
            long size        = -1;
            addData(type, subtype, encoding, filename, size);
        }
        
        /**
         * One media type, with its subtypes kept in a TreeMap keyed by subtype name so the reports
         * list them alphabetically.
         */
        private class Type
        {
            private final String mType;
            private final Map mSubtypes = new TreeMap();
            
            public Type(String type)
            {
                mType = type;
            }
            
            public String getType()
            {
                return mType;
            }
            
            public void addData(String subtype, String encoding, String filename, long size)
            {
                // SubType entries are created on first use, so each subtype name maps to exactly
                // one counter object.
                SubType subtypeO = (SubType)mSubtypes.get(subtype);
                if (subtypeO == null) {
                    subtypeO = new SubType(this, subtype);
                    mSubtypes.put(subtype, subtypeO);
                }
                subtypeO.addData(encoding, filename, size);
            }
            
            public int getSubTypeCount()
            {
                return mSubtypes.size();
            }
            
            public Iterator getSubTypeIterator()
            {
                return mSubtypes.entrySet().iterator();
            }
            
            /**
             * Equality and the hash both use only the type name.
             */
            public boolean equals(Object obj)
            {
                if(obj == null || !obj.getClass().equals(this.getClass())) return false;
                Type type = (Type)obj;
                return mType.equals(type.getType());
            }
            
            public int hashCode()
            {
                return mType.hashCode();
            }
        }
        
        /**
         * Counters for one type/subtype pair: how many parts it has, and how many of those parts
         * fall under each encoding and each filename extension.
         */
        private class SubType
        {
            private final Type mType;
            private final String mSubType;
            private final Map mEncodingCounts  = new TreeMap();
            private final Map mExtensionCounts = new TreeMap();
            private int mCount = 0;
            
            public SubType(Type type, String subtype)
            {
                mType = type;
                mSubType = subtype;
            }
            
            public String getType()
            {
                return mType.getType();
            }
            
            public String getSubType()
            {
                return mSubType;
            }
            
            public int getCount()
            {
                return mCount;
            }
            
            public Iterator getEncodingIterator()
            {
                return mEncodingCounts.entrySet().iterator();
            }
            
            public Iterator getExtensionIterator()
            {
                return mExtensionCounts.entrySet().iterator();
            }
            
            public void addData(String encoding, String filename, long size)
            {
                // Each part adds one to mCount and one to exactly one encoding entry and one
                // extension entry, so each of the two maps sums to mCount.
                mCount ++;
                addEncodingCount(encoding);
                addExtensionCount(filename);
            }
            
            private void addEncodingCount(String encoding)
            {
                Integer count = (Integer)mEncodingCounts.get(encoding);
                if (count == null) count = new Integer(0);
                mEncodingCounts.put(encoding, new Integer(count.intValue() + 1));
            }
            
            private void addExtensionCount(String filename) 
            {
                String extension;
                int idx = filename.lastIndexOf('.');
                if (filename.equals("<none>")) extension = "<nofilename>";
                else if(idx >=0) extension = filename.substring(idx);
                else extension = "<none>"; 
                Integer count = (Integer)mExtensionCounts.get(extension);
                if(count == null) count = new Integer(0);
                mExtensionCounts.put(extension, new Integer(count.intValue() + 1));
            }
            
            /**
             * Equal when both the type name and the subtype name match; hashCode uses only the
             * subtype, which equal objects share.
             */
            public boolean equals(Object obj)
            {
                if(obj == null || !obj.getClass().equals(this.getClass())) return false;
                SubType subtype = (SubType)obj;
                return getType().equals(subtype.getType()) && mSubType.equals(subtype.getSubType());
            }
            
            public int hashCode()
            {
                return mSubType.hashCode();
            }
        }
        
        /**
         * Maps type name to Type; it is static and shared by every Analyzer. Entries are only ever
         * added, so a later run's report includes the totals of earlier runs.
         */
        private static Map mTypes = new TreeMap();
        
        private void addData(String type, String subtype, String encoding, String filename,  long size)
            throws IOException
        {
            // Type entries are likewise created on first use.
            Type typeO = (Type)mTypes.get(type);
            if (typeO == null) {
                typeO = new Type(type);
                mTypes.put(type, typeO);
            }
            typeO.addData(subtype, encoding, filename, size);
        }

        /**
         * One line per type giving the type name, the number of distinct subtypes and the parts
         * summed over them; text with plain 5 and html 3 prints text,2,8.
         */
        private void printMimeTypes(PrintStream out)
        {
            out.println("MimeTypes (types: " + mTypes.size() + ")");
            out.println("--------------------------------");
            Iterator iter = mTypes.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry typeData = (Map.Entry)iter.next();
                String type = (String)typeData.getKey();
                Type typeO = (Type)typeData.getValue();
                int subtypeInstances = 0;
                Iterator iter2 = typeO.getSubTypeIterator();
                while(iter2.hasNext()) {
                    Map.Entry subData = (Map.Entry)iter2.next();
                    String subtype = (String)subData.getKey();
                    SubType subtypeO = (SubType)subData.getValue();
                    int count = subtypeO.getCount();
                    subtypeInstances += count;
                }
                out.println(type + "," + typeO.getSubTypeCount() + "," + subtypeInstances);
            }
            out.println();
            out.flush();
        }
        
        /**
         * One line per type/subtype pair with its part count, with types and subtypes both in
         * sorted order.
         */
        private void printMimeSubTypes(PrintStream out)
        {
            out.println("MimeSubTypes");
            out.println("--------------------------------");
            Iterator iter = mTypes.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry typeData = (Map.Entry)iter.next();
                String type = (String)typeData.getKey();
                Type typeO = (Type)typeData.getValue();
                Iterator iter2 = typeO.getSubTypeIterator();
                while(iter2.hasNext()) {
                    Map.Entry subData = (Map.Entry)iter2.next();
                    String subtype = (String)subData.getKey();
                    SubType subtypeO = (SubType)subData.getValue();
                    int count = subtypeO.getCount();
                    out.println(type + "," + subtype + "," + count);
                }
            }
            out.println();
            out.flush();
        }
        
        /**
         * Encodings are totalled across all types: per-subtype counts for the same encoding are
         * summed into encMap, so base64 with 4 under image/jpeg and 2 under application/pdf prints
         * base64,6.
         */
        private void printEncodings(PrintStream out)
        {
            out.println("MimeEncodings");
            out.println("--------------------------------");
            Map encMap = new TreeMap();
            Iterator iter = mTypes.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry typeData = (Map.Entry)iter.next();
                String type = (String)typeData.getKey();
                Type typeO = (Type)typeData.getValue();
                Iterator iter2 = typeO.getSubTypeIterator();
                while(iter2.hasNext()) {
                    Map.Entry subData = (Map.Entry)iter2.next();
                    String subtype = (String)subData.getKey();
                    SubType subtypeO = (SubType)subData.getValue();
                    Iterator iter3 = subtypeO.getEncodingIterator();
                    while(iter3.hasNext()) {
                        Map.Entry encData = (Map.Entry)iter3.next();
                        String encoding = (String)encData.getKey();
                        Integer cnt = (Integer)encMap.get(encoding);
                        if(cnt == null) cnt = new Integer(0);
                        int count = ((Integer)encData.getValue()).intValue();
                        encMap.put(encoding, new Integer(count + cnt.intValue()));
                    }
                }
            }
            iter = encMap.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry data = (Map.Entry)iter.next();
                String encoding = (String)data.getKey();
                int count = ((Integer)data.getValue()).intValue();
                out.println(encoding + "," + count);
            }
            out.println();
            out.flush();
        }
        
        /**
         * One line per type, subtype and extension with its count; an empty type or subtype shows
         * as an empty field.
         */
        private void printMimeSubTypeExtensions(PrintStream out)
        {
            out.println("MimeSubTypeExtensions");
            out.println("--------------------------------");
            Iterator iter = mTypes.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry typeData = (Map.Entry)iter.next();
                String type = (String)typeData.getKey();
                Type typeO = (Type)typeData.getValue();
                Iterator iter2 = typeO.getSubTypeIterator();
                while(iter2.hasNext()) {
                    Map.Entry subData = (Map.Entry)iter2.next();
                    String subtype = (String)subData.getKey();
                    SubType subtypeO = (SubType)subData.getValue();
                    Iterator iter3 = subtypeO.getExtensionIterator();
                    while(iter3.hasNext()) {
                        Map.Entry extData = (Map.Entry)iter3.next();
                        String extension = (String)extData.getKey();
                        int count = ((Integer)extData.getValue()).intValue();
                        out.println(type + "," + subtype + "," + extension + "," + count);
                    }
                }
            }
            out.println();
            out.flush();
        }
        
		/**
		 * Opens the stream and then holds the class-wide lock for the whole scan and report, so
		 * concurrent runs never interleave updates to the static counters or print while another
		 * run is scanning. Any failure is logged, and both streams are closed in finally.
		 */
		public void run() {

            LOGGER.info("MimeTypes starting");
			PrintStream out = null;
			try {
			    mos.open();
			    out = new PrintStream(mos);
                out.println("MimeTypes starting");
                out.flush();
                // The lock is on Analyzer.class because the state it guards, mTypes and mDocCount,
                // is static.
                synchronized (Analyzer.class) {
                    scanForData(out);
                    // mDocCount counts top-level message documents, not their parts.
                    out.println("Processed " + mDocCount + " documents");
                    out.println();
                    printMimeTypes(out);
                    printMimeSubTypes(out);
                    printMimeSubTypeExtensions(out);
                    printEncodings(out);
                }
			} catch(Throwable e) {
				LOGGER.log(Level.SEVERE, "Unable to run mimetypes plugin", e);
			} finally {
                LOGGER.info("MimeTypes done");
                if(out != null) {
                    out.flush();
                    out.close();
                }
				mos.close();
			}
		}

	}
}
