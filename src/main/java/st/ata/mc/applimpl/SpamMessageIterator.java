/*
 * Filters a MessageIterator down to the messages whose stored document has an X-Spam-Status
 * header, checking each one through the repository. hasNext pulls from the wrapped iterator until
 * it finds a match and holds that match in mNextMessage. nextAList returns and clears the held
 * match. count scans every docid of the wrapped iterator on its own, apart from the iteration.
 */
package st.ata.mc.applimpl;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.Text;
import st.ata.util.X;

public class SpamMessageIterator implements AListIterator
{
   private static final Logger LOGGER =
      Logger.getLogger(SpamMessageIterator.class.getName());

//
// Constructors
//

   public SpamMessageIterator(MessageIterator mi, Repository r)
   {
      mMessageIterator = mi;
      mRepository = r;
   }

//
// Methods
//

   private boolean hasSpamHeader(long docid)
      throws IOException
   {
      // The document is loaded on every check; the header counts as present whatever its value.
      DocPlusPlus dp = mRepository.makeDocPlus(docid, false);
      CompoundDoc cdoc = dp.getDoc();
      String t = cdoc.getFirstHeader(new Text("X-Spam-Status"));
      return(t != null);
   }

   public void done()
   {
   }

   public boolean hasNext()
   {
      try
      {
         // A held message is returned first, so calling hasNext repeatedly does not skip messages.
         if (mNextMessage != null)
            return true;

         while (true)
         {
            if (!mMessageIterator.hasNext())
               return false;
            AList l = (AList)mMessageIterator.next();
            if (hasSpamHeader(l.getLong("docid")))
            {
               mNextMessage = l;
               return true;
            }
         }
      }
      catch (IOException e)
      {
         LOGGER.info("IOException in hasNext() in SpamMessageIterator " + e);
         // IOExceptions are rethrown unchecked because the iterator interface allows no checked
         // exceptions.
         throw X.toRTE(e);
      }
   }

   public Object next()
   {
      return nextAList();
   }

   public AList nextAList()
   {
      if (hasNext())
      {
         AList ret = mNextMessage;
         // Clearing the held message makes the next hasNext fetch a new one.
         mNextMessage = null;
         return ret;
      }
      else
      {
         throw new NoSuchElementException();
      }
   }

   public int count()
   {
      try
      {
         // -1 means not yet computed; the first result is cached, so later calls do not rescan.
         if (mCount == -1)
         {
            mCount = 0;
            String[] docids = mMessageIterator.getDocids();
            for (int i = 0; i < docids.length; ++i)
            {
               if (hasSpamHeader(Long.parseLong(docids[i])))
                  ++mCount;
            }
         }
      }
      catch (IOException e)
      {
         LOGGER.info("IOException in hasNext() in SpamMessageIterator " + e);
         throw X.toRTE(e);
      }
      return mCount;
   }

   public void remove()
   {
      throw new UnsupportedOperationException();
   }

//
// Data Members
//

   private MessageIterator mMessageIterator;
   private Repository mRepository;
   private AList mNextMessage;
   /**
    * Cached spam count, or -1 until count() runs.
    */
   private int mCount = -1;
}
