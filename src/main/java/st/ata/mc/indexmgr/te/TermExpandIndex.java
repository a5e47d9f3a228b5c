/*
 * Keeps a searchable store of terms, each inserted with an int fingerprint, and answers wildcard
 * lookups against it. Inserts go into a TermBuffer; when the buffer hands back a flushed ".of"
 * file, that file joins mOBFiles and a fresh buffer is started. findWildCard scans the buffer,
 * then every ".of" file, then the NGramIndex, removes duplicates and caches the answer until the
 * next insert. A periodic TermExpandIndexMergeTask calls maintenance, which folds the ".of" files
 * and the old n-gram lexicon into a new NGramIndex through ".tmp" and ".tmp.tmp" names that the
 * constructor uses to recover after a stop. insert dereferences mBct when a flush happens, and
 * restart is the method here that assigns it.
 */
package st.ata.mc.indexmgr.te;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.bgtasks.Task;
import st.ata.mc.bgtasks.TaskManager;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.indexmgr.CheckAbort;
import st.ata.mc.indexmgr.TermExpander;
import st.ata.util.CompareText;
import st.ata.util.FPFreqTable;
import st.ata.util.Text;
import st.ata.util.X;

public class TermExpandIndex implements TermExpander 
{
    private static final Logger LOGGER = Logger.getLogger(TermExpandIndex.class.getName());
    private final static String PROP_IGNORE_INSERTION = TermExpandIndex.class.getName() + ".ignoreInsertion";
    private final static String PROP_MAX_MATCH_RESULTS = TermExpandIndex.class.getName() + ".maxMatchResults";
    private final static String PROP_MATCH_MAX_COUNT = TermExpandIndex.class.getName() + ".matchMaxCount";
    private final static String PROP_BLOCKSIZE = TermExpandIndex.class.getName() + ".blocksize";
    /**
     * Read once at class load (default 1000); passed as the limit to every WCMatcher.match call,
     * and later search stages are skipped once the result list has reached it.
     */
    private final static int MAX_MATCH_RESULTS = Integer.getInteger(PROP_MAX_MATCH_RESULTS, 1000).intValue();
    /**
     * Read per instance from a system property; when true, insert returns at once and nothing is
     * added.
     */
    private final boolean mIgnoreInsertion = Boolean.getBoolean(PROP_IGNORE_INSERTION);

    // The merge Task
    public TermExpandIndexMergeTask mBct;

    // Main Term Buffers.
    TermBuffer mTb;
    NGramIndex mNGram;
    ArrayList mOBFiles;
    FilenameFilter mFNFilter = null;
    Exception mError;
    protected File mDir;
    protected String mPrefix;

    // Cache
    private Cache mCache;
    /**
     * Maps the wildcard string to its result array; mMatchCount is the total of all cached array
     * lengths, used to bound the map's size.
     */
    private final HashMap mMatchCache = new HashMap();
    private int mMatchCount = 0;
    /**
     * Default 10000; the whole match cache is dropped on the next miss once mMatchCount exceeds
     * this.
     */
    private final static int MATCH_MAX_COUNT = Integer.getInteger(PROP_MATCH_MAX_COUNT, 10000);

    // block size
    static int BLOCKSIZE = Integer.getInteger(PROP_BLOCKSIZE, 1024).intValue();

    private final static int[] NGRAM_SIZES = new int[] { 2 };

    // create ATI index
    public static void create(File dir, String name)
    {
        // create term buffer
        TermBuffer.create(dir, name);
    }

    // open ATI index
    public static TermExpander open(File dir, String name)
    {
        // Always builds a new instance; the constructor throws FileOpenException when the term
        // buffer is absent.
        return(new TermExpandIndex(dir, name));
    }

