/*
 * Keeps a registry of import/export drivers keyed by name and hands out importers and exporters
 * from it. When ExIm loads, it first creates the logger. Its static block then loads each driver
 * class by name and initializes it. Entries reach the registry only through registerDriver.
 * makeImporter and makeExporter read the descriptor's "name" string, look it up through getDriver
 * and pass creation to the matching driver, returning null when none is registered. getFolderTags
 * is a separate filter over tag strings.
 */
package st.ata.mc.exim;

import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.X;

public class ExIm {
    /**
     * Static initializers run in text order, so this logger exists before the static block whose
     * register calls may log through it. It is named after the ImporterBase class, and resolving
     * that name also fills importerBaseClass.
     */
    private static final Logger LOGGER =
        Logger.getLogger((ExIm.importerBaseClass != null ? ExIm.importerBaseClass : (ExIm.importerBaseClass =
            ExIm.loadClass("st.ata.mc.exim.ImporterBase"))).getName());
    /**
     * Maps a driver name to its ExImDriver; only registerDriver adds entries.
     */
    private static final HashMap DRIVERS = new HashMap();
 
    static Class importerBaseClass;

    static Class eudoraDriverClass;

    static Class imapDriverClass;

    static Class mboxDriverClass;

    static Class netscape4xContactsDriverClass;

    static Class netscapeDriverClass;

    static Class outlookExpressDriverClass;

    static Class outlookDriverClass;

    static Class pop3DriverClass;

    static Class rssDriverClass;

    static Class smtpDriverClass;

    static Class vcfDriverClass;

    static {
        // Each ternary reuses the cached Class when its field is set, or else loads the class by
        // name and stores it. An unknown name throws NoClassDefFoundError from loadClass and
        // aborts ExIm's initialization.
        ExIm.register(ExIm.eudoraDriverClass != null ? ExIm.eudoraDriverClass
            : (ExIm.eudoraDriverClass =
                ExIm.loadClass("st.ata.mc.exim.eu.EudoraDriver")));
        ExIm.register(ExIm.imapDriverClass != null ? ExIm.imapDriverClass
            : (ExIm.imapDriverClass =
                ExIm.loadClass("st.ata.mc.exim.imap.ImapDriver")));
        ExIm.register(ExIm.mboxDriverClass != null ? ExIm.mboxDriverClass
            : (ExIm.mboxDriverClass =
                ExIm.loadClass("st.ata.mc.exim.mbox.MboxDriver")));
        ExIm.register(ExIm.netscape4xContactsDriverClass != null
            ? ExIm.netscape4xContactsDriverClass : (ExIm.netscape4xContactsDriverClass =
                ExIm.loadClass("st.ata.mc.exim.ns.Netscape4xContactsDriver")));
        ExIm.register(ExIm.netscapeDriverClass != null ? ExIm.netscapeDriverClass
            : (ExIm.netscapeDriverClass =
                ExIm.loadClass("st.ata.mc.exim.ns.NetscapeDriver")));
        ExIm.register(ExIm.outlookExpressDriverClass != null
            ? ExIm.outlookExpressDriverClass : (ExIm.outlookExpressDriverClass =
                ExIm.loadClass("st.ata.mc.exim.olex.OutlookExpressDriver")));
        ExIm.register(ExIm.outlookDriverClass != null ? ExIm.outlookDriverClass
            : (ExIm.outlookDriverClass =
                ExIm.loadClass("st.ata.mc.exim.outlook.OutlookDriver")));
        // The Exchange driver is loaded without a cache field.
        ExIm.register(ExIm.loadClass("st.ata.mc.exim.msems.ExchangeDriver"));
        ExIm.register(ExIm.pop3DriverClass != null ? ExIm.pop3DriverClass
            : (ExIm.pop3DriverClass =
                ExIm.loadClass("st.ata.mc.exim.pop3.Pop3Driver")));
        ExIm.register(ExIm.rssDriverClass != null ? ExIm.rssDriverClass
            : (ExIm.rssDriverClass =
                ExIm.loadClass("st.ata.mc.exim.rss.RSSDriver")));
        ExIm.register(ExIm.smtpDriverClass != null ? ExIm.smtpDriverClass
            : (ExIm.smtpDriverClass =
                ExIm.loadClass("st.ata.mc.exim.smtp.SmtpDriver")));
        ExIm.register(ExIm.vcfDriverClass != null ? ExIm.vcfDriverClass
            : (ExIm.vcfDriverClass =
                ExIm.loadClass("st.ata.mc.exim.vcf.VCFDriver")));
    }

    /**
     * Class.forName with one argument initializes the class, running its static initializers; a
     * failure is only logged, so the remaining registrations still run.
     */
    private static void register(Class clazz) {
        try {
            Class.forName(clazz.getName());
        } catch (ClassNotFoundException cnfe) {
            ExIm.LOGGER.log(Level.SEVERE, new StringBuffer().append(
                "Error loading class:").append(clazz.getName()).toString(), cnfe);
        }
    }

    /**
     * A second driver with the same name replaces the first; the displaced driver, or null when
     * there was none, is returned.
     */
    public static ExImDriver registerDriver(ExImDriver driver) {
        return (ExImDriver) ExIm.DRIVERS.put(driver.getName(), driver);
    }

    /**
     * Returns null when the descriptor's name matches no registered driver, after getDriver has
     * logged a warning.
     */
    public static Importer makeImporter(AList descriptor, UidDB uiddb,
                                        ProtocolProgressListener l) {
        String name = descriptor.getString("name");
        ExImDriver driver = ExIm.getDriver(name);

        if (driver != null) {
            return driver.createImporter(descriptor, uiddb, l);
        }

        return null;
    }

    public static Exporter makeExporter(AList descriptor,
                                        AListIterator documents,
                                        ProtocolProgressListener l) {
        String name = descriptor.getString("name");
        ExImDriver driver = ExIm.getDriver(name);

        if (driver != null) {
            return driver.createExporter(descriptor, documents, l);
        }

        return null;
    }

    private static ExImDriver getDriver(String name) {
        ExImDriver driver = (ExImDriver) ExIm.DRIVERS.get(name);

        if (driver == null) {
            ExIm.LOGGER.warning(new StringBuffer().append(
                "Unable to find driver for name:").append(name).toString());
        }

        return driver;
    }

    public static AList[] getProgramImportFormats() {
        X.noimpl();

        return null;
    }

    /**
     * Keeps, in input order and with duplicates, the tags that begin with "$F_", so {"$F_inbox",
     * "urgent"} gives {"$F_inbox"}; an empty array gives an empty array.
     */
    public static String[] getFolderTags(String[] tags) {
        Vector retVal = new Vector();

        for (int i = 0; i < tags.length; i++) {
            if (tags[i].startsWith("$F_")) {
                retVal.add(tags[i]);
            }
        }

        return (String[]) retVal.toArray(new String[retVal.size()]);
    }

    /**
     * Wraps the checked ClassNotFoundException in an unchecked error so the method can be called
     * inside field initializer expressions.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
