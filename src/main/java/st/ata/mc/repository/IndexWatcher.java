/*
 * Watches repository change batches and walks the repository's indexes, producing for each index a
 * pair of views from before and after the changes. Each batch maps keys to docid vectors. update
 * queues batches in the pending queue, and nextIndexPair walks the current pass of indexes. When a
 * pass runs out, nextIndexPair waits for pending batches, moves them to the active queue through
 * nextChanges, and starts a new pass. For each index it finds the changed docs stored there and
 * returns WatcherIndex views whose tag postings are rewound through the queued batches. close sets
 * mDone and wakes any waiting thread.
 */
package st.ata.mc.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.index.AndNotPostingStream;
import st.ata.mc.index.AndPostingStream;
import st.ata.mc.index.DateBoundedPostingStream;
import st.ata.mc.index.EmptyIndex;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.IndexPair;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.index.LongVectorDocidStream;
import st.ata.mc.index.MergePostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.util.LongVector;
import st.ata.util.Text;
import st.ata.util.X;

class IndexWatcher
  implements ChangeObserver, IndexPairIterator
{
  /**
   * Looks up the class through classForName on first use, caches it in loggerClass, and names the
   * logger after it.
   */
  private static final Logger LOGGER = Logger.getLogger(loggerClass() == null ? ((IndexWatcher.loggerClass = classForName("st.ata.mc.repository.IndexWatcher"))).getName() : IndexWatcher.loggerClass.getName());
  /**
   * add: and rem: are prefixed to a tag name to form a key; new: and all: are used alone as keys
   * for vectors of new docs and of all changed docs.
   */
  static final String CHANGE_ADD = "add:";
  static final String CHANGE_REM = "rem:";
  static final String CHANGE_NEW = "new:";
  static final String CHANGE_ALL = "all:";

  private final Repository mRepository;

  // keeps track of the changes which has been applied to
  // the current indexes, until which index
  private final LinkedList mActiveQueue;
  /**
   * One LongVector per active batch that has an all: entry; mActiveDocsCount is their total size
   * and mProcessedDocsCount counts how many of those docs have been found in indexes since the
   * last nextChanges.
   */
  private LongVector[] mActiveDocs;
  private int mActiveDocsCount;
  private int mProcessedDocsCount;


  // keeps track of the changes which are waiting to be applied
  // to the next indexes
  private final LinkedList mPendingQueue;

  /**
   * Current pass over the repository's indexes; it is null between passes while nextIndexPair
   * waits for changes.
   */
  private IndexIterator mIndexIter;
  private boolean mDone;

  IndexWatcher(Repository repository)
    throws InterruptedException
  {
    mActiveQueue = new LinkedList();
    mActiveDocs = null;
    mPendingQueue = new LinkedList();
    mDone = false;
    mRepository = repository;

    // Pending is still empty here, so the first pass has no active batches and each index is
    // returned as a new-only pair.
    nextChanges();
  }

  /**
   * Starts a new pass: it fetches a fresh index iterator, replaces the active queue with every
   * pending batch, collects their all: vectors, resets the processed count and empties the pending
   * queue. nextIndexPair calls it while holding the pending-queue lock.
   */
  private void nextChanges()
    throws InterruptedException
  {
    mIndexIter = mRepository.getIndexes();
    mActiveQueue.clear();
    mActiveQueue.addAll(mPendingQueue);

    // generate the list of active docs
    ListIterator li = mActiveQueue.listIterator();
    ArrayList changedDocs = new ArrayList();
    int changedDocsCount = 0;
    while( li.hasNext() )
    {
      HashMap changes = (HashMap)li.next();
      LongVector lv = (LongVector)changes.get(CHANGE_ALL);
      if( lv == null )
      {
        continue;
      }
      changedDocsCount += lv.size();
      changedDocs.add(lv);
    }
    mActiveDocs = (LongVector[])changedDocs.toArray(new LongVector[changedDocs.size()]);
    mActiveDocsCount = changedDocsCount;
    mProcessedDocsCount = 0;
    mPendingQueue.clear();
  }

  ///////////////////////////////////////
  // ChangeObserver implementation
  //

  public void update(HashMap changes)
  {
    // Updates after close and empty batches are dropped, so an empty map never wakes a waiter.
    if( mDone ) { return; }
    if( changes.size() == 0 )
    {
      return;
    }
    synchronized( mPendingQueue )
    {
      mPendingQueue.addLast(changes);
      // The only waiter sleeps while the queue is empty, so a notify is sent only when the queue
      // goes from empty to one batch.
      if( mPendingQueue.size() == 1 )
      {
        mPendingQueue.notify();  
      }
    }
  }

  /**
   * Reports true when the next nextIndexPair call would wait, either because the iterator would
   * block or because no pass is running, and in both cases no batch is pending.
   */
  public boolean willBlock()
  {
    if( mDone ) { return false; }
    if( mIndexIter != null
        && mIndexIter.willBlock()
        && mPendingQueue.size() == 0
      )
    {
      return true;
    }
    if( mIndexIter == null
        && mPendingQueue.size() == 0
      )
    {
      return true;
    }
    return false;
  }

  /**
   * Returns null once closed, including when close happens while this method is waiting for
   * changes.
   */
  public IndexPair nextIndexPair()
    throws InterruptedException
  {
    if( mDone ) { return null; }
    Index index = mIndexIter.nextIndex();
    if( index == null )
    {
      // we may have some pending changes...
      mIndexIter.close();
      mIndexIter = null;
      synchronized( mPendingQueue )
      {
        while( mPendingQueue.size() == 0 && !mDone )
        {
          mPendingQueue.wait();
        }
        // closed while waiting
        if( mDone ) { return null; }
        nextChanges();
        index = mIndexIter.nextIndex();
      }
    }
    if( mActiveQueue.size() == 0 )
    {
      // With no active batches the old side is empty, and the new side is the whole index minus
      // docs pending as new, not limited to changed docs and not cached.
      return new SimpleIndexPair(EmptyIndex.EMPTY, new WatcherIndex(mRepository, mPendingQueue, index, null, false));
    }
    
    // Once every changed doc has been found, the rest of the pass is skipped: the replacement
    // iterator returns null at once, so the next call closes it and waits for pending batches.
    if( mProcessedDocsCount == mActiveDocsCount )
    {
      mIndexIter.close();
      mIndexIter = new IndexIterator()
        {
          public boolean willBlock() { return true; }
          public Index nextIndex() { return null; }
          public void close() {}
        };
      return SimpleIndexPair.EMPTY;
    }
    else
    {
      // compute which of the docs in mActiveDocs are used in this index
      PostingStream alldocs=index.getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
      PostingStream psChanged = LongVectorDocidStream.newInstance(mActiveDocs);
      PostingStream conj = AndPostingStream.and(alldocs, psChanged);
      long docid = conj.get();
      // A get() of Long.MIN_VALUE is taken to mean that none of the changed docs are stored in
      // this index.
      if( docid == Long.MIN_VALUE )
      {
        conj.close();
        return SimpleIndexPair.EMPTY;
      }
      LongVector activeDocs = new LongVector();
      while( !conj.isEmpty() )
      {
        activeDocs.addElement(docid);
        docid = conj.next();
      }
      conj.close();
      mProcessedDocsCount += activeDocs.size();
      // The new view rewinds pending batches from the backing index, and the old view is built on
      // the new view and also rewinds the active batches; both are limited to the changed docs
      // found here.
      Index newIndex = new WatcherIndex(mRepository, mPendingQueue, index, activeDocs, true/*cache*/);
      Index oldIndex = new WatcherIndex(mRepository, mActiveQueue, newIndex, activeDocs, false);
      return new SimpleIndexPair(oldIndex, newIndex);
    }
  }

  /**
   * mDone is set before the waiter is woken, so a thread blocked in nextIndexPair sees it and
   * returns null; queued batches are thrown away and later update calls are ignored.
   */
  public void close()
  {
    mDone = true;
    mRepository.releaseIndexWatcher(this);
    if( mIndexIter != null )
    {
      mIndexIter.close();
    }
    mActiveQueue.clear();
    synchronized(mPendingQueue)
    {
      mPendingQueue.clear();
      mPendingQueue.notify();  
    }
  }

  /**
   * Uses up pairs without returning them until willBlock reports that the next call would wait.
   */
  public void skipUntilBlock()
    throws InterruptedException
  {
    while( !willBlock() )
    {
      nextIndexPair();
    }
  }

  ///////////////////////////////////
  // WatcherIndex impl.
  //

  private static class WatcherIndex
    implements Index
  {
    /**
     * mQueue is the batch list that this view rewinds through, and mChangedDocs, when not null,
     * limits every result to those docids.
     */
    private final Repository mRepository;
    private final LinkedList mQueue;
    private final Index mIndex;
    private final LongVector mChangedDocs;
    private final boolean mCache;

    WatcherIndex(
      Repository repository,
      LinkedList queue,
      Index backingIndex,
      LongVector changedDocs,
      boolean cache)
    {
      mRepository = repository;
      mQueue = queue;
      mIndex = backingIndex;
      mChangedDocs = changedDocs;
      mCache = cache;
    }

    public long getMinDocid() { X.noimpl(); return 0; }
    public long getMaxDocid() { X.noimpl(); return 0; }
    public int getDocCount() { X.noimpl(); return 0; }
    public int getTermCount() { X.noimpl(); return 0; }
    public double getDensity(Term term) { X.noimpl(); return 0; }

    /**
     * Field 0 is handled as the tag field and rewound through the queue; other fields come
     * straight from the backing index. Either result is then limited to the changed docs, stripped
     * of docs queued as new, and cached when caching is on.
     */
    public PostingStream getPostings(boolean p, Term term)
    {
      PostingStream ps = cache(p, term);
      if( ps != null )
      {
        return ps;
      }
      if( term.getField() != 0 )
      {
        ps = mIndex.getPostings(p, term);
      }
      else
      {
        ps = tagsPostingStream(p, term);
      }

      if( mChangedDocs != null )
      {
        ps = AndPostingStream.and(
                ps,
                LongVectorDocidStream.newInstance(mChangedDocs));
      }
      ps = AndNotPostingStream.andnot(ps, newDocsPostingStream());
      ps = cache(p, term, ps);
      return ps;
    }

    /**
     * Without a changed-doc list the backing index answers the date range; with one, only the
     * changed docs are kept and bounded by the dates.
     */
    public PostingStream getPostings(long after, long before)
    {
      PostingStream ps = cache(after, before);
      if( ps != null )
      {
        return ps;
      }
      if( mChangedDocs == null )
      {
        ps = mIndex.getPostings(after, before);
      }
      else
      {
        ps = LongVectorDocidStream.newInstance(mChangedDocs);
        ps = DateBoundedPostingStream.newInstance(after, before, ps);
      }
      ps = AndNotPostingStream.andnot(ps, newDocsPostingStream());
      ps = cache(after, before, ps);
      return ps;
    }

    private final HashMap mPSCachePos = new HashMap();
    private final HashMap mPSCacheNeg = new HashMap();
    /**
     * Reads the stream fully into a LongVector, closes it, stores the vector under the term in the
     * map for p, and returns a new stream over the vector. Caching is skipped when it is off or
     * the backing index holds at most one doc.
     */
    private PostingStream cache(boolean p, Term term, PostingStream ps)
    {
      if( !mCache ) { return ps; }
      if( mIndex.getDocCount() <= 1 )
      {
        return ps;
      }
      long docid = ps.get();
      LongVector lv = new LongVector();
      while( !ps.isEmpty() )
      {
        lv.addElement(docid);
        docid = ps.next();
      }
      ps.close();
      if( LOGGER.isLoggable(Level.FINE) )
      {
        LOGGER.fine("Cached:"+p+" field:"+term.getField()+" pattern:"+term.getPatternString()+" size:"+lv.size()+" obj:"+this);
      }
      if( p )
      {
        mPSCachePos.put(term, lv);
      }
      else
      {
        mPSCacheNeg.put(term, lv);
      }
      ps = LongVectorDocidStream.newInstance(lv);
      return ps;
    }

    /**
     * Gives a new stream over the cached vector on each hit, so callers can consume and close it
     * without affecting the cache.
     */
    private PostingStream cache(boolean p, Term term)
    {
      if( !mCache ) { return null; }
      if( mIndex.getDocCount() <= 1 )
      {
        return null;
      }
      LongVector lv;
      if( p )
      {
        lv = (LongVector)mPSCachePos.get(term);
      }
      else
      {
        lv = (LongVector)mPSCacheNeg.get(term);
      }
      if( lv == null )
      {
        return null;
      }
      if( LOGGER.isLoggable(Level.FINE) )
      {
        LOGGER.fine("Found Cached:"+p+" field:"+term.getField()+" pattern:"+term.getPatternString()+" size:"+lv.size()+" obj:"+this);
      }
      return LongVectorDocidStream.newInstance(lv);
    }


    private final HashMap mPSCacheAfter = new HashMap();
    /**
     * Stores the vector in a two-level map, first by after and then by before, so only an exact
     * repeat of both bounds is found again.
     */
    private PostingStream cache(long after, long before, PostingStream ps)
    {
      if( !mCache ) { return ps; }
      if( mIndex.getDocCount() <= 1 )
      {
        return ps;
      }
      long docid = ps.get();
      LongVector lv = new LongVector();
      while( !ps.isEmpty() )
      {
        lv.addElement(docid);
        docid = ps.next();
      }
      ps.close();
      if( LOGGER.isLoggable(Level.FINE) )
      {
        LOGGER.fine("Cached: after:"+after+" before:"+before+" size:"+lv.size()+" obj:"+this);
      }
      Long afterL = new Long(after);
      HashMap hashBefore = (HashMap)mPSCacheAfter.get(afterL);
      if( hashBefore == null )
      {
        hashBefore = new HashMap();
        mPSCacheAfter.put(afterL, hashBefore);
      }
      hashBefore.put(new Long(before), lv);
      ps = LongVectorDocidStream.newInstance(lv);
      return ps;
    }

    private PostingStream cache(long after, long before)
    {
      if( !mCache ) { return null; }
      if( mIndex.getDocCount() <= 1 )
      {
        return null;
      }
      HashMap hashBefore = (HashMap)mPSCacheAfter.get(new Long(after));
      if( hashBefore == null )
      {
        return null;
      }
      LongVector lv = (LongVector)hashBefore.get(new Long(before));
      if( lv == null )
      {
        return null;
      }
      if( LOGGER.isLoggable(Level.FINE) )
      {
        LOGGER.fine("Found Cached: after:"+after+" before:"+before+" size:"+lv.size()+" obj:"+this);
      }
      return LongVectorDocidStream.newInstance(lv);
    }

    /**
     * Reads the queue under its lock, because update can add batches from another thread; when no
     * batch has a new: entry the result is PostingStream.EMPTY.
     */
    private PostingStream newDocsPostingStream()
    {
      ArrayList newdocs = new ArrayList();
      synchronized(mQueue)
      {
        newdocs = getNewDocsPostingStream(mQueue, newdocs);
      }
      if( newdocs.size() > 0 )
      {
        return MergePostingStream.mergeAll(newdocs);
      }
      return PostingStream.EMPTY;
    }

    private ArrayList getNewDocsPostingStream(LinkedList ll, ArrayList result)
    {
      if( ll == null || ll.size() == 0 )
      {
        return result;
      }
      ListIterator li = ll.listIterator();
      while( li.hasNext() )
      {
        HashMap changes = (HashMap)li.next();
        LongVector lv = (LongVector)changes.get(CHANGE_NEW);
        if( lv == null )
        {
          continue;
        }
        result.add(LongVectorDocidStream.newInstance(lv));
      }
      return result;
    }

    /**
     * Walks from the newest batch to the oldest, undoing each one in turn on top of the backing
     * postings.
     */
    private PostingStream tagsPostingStream(boolean p, Term term)
    {
      synchronized(mQueue)
      {
        PostingStream ps = mIndex.getPostings(p, term);
        ListIterator li = mQueue.listIterator(mQueue.size());
        while( li.hasPrevious() )
        {
          HashMap changes = (HashMap)li.previous();
          ps = rewind(changes, ps, p, term);
        }
        return ps;
      }
    }

    /**
     * When p is true, docs a batch removed the tag from are added back (only if the backing index
     * holds them) and docs it added the tag to are taken out; when p is false the two roles swap.
     * Removals are handled before additions within each batch.
     */
    private PostingStream rewind(HashMap changes, PostingStream ps, boolean p, Term term)
    {
      PostingStream moddocps;
      moddocps = changesPostingStream(changes, CHANGE_REM, term);
      if( moddocps != null )
      {
        if( p )
        {
          PostingStream alldocs=mIndex.getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
          moddocps = AndPostingStream.and(moddocps, alldocs);
          ps = MergePostingStream.merge(ps, moddocps);
        }
        else
        {
          ps = AndNotPostingStream.andnot(ps, moddocps);
        }
      }
      moddocps = changesPostingStream(changes, CHANGE_ADD, term);
      if( moddocps != null )
      {
        if( p )
        {
          ps = AndNotPostingStream.andnot(ps, moddocps);
        }
        else
        {
          PostingStream alldocs=mIndex.getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
          moddocps = AndPostingStream.and(moddocps, alldocs);
          ps = MergePostingStream.merge(ps, moddocps);
        }
      }
      return ps;
    }

    /**
     * A plain term looks up one key, for example add: followed by the lower-cased pattern. A
     * wildcard term is matched without case against every repository tag, and the vectors for each
     * match are merged. The result is null when nothing matches.
     */
    private PostingStream changesPostingStream(HashMap changes, String operation, Term term)
    {
      if( !term.containsRegexp() )
      {
        LongVector lv = (LongVector)changes.get(operation+term.getPatternStringLower());
        if( lv != null )
        {
          return LongVectorDocidStream.newInstance(lv);
        }
        return null;
      }
      String[] alltags = mRepository.getAllTags();
      ArrayList al = new ArrayList();
      for( int i = 0;i < alltags.length; i++ )
      {
        String tag = alltags[i];
        if( !Text.matchWildCard(/*ignoreCase*/true, new Text(tag), term.getPatternText()) )
        {
          continue;
        }
        LongVector lv = (LongVector)changes.get(operation+tag);
        if( lv != null )
        {
          al.add(LongVectorDocidStream.newInstance(lv));
        }
      }
      int alsize = al.size();
      if( alsize > 0 )
      {
        return MergePostingStream.mergeAll((PostingStream[])al.toArray(new PostingStream[alsize]));
      }
      return null;
    }
  }

  //
  // boiler-plate class lookup for the logger
  static Class loggerClass;
  static Class loggerClass() { return loggerClass; }
  /**
   * Turns a missing class into NoClassDefFoundError, so the static logger setup fails with an
   * Error rather than a checked exception.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
