package st.ata.mc.exim;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;

/**
 * BasicDatastoreReader contains implementations of many of the
 * methods commonly used by DatastoreReader.
 */
public abstract class BasicDatastoreReader implements DatastoreReader
{
   /**
    * The default maximum message size: 50 megabytes
    */
   public static int MAX_MSG_SZ = 50000000;
   
   /**
    * The line separator used by toString method
    */
   final public static String mLineSep = System.getProperty("line.separator");
   
   /**
    * Constructs a new BasicDatastoreReader which will notify the given
    * OpNotifier about problems and will use the given Logger.  This super
    * constructor is used by subclasses only.
    */
   protected BasicDatastoreReader(OpNotifier notifier, Logger logger)
   {
      mLogger = logger;
      mNotifier = notifier;
   }
   
   
   /**
    * Returns the SmtpServers known by the reader.
    */
   public SmtpServer[] getSmtpServers()
   {
      ensureSmtpServers();
      return (mSmtpServers);
   }
   
   /**
    * Calls obtainSmtpServers only while mSmtpServers is null; if it returns without setting the
    * field, the next call tries again.
    */
   protected void ensureSmtpServers()
   {
      try {
         if (mSmtpServers == null) {
            if (mLogger.isLoggable(Level.FINE)) {
               mLogger.fine("Looking for SMTP servers");
            }
            obtainSmtpServers();
         }
      }
      catch (RuntimeException e) {
         mLogger.log(Level.SEVERE, "while obtaining SMTP server information, e=" + e, e);
         mNotifier.notifyMinorProblem(1, "Reader/smtpservers", "Cannot obtain SMTP server information.");
         // The empty array stops later calls from retrying after a failure.
         mSmtpServers = new SmtpServer[0];
      }
   }
   
   /**
    * Obtains (populates) the SmtpServers known by the reader.
    */
   abstract protected void obtainSmtpServers();
   
   /**
    * Returns the Accounts known by the reader.
    */
   public Account[] getAccounts()
   {
      ensureAccounts();
      return (mAccounts);
   }
   
   protected void ensureAccounts()
   {
      try {
         if (mAccounts == null) {
            if (mLogger.isLoggable(Level.FINE)) {
               mLogger.fine("Looking for accounts");
            }
            obtainAccounts();
         }
      }
      catch (RuntimeException e) {
         mLogger.log(Level.SEVERE, "while obtaining account information, e=" + e, e);
         mNotifier.notifyMinorProblem(0, "Reader/accounts", "Cannot obtain account information.");
         mAccounts = new Account[0];
      }
   }
   
   /**
    * Obtains (populates) the Accounts known by the reader.
    */
   abstract protected void obtainAccounts();
   
   
   /**
    * Ensures that message folders are available though not necessarily
    * reading all of the messages.
    */
   protected void ensureMessageFolders() throws FatalReaderException
   {
      // A FatalReaderException passes through unchanged; only a RuntimeException is turned into an
      // empty folder list.
      try {
         if (mMessageFolders == null) {
            if (mLogger.isLoggable(Level.FINE)) {
               mLogger.fine("Looking for folders");
            }
            obtainMessageFolders();
         }
      }
      catch (RuntimeException e) {
         mLogger.log(Level.SEVERE, "while obtaining folder information, e=" + e, e);
         mNotifier.notifyMinorProblem(0, "Reader/folders", "Cannot obtain folder information.");
         // The array's runtime type is NetscapeLikeMessageFolder[], so storing any other
         // MessageFolder type into it throws ArrayStoreException.
         mMessageFolders = new NetscapeLikeMessageFolder[0];
      }
   }
   
