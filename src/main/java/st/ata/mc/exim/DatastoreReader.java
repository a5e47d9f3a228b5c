package st.ata.mc.exim;

import st.ata.util.ClosableIterator;

/**
 * Reads accounts, SMTP servers, folders and items from a mail client's datastore.
 */
public interface DatastoreReader
{
   /**
    * A FatalReaderException is thrown when something goes wrong making it
    * impossible for the reader to continue reading the datastore, and no subsequent
    * read is likely to succeed.
    *
    * Examples include:  Corrupt files; Unexpected file format.
    * Counter examples: Single mangled message (use a notifier instead to report it)
    */
   public class FatalReaderException extends Exception
   {
      /**
       * The note may be any object and is kept unchanged for the catcher. No message is passed to
       * Exception, so getMessage returns null.
       */
      public FatalReaderException(final Object note)
      {
         notification = note;
      }
      
      /**
       * The notification object passed when this exception was created.
       */
      final public Object notification;
      
   }
   
   /**
    * Returns the name of the data source client.
    */
   public String getDatastoreClient();
   /**
    * Retrieve an array of the Accounts known by the
    * datastore reader.
    */
   public Account[] getAccounts() throws FatalReaderException;
   
   /**
    * Retrieve an array of the SmtpServers known by the
    * datastore reader. 
    */
   public SmtpServer[] getSmtpServers() throws FatalReaderException;
   
   /**
    * Retrieve an array of the MessageFolders known by the
    * datastore reader.
    */
   public MessageFolder[] getMessageFolders() throws FatalReaderException;
   
   /**
    * Retrieve the number of items flagged by the
    * boolean parameters (messages, contacts, and/or appointments).
    * If the item count is unknown, returns -1.
    *
    * @param messages true if approximate count of messages is desired
    * @param contacts true if approximate count of contacts is desired
    * @param appointments true if approximate count of appointments is desired
    */
   public int getItemCount(boolean messages, boolean contacts, boolean appointments) throws FatalReaderException;
   
   /**
    * Retrieve the approximate number of bytes of items flagged by the
    * boolean parameters (messages, contacts, and/or appointments).
    * If the item size is unknown, returns -1.
    *
    * @param messages true if approximate byte size of messages is desired
    * @param contacts true if approximate byte size of contacts is desired
    * @param appointments true if approximate byte size of appointments is desired
    */
   public long getItemBytes(boolean messages, boolean contacts, boolean appointments) throws FatalReaderException;
   
   
   /**
    * Returns an iterator over the mail items in the datastore specified by the
    * boolean arguments. The iterator should be closed after it is used.
    *
    * @param messages true if messages are desired.
    * @param contacts true if contacts are desired.
    * @param appointments true if events are desired.
    */
   public ClosableIterator getItems(boolean messages, boolean contacts, boolean appointments) throws FatalReaderException;
   
   /**
    * Closes the datastore reader. Performs any cleanup.
    */
   public void close();
}
