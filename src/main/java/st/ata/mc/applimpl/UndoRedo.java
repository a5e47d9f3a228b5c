/*
 * Keeps bounded undo and redo stacks of tag changes. Each record holds three parallel arrays:
 * docids, per-document tags to add, and per-document tags to remove. It also holds the undo and
 * redo messages. Undoing or redoing applies a record in a single repository transaction and builds
 * the inverse record, with additions and removals swapped, which goes onto the other stack.
 * Recording a new change clears the redo stack.
 */
package st.ata.mc.applimpl;

import java.util.Arrays;
import java.util.LinkedList;

import st.ata.mc.error.MailClientException;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class UndoRedo
{

//
// Constructors
//

   public UndoRedo(Repository ds)
   {
      mRep = ds;
      mRedoStack = new LinkedList();
      mUndoStack = new LinkedList();
   }

//
// Methods
//

   private AList undo(AList info)
   {
      // additions[i] and removals[i] belong to mids[i], and a null entry means no tags.
      String[] mids = info.getStringArray("docids");
      String[][] additions = info.getStringArrayArray("additions");
      String[][] removals = info.getStringArrayArray("removals");

      long[] docids = new long[mids.length];
      for (int i = 0; i < mids.length; ++i)
      {
         // All docids are parsed before the transaction starts, so a malformed id fails before any
         // tag changes.
         docids[i] = parseDocid(mids[i]);
      }

      // All documents change in one transaction: a runtime failure aborts it and is rethrown, and
      // commit runs only when every change succeeded.
      mRep.beginTransaction(TransactionData.CHANGETAGS);
      try
      {
         for (int i = 0; i < docids.length; ++i)
         {
            String[] aTags = EMPTY;
            String[] rTags = EMPTY;
            if (additions[i] != null)
               aTags = additions[i];
            if (removals[i] != null)
               rTags = removals[i];
            mRep.modifyTags0(new long[] {docids[i]}, aTags, rTags, null);
         }
      }
      catch (RuntimeException e)
      {
         mRep.abort();
         throw e;
      }
      mRep.commit();

      AList result = new HashtableAList();
      result.putStringArray("docids", mids);
      // Swapping additions and removals gives the record that reverses what was just applied.
      result.putStringArrayArray("additions", removals);
      result.putStringArrayArray("removals", additions);
      return result;
   }

   /**
    * The caller's list is stored by reference, with the two messages added to it.
    */
   public void modifyTags(AList list, String undoMsg, String redoMsg)
   {
      addMessage(list, undoMsg, redoMsg);
      add(mUndoStack, list);
      mRedoStack.clear();
   }

   public String undoLast()
   {
      if (!isUndoAvailable())
         return "Nothing to Undo";

      AList undo = (AList)mUndoStack.removeLast();
      AList redo = undo(undo);

      String undoMsg = undo.getString(UNDO_MESSAGE);
      String redoMsg = undo.getString(REDO_MESSAGE);
      // The inverse record carries the same messages, so they survive further undo and redo steps.
      addMessage(redo, undoMsg, redoMsg);
      add(mRedoStack, redo);

      return undoMsg;
   }

   public String redoNext()
   {
      if (!isRedoAvailable())
         return "Nothing to Redo";

      AList redo = (AList)mRedoStack.removeLast();
      AList undo = undo(redo);

      String undoMsg = redo.getString(UNDO_MESSAGE);
      String redoMsg = redo.getString(REDO_MESSAGE);
      addMessage(undo, undoMsg, redoMsg);
      add(mUndoStack, undo);

      return redoMsg;
   }

   public boolean isUndoAvailable()
   {
      return mUndoStack.size() > 0;
   }

   boolean isRedoAvailable()
   {
      return mRedoStack.size() > 0;
   }

   String getUndoMessage()
   {
      // Callers must check isUndoAvailable first, because getLast throws on an empty list.
      AList redo = (AList)mUndoStack.getLast();
      return redo.getString(UNDO_MESSAGE);
   }

   String getRedoMessage()
   {
      AList redo = (AList)mRedoStack.getLast();
      return redo.getString(REDO_MESSAGE);
   }

   void reset()
   {
      mUndoStack.clear();
      mRedoStack.clear();
   }

   private static void addMessage(AList list, String undoMsg, String redoMsg)
   {
      list.putString(UNDO_MESSAGE, undoMsg);
      list.putString(REDO_MESSAGE, redoMsg);
   }

   private static void add(LinkedList stack, AList list)
   {
      // Each stack holds at most UNDO_DEPTH records, and the oldest is dropped to make room.
      if (stack.size() == UNDO_DEPTH)
         stack.removeFirst();
      stack.addLast(list);
   }

   /**
    * Sorts both arrays in place and walks them with two cursors. Tags only in oldTags go to
    * additions[pos], and tags only in newTags go to removals[pos], so applying the record restores
    * the old set. The input arrays are overwritten during compaction. For example, old {a,b,c} and
    * new {b,d} give additions {a,c} and removals {d}.
    */
   public static void findDifference(String[] oldTags,
                                     String[] newTags,
                                     String[][] additions,
                                     String[][] removals,
                                     int pos)
   {
      Arrays.sort(oldTags);
      Arrays.sort(newTags);
      int j = 0, k = 0, l = 0, m = 0;
      while (j < oldTags.length && k < newTags.length)
      {
         int n = oldTags[j].compareTo(newTags[k]);
         if (n == 0)
         {
            ++j;
            ++k;
            continue;
         }
         if (n < 0)
         {
            oldTags[l++] = oldTags[j++];
            continue;
         }
         newTags[m++] = newTags[k++];
      }
      // Once one array runs out, the rest of the other array has no match and is kept.
      if (j < oldTags.length)
      {
         while (j < oldTags.length)
            oldTags[l++] = oldTags[j++];
      }
      else
      {
         while (k < newTags.length)
            newTags[m++] = newTags[k++];
      }

      // A trimmed copy is made only when some tags were shared; otherwise the sorted input array
      // itself is stored.
      if (l < oldTags.length)
      {
         String[] s = new String[l];
         System.arraycopy(oldTags, 0, s, 0, l);
         additions[pos] = s;
      }
      else
         additions[pos] = oldTags;
      if (m < newTags.length)
      {
         String[] s = new String[m];
         System.arraycopy(newTags, 0, s, 0, m);
         removals[pos] = s;
      }
      else
         removals[pos] = newTags;
   }

   /**
    * The boolean arrays mark which tags changed; the length checks run only when assertions are
    * enabled.
    */
   public static void findDifference(String[] additionTags,
                                     boolean[] additionData,
                                     String[] removalTags,
                                     boolean[] removalData,
                                     String[][] additions,
                                     String[][] removals,
                                     int pos)
   {
      assert removalTags.length == removalData.length :
                                   removalTags.length + "==" + removalData.length;
      assert additionTags.length == additionData.length :
                                   additionTags.length + "==" + additionData.length;
      difference(additionTags, additionData, additions, pos);
      difference(removalTags, removalData, removals, pos);
   }

   /**
    * Keeps only the flagged tags, filling from the end, so their order is reversed: tags {x,y,z}
    * with flags {t,f,t} give {z,x}.
    */
   private static void difference(String[] tags,
                                  boolean[] data,
                                  String[][] results,
                                  int pos)
   {
      int count = 0;
      for (int i = 0; i < tags.length; ++i)
      {
         if (data[i])
            ++count;
      }
      String[] chgs = new String[count];
      for (int i = 0; i < tags.length; ++i)
      {
         if (data[i])
         {
            chgs[--count] = tags[i];
         }
      }
      results[pos] = chgs;
   }

   /**
    * A non-numeric docid is reported as a MailClientException.
    */
   private static long parseDocid(String docid)
   {
      try
      {
         return Long.parseLong(docid);
      }
      catch (NumberFormatException e)
      {
         throw new MailClientException(0, e);
      }
   }

//
// Data Members
//

   private final LinkedList mRedoStack;
   private final LinkedList mUndoStack;
   private final Repository mRep;

   private static final String UNDO_MESSAGE = "UndoMessage";
   private static final String REDO_MESSAGE = "RedoMessage";
   private static final String[] EMPTY = new String[0];

   /**
    * Maximum number of records kept on each stack.
    */
   private static final int UNDO_DEPTH = 15;
}
