/*
 * Rebuilds a document index from the repository's message files by first merging each daily file
 * ("MD…") into monthly periodic files ("MP…") and then feeding every periodic record to a
 * transactional DocumentPageFile. The expected order is the constructor, beginTransaction,
 * consolidate, then repeated nextChunk passes with addDoc for each document, flush and prepare,
 * and finally commit, or abort at any point before commit. Before merging, consolidate writes a
 * log of each periodic file's length and keeps each daily file renamed with a trailing "T". abort
 * uses those to truncate the periodic files, delete new ones and restore the daily files.
 * DocPlusIteratorImpl scans a file's record headers into positions, flags repeated docids and
 * splits the positions into size-bounded passes separated by nulls.
 */
package st.ata.mc.documentmgr;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.io.BoundedRandomAccessInputStream;
import st.ata.io.FileUtils;
import st.ata.io.IOUtil;
import st.ata.io.SXConfig;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.DocPlusIterator;
import st.ata.mc.repository.Doclet;
import st.ata.mc.repository.DocumentManagerRebuilder;
import st.ata.mc.repository.TagStore;
import st.ata.util.AList;
import st.ata.util.FileUtil;
import st.ata.util.X;

public class DocumentRebuilder implements DocumentManagerRebuilder {

  /**
   * Transaction states held in mState: READY after construction, BEGIN after beginTransaction,
   * PREPARED after prepare, and ABORTED or COMMITTED as final states. The checks in each method
   * enforce the call order.
   */
  private static final int READY         = 1;
  private static final int BEGIN         = 2;
  private static final int PREPARED      = 3;
  private static final int ABORTED       = 4;
  private static final int COMMITTED     = 5;

  /**
   * Property keys read from and written into each record's header properties.
   */
  private static final String         DOCID        = "docid";
  private static final String         DOCTYPE      = "doctype";
  private static final String         OBJECTID     = "objectid";
  private static final String         COLLECTION   = "collection";
  private static final String         OFFSET       = "offset";
  private static final String         CREATIONTIME = "creationtime";
  private static final String         LOG_NAME     = "dm.log";

