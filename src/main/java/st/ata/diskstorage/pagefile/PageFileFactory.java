package st.ata.diskstorage.pagefile;

import java.io.File;

import st.ata.util.Lock;

/**
 * Creates, opens and deletes page files. A page file named n in dir is kept in the files
 * n + "data" and n + "log" + sequence number.
 */
public abstract class PageFileFactory
{
    /** Page files with a buddy allocator and before-image logs. */
    public static final PageFileFactory BUDDY_ALLOCATOR = new BuddyPageFile.Factory();

    /** Creates an empty page file, replacing any of that name; it restarts at vid. */
    public abstract PageFile create(File dir, String name, int vid);

    /** Opens an existing page file; restart must run before it is written. */
    public abstract PageFile open(File dir, String name);

    /** Opens an existing page file under lock, which is released when the file closes. */
    public abstract PageFile open(File dir, String name, Lock lock);

    /** True when the page file exists. */
    public abstract boolean exists(File dir, String name);

    /** Deletes every file of the page file; true when none is left. */
    public abstract boolean delete(File dir, String name);
}
