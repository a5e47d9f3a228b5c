package st.ata.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings read once from a java.util.Properties file (key=value lines). A missing or unreadable
 * file gives no settings, so every lookup answers its default.
 */
public class Preferences {
    private static final Logger LOGGER = Logger.getLogger(Preferences.class.getName());

    private final Properties mProps = new Properties();

    /** Reads the settings in f, if f exists. */
    public Preferences(File f) {
        if (!f.exists()) return;
        try (InputStream in = new FileInputStream(f)) {
            mProps.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not read preferences " + f.getPath() + ", using defaults", e);
            mProps.clear();
        }
    }

    /** The value of key, or def when it is not set. */
    public String get(String key, String def) {
        String v = mProps.getProperty(key);
        return v == null ? def : v.trim();
    }

    /** The value of key as a boolean ("true" in any case is true), or def when it is not set. */
    public boolean getBoolean(String key, boolean def) {
        String v = mProps.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }
}
