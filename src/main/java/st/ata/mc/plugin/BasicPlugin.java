/*
 * Keeps the properties and repository passed to initialize, then answers each Plugin getter by
 * reading a fixed key from those properties; initialize must run before any getter.
 */
package st.ata.mc.plugin;

import java.util.Properties;

import st.ata.mc.repository.Repository;

public class BasicPlugin implements Plugin {

    protected Properties mProps;

    protected Repository mRep;

    public void initialize(Properties properties, Repository rep) {
        mProps = properties;
        mRep = rep;
    }

    public String getName() {
        return mProps.getProperty("NAME");
    }

    public String getDescription() {
        return mProps.getProperty("DESC");
    }

    public String getVersion() {
        return mProps.getProperty("VERSION");
    }

    public int getRequiredVersion() {
        // A missing or non-integer REQ_VERSION value makes parseInt throw NumberFormatException.
        return Integer.parseInt(mProps.getProperty("REQ_VERSION"));
    }
}
