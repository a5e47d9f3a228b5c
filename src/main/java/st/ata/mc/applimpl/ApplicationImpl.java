package st.ata.mc.applimpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import st.ata.mc.appl.Application;
import st.ata.mc.appl.Callback;
import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.Operation;
import st.ata.mc.error.MailClientException;

/**
 * The application: creates, deletes, checks, rebuilds and opens repositories, and keeps the
 * operation pool (with the callback) and the stores it opened. The log directory, under
 * java.io.tmpdir, holds the log and the protocol traces.
 */
public class ApplicationImpl implements Application {
    private static final Logger LOGGER = Logger.getLogger(ApplicationImpl.class.getName());
    private static final File LOG_DIR = new File(System.getProperty("java.io.tmpdir"), "mc-log");
    private static boolean sLogging = false;

    private final OperationPool mPool = new OperationPool();
    /** The stores open now. */
    private final ArrayList mStores = new ArrayList();

    public ApplicationImpl() {
    }

    /**
     * Sets up logging: a rotating log file in the log directory; the console shows warnings
     * only. The first call does it.
     */
    public void startup() {
        synchronized (ApplicationImpl.class) {
            if (!sLogging) {
                sLogging = true;
                Logger root = Logger.getLogger("");
                try {
                    LOG_DIR.mkdirs();
                    FileHandler fh = new FileHandler(new File(LOG_DIR, "mc%g.log").getPath(), 1000000, 3, true);
                    fh.setFormatter(new SimpleFormatter());
                    root.addHandler(fh);
                    Handler[] hs = root.getHandlers();
                    for (int i = 0; i < hs.length; i++) {
                        if (hs[i] instanceof ConsoleHandler)
                            hs[i].setLevel(Level.WARNING);
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "No log file in " + LOG_DIR, e);
                }
            }
        }
        LOGGER.info("Application started; st.ata.mc.applicationPath="
            + System.getProperty("st.ata.mc.applicationPath"));
    }

    /** Closes every store still open, then cancels the operations no store owns. */
    public void shutdown() {
        DocumentStoreImpl[] stores;
        synchronized (mStores) {
            stores = (DocumentStoreImpl[]) mStores.toArray(new DocumentStoreImpl[mStores.size()]);
        }
        for (int i = 0; i < stores.length; i++)
            stores[i].close();
        Operation[] ops = mPool.getAllOperations(null);
        for (int i = 0; i < ops.length; i++)
            ops[i].cancel();
        LOGGER.info("Application shut down");
    }

    /**
     * Creates a repository in path (made if missing), then imports the welcome mailboxes when
     * st.ata.mc.applicationPath names their folder.
     */
    public void createRepository(String path) {
        File dir = new File(path).getAbsoluteFile();
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new MailClientException(1, "Cannot create folder " + dir);
        if (DocumentStoreImpl.exists(dir) != DocumentStoreImpl.DOES_NOT_EXIST)
            throw new MailClientException(1, "A repository already exists in " + dir);
        DocumentStoreImpl.create(dir);
        DefaultImporter.importDefaultDocuments(this, dir.getPath());
    }

    /** Deletes the repository in path; it must not be open. */
    public void deleteRepository(String path) {
        File dir = checkNotOpen(path);
        DocumentStoreImpl.delete(dir);
    }

    /** Opens the repository in path. */
    public DocumentStore openRepository(String path) {
        File dir = new File(path).getAbsoluteFile();
        switch (DocumentStoreImpl.exists(dir)) {
        case DocumentStoreImpl.EXISTS:
            break;
        case DocumentStoreImpl.IN_USE:
            throw new MailClientException(1, "Repository in " + dir + " is in use");
        case DocumentStoreImpl.DONT_KNOW:
            throw new MailClientException(1, "Repository in " + dir + " is incomplete");
        default:
            throw new MailClientException(1, "No repository in " + dir);
        }
        DocumentStoreImpl store = new DocumentStoreImpl(this, dir, mPool);
        synchronized (mStores) {
            mStores.add(store);
        }
        return store;
    }

    /** Starts a consistency check of the repository in path, which must not be open. */
    public Operation checkRepository(String path, String context, Object clientData) {
        return DocumentStoreImpl.check(checkNotOpen(path), context, clientData, mPool);
    }

    /** Starts a rebuild of the repository in path, which must not be open. */
    public Operation rebuildRepository(String path, String context, Object clientData) {
        return DocumentStoreImpl.rebuild(checkNotOpen(path), context, clientData, mPool);
    }

    /** Sets the callback of every operation; returns the one it replaces. */
    public Callback setCallback(Callback cb) {
        return mPool.setCallback(cb);
    }

    /** Called by DocumentStoreImpl.close. */
    void repositoryClosed(DocumentStoreImpl store) {
        synchronized (mStores) {
            mStores.remove(store);
        }
    }

    /** The directory of path, refused if a store of this application or another has it open. */
    private File checkNotOpen(String path) {
        File dir = new File(path).getAbsoluteFile();
        synchronized (mStores) {
            for (int i = 0; i < mStores.size(); i++) {
                if (((DocumentStoreImpl) mStores.get(i)).getPath().equals(dir.getPath()))
                    throw new MailClientException(1, "Repository in " + dir + " is open");
            }
        }
        if (DocumentStoreImpl.exists(dir) == DocumentStoreImpl.IN_USE)
            throw new MailClientException(1, "Repository in " + dir + " is in use");
        return dir;
    }

    /** The FileHandler pattern of a protocol trace file in the log directory. */
    public static String getProtocolTraceFileName(String loggerName) {
        LOG_DIR.mkdirs();
        return new File(LOG_DIR, loggerName).getPath() + ".%g";
    }

    /** Writes in to zos as the entry entryName. */
    public static void zipStream(InputStream in, String entryName, ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry(entryName));
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            zos.write(buf, 0, n);
        zos.closeEntry();
    }

    /** Writes file f to zos under its name; a failure is logged and skipped. */
    public static void zipFile(File f, ZipOutputStream zos) {
        try (InputStream in = new FileInputStream(f)) {
            zipStream(in, f.getName(), zos);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Skipping " + f, e);
        }
    }
}
