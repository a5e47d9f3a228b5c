package st.ata.mc.indexmgr;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.indexmgr.te.TermExpandIndex;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.util.X;

/**
 * Coordinates the rebuilding of an IndexManager's indexes and only these indexes
 * it does not manage the explorer indexes or archives.
 */
class IndexRebuilder implements Rebuilder {
  private static final Logger LOGGER =
    Logger.getLogger(IndexRebuilder.class.getName());

  private File mRepository;
  private ProtocolProgressListener mPPL;
  private File mRebuildDir;
  private TermExpander mWildcardTree;
  private IndexSet mIndexSet;

  /**
   * Only files matching these names are deleted or moved by abort and commit. Anything else in the
   * directories is left in place.
   */
  private static FilenameFilter mAllIndexesFF = new FilenameFilter() {
    public boolean accept(File dir, String name) {
      return
        name.equals("indexset") ||
        name.startsWith("mdi") ||
        name.startsWith("sdi") ||
        name.startsWith("termexpandindex");
    }
  };

  public IndexRebuilder(File repository,
      File rebuildDir,
      ProtocolProgressListener ppl) {
    LOGGER.log(Level.INFO,
        "Creating IndexRebuilder"+
        "; repository:"+repository+
        " rebuildDir:"+rebuildDir);
    mRepository = repository;
    mPPL = ppl;
    mRebuildDir = rebuildDir;
  }

  /**
   * @return the maximum amount of diskspace this rebuilder will need
   * to complete a rebuild; a conservative multiple of the
   * current space required for the indexes.
   */
  public int diskSpace() {
    long totalsize = 0;
    File[] files = mRepository.listFiles(mAllIndexesFF);
    for (int i=0; i < files.length; i++)
      totalsize += files[i].length();
    // This reports three times the current index size; for example, 10 MB of index files reports
    // 30 MB.
    return (int) Math.min(totalsize*3L, Integer.MAX_VALUE);
  }

  public int getLastKnownGoodVid() {
    return -1;
  }

  /**
   * Creates the empty index set and wildcard tree in the rebuild directory.
   */
  public long create(PageFile pf)
    throws InterruptedException {
    // pf is not used here, and no page id is produced, hence -1.
    IndexSet.createNew(mRebuildDir, 0);
    TermExpandIndex.create(mRebuildDir,"termexpandindex");
    return -1L;
  }

  /**
   * Opens the wildcard tree and index set in the rebuild directory, restarts
   * them and begins a transaction on each.
   */
  public void beginTransaction(PageFile pf, long pid, int vid) {
    // The wildcard tree is opened first because IndexSet.open takes it as an argument. Both
    // structures are then restarted at 0 before their transactions begin.
    mWildcardTree = TermExpandIndex.open(mRebuildDir, "termexpandindex");
    CaseFolderTokenListener normalizer = new CaseFolderTokenListener(null);
    mIndexSet = IndexSet.open(
      mRebuildDir,
      null, null, null, mWildcardTree, normalizer,
      false
    );
    mWildcardTree.restart(0);
    mIndexSet.restart(0);
    mWildcardTree.beginTransaction(TransactionData.REBUILD);
    mIndexSet.beginTransaction();
  }

  public void consolidate() {
  }

  /**
   * Adds the document to the indexes.
   * @param d  a non-null document
   */
  public void addDoc(DocPlus d) {
    X.checkargs(d != null);
    mIndexSet.newDocument(d);
  }

  /**
   * The current batch is committed and a new transaction is opened immediately, so later addDoc
   * calls always have one to write into.
   */
  public void flush(int addedDocIdsBase) {
    mIndexSet.prepare(addedDocIdsBase);
    mIndexSet.commit();
    mIndexSet.importmaintenance();
    mIndexSet.beginTransaction();
  }

  /**
   * This may be called many times while building.
   */
  public void compress() {
  }

  public void abort() {
    // Both structures are closed before their files are deleted. Only files in the rebuild
    // directory are removed.
    close();
    File[] files = mRebuildDir.listFiles(mAllIndexesFF);
    for (int i = 0; i < files.length; i++) {
      FileUtils.checkedDelete(files[i]);
    }
  }

  /**
   * Both structures are prepared before either commits. An IOException from the wildcard tree is
   * rethrown as FileWriteException.
   */
  public void prepare(int commitVid) {
    mIndexSet.prepare(commitVid);
    try {
      mWildcardTree.prepare(commitVid);
    } catch (IOException ie) {
      throw new FileWriteException(0, ie);
    }
    mIndexSet.commit();
    try {
      mWildcardTree.commit();
    } catch (IOException ie) {
      throw new FileWriteException(0, ie);
    }
    // Maintenance runs only after both commits have succeeded.
    mIndexSet.maintenance(mPPL);
    mWildcardTree.maintenance(mPPL);
  }

  /**
   * The old index files are deleted before the renames, so each renamed file lands on a free name
   * in the repository.
   */
  public void commit() {
    // delete all existing files
    close();
    File[] oldfiles = mRepository.listFiles(mAllIndexesFF);
    for (int i = 0; i < oldfiles.length; i++) {
      FileUtils.checkedDelete(oldfiles[i]);
    }

    // move all new transient files over to repository
    File[] newfiles = mRebuildDir.listFiles(mAllIndexesFF);
    for (int i = 0; i < newfiles.length; i++) {
      File newfile = new File(mRepository, newfiles[i].getName());
      FileUtils.checkedRenameTo(newfiles[i], newfile);
    }
  }

  private void close() {
    // Both fields are null until beginTransaction runs, so abort or commit before then closes
    // nothing.
    if (mIndexSet != null) {
      mIndexSet.close();
    }
    if (mWildcardTree != null) {
      mWildcardTree.close();
    }
  }
}
