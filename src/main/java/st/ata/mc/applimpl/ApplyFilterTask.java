/*
 * Applies a Filter to every document yielded by a PostingStream, letting it change each document's
 * tags inside CHANGETAGS repository transactions. run is the thread entry point: it reports a
 * major step, calls applyFilter, and ends by reporting done or cancelled, or a fatal error.
 * applyUndoableFilter does the same pass but also records each document's tag additions and
 * removals for undo, and needs setTotalCount first. cancel clears a shared volatile flag that both
 * loops test after each document, and the stream is closed on every exit path of run.
 */
package st.ata.mc.applimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.MailClientException;
import st.ata.mc.filter.Filter;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.X;

/**
 *  Apply specified filter.  The task can be cancelled.
 */
public class ApplyFilterTask extends Thread implements CancelListener 
{
  private static final Logger LOGGER = Logger.getLogger(
      ApplyFilterTask.class.getName());
  /**
   * With multiple transactions, a commit happens after every 200 documents.
   */
  private final static int TRANS_MAX_DOC_COUNT = 200;
  /**
   * Progress is reported after every 100 documents.
   */
  private final static int MINOR_UPDATE_INTERVAL = 100;
  private final Repository mRepository;
  private final ProtocolProgressListener mPPL;
  /**
   * Volatile because cancel is called from another thread than the one running the loops.
   */
  private volatile boolean mTaskContinue = true;
  private Thread mThread;
  private final Filter mFilter;
  private final PostingStream mPS;
  /**
   * Stays -1 until setTotalCount is called; run passes it as the upper bound of the progress
   * counter.
   */
  private int mTotalCount = -1;

  ApplyFilterTask(Repository repository, 
      ProtocolProgressListener ppl, Filter filter,
      PostingStream ps) {
    mRepository = repository;
    mPPL = ppl;
    mFilter = filter;
    mPS = ps;
  }

  /**
   *  Set the total number of documents to process.
   *  Used to report progress.
   */
  void setTotalCount(int totalCount) {
    mTotalCount = totalCount;
  }

  public void run() {
    mThread = Thread.currentThread();
    // A task cancelled before it starts closes its stream and returns without reporting done or
    // cancelled.
    if (!mTaskContinue) {
      closeStream();
      return;
    }
    LOGGER.info("Running ApplyFilterTask");
    // Issue major step.
    try {
      mPPL.reportMajorStep("Applying Rules ",1,new String[] {"Messages"},new int[] {0},new int[] {mTotalCount});
      // Really do it
      applyFilter(false);
      mPS.close();
    } catch (MailClientException mce) {
      closeStream();
      LOGGER.log(Level.SEVERE,"Error running ApplyFilterTask",mce);
      mPPL.reportFatalError(mce);
      // MailClientException can be rethrown from run, which declares no checked exceptions, so it
      // must be unchecked; any other Throwable is wrapped in one with code 0 after the same
      // cleanup and reporting.
      throw mce;
    } catch (Throwable t) {
      closeStream();
      LOGGER.log(Level.SEVERE,"Error running ApplyFilterTask",t);
      mPPL.reportFatalError(t);
      throw new MailClientException(0,"Error running ApplyFilterTask",t);
    }
    // Update status. Done or cancelled?
    if (!mTaskContinue) {
      mPPL.cancelled();
    } else {
      mPPL.done();
    }
  }

