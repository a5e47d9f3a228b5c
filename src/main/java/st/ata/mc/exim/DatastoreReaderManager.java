package st.ata.mc.exim;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.eu.EudoraDatastoreReaderFactory;
import st.ata.mc.exim.mbox.MboxDatastoreReaderFactory;
import st.ata.mc.exim.ns.NetscapeDatastoreReaderFactory;
import st.ata.mc.exim.olex.OutlookExpressDatastoreReaderFactory;
import st.ata.mc.exim.outlook.OutlookDatastoreReaderFactory;
import st.ata.util.AList;
import st.ata.util.X;

/**
 * Registry of the known DatastoreReader factories.
 */
public class DatastoreReaderManager
{
   
   /**
    * Adds the specified datastorereader factory to the list of 
    * factories with the specified key.
    *
    * @param dreaderTypeKey String that identifies the reader.
    * @param dreader the datastore reader factory.
    */
   public static void addReader(String dreaderTypeKey, 
                                DatastoreReaderFactory dreader)
   {
      // An existing factory under the same key is replaced. The map is synchronized, so concurrent
      // put and get calls are serialized.
      mReaders.put(dreaderTypeKey,dreader);
   }

   /**
    * Not implemented; always returns an empty array.
    */
   public static String[] getNames()
   {
      X.noimpl();
      return new String[0];
   }
   
   /**
    * Returns true if there exists a DatastoreReader with same name/
    * keyvalue.
    */  
   public static boolean exists(String dreaderkey)
   {
      if (mReaders.get(dreaderkey) == null)
         return false;
      else
         return true;
   }

   
   /**
    * Creates and returns a new DatastoreReader instance with the
    * specifed name and specified notifier.
    */
   public static DatastoreReader create(String dreaderkey, AList params, OpNotifier coordinator) throws DatastoreReader.FatalReaderException
    {
      // An unknown key throws an unchecked NoSuchElementException carrying the key, not a
      // FatalReaderException.
      DatastoreReaderFactory drFactory = (DatastoreReaderFactory)mReaders.get(dreaderkey);

      // make sure that a key was found.
      if (drFactory == null)
         throw(new NoSuchElementException(dreaderkey));

      return drFactory.create(params, coordinator);
    }


    // data
    private static final Map mReaders;


    /**
     * The map must be created before the addReader calls below, which write into it. These
     * lowercase keys are the names that exists and create accept.
     */
    static
    {
       mReaders = Collections.synchronizedMap(new HashMap());

       // populate the DatastoreReader manager with our implemented
       // data readers.
       addReader("eudora", new EudoraDatastoreReaderFactory());
       addReader("mbox", new MboxDatastoreReaderFactory());
       addReader("netscape", new NetscapeDatastoreReaderFactory());
       addReader("outlookexpress", new OutlookExpressDatastoreReaderFactory());
       addReader("outlook", new OutlookDatastoreReaderFactory());
    }                   
}
