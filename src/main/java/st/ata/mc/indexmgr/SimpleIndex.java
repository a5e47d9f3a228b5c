package st.ata.mc.indexmgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.error.FileReadException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.index.AndNotPostingStream;
import st.ata.mc.index.AndPostingStream;
import st.ata.mc.index.Index;
import st.ata.mc.index.MergePostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.mc.index.TermFactory;
import st.ata.mc.indexmgr.sd.SDICollection;
import st.ata.mc.repository.SummaryManager;
import st.ata.mc.repository.TagIndex;
import st.ata.mc.repository.TagMap;
import st.ata.mc.term.Field;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * Simple index which adapts a limited portion of this indexmanager's index functionality
 * as an index itself. This will allow indexmanager indexes to be combined with other indexes
 * in a single query. Instances may be reset and reused.
 */
public class SimpleIndex implements Index {
  private static final Logger LOGGER =
    Logger.getLogger(SimpleIndex.class.getName());

  private static final String[] EMPTY_STRING_ARRAY = new String[0];
  private Index mIndex;
  private TagMap mTagMap;
  private TagIndex mTagIndex;
  private SummaryManager mSummaryMgr;
  private TermExpander mWildcardTree;
  private boolean mIsSDI;
  /**
   * This caches the tag ids of the single document behind an SDI. It is loaded on the first tag
   * query and cleared by reset.
   */
  private int[] mSDITags;

  public SimpleIndex(Index index,
      TagMap tagMap,
      TagIndex tagIndex,
      SummaryManager summaryMgr,
      TermExpander wildcardTree,
      boolean isSDI) {
    mIndex = index;
    mTagMap = tagMap;
    mTagIndex = tagIndex;
    mSummaryMgr = summaryMgr;
    mWildcardTree = wildcardTree;
    mSDITags = null;
    mIsSDI = isSDI;
  }

  /**
   * Every field stays null until reset is called.
   */
  public SimpleIndex() {}

  public void reset(Index index,
      TagMap tagMap,
      TagIndex tagIndex,
      SummaryManager summaryMgr,
      TermExpander wildcardTree,
      boolean isSDI) {
    mIndex = index;
    mTagMap = tagMap;
    mTagIndex = tagIndex;
    mSummaryMgr = summaryMgr;
    mWildcardTree = wildcardTree;
    // The cached tags are cleared so that a reused instance does not answer with a previous
    // document's tags.
    mSDITags = null;
    mIsSDI = isSDI;
  }

  /**
   * Not currently supported.
   * @return minimum docid recorded in the index
   */
  public long getMinDocid() {
    X.fail("getMinDocid not currently supported");
    return Long.MIN_VALUE;
  }

  /**
   * Not currently supported.
   * @return maximum docid recorded in the index
   */
  public long getMaxDocid() {
    X.fail("getMaxDocid not currently supported");
    return Long.MAX_VALUE;
  }

  /**
   * Retrieves the count of docs recorded in the index
   * @return count of docs recorded in the index
   */
  public int getDocCount() {
    return mIndex.getDocCount();
  }

  /**
   * Not currently supported.
   * @return count of fields recorded in the index
   */
  public int getFieldCount() {
    X.fail("getFieldCount not currently supported");
    return 0;
  }

  /**
   * Not currently supported.
   * @return count of terms recorded in the index
   */
  public int getTermCount() {
    X.fail("getTermCount not currently supported");
    return 0;
  }

  /**
   * Not currently supported.
   * @return the density as a double
   */
  public double getDensity(Term term) {
    X.fail("getDensity not currently supported");
    return 0.0;
  }

  /**
   * Retrieves the postings for the specified field & term in the index.
   * Tag terms (field 0) are resolved through the tag map.
   * @return postings for fields & terms in the index.
   */
  public PostingStream getPostings(boolean p, Term term) {
    // Field 0 holds tags, which are resolved through the tag map instead of the term index.
    if (term.getField() == Field.FP_TAG)
      return getTagPostings(p, term);
    else
      return getTermPostings(p, term);
  }

  private PostingStream getTermPostings(boolean p, Term term) {
    if (term.containsRegexp()) {
      Text[] patterns = null;
      try {
        long start = System.currentTimeMillis();
        // The wildcard pattern is expanded into concrete terms from the wildcard tree. Timing is
        // logged only at FINE.
        patterns = mWildcardTree.findWildCard(term.getPatternText());
        if (LOGGER.isLoggable(Level.FINE))
          LOGGER.fine(
            "FindWildCard: "+term.getPatternText()+
            " time:"+(System.currentTimeMillis()-start)+"ms"+
            " count:"+patterns.length
          );
      } catch (InterruptedException ie) {
        throw new TaskInterruptedException(1, ie);
      } catch (IOException e) {
        throw new FileReadException(0, e);
      }
      // If no term matches the pattern, the result is empty postings.
      if (patterns == null || patterns.length == 0) {
        return PostingStream.EMPTY;
      } else {
        PostingStream[] result = new PostingStream[patterns.length];
        int i = 0;
        for (; i < patterns.length; i++) {
          Term tmpterm = TermFactory.getInstance(term.getField(),patterns[i]);
          try {
            result[i] = mIndex.getPostings(p, tmpterm);
          } catch (RuntimeException e) {
            // Streams opened for earlier expansions are closed before rethrowing, so a failure
            // part way through leaks none of them.
            for (int j = 0; j < i; j++)
              result[j].close();
            throw e;
          }
        }
        // A single expansion is returned unwrapped.
        if (result.length == 1) {
          return result[0];
        } else {
          // With p set, a document matching any expansion qualifies, so the streams are merged.
          // Otherwise they are intersected, in line with the tag path, where p false selects
          // documents lacking the tag.
          if (p)
            return MergePostingStream.mergeAll(result);
          else
            return AndPostingStream.andAll(result);
        }
      }
    } else {
      return mIndex.getPostings(p, term);
    }
  }