  /**
   * With singleTransaction false, 450 documents commit after 200 and 400, and the final commit
   * covers the last 50; progress goes out at 0, 100, 200, 300, 400 and finally 450. With
   * singleTransaction true, all changes go into the one transaction opened here.
   */
  void applyFilter(boolean singleTransaction) {
    long start = System.currentTimeMillis();
    int count = 0;
    int[] vals = new int[1];
    vals[0] = count;
    mPPL.reportMinorStep(vals);
    mRepository.beginTransaction(TransactionData.CHANGETAGS);
    while (!mPS.isEmpty()) {
      long docid = mPS.get();
      // Get modifier
      DocPlusPlus dp = mRepository.makeDocPlus(docid,false);
      // Apply filter - changes tags
      mFilter.apply(dp);
      // Move to next.
      count++;
      vals[0] = count;
      if (count%MINOR_UPDATE_INTERVAL==0) {
        mPPL.reportMinorStep(vals);
      }
      // Break into multiples
      if (count%TRANS_MAX_DOC_COUNT==0 && !singleTransaction) {
        mRepository.commit();
        mRepository.beginTransaction(TransactionData.CHANGETAGS);
      }
      // Cancelled?
      if (!mTaskContinue) {
        break;
      }
      mPS.next();
    }
    mRepository.commit();
    // Update status.
    mPPL.reportMajorStep("Applied filter to "+count+" documents");
    mPPL.reportMinorStep(vals);
    LOGGER.info(
        "Applied filter to "+count+" documents in "
        +(System.currentTimeMillis()-start)+"ms"
      );
  }

  /**
   * Returns an AList whose "additions" and "removals" arrays are indexed by position in the
   * stream; entry i holds what the filter added to or removed from the i-th document's tags.
   */
  AList applyUndoableFilter(boolean singleTransaction) {
    assert mTotalCount>=0 : "count:"+mTotalCount;
    long start = System.currentTimeMillis();
    int count = 0;
    int[] vals = new int[1];
    vals[0] = count;
    mPPL.reportMinorStep(vals);
    mRepository.beginTransaction(TransactionData.CHANGETAGS);
    // Sized from setTotalCount, so the stream must yield no more documents than mTotalCount.
    String[][] additions = new String[mTotalCount][];
    String[][] removals = new String[mTotalCount][];
    while (!mPS.isEmpty()) {
      long docid = mPS.get();
      // Get modifier
      DocPlusPlus dp = mRepository.makeDocPlus(docid,false);
      // Save existing tags
      String[] oldTags = dp.getTags();
      // Apply filter - changes tags
      mFilter.apply(dp);
      String[] newTags = dp.getTags();
      // Figure out the difference.
      UndoRedo.findDifference(oldTags,newTags,additions, removals,count);
      // Move to next.
      count++;
      vals[0] = count;
      if (count%MINOR_UPDATE_INTERVAL==0) {
        mPPL.reportMinorStep(vals);
      }
      // Break into multiples
      if (count%TRANS_MAX_DOC_COUNT==0 && !singleTransaction) {
        mRepository.commit();
        mRepository.beginTransaction(TransactionData.CHANGETAGS);
      }
      // Cancelled?
      if (!mTaskContinue) {
        X.noimpl(); // Cleanup on cancel is not implemented.
        break;
      }
      mPS.next();
    }
    // With assertions enabled, a stream shorter than the total count fails here.
    assert mTotalCount==count
      : "totalCount:"+mTotalCount+" count:"+count;
    mRepository.commit();
    // Update status.
    mPPL.reportMajorStep("Applied filter to "+count+" documents");
    mPPL.reportMinorStep(vals);
    LOGGER.info(
        "Applied filter to "+count+" documents in "
        +(System.currentTimeMillis()-start)+"ms"
      );
    AList result = new HashtableAList();
    result.putStringArrayArray("additions",additions);
    result.putStringArrayArray("removals",removals);
    return result;
  }

  /**
   * Close errors are only logged, so the caller's own error reporting or return still proceeds.
   */
  private void closeStream() {
    try {
      mPS.close();
    } catch (Exception e) {
      LOGGER.log(Level.WARNING,"Error closing posting stream",e);
    }
  }

  /**
   * Only requests a stop: a running loop sees the cleared flag after finishing its current
   * document.
   */
  public void cancel() {
    mTaskContinue = false;
    if (mThread != Thread.currentThread()) {
    }
  }
}