   /**
    * Obtains (populates) the MessageFolders known by the reader.
    */
   abstract protected void obtainMessageFolders() throws FatalReaderException;
   
   
   /**
    * Returns the MessageFolders known by the reader.
    */
   public MessageFolder[] getMessageFolders() throws FatalReaderException
   {
      ensureMessageFolders();
      return (mMessageFolders);
   }
   
   
   /**
    * Item counts are not supported here; always returns -1 (unknown).
    *
    * @param messages true if approximate count of messages is desired
    * @param contacts true if approximate count of contacts is desired
    * @param appointments true if approximate count of appointments is desired
    */
   public int getItemCount(boolean messages, boolean contacts, boolean appointments) throws FatalReaderException
   {
      return (-1);
   }
   
   
   /**
    * Retrieve the approximate number of bytes of items flagged by the
    * boolean parameters (messages, contacts, and/or appointments).
    * If the item size is unknown, returns -1.  
    * Asking for messages makes sure the message folders are obtained first.
    *
    * @param messages true if approximate byte size of messages is desired
    * @param contacts true if approximate byte size of contacts is desired
    * @param appointments true if approximate byte size of appointments is desired
    */
   public long getItemBytes(boolean messages, boolean contacts, boolean appointments) throws FatalReaderException
   {
      // -1 means unknown. The first known total adds 1 to reach 0 before being added. Example:
      // messages 500, contacts unknown, appointments 20 gives -1+1+500+20 = 520; with nothing
      // known the result stays -1.
      long bytes = -1;
      
      if (messages)
      {
         ensureMessageFolders();
         if (mTotalMessageItemBytes >= 0)
         {
            bytes += (bytes == -1) ? 1 : 0;
            bytes += mTotalMessageItemBytes;
         }
      }
      
      // contact and appointment byte counts are only known if a subclass sets them
      if (contacts && mTotalCardItemBytes >= 0)
      {
         bytes += (bytes == -1) ? 1 : 0;
         bytes += mTotalCardItemBytes;
      }
      
      if (appointments && mTotalEventItemBytes >= 0)
      {
         bytes += (bytes == -1) ? 1 : 0;
         bytes += mTotalEventItemBytes;
      }
      
      return (bytes);
   }
   
   
   /**
    * Each element is followed by a line separator; a null element throws NullPointerException.
    */
   public static void toStringArray(Object[] array, StringBuffer sb)
   {
      for (int i = 0; i < array.length; i++) {
         sb.append(array[i].toString());
         sb.append(mLineSep);
      }
   }
   
   
   /**
    * Returns fname, but if fname ends by filenameExtension, then the
    * filenameExtension has been chopped off. This routine is not case sensitive.
    */
   protected static String chopExtensionIgnoreCase(String fname, String filenameExtension)
   {
      // Example: "Inbox.MBX" with ".mbx" gives "Inbox". A name no longer than the extension is
      // returned unchanged, so the result is never empty.
      final int flen = fname.length();
      final int elen = filenameExtension.length();
      
      if (flen > elen) {
         String tail = fname.substring(flen - elen);
         if (tail.equalsIgnoreCase(filenameExtension)) {
            // strip the filenameExtension and create the new folder name
            return (fname.substring(0, flen - elen));
         }
      }
      
      return (fname);
   }
   
   
   /**
    * Returns information about this reader, which includes the contained SMTP servers, accounts, and email folders.
    */
   public String toString()
   {
      // Lists that were never obtained are skipped; toString does not trigger obtaining them.
      StringBuffer sb = new StringBuffer(500);
      sb.append("BasicDatastoreReader:  ");
      sb.append(mLineSep);
      if (mSmtpServers != null) toStringArray(mSmtpServers, sb);
      if (mAccounts != null) toStringArray(mAccounts, sb);
      if (mMessageFolders != null) toStringArray(mMessageFolders, sb);
      return (sb.toString());
   }
   
   
   /**
    * Logger for error messages.
    */
   private Logger mLogger;
   
   /**
    * The OpNotifier to use for error notification.
    */
   protected final OpNotifier mNotifier;
   
   
   /**
    * The SmtpServers known by the reader.
    */
   protected SmtpServer[]    mSmtpServers;
   
   /**
    * The Accounts known by the reader.
    */
   protected Account[]       mAccounts;
   
   /**
    * The MessageFolders known by the reader.
    */
   protected MessageFolder[] mMessageFolders;
   
   /**
    * Cached byte count for message items
    */
   protected long mTotalMessageItemBytes = -1;
   
   /**
    * Cached byte count for card items
    */
   protected long mTotalCardItemBytes = -1;
   
   /**
    * Cached byte count for event items
    */
   protected long mTotalEventItemBytes = -1;
   
}