    // delete ATI index
    public static void delete(File dir, String name)
    {
        // Every file in dir whose name starts with name is removed; if listFiles returns null
        // because dir can't be listed, nothing is deleted.
        final String prefix = name;
        FilenameFilter xFilter = new FilenameFilter()
            {
                public boolean accept(File dir, String fname)
                {
                    return fname.startsWith(prefix);
                }
            };

        // get file list
        File[] files = dir.listFiles(xFilter);
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
                FileUtils.checkedDelete(files[i]);
	    return;
        }

    }

    /**
     * Only the term buffer is renamed here.
     */
    public static void rename(File dir,
                              String name,
                              File n_dir,
                              String n_name)
    {
        TermBuffer.rename(dir, name, n_dir, n_name);
    }

    public static boolean exists(File dir, String name)
    {
        // Tests for a file named exactly name, not through TermBuffer.exists.
        return new File(dir, name).exists();
    }

    /**
     * Checks the term buffer first and stops there on failure, so the n-gram check only runs when
     * the buffer passes.
     */
    public static boolean check(File repository, String name, int vid, ProtocolProgressListener ppl)
    {
    	if (!TermBuffer.check(repository, name, vid, ppl))
            return false;

    	if (!NGramIndex.check(repository, name, vid, ppl))
            return false;

       	return true;	
    }
    private TermExpandIndex(File d, String name)
    {
        // save dir and name
        mDir = d;
        mPrefix = name;

        if (!TermBuffer.exists(d, name))
        {
            throw new FileOpenException(0,
                                        new FileNotFoundException((new File(d, name)).toString()),
                                        (new File(d, name)).getAbsolutePath());
        }

        // short term buffer.
        mTb = TermBuffer.open(d, name);

        final String tname = name;
        // Matches out-buffer files: prefix name and suffix ".of"; the same filter is handed to the
        // merge task for counting files.
        mFNFilter = new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    return name.startsWith(tname) && name.endsWith(".of");
                }
            };

        // create cache
        mCache = new Cache();
        File cacheFile = new File(d, name + ".tcache");
        // A missing or unreadable ".tcache" file leaves the fingerprint cache empty.
        loadCache(cacheFile);

        mOBFiles = new ArrayList();
        // The ".of" listing is taken before n-gram recovery; those files are registered at the end
        // of the constructor.
        File[] files = d.listFiles(mFNFilter);

        // Recovery after an interrupted maintenance: ".tmp" is a build that never finished and is
        // dropped, while ".tmp.tmp" is a finished build that replaces the main index.
        if (NGramIndex.exists(mDir, mPrefix))
        {
            if (NGramIndex.exists(mDir, mPrefix + ".tmp"))
                NGramIndex.delete(mDir, mPrefix + ".tmp");
            if (NGramIndex.exists(mDir, mPrefix + ".tmp.tmp"))
            {
                NGramIndex.delete(mDir, mPrefix);
                NGramIndex.rename(mDir, mPrefix + ".tmp.tmp",
                                  mDir, mPrefix);
            }
            mNGram = NGramIndex.open(mDir, mPrefix);
        }
        else
        {
            // With no main index, a finished ".tmp.tmp" is promoted; if neither exists mNGram
            // stays null and lookups skip the n-gram stage.
            if (NGramIndex.exists(mDir, mPrefix + ".tmp"))
                NGramIndex.delete(mDir, mPrefix + ".tmp");
            if (NGramIndex.exists(mDir, mPrefix + ".tmp.tmp"))
            {
                NGramIndex.rename(mDir, mPrefix + ".tmp.tmp", mDir, mPrefix);
                mNGram = NGramIndex.open(mDir, mPrefix);
            }
        }

        for (int i = 0; i < files.length; i++)
        {
            mOBFiles.add(files[i]);
        }
        
    }

    /**
     * Synchronized on this and then on mMatchCache; the same array object is stored in the cache
     * and returned, so repeated calls with the same string get that one instance.
     */
    public synchronized Text[] findWildCard(Text wc) throws IOException, InterruptedException
    {
        Text[] result;
        String wcstr = wc.toString();
        long start = System.currentTimeMillis();
        synchronized (mMatchCache)
        {
           result = (Text[])mMatchCache.get(wcstr);
           if (result == null)
           {
               result = findOnDisk(wc);

               // The clear happens before the put, so the count can pass the limit by one result:
               // at 9990 terms with the default 10000, a 50-term result gives 10040, and the next
               // miss clears everything before storing its own result.
               if (mMatchCount > MATCH_MAX_COUNT)
               {
                   mMatchCache.clear();
                   mMatchCount = 0;
               }
               mMatchCache.put(wcstr, result);
               mMatchCount += result.length;
               if (LOGGER.isLoggable(Level.FINE))
                   LOGGER.fine("found wildcard (non-cached):" + wcstr+" in "+
                           (System.currentTimeMillis() - start) + "ms term count:" +
                           result.length + " cachemap size:" + mMatchCache.size() +
                           " cache term count:" + mMatchCount);
           }
        }
        return result;
    }

    /**
     * Sources are searched in order buffer, ".of" files, n-gram index, all feeding one list, so
     * the result size limit favours the most recent terms.
     */
    private Text[] findOnDisk(Text wc) throws IOException, InterruptedException
    {
        ArrayList al = new ArrayList();
        WCMatcher matcher = new WCMatcher(wc);
       
        // check mb. match the wild card
        if (mTb != null)
        {
            // The term buffer object is locked while its stream is matched.
            synchronized(mTb)
            {
                matcher.match(mTb.toStream(), al, MAX_MATCH_RESULTS);
            }
        }

        // check outbuffer... match the wildcard
        if (al.size() < MAX_MATCH_RESULTS)
        {
            for (int i=0;  i < mOBFiles.size(); i++)
            {
                // Interruption is checked between out-buffer files, so a long scan can be stopped
                // file by file.
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedException();
                FileInputStream fis = new FileInputStream((File)mOBFiles.get(i));
                try {
                    matcher.match(fis, al, MAX_MATCH_RESULTS);
                } finally {
                    fis.close();
                }
            }
        }

        // check mni. find wildcard
        if (al.size() < MAX_MATCH_RESULTS && mNGram != null)
        {
                // A null stream means the n-gram index offers nothing for this wildcard, and that
                // stage adds no terms.
                InputStream in = mNGram.getInputStream(wc);
                if (in != null) {
                    try {
                        matcher.match(in, al, MAX_MATCH_RESULTS);
                    } finally {
                        in.close();
                    }
                }
        }

        // eliminate duplicates.
        al = X.dupElim(al, CompareText.COMPARATOR);

        return (Text[])al.toArray(new Text[al.size()]);
    }

    /**
     * Not synchronized as a whole; only the buffer rotation and the match-cache flush take locks.
     */
    public void insert(Text term, int fp) throws IOException
    {
        if (mIgnoreInsertion)
            return;
        // check if the term is in cache, 
        // if yes then there is nothing to insert.
        if (mCache.getInt(fp)!= null)
            return;

        // The fingerprint is recorded before the buffer insert is attempted.
        mCache.putInt(fp);

        // insert to term buffer
        File oFile = mTb.insert(term, fp);
        // A non-null file means the buffer has just been written out as an out-buffer file.
        if (oFile != null)
        {
            // term buffer was flushed to an out buffer file.
            synchronized(this)
            {
                // If an earlier maintenance failed, this throws before the buffer is rotated.
                checkPrevMaintenError();
                // Close, delete, register the flushed file, recreate, reopen and start a new
                // transaction all happen under the lock that findWildCard and maintenance also
                // take, so neither sees a half-rotated buffer.
                mTb.close();
                TermBuffer.delete(mDir, mPrefix);
                mOBFiles.add(oFile);
                TermBuffer.create(mDir, mPrefix);
                mTb = TermBuffer.open(mDir, mPrefix);
                mTb.beginTransaction();

                // updateUrgency
                mBct.updateUrgency();
            }
        }

        // flush match cache.
        synchronized(mMatchCache)
        {
            // Any insert that reaches here invalidates all cached wildcard answers, since the new
            // term could match them.
            mMatchCache.clear();
            mMatchCount = 0;
        }
    }

    public synchronized void beginTransaction(Object mode)
    {
        boolean writethrough = false;
        // Only the term buffer takes part in transactions; the n-gram index and ".of" files change
        // only through maintenance.
        mTb.beginTransaction();
    }

    public void prepare(int vid) throws IOException
    {
    	mTb.prepare(vid);
    }

    public void commit()
    {
        // end the transaction
        mTb.commit();

        if (LOGGER.isLoggable(Level.FINE))
        {
            // These counters come from the fingerprint cache used by insert, not from the wildcard
            // match cache.
            LOGGER.fine("termexpandindex short term cache size = "
                    + mCache.mSubCache.size());
            LOGGER.fine("termexpandindex freq term cache hits = "
                    + mCache.mHits);
            LOGGER.fine("termexpandindex short term cache hits = "
                    + mCache.mSubCache.mHits);
            LOGGER.fine("termexpandindex cache total queries = "
                    + mCache.mTotal);
        }
    }

    /**
     * Each resource is closed only if present, since mNGram may be null when no n-gram index
     * exists.
     */
    public void close()
    {
        // close the term buffer
        if (mTb != null)
        {
            mTb.close();
        }

        // close the ngram index
        if (mNGram != null)
        {
            mNGram.close();
        }
    }

    /**
     * Restarts the buffer at version vid, then schedules a new merge task with
     * TermExpandIndexMergeTask.PERIOD (600*1000) and a null task manager.
     */
    public void restart(int vid)
    {
        mTb.restart(vid);

        mBct = new TermExpandIndexMergeTask(null, mDir, mFNFilter);
        TaskManager.addTask(mBct, TermExpandIndexMergeTask.PERIOD);
    }

    /**
     * Merges the frequency table into the fingerprint cache and then rewrites the whole ".tcache"
     * file.
     */
    public void updateCache(st.ata.util.FPFreqTable tft)
    {
        mCache.updateCache(tft);
        createCache(new File(mDir, mPrefix + ".tcache"));
    }

    /**
     * Uses a CheckAbort not tied to any task; the merge task's variant passes itself so its abort
     * state is checked instead.
     */
    public synchronized void maintenance(ProtocolProgressListener ppl)
    {
        maintenance(ppl, new CheckAbort());
    }

    private synchronized boolean maintenance(ProtocolProgressListener ppl, TermExpandIndexMergeTask task)
    {
        return maintenance(ppl, new CheckAbort(task));
    }

    private synchronized boolean maintenance(ProtocolProgressListener ppl, CheckAbort checkAbort)
    {
        checkPrevMaintenError();

        // With no out-buffer files there is nothing to merge and the run counts as successful.
        if (mOBFiles.size() == 0)
            return true;

        // create ngram index.
        long start = System.currentTimeMillis();
        // create ngram index..with lexicon only
        InputStream[] obs = null;
        try
        {
            // One input stream per ".of" file plus a final slot for the old lexicon: three files
            // and an existing index give four streams, the lexicon at index 3.
            int hasNGramIndex = (mNGram == null)? 0 : 1;
            obs = new FileInputStream[mOBFiles.size() + hasNGramIndex];
            for (int i = 0; i < mOBFiles.size(); i++)
            {
                obs[i] = new FileInputStream((File)mOBFiles.get(i));
            }
            if (mNGram != null)
            {
                obs[obs.length-1] = mNGram.getLexiconStream();
            }
            if (NGramIndex.exists(mDir, mPrefix + ".tmp"))
                NGramIndex.delete(mDir, mPrefix + ".tmp");
            if (NGramIndex.exists(mDir, mPrefix + ".tmp.tmp"))
                NGramIndex.delete(mDir, mPrefix + ".tmp.tmp");

            // The new index is built under ".tmp" so the current index keeps serving until the
            // renames below.
            NGramIndex.create(mDir, mPrefix + ".tmp", obs, NGRAM_SIZES, BLOCKSIZE, ppl, checkAbort);

            // drop the new index if aborted, otherwise move it into place
            if (checkAbort.abort())
            {
                NGramIndex.delete(mDir, mPrefix + ".tmp");
                LOGGER.info("Aborting TEI maintenance");
                return false;
            }
            // Renaming to ".tmp.tmp" marks the build complete; if the process stops before the
            // final rename, the constructor promotes it.
            NGramIndex.rename(mDir, mPrefix + ".tmp", mDir, mPrefix + ".tmp.tmp");

            // The old index is closed before its files are deleted and replaced.
            if (mNGram != null)
                mNGram.close();
            if (NGramIndex.exists(mDir, mPrefix))
                NGramIndex.delete(mDir, mPrefix);
            NGramIndex.rename(mDir, mPrefix + ".tmp.tmp", mDir, mPrefix);

            // close and delete the out buffer files
            for (int i = 0; i < mOBFiles.size(); i++)
            {
                obs[i].close();
                FileUtils.checkedDelete((File)mOBFiles.get(i));
            }

            mOBFiles.clear();
            // Reopened only after every ".of" file is gone, so lookups never see the same terms
            // both in ".of" files and in the new index.
            mNGram = NGramIndex.open(mDir, mPrefix);
        }
        catch (Exception ie)
        {
            LOGGER.throwing("TermExpandIndex", "maintenance exception ", ie);
            // The failure is kept in mError; from then on checkPrevMaintenError makes every later
            // flush and maintenance call throw.
            mError = ie;
            throw new MailClientException(0, ie);
        }
        finally
        {
            // Runs on success and failure; streams closed above are closed again and any
            // IOException is ignored.
            closeStreams(obs);
        }

        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.fine("termexpandindex maintenance took: " +
                               (System.currentTimeMillis() - start) + "ms");
        
        return true;
    }

    private static void closeStreams(InputStream[] streams)
    {
        if (streams == null)
            return;
        for (int i = 0; i < streams.length; i++)
        {
            try
            {
                if (streams[i] != null)
                    streams[i].close();
            } catch (IOException ie)
            {
                // already closed or unusable; nothing more to release
            }
        }
    }

    /**
     * mError is never reset in this class, so after one failed maintenance the instance stays in
     * this state.
     */
    private void checkPrevMaintenError()
    {
        if (mError != null)
            throw new RuntimeException("An error has occurred in Termexpandindex background process previously.  please shut down and restart");
    }

    private void loadCache(File cacheFile)
    {
        FileInputStream in = null;
        try
        {
            long start = System.currentTimeMillis();
            if (cacheFile.exists())
            {
                in = new FileInputStream(cacheFile);

                int count = 0;
                byte[] buf = new byte[65536];
                int n = 0;
                // A single read of up to 65536 bytes is made, and mCache.load receives that buffer
                // with the byte count n.
                if ((n = in.read(buf)) > 0)
                {
                    mCache.load(buf, n);
                }

                if (LOGGER.isLoggable(Level.FINE))
                    LOGGER.fine("termexpandindex cache load" + count
                        + " takes" + (System.currentTimeMillis() - start));
            }
        } catch (IOException ie)
        {
            // a cache that cannot be read is ignored
        } finally
        {
            // Read errors are ignored, but a failure to close the file is thrown as
            // FileCloseException.
            try
            {
                if (in != null)
                    in.close();
            } catch (IOException ie)
            {
                throw new FileCloseException(0,
                                             ie);
            }
        } // try-catch-finally

        return;
    }

    /**
     * Open, write and close failures are wrapped as FileOpenException, FileWriteException and
     * FileCloseException; the finally block closes the stream a second time.
     */
    private void createCache(File cacheFile)
    {
        FileOutputStream out = null;
        int bufidx = 0;
        try
        {
            try {
            out = new FileOutputStream(cacheFile);
            } 
            catch (FileNotFoundException fne)
            {
                throw new FileOpenException(0, fne, cacheFile.getAbsolutePath());
            }
            {
                int count = 0;
                byte[] buf = new byte[65536];
                // mCache.save fills the 64 KiB buffer and returns how many bytes it used, and
                // exactly that many are written.
                bufidx = mCache.save(buf);
                try
                {
                    out.write(buf, 0, bufidx);
                } catch (IOException ie)
                {
                    throw new FileWriteException(0,
                                                 ie,
                                                 cacheFile.getAbsolutePath());
                }

                try
                {
                    out.close();
                } catch (IOException ie)
                {
                    throw new FileCloseException(
                                                 0,
                                                 ie,
                                                 cacheFile.getAbsolutePath());
                }
            }
        } finally 
        {
            try 
            {    
                if (out != null)
                    out.close();
            }
            catch (IOException ie)
            {
                throw new FileCloseException(
                                             0,
                                             ie,
                                             cacheFile.getAbsolutePath());
            }
        }

        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.fine("create termexpandindex freq term cache size = "
                    + bufidx);
        return;
    }

    /**
     * Inner class: execute runs maintenance on the enclosing index, so each task belongs to one
     * index instance.
     */
    public class TermExpandIndexMergeTask extends Task
    {
        public static final int PERIOD = 600*1000;
        /**
         * Number of ".of" files at which urgency becomes 2; taken from a system property, default
         * 8, and 8 again if the value doesn't parse.
         */
        final public long URGENCY_PF_LENGTH_MEDIUM;
   
        private TaskManager mTaskManager;
        private File mDir;
        private FilenameFilter mFilter;
        
        public TermExpandIndexMergeTask(TaskManager taskManager, File dir, FilenameFilter filter)
        {
            final String userStr = System.getProperty(
                    "st.ata.mc.indexmgr.te.MediumPrioritySize");
            if (userStr == null)
                    URGENCY_PF_LENGTH_MEDIUM = 8;
            else
            {
                long medium = 8;
                try
                {
                     medium = Long.parseLong(userStr);
                } catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE,
                            "Unable to parse user valude HighPrioritySize",
                            e);
                }
                URGENCY_PF_LENGTH_MEDIUM = medium;            
            }
            LOGGER.info("Using MediumPrioritySize == "
                    + URGENCY_PF_LENGTH_MEDIUM);
          
            mTaskManager = taskManager;
            mDir = dir;
            mFilter = filter;
        }
           
        public String getTaskDescription()
        {
            return "TermExpandIndexMergeTask()";
        }
        /**
         * The given listener is ignored; a new SimpleProtocolProgressListener is used and this
         * task is passed so abort requests reach maintenance.
         */
        public boolean execute(ProtocolProgressListener ppl)
        {
            return TermExpandIndex.this.maintenance(new SimpleProtocolProgressListener(), this);   
        }

        /**
         * Counts matching files on disk rather than mOBFiles: with the default of 8, eight or more
         * files give urgency 2, one to seven give 1, and zero leaves urgency and intensity
         * unchanged.
         */
        public void updateUrgency()
        {
            final File[] files = mDir.listFiles(mFilter);
            if (files.length >= URGENCY_PF_LENGTH_MEDIUM)
            {
                urgency = 2;
                intensity = 1;
            }
            else if (files.length > 0)
            {
                urgency = 1;
                intensity = 1;
            }

        }
    }
}
