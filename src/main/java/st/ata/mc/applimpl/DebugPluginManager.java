/*
 * Finds debug plugin jars in a directory, each named debug*.jar and carrying
 * META-INF/plugin.properties, and runs them on request. Both public calls first run refresh, which
 * drops loaders whose jar vanished or changed and loads new or changed jars, so the two maps, both
 * keyed by the NAME property, follow the directory's current contents. getDebugPlugins returns
 * each plugin's properties as an AList, and executeDebugPlugin instantiates a named plugin's
 * PLUGIN_CLASS through that jar's own class loader.
 */
package st.ata.mc.applimpl;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import st.ata.mc.error.MailClientException;
import st.ata.mc.plugin.DebugPlugin;
import st.ata.mc.repository.Repository;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class DebugPluginManager {
    private static final String DEBUG_PROPERTIES = "META-INF/plugin.properties";
    private final File mDir;
    private final HashMap /* <String, JarLoader> */ mLoaders; //key is name property
    private final HashMap /* <String, Properties> */ mProps; //key is name property
    private final Repository mRep;

    public DebugPluginManager(String dir, Repository rep) {
        mDir = new File (dir);
        mLoaders = new HashMap();
        mProps = new HashMap();
        mRep = rep;
    }

    private void refresh() {
        String[] keys = (String[])mLoaders.keySet().toArray(new String[mLoaders.size()]);
        Vector unmodified = new Vector();

        for(int i = 0; i < keys.length; i++) {
            JarLoader jarLoader = (JarLoader)mLoaders.get(keys[i]);
            File f = jarLoader.getJarFile();

            // A jar counts as changed when its modification time is later than the one read when
            // its loader was made; dropping the entry makes the scan below reload it.
            if(!f.exists() || f.lastModified() > jarLoader.getTimeStamp()) {
                mLoaders.remove(keys[i]);
                mProps.remove(keys[i]);
            }
            else
                unmodified.add(f);
        }

        File[] files = mDir.listFiles(new FileFilter() {
                public boolean accept(File path) {
                    String  name = path.getName();
                    return name.startsWith("debug") && name.endsWith(".jar");
                }
            });

        if(null == files)
            return;

        for(int i = 0; i < files.length; i++) {
            // Unchanged jars keep their loader; the match is by File equality, that is by path.
            if(unmodified.contains(files[i])) continue;

            try {
                JarLoader loader = new JarLoader(files[i], ClassLoader.getSystemClassLoader());
                InputStream in = loader.getResourceAsStream(DEBUG_PROPERTIES);
                // Jars without the properties resource are ignored, as are jars whose loading
                // throws IOException.
                if(null == in) continue;
                Properties props = new Properties();
                try { props.load(in); } finally { in.close(); }
                // A later jar with the same NAME replaces an earlier one's loader and properties.
                mLoaders.put(props.getProperty("NAME"), loader);
                mProps.put(props.getProperty("NAME"), props);
            }
            catch (IOException e) { }
        }
    }

    public AList[]  getDebugPlugins() {
        refresh();

        AList[] result = new AList[mProps.size()];
        Iterator iter = mProps.entrySet().iterator();
        int i = 0;

        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            AList l = new HashtableAList();
            l.importProperties((Properties)entry.getValue());
            result[i++] = l;
        }
        return result;
    }

    //assume that name passed cannot be a possible name of a different DebugPlugin.
    public InputStream executeDebugPlugin(String name, String[] argv) {
	refresh();
	JarLoader loader = (JarLoader)mLoaders.get(name);
	Properties props = (Properties)mProps.get(name);

	try {
	    String clzName = props.getProperty("PLUGIN_CLASS");
	    Class clz = loader.loadClass(clzName);
	    // Any failure here, including an unknown name whose properties lookup gives null, is
	    // wrapped in MailClientException with code 1.
	    DebugPlugin plugin = (DebugPlugin) clz.newInstance();
	    plugin.initialize(props, mRep);
	    plugin.getRequiredVersion();
	    return plugin.execute(argv);
	}
	catch (Exception e) { throw new MailClientException(1, e); }
    }

    /**
     * One loader per jar, parented to the system class loader, so each plugin's classes come from
     * its own jar and a reloaded jar gets a fresh loader.
     */
    private static class JarLoader extends URLClassLoader {
        private final long mModified;
        private final File mFile;

        public JarLoader(File file, ClassLoader parent) throws MalformedURLException {
            super(new URL[0], parent);
            addURL(file.toURL());
            mFile = file;
            mModified = mFile.lastModified();
        }

        public long getTimeStamp() {return mModified;}
        public File getJarFile() { return mFile; }

        protected void finalize() {
            System.out.println("JarLoader class: " + hashCode() + " was unloaded  from VM");
        }
    }

    /**
     * Lists the plugins found in a fixed directory and runs one by name, passing a null
     * repository.
     */
    public static void main(String[] args) {
        DebugPluginManager man = new DebugPluginManager("D:/devuser/debugplugins", null);

        AList[] dbs = man.getDebugPlugins();

        for(int i = 0; i < dbs.length; i++)
            System.out.println(dbs[i]);

        System.gc();
        man.executeDebugPlugin("Testing plugin2", new String[0]);
    }
}