  public static final FilenameFilter  DOCFILE_FILTER     = DocumentManagerImpl.DOCFILE_FILTER;
  /**
   * Daily files have 12-character names starting "MD"; consolidate merges them into periodic
   * files.
   */
  public static final FilenameFilter  DAILY_FILTER       = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.length() == 12 && name.charAt(0) == 'M' && name.charAt(1) == 'D';
      }
    };
  /**
   * Matches a daily name plus the "T" that consolidate appends (13 characters ending "DC1T").
   * These are the kept copies that abort renames back and commit deletes.
   */
  private static final FilenameFilter BACKUP_DAILY_FILTER = new FilenameFilter() {
	    public boolean accept(File dir, String name) {
	      return name.length() == 13 && name.charAt(0) == 'M' && name.charAt(1) == 'D' && name.endsWith("DC1T");
	    }
	  };
  /**
   * Periodic files have 12-character names starting "MP", the same length that mPeriodicFormat
   * produces.
   */
  public static final FilenameFilter  PERIODIC_FILTER    = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.length() == 12 && name.charAt(0) == 'M' && name.charAt(1) == 'P';
      }
    };

  /**
   * Maps a docid, read as milliseconds since the epoch, to its monthly periodic file name of the
   * form MPyyyyMM.DC1, which is 12 characters long.
   */
  private static final DateFormat  mPeriodicFormat = new SimpleDateFormat("'MP'yyyyMM.'DC1'");

  private int                     mState;
  /**
   * Number of entries of mPeriodicFiles already handed to an iterator by nextChunk.
   */
  private int                     mChunks;
  /**
   * Iterator for the current periodic file; nextChunk reuses it until all its passes are used up.
   */
  private DocPlusIteratorImpl      mIter;
  private final File              mRep;
  private final File              mBuildDir;
  /**
   * Periodic file names newest first, set at the end of a completed consolidate and read by
   * nextChunk.
   */
  private String[]                mPeriodicFiles;
  private final ProtocolProgressListener     mProgressListener;
  private DocumentPageFile        mDocPageFile;
  private final Log               mLog;
  private final TagStore          mTagStore;
  /**
   * Lower-cased account addresses, passed to each RebuildDocPlus that nextChunk produces.
   */
  private final String[]          mMeList;

  private static final String     ACCOUNTS_FILE = "Accounts";

  /**
   * Reads the account addresses at once. The log lives in the build directory, while all data
   * files live in the repository directory.
   */
  public DocumentRebuilder(File rep, File rDir, TagStore tStore, ProtocolProgressListener ppl) {
    mRep              = rep;
    mBuildDir         = rDir;
    mLog              = new Log(mBuildDir);
    mTagStore         = tStore;
    mProgressListener = ppl;
    mState            = READY;
    mMeList           = getMeList();
  }

  /**
   * Collects the Email-Address of each entry in the repository's Accounts.csx. It returns an empty
   * array when the file or the list is missing.
   */
  private String[] getMeList() {
    AList              accts  = getConfig(ACCOUNTS_FILE);
    ArrayList          meList = new ArrayList();

    if (accts != null) {
      AList[]          outgoing = accts.getAListArray(ACCOUNTS_FILE);

      if (outgoing != null) {
        for (int i=0; i<outgoing.length; i++) {
          // Only entries whose Email-Address type code is 5 are read; addresses that are empty
          // after trimming are dropped.
          if (outgoing[i].getType("Email-Address") == 5) {
            String      addr = outgoing[i].getString("Email-Address");

            addr = addr.trim().toLowerCase();
            if (addr.length() > 0) {
              meList.add(addr);
            }
          }
        }
      }
    }

    return (String[])meList.toArray(new String[meList.size()]);
  }

  public int diskSpace() {
    X.checkstate(mState == READY, "Not ready yet for this call");
    X.noimpl();
    return -1;
  }

  public int getLastKnownGoodVid() {
	return -1;
  }
  
  public long create(PageFile pf) {
    return DocumentPageFile.create(pf);
  }

  /**
   * Opens the page file at pid, restarts it and removes purge temp files from the repository
   * before starting the page-file transaction.
   */
  public void beginTransaction(PageFile pf, long pid, int vid) {
    mDocPageFile = DocumentPageFile.open(null, pf, pid);
    mDocPageFile.restart();
    DocumentManagerImpl.cleanupPurgeTemps(mRep);
    mDocPageFile.beginTransaction();
    mState = BEGIN;
  }

  /**
   * Appends every record of every daily file to the periodic file for its docid's month, filling
   * in missing header properties. The periodic files touched are then closed, each daily file is
   * renamed to its backup name, and the periodic names are listed newest first.
   */
  public void consolidate() {
    Map       nameToDocFile = new HashMap();

    X.check(mState == BEGIN);
    String[]  dailyFiles = mRep.list(DAILY_FILTER);

    // Leftover backups from an earlier run are removed before the new log is written.
    FileUtil.delete(mRep.getPath(),BACKUP_DAILY_FILTER,false);
    // The log must record the periodic lengths before any record is appended, since abort
    // truncates back to them.
    writeLog();
    // Merging needs no tags or addresses, so the iterator gets an empty tag store and an empty
    // address list.
    TagStore   emptyTagStore = new TagStore() {
        private int[]   EMPTY_RESULT = new int[] {};

        public int[] getTagids(long docid) {
          return EMPTY_RESULT;
        }
      };
    String[]   emptyMeList = new String[] {};
    for (int i=0; i<dailyFiles.length && !isInterrupted(); i++) {
      String             name = dailyFiles[i];
      DocPlusIteratorImpl iter = new DocPlusIteratorImpl(mDocPageFile, new File(mRep, name), emptyTagStore, emptyMeList);
      try {
      while (true) {
        Doclet d = null;
        // A record whose docid repeats within the daily file arrives as an exception carrying its
        // doclet, and it is merged like any other.
        if(!isInterrupted()) {
          try {
            d = iter.nextDoclet();
          } catch(DocPlusIteratorImpl.DuplicateDocletException ddpe) {
            d = ddpe.mDoclet;
          }
          if(d != null) {
            Properties          props  = d.getProperties();
    
            // Defaults: doctype becomes message/rfc822, creationtime and objectid become the
            // docid, and collection becomes "default", the same defaults that RebuildDocPlus
            // applies when reading.
            if (props.getProperty(DOCTYPE) == null) {
              props.setProperty(DOCTYPE, "message/rfc822");
            }
            String              docidStr = props.getProperty(DOCID);
            if (null==docidStr) throw new DataCorruptionException("No docid");
    
            if (props.getProperty(CREATIONTIME) == null) {
              props.setProperty(CREATIONTIME, docidStr);
            }
            if (props.getProperty(OBJECTID) == null) {
              if (docidStr != null) {
                props.setProperty(OBJECTID, docidStr);
              }
            }
            if (props.getProperty(COLLECTION) == null) {
              props.setProperty(COLLECTION, "default");
            }
            System.out.print(".");
            // The docid string picks the monthly periodic file. DocFiles are cached by name, so
            // all records for one month share one open file.
            long        docid    = new Long(docidStr).longValue();
            DocFile     periodic = getDocFile(nameToDocFile, docid);
    
            // The offset stored is the periodic file's length before newDocument adds the doclet.
            props.setProperty(OFFSET, String.valueOf(periodic.length()));
            periodic.newDocument(d);
            try {
              d.close();
            } catch (IOException e) {
              throw new FileCloseException(0, e);
            }
            continue;
          }
        }
        // A null doclet means either the end of the file or a pass boundary. At a boundary, reset
        // steps past the separator and reading goes on.
        if (iter.isDone() || isInterrupted()) {
          iter.close();
          break;
        }
        iter.reset();
      }
      } catch (RuntimeException e) {
        // Closes the shared input stream and every periodic DocFile opened so far, then rethrows.
        closeAfterFailure(iter, nameToDocFile);
        throw e;
      }
    }

    // On interrupt, the close, rename and listing steps below are skipped, so the daily files keep
    // their names.
    if (isInterrupted()) {
      return;
    }

    for (Iterator it = nameToDocFile.keySet().iterator(); it.hasNext();) {
      try {
        ((DocFile)nameToDocFile.get(it.next())).close();
      } catch (IOException e) {
        throw new FileReadException(0, e);
      }
    }

    for (int i=0; i<dailyFiles.length; i++) {
      String name = dailyFiles[i];

      // Renaming rather than deleting keeps each daily file for abort; commit removes it.
      FileUtils.checkedRenameTo(new File(mRep, name), new File(mRep, name + "T"));
    }

    mPeriodicFiles = mRep.list(PERIODIC_FILTER);
    // Negating compareTo puts names in descending order. Since the names share the fixed MPyyyyMM
    // pattern, the newest month comes first.
    Arrays.sort(mPeriodicFiles,
                new Comparator() {
                  public int compare(Object o1, Object o2) {
                    return -((Comparable)o1).compareTo(o2);
                  }
                });
  }

  /**
   * Records one document's docid, offset, FP, name, source and uid in the page file. Only DocPlus
   * objects built by this class's iterator pass the cast.
   */
  public void addDoc(DocPlus docPlus) {
    X.check(mState != ABORTED);
    RebuildDocPlus  dm     = (RebuildDocPlus)docPlus;
    long            docid  = dm.getDocid();
    long            offset = dm.getOffset();
    int             fp     = dm.getFP();
    String          name   = dm.getName();
    String          source = dm.getSource();
    String          uid    = dm.getUID();

    mDocPageFile.insertDoc(docid, offset, fp, name, source, uid);
  }

  /**
   * Pushes page-file changes out. It is allowed in any state except COMMITTED and ABORTED, and an
   * IOException becomes a FileWriteException.
   */
  public void flush(int vid) {
    try {
      X.check(mState != COMMITTED && mState != ABORTED);
      mDocPageFile.flush();
    } catch (IOException ioe) {
      throw new FileWriteException(0, ioe);
    }
  }

  public void compress() {
    X.check(mState != COMMITTED && mState != ABORTED);
  }

  /**
   * Undoes consolidate using the log, which maps each periodic name to its length before
   * consolidation. Logged files are truncated back to that length, periodic files absent from the
   * log are deleted as new, and backups get their daily names back.
   */
  public void abort() {
    X.check(mState != COMMITTED);
    mState = ABORTED;
    String[]      periodicFiles = mRep.list(PERIODIC_FILTER);
    List          list          = Arrays.asList(periodicFiles);
    Vector        pFiles        = new Vector(list);
    HashMap       map;
    try {
      map = mLog.read();
    } catch (IOException e1) {
      throw new FileReadException(0, e1, "Log file");
    }
    Iterator      itr = map.keySet().iterator();
    try {
      while (itr.hasNext()) {
        String  file = (String)itr.next();
        // Whatever remains in pFiles after this loop was created during consolidation.
        pFiles.remove(file);
        long    len = ((Long)map.get(file)).longValue();
        File       pFile = new File(mRep, file);
        try {
          RandomAccessFile      raFile  = new RandomAccessFile(pFile, "rw");
          try {
            // setLength to the logged length drops every record appended after the log was
            // written.
            raFile.setLength(len);
          } finally {
            raFile.close();
          }
        } catch (FileNotFoundException e2) {
          throw new FileOpenException(0, e2, pFile.getAbsolutePath());
        }
      }
    } catch (IOException e1) {
      throw new FileReadException(0, e1, "Keyset iterator");
    }
    for (int i=0; i<pFiles.size(); i++) {
      String file = (String)pFiles.get(i);
      FileUtils.checkedDelete(new File(mRep, file));
    }

    File[] bckup = mRep.listFiles(BACKUP_DAILY_FILTER);
    for (int i=0; i<bckup.length; i++) {
      String oldName = bckup[i].getPath();
      // Dropping the final character removes the "T" added by consolidate, for example
      // MDxxxxxxxDC1T back to MDxxxxxxxDC1.
      String newName = oldName.substring(0,oldName.length()-1);
      FileUtils.checkedRenameTo(bckup[i],new File(newName));
    }

    // The log is deleted last, so a failure earlier in abort leaves it in place for another
    // attempt.
    mLog.delete(true);
  }

  /**
   * Allowed only from BEGIN; it moves the page file to its prepared version vid.
   */
  public void prepare(int vid) {
	try {
		X.check(mState == BEGIN);
		mDocPageFile.prepare(vid);
		mState = PREPARED;
	} catch (IOException e) {
		throw new FileWriteException(0, e,"Page file");
	}
  }

  /**
   * The page file is committed only if prepare ran. The log and the daily backups are deleted in
   * every case.
   */
  public void commit() {
    if (mState == PREPARED) {
      mDocPageFile.commit();
    }
    mLog.delete(true);
    FileUtil.delete(mRep.getPath(),BACKUP_DAILY_FILTER,false);
    mState = COMMITTED;
  }

  /**
   * Returns the next pass over the periodic files. The current file's iterator is returned again,
   * past its separator, while passes remain; otherwise an iterator opens on the next file. It
   * returns null once every file is used up.
   */
  public DocPlusIterator nextChunk() {
    if (mIter != null && !mIter.isDone()) {
      mIter.reset();
      return mIter;
    }
    if (mChunks == mPeriodicFiles.length) {
      return null;
    }
    File f = new File(mRep, mPeriodicFiles[mChunks++]);
    return mIter = new DocPlusIteratorImpl(mDocPageFile, f, mTagStore, mMeList);
  }

  /**
   * Writes one log entry per existing periodic file. Log.create refuses to run if a log already
   * exists.
   */
  private final void writeLog() {
    mLog.create();
    File[]       periodicFiles = mRep.listFiles(PERIODIC_FILTER);
    for (int i=0; i<periodicFiles.length; i++) {
      String  name = periodicFiles[i].getName();
      long    len  = periodicFiles[i].length();
      mLog.append(name,len);
    }

    mLog.close();
  }

  /**
   * Example: two docids in the same month give the same file name, so the second lookup returns
   * the cached DocFile rather than opening another.
   */
  private final DocFile getDocFile(Map m, long docid) {
    String  filename = mPeriodicFormat.format(new Date(docid));
    DocFile f        = (DocFile)m.get(filename);

    if (f == null) {
      f = new DocFile(mRep, filename, false);
      m.put(filename, f);
    }
    return f;
  }

  private static final boolean isInterrupted() {
    return Thread.currentThread().isInterrupted();
  }

  /**
   * IOExceptions while closing are ignored so that the caller's original exception is the one
   * propagated.
   */
  private static void closeAfterFailure(DocPlusIteratorImpl iter, Map docFiles) {
    try {
      iter.mIn.forceClose();
    } catch (IOException e) {
    }
    for (Iterator it = docFiles.values().iterator(); it.hasNext();) {
      try {
        ((DocFile)it.next()).close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Returns null when the .csx file does not exist in the repository.
   */
  private AList getConfig(String name) {
    File       f = new File(mRep, name + ".csx");

    return (f.exists())?new SXConfig().getConfig(f.getPath()):null;
  }

  /**
   * Append-only text log of periodic file lengths, one line per file in the form "A <name>
   * <length>" with CRLF.
   */
  private static class Log {
    private final File         log;
    private FileOutputStream   mOut;
    private byte[]             mBuffer = new byte[128];

    public Log(File d) {
      log = new File(d, LOG_NAME);
    }

    public void create() {
      X.check(!log.exists());
      try {
        mOut = new FileOutputStream(log);
      } catch (FileNotFoundException fnfe) {
        throw new FileOpenException(0, fnfe, log.getAbsolutePath());
      }
    }

    /**
     * Builds the line in the reused 128-byte buffer. Each line is flushed and synced to disk
     * before returning, so logged lengths survive a crash.
     */
    public void append(String name, long length) {
      mBuffer[0]         = (byte)'A';
      mBuffer[1]         = (byte)' ';

      byte[]          b_name = name.getBytes();
      byte[]          b_len  = new Long(length).toString().getBytes();
      int             n      = 0;

      System.arraycopy(b_name, 0, mBuffer, 2, b_name.length);
      n = 2+b_name.length;
      mBuffer[n++] = (byte)' ';
      System.arraycopy(b_len, 0, mBuffer, n, b_len.length);
      n += b_len.length;
      mBuffer[n++] = (byte)0x0D;
      mBuffer[n++] = (byte)0x0A;
      try {
        mOut.write(mBuffer, 0, n);
        mOut.flush();
        mOut.getFD().sync();
      } catch (IOException ioe) {
        throw new FileWriteException(0, ioe);
      }
    }

    /**
     * Parses each non-empty line into name and length. For example, "A MPyyyyMM.DC1 4096" yields
     * name MPyyyyMM.DC1 and length 4096.
     */
    public HashMap read() throws IOException {
      BufferedReader in  = new BufferedReader(new FileReader(log));
      String         s;
      HashMap        map = new HashMap();
      while ((s = in.readLine()) != null) {
        if (s.length() > 0) {
          int     i = 0;
          String  name;
          long    length;
          // The name runs from after the "A " prefix up to the next space
          for (i=2; i<s.length(); i++) {
            if (s.charAt(i) == ' ') {
              break;
            }
          }
          name   = s.substring(2, i);
          length = new Long(s.substring(i+1)).longValue();
          map.put(name, new Long(length));
        }
      }
      in.close();
      return map;
    }

    public void close() {
      try {
        if (mOut != null) {
          mOut.close();
        }
      } catch (IOException e) {
        throw X.toRTE(e);
      }
    }

    /**
     * The checked mode deletes through checkedDelete and returns true; otherwise the result of
     * deleteWithRetry is returned.
     */
    public boolean delete(boolean checked) {
      if (checked) {
        FileUtils.checkedDelete(log);
        return true;
      } else {
        return FileUtils.deleteWithRetry(log);
      }
    }
  }

  /**
   * Iterates the records of one .DC1 file. The constructor scans all headers, flags repeated
   * docids and groups the positions into passes. All doclets read from this one shared bounded
   * stream, which each read repositions.
   */
  protected static class DocPlusIteratorImpl implements DocPlusIterator {
    final DocumentPageFile                      mDocPageFile;
    private static final Logger     LOGGER    = Logger.getLogger(DocPlusIteratorImpl.class.getName());

    /**
     * Orders by docid descending, so larger docids come first.
     */
    private static final Comparator DOC_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
          DocPosition doc1 = (DocPosition)o1;
          DocPosition doc2 = (DocPosition)o2;

          return (doc1.mDocid == doc2.mDocid)? 0: ((doc1.mDocid > doc2.mDocid)?-1:1);
        }
      };

    /**
     * Orders by file offset ascending, so each pass reads its records in file order.
     */
    private static final Comparator OFFSET_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
          DocPosition doc1 = (DocPosition)o1;
          DocPosition doc2 = (DocPosition)o2;

          return (doc1.mOffset == doc2.mOffset)? 0: ((doc1.mOffset > doc2.mOffset)?1:-1);
        }
      };

    private final File                     mDigestFile;
    private final TagStore                 mTagStore;
    private final String[]                 mMeList;
    private final DocPosition[]            mDocPositions;
    private final BoundedRandomAccessInputStream      mIn;
    private int                            mIdx;
    
    private static final int                       BLOCK_SIZE = 8192;
    /**
     * Upper bound, in total record bytes, for one pass between null separators.
     */
    private static final long                      MAX_PERIODICFILE_SIZE = 50*1024*1024;
    /**
     * The 9-byte record marker: CR, LF, then "@'Doc1 ".
     */
    private static final byte[]                    PATTERN = "\r\n@'Doc1 ".getBytes();

    /**
     * The stream is rewound after scanning because scan leaves it at the end of the file.
     */
    DocPlusIteratorImpl(DocumentPageFile dpf, File df, TagStore tagStore, String[] meList) {
      mDocPageFile = dpf;
      mDigestFile  = df;
      mTagStore    = tagStore;
      mMeList      = meList;
      mIn          = new BoundedRandomAccessInputStream(mDigestFile, false);
      DocPosition[] docPositions = scan();
      
      flagDuplicates(docPositions);
      mDocPositions  = sort(docPositions);
      mIdx           = 0;
      try {
        mIn.rewind();
      } catch (IOException e) {
        throw new FileReadException(0, e, "Input stream");
      }
    }
    
    /**
     * Expects positions sorted by descending docid and walks them from the smallest. Example:
     * docids [7,5,5,5,3] mark indices 1 to 3 as duplicates with numbers 2, 1 and 0, counting up
     * toward the front.
     */
    private void flagDuplicates(DocPosition[] docPositions) {
      if(docPositions.length == 0) return;
      
      assert docPositions[docPositions.length-1].mDocid != Long.MIN_VALUE;
      
      long prevDocid = Long.MIN_VALUE;
      for(int i = docPositions.length - 1; i >= 0; --i) {
        DocPosition docPos = docPositions[i];
        
        assert prevDocid <= docPos.mDocid : "prevDocid:"+prevDocid+"docPos.docid:"+docPos.mDocid;

        if(prevDocid == docPos.mDocid) {
          docPositions[i+1].mIsDuplicate = true;
          docPos.mIsDuplicate = true;
          
          docPos.mDuplicateNumber = docPositions[i+1].mDuplicateNumber + 1;
        } 
        prevDocid = docPos.mDocid;        
      }
    }

    /**
     * Done once the index has passed every position and separator.
     */
    boolean isDone() {
      return mIdx >= mDocPositions.length;
    }

    /**
     * Must be called only at a null separator; it advances past the separator to the next pass.
     */
    void reset() {
      X.checkstate(mDocPositions[mIdx] == null);
      mIdx++;
    }

    /**
     * Cuts the docid-ordered positions into consecutive runs whose mSize sum stays within 50 MB,
     * sorts each run by offset and puts a null between runs. Example: sizes 30, 30 and 10 MB give
     * [d0, null, d1, d2].
     */
    private DocPosition[] sort(DocPosition[] docs) {
      ArrayList       all = new ArrayList(docs.length);      
      long            size = 0;
      int             startChunk = 0;
      for (int i= 0; i < docs.length; i++) {
        // When the first record of a run alone exceeds the limit, i equals startChunk, so no empty
        // run is emitted; that record forms a run of its own.
        if ((size + docs[i].mSize) > MAX_PERIODICFILE_SIZE) {
          if (i != startChunk) {
            Arrays.sort(docs, startChunk, i, OFFSET_COMPARATOR);          
            for (int j = startChunk; j < i; j++) {
              all.add(docs[j]);
            }
            all.add(null);
            startChunk = i;
          } 
          size = 0;
        }
        size += docs[i].mSize;
      }
      Arrays.sort(docs, startChunk, docs.length, OFFSET_COMPARATOR);
      for (int j = startChunk; j < docs.length; j++) {
        all.add(docs[j]);
      }

      assert docs.length<=all.size() : docs.length+"<="+all.size();
      return (DocPosition[])all.toArray(new DocPosition[all.size()]);
    }

    /**
     * Returns the next record as a RebuildDocPlus, or null at a pass boundary or the end. A record
     * is skipped when isFoundFP of its FP returns the record's own docid.
     */
    public DocPlus nextDoc() {
      boolean        duplicate;
      int            duplicateNumber;
      Doclet         doclet;
      Properties     props;
      long           docid;
      while (true) {
        duplicate = false;
        duplicateNumber = 0;

        try {
          doclet = nextDoclet();
          if(doclet == null) return null;
        } catch(DuplicateDocletException dd) {
          duplicate = true;
          doclet = dd.mDoclet;
          duplicateNumber = dd.mDocPos.mDuplicateNumber;
        }
        props  = doclet.getProperties();
        String p = props.getProperty(DOCID);
        docid  = (p != null)?Long.parseLong(p):0;

        // Detect duplicate Docs: Check if Found FP.
        String  fps   = props.getProperty("FP");
        int     fp    = (fps != null)?Integer.parseInt(fps):0;
        // Without a page file, found is 0, so only records with docid 0 are skipped.
        long    found = (mDocPageFile != null)?mDocPageFile.isFoundFP(fp):0;
        if (docid != found) {
          // This is not a duplicate doc.
          break;
        }
        LOGGER.warning("Found duplicate document (docid:" + docid + 
                       " dc1File:" + mDigestFile.getName() +
                       " offset:" + props.getProperty(OFFSET) +
                       " FP:" + fp + ")");
      }
      DocPlus dplus = new RebuildDocPlus(doclet, mTagStore.getTagids(docid),
                                         mMeList);
      
      if(duplicate)
        LOGGER.warning("Found non-unique docid (docid:" + dplus.getDocid() + 
                       " dupNum:" + duplicateNumber +
                       " dc1File:" + mDigestFile.getName() +
                       " offset:" + props.getProperty(OFFSET) + ")");
      
      return dplus;
    }

    /**
     * Returns null at a separator without advancing, or at the end after force-closing the stream.
     * Duplicates are thrown with the doclet, and the index has already advanced past them.
     */
    Doclet nextDoclet() throws DuplicateDocletException {
      if (isDone()) {
        try {
          mIn.forceClose();
          return null;
        } catch (IOException e) {
          // this should not happen while closing the file
        }
      }
      DocPosition    docPos = mDocPositions[mIdx];

      if (docPos == null) {
        return null;
      }
      mIdx++;
      try {
        mIn.reset(docPos.mOffset, docPos.mSize);
      } catch (IOException e1) {
        throw new FileReadException(0, e1, "Input stream");
      }
      // getAuxillaryInputStream repositions the shared stream to the doclet's own start and length
      // fields each time, because other doclets may have moved it.
      Doclet  doclet = new DocFile.DocletImpl(mIn, mDigestFile.getName(), true,
                                              BLOCK_SIZE, mDigestFile,
                                              docPos.mOffset) {
        protected InputStream getAuxillaryInputStream() {
          try {
            DocPlusIteratorImpl.this.mIn.reset(mStart, mLength);
          } catch (IOException e) {
            throw new FileReadException(0, e, "Cannot reset InputStream");
          }
          return DocPlusIteratorImpl.this.mIn;
        }
      };
      if (docPos.mIsDuplicate) {
        throw new DuplicateDocletException(docPos, doclet);
      }
      return doclet;
    }

    public void close() {
      // DO NOT close this anywhere
    }

    /**
     * Parses each record header and skips its body, collecting a position per record. It returns
     * them sorted by descending docid when a header read hits end of file.
     */
    private DocPosition[] scan() {
      int             state;
      List            list = new ArrayList();
      byte[]          buf  = new byte[BLOCK_SIZE];
      int             j;

      while (true) {
        try {
          long        offset;

          while (true) {
            int totalLen = 0;
            offset = mIn.getPointer();
            if (mIn.read(buf, 0, 9) == -1) {
              DocPosition[] dp = (DocPosition[])list.toArray(new DocPosition[list.size()]);
              Arrays.sort(dp, DOC_COMPARATOR);
              return dp;
            }
            // Example record: marker, "120 ", "docid=5 FP=7" then CRLF, then a 120-byte body,
            // which gives size 9+3+1+14+120=147 and docSize 120.
            if (buf[0] != (byte)0x0D ||
                buf[1] != (byte)0x0A ||
                buf[2] != (byte)'@' ||
                buf[3] != (byte)'\'' ||
                buf[4] != (byte)'D' ||
                buf[5] != (byte)'o' ||
                buf[6] != (byte)'c' ||
                buf[7] != (byte)'1' ||
                buf[8] != (byte)' ') {
              throw new DataCorruptionException(mDigestFile, totalLen);
            }
            totalLen += 9;
            j = 0;
            int       c;
            // Reads the decimal body length, stopping at the first non-digit, a zero byte or end
            // of stream. That stop byte must be a space.
            while ((c = mIn.read()) >= 1) {
              if (!Character.isDigit((char)c)) {
                break;
              }
              totalLen++;
              buf[j++] = (byte)c;
            }
            if (c != (byte)' ') {
              throw new DataCorruptionException();
            }
            totalLen++;
            int         length = Integer.parseInt(new String(buf, 0, j));
            Properties  properties = new Properties();
            
            final int ST_NAME = 1;
            final int ST_VALUE = 2;
            final int ST_CR = 3;
            
            state = ST_NAME;
            int         i = 0;
            String      name = null;
  
            // A small state machine collects name=value pairs. A space ends a value and starts the
            // next name, while CR ends the properties and must be followed by LF.
            while (true) {
              int b = mIn.read();
              if (b < 0) {
                throw new DataCorruptionException();
              }
              totalLen++;
              if (b == (byte)'=' && state == ST_NAME) {
                name   = new String(buf, 0, i);
                state  = ST_VALUE;
                i      = 0;
              } else if ((b == ' ' || b == 13) && state == ST_VALUE) {
                properties.setProperty(name, new String(buf, 0, i));
                if (b == ' ') {
                  state = ST_NAME;
                } else {
                  state = ST_CR;
                }
                i = 0;              
              } else if (state == ST_CR) {
                // After LF the stream is just before the body, so skipping the body length lands
                // on the next record's marker.
                if (b == (byte)10) {
                  mIn.skip(length);
                  totalLen += length;
                  
                  list.add(new DocPosition(properties.getProperty(DOCID), 
                                offset, totalLen, length));
                  break;
                } else {
                  throw new DataCorruptionException();
                }
              } else {
                buf[i++] = (byte)b;
              }
            }
          }
        } catch (DataCorruptionException e) {
          // Recovery searches forward for PATTERN and steps back its 9 bytes so the header check
          // starts at the marker; records in the damaged span are lost. An EOFException during the
          // search is ignored and the outer loop retries.
          System.out.println("Found corruption!!");
          try {
            IOUtil.skipTill(mIn, PATTERN);
            mIn.skip(-9);
          } catch (EOFException e1) {
          } catch (IOException e1) {
            throw new FileReadException(0, e1, "Input stream");
          }
        } catch (IOException e) {
          throw new FileReadException(0, e, "Input stream");
        }
      }
    }

    public String toString() {
      return mDigestFile.toString() + " (" + mIdx + ")";
    }
    
    /**
     * Location of one record. mSize spans the whole record including its header, while mDocSize is
     * the body length alone.
     */
    private static class DocPosition {
      private final long           mDocid;
      private final long           mOffset;
      private final long           mSize;
      private final long           mDocSize;
      private boolean        mIsDuplicate = false;
      private int         mDuplicateNumber = 0;
      
      public DocPosition(String docid, long offset, long size, long docSize) {
        mDocid  = Long.parseLong(docid);
        mOffset = offset;
        mSize   = size;
        mDocSize = docSize;
      }

      public boolean equals(Object obj) {
        if(obj == null || !obj.getClass().equals(getClass()))
          return false;
        
        DocPosition docPos = (DocPosition)obj;
        
        return (mDocid == docPos.mDocid && 
                mOffset == docPos.mOffset && 
                mSize == docPos.mSize);
      }

      /**
       * Uses the low 32 bits of the offset; equal positions share an offset, so this stays
       * consistent with equals.
       */
      public int hashCode() {
        return (int)(mOffset & 0xFFFFFFFFL);
      }

      public String toString() {
        return "Docid=" + mDocid + " Offset=" + mOffset + " " + "Size="
            + mDocSize;
      }
    }

    /**
     * Signals a record whose docid is shared with another record in the same file, while still
     * handing over its readable doclet.
     */
    static class DuplicateDocletException extends Exception {
      DocPosition mDocPos;
      Doclet      mDoclet;
      
      private DuplicateDocletException(DocPosition docPos, Doclet doclet) {
        mDocPos = docPos;
        mDoclet = doclet;
      }
    }
  }

  /**
   * Wraps a doclet as a DocPlus, reading its header properties once with defaults for any that are
   * missing.
   */
  private static class RebuildDocPlus implements DocPlus {
    private static final String FP               = "FP";
    private static final String UID              = "uid";
    private static final String SOURCE           = "source";
    private static final String LOCAL_SOURCE     = "save";

    private final Doclet        doclet;
    private final long          docid;
    private final long          creationtime;
    private final String        doctype;
    private final long          objectid;
    private final String        collection;
    private final long          offset;
    private final int           fp;
    private final String        name;
    private final String        source;
    private final String        uid;
    private final int[]         mTagids;
    private final String[]      mMeList;

    /**
     * A document counts as outgoing only when its source property is exactly "save".
     */
    private static boolean isOutgoing(Doclet d) {
      String      p = d.getProperties().getProperty(SOURCE);

      return (p != null && p.equals(LOCAL_SOURCE));
    }

    /**
     * Default values: docid, offset and fp become 0, doctype becomes message/rfc822, objectid and
     * creationtime become the docid, and collection becomes "default".
     */
    public RebuildDocPlus(Doclet dl, int[] tagids, String[] meList) {
      doclet = dl;
      mMeList = meList;
      Properties          props = doclet.getProperties();
      name                = doclet.name();
      source              = props.getProperty(SOURCE);
      uid                 = props.getProperty(UID);

      String      p;
      p                   = props.getProperty(DOCID);
      docid               = (p != null)?Long.parseLong(p):0;

      p                   = props.getProperty(DOCTYPE);
      doctype             = (p != null)?p:"message/rfc822";

      p                   = props.getProperty(OBJECTID);
      objectid            = (p != null)?Long.parseLong(p):docid;

      p                   = props.getProperty(COLLECTION);
      collection          = (p != null)?p:"default";

      p                   = props.getProperty(OFFSET);
      offset              = (p != null)?Long.parseLong(p):0;

      p                   = props.getProperty(FP);
      fp                  = (p != null)?Integer.parseInt(p):0;

      p                   = props.getProperty(CREATIONTIME);
      creationtime        = (p != null)?Long.parseLong(p):docid;

      mTagids             = tagids;
    }

    public int[] getTagids() {
      return mTagids;
    }

    public InputStream getAsInputStream() {
      return doclet.contents();
    }

    public long getDocid() {
      return docid;
    }

    public String getDoctype() {
      return doctype;
    }

    public long getObjectid() {
      return objectid;
    }

    public String getCollection() {
      return collection;
    }

    public long getOffset() {
      return offset;
    }

    public int getFP() {
      return fp;
    }

    public String getName() {
      return name;
    }

    public String getSource() {
      return source;
    }

    public String getUID() {
      return uid;
    }

    public void close() {
      try {
        doclet.close();
      } catch (IOException e) {
        throw new FileCloseException(0, e);
      }
    }

    public boolean isOutgoing() {
      return isOutgoing(doclet);
    }

    public String[] getMeList() {
      return mMeList;
    }

    /**
     * Each call builds a new CompoundDoc from the stream that doclet.contents returns.
     */
    public CompoundDoc getDoc() {
      return new CompoundDoc(getAsInputStream());
    }

    public int getSize() {
      return doclet.length();
    }

    public boolean   isNew() { return false; }
    
    public long getCreationTime() { return creationtime; }

  }
}
