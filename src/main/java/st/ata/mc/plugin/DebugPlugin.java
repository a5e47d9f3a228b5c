package st.ata.mc.plugin;

import java.io.InputStream;

/**
 * A "debugger' plugin.  Kind of a goofy concept, but it's sometimes
 * nice to be able to introspect inside a running process.
 */
public interface DebugPlugin extends Plugin {

    /**
     * Special access method, this is not much like other plugins and
     * there is no guarantee that statefull information will be
     * available to it other than what is provided in the args list.
     * checking for null in the args list is must.
     *
     * @param args definded by the plugin
     * @return an InputStream with the results to display
     */
    public InputStream execute(String[] args);

    /**
     * return the usage syntax for this plugin
     *
     * @return the usage syntax for this plugin
     */
    public String getUsage();

}
