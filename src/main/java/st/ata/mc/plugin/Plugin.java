package st.ata.mc.plugin;

import java.util.Properties;

import st.ata.mc.repository.Repository;

/**
 * Interface for plugins.
 */
public interface Plugin {

    /**
     * Initalize the plugin.  Passes in a Properties object with the
     * properties of the plugin.
     *
     * @param properties runtime discoverable information
     * @param rep local handle to the repository the component is
     * bound to which contains its manager.
     */
    public void initialize(Properties properties, Repository rep);

    /**
     * Asks the plugin for it's name.
     *
     * @return the name of the plugin
     */
    public String getName();

    /**
     * Asks the plugin for any interesting information about the
     * plugin to show to the user. Should not move beyond perhas two
     * lines at 80-column.
     *
     * @return the description of the plugin
     */
    public String getDescription();

    /**
     * Asks the plugin for its version.
     *
     * @return the version of the plugin
     */
    public String getVersion();

    /**
     * Get the version of MC core that this plugin depends on.
     */
    public int getRequiredVersion();

}