  /**
   * Retrieves the postings for the specified tag term in the index.
   * @return postings for the tag term in the index.
   */
  private PostingStream getTagPostings(boolean p, Term term) {
    if (term.containsRegexp()) {
      // find all tags which satisfy regex and combine their postings
      ArrayList al = new ArrayList();
      // Tags are tested against the lower-cased pattern. A tag's id is its index in the tag array,
      // and null entries are skipped.
      Text lowerPattern = term.getPatternTextLower();
      String[] alltags = mTagMap.getTags();
      for (int i = 0; i < alltags.length; i++) {
        String tag = alltags[i];
        if (tag != null&& Text.matchWildCard(true, new Text(tag), lowerPattern))
          al.add(new Integer(i));
      }
      int[] tagids = new int[al.size()];
      for (int i = 0; i < tagids.length; i++)
        tagids[i] = ((Integer) al.get(i)).intValue();
      if (mIsSDI) {
        if (mSDITags == null) {
          // For an SDI the wrapped index must be a SingleDocIndex, or this cast fails. The tags of
          // its one document are fetched once and cached.
          SDICollection.SingleDocIndex sdi = (SDICollection.SingleDocIndex) mIndex;
          long docid = sdi.getDocid();
          mSDITags = mSummaryMgr.getTags(docid);
        }
        // If any matching tag is on the document, p returns all its postings and not-p returns
        // none. If no tag matches, the results are swapped.
        for (int j = 0; j < tagids.length; j++) {
          int tagid = tagids[j];
          boolean found = false;
          for (int i = 0; i < mSDITags.length; i++) {
            if (mSDITags[i] == tagid) {
              found = true;
              break;
            }
          }
          if (found) {
            if (p)
              return getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
            else
              return PostingStream.EMPTY;
          }
        }
        if (p)
          return PostingStream.EMPTY;
        else
          return getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
      } else {
        // For a multi-document index, the tag's docids are combined with all documents:
        // intersected for p, subtracted otherwise.
        PostingStream tagStream = mTagIndex.getDocids(tagids);
        try {
          PostingStream alldocs = getPostings(Long.MIN_VALUE,Long.MAX_VALUE);
          try {
            if (!p)
              return AndNotPostingStream.andnot(alldocs, tagStream);
            else
              return AndPostingStream.and(alldocs, tagStream);
          } catch (RuntimeException e) {
            alldocs.close();
            throw e;
          }
        } catch (RuntimeException e) {
          tagStream.close();
          throw e;
        }
      }
    } else {
      String tagStr = term.getPatternString();
      int tagid = mTagMap.getTagid(tagStr);
      // The exact lookup comes first, and a negative id means no match. The case-insensitive scan
      // then takes the first tag that matches.
      if (tagid < 0) {
        // try to find a tag that matches regardless of case
        String[] alltags = mTagMap.getTags();
        for (int i = 0; i < alltags.length; i++) {
          String tag = alltags[i];
          if (tag != null&& tagStr.equalsIgnoreCase(tag)) {
            tagid = i;
            break;
          }
        }
      }

      if (mIsSDI) {
        if (mSDITags == null) {
          SDICollection.SingleDocIndex sdi = (SDICollection.SingleDocIndex) mIndex;
          long docid = sdi.getDocid();
          mSDITags = mSummaryMgr.getTags(docid);
        }
        boolean found = false;
        for (int i = 0; i < mSDITags.length; i++) {
          if (mSDITags[i] == tagid) {
            found = true;
            break;
          }
        }
        if (found) {
          if (p)
            return getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
          else
            return PostingStream.EMPTY;
        } else {
          if (p)
            return PostingStream.EMPTY;
          else
            return getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
        }
      } else {
        PostingStream tagStream = mTagIndex.getDocids(tagid);
        try {
          PostingStream alldocs = getPostings(Long.MIN_VALUE,Long.MAX_VALUE);
          try {
            if (!p)
              return AndNotPostingStream.andnot(alldocs, tagStream);
            else
              return AndPostingStream.and(alldocs, tagStream);
          } catch (RuntimeException e) {
            alldocs.close();
            throw e;
          }
        } catch (RuntimeException e) {
          tagStream.close();
          throw e;
        }
      }
    }
  }

  /**
   * Retrieves a specified page of the document postings for the index.
   * @param after  exclusive docid to return postings after
   * @param before  exclusive docid to return postings before
   * @return a postingstream
   */
  public PostingStream getPostings(long after, long before) {
    // Both bounds are exclusive; callers here pass Long.MIN_VALUE and Long.MAX_VALUE to cover
    // every document.
    return mIndex.getPostings(after, before);
  }


  /**
   * Equality is based on referential equality of the wrapped index.
   * @param obj other object
   * @return true if both wrap the same index
   */
  public boolean equals(Object obj) {
    // Instances are equal only when they wrap the very same index object. Delegating hashCode to
    // that object keeps equals and hashCode consistent.
    if (obj == null || !obj.getClass().equals(getClass()))
      return false;
    else {
      SimpleIndex si = (SimpleIndex) obj;
      return si.mIndex == mIndex;
    }
  }

  public int hashCode() {
    return mIndex.hashCode();
  }

  public String toString() {
    return mIndex.toString();
  }

  /**
   * This does not close the wrapped index.
   */
  public void close() {
  }
}
