/*
 * Reads mail folders, account and SMTP settings, and an address book from a Netscape-family
 * profile, and turns them into accounts, message folders and items for the import framework.
 * Account and SMTP data come from the PrefsParser. obtainAccounts walks each account's root
 * directory first, then any subdirectories of Mail and ImapMail that are not yet in the shared
 * mRootDirsScanned set. Folder discovery depends on FOLDER_FILTER and NetscapeMessageFolderFactory
 * following the same .sbd convention, and the factory adds each mailbox's size to the running byte
 * total. Messages and contacts are written through one shared ISFactoryOutputStream, which close
 * releases.
 */
package st.ata.mc.exim.ns;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.MboxInputStream;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.BasicDatastoreReader;
import st.ata.mc.exim.FilesystemDatastoreReader;
import st.ata.mc.exim.FolderFilenameGenerator;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.MboxMessageIterator;
import st.ata.mc.exim.MessageFolder;
import st.ata.mc.exim.PrefsParser;
import st.ata.mc.exim.SmtpServer;
import st.ata.util.ClosableIterator;
import st.ata.util.Text;

public class NetscapeDatastoreReader extends FilesystemDatastoreReader
    implements MozillaStatusBits
    {
  private static final Logger LOGGER
      = Logger.getLogger(NetscapeDatastoreReader.class.getName());
  
  /**
   * Accepts a name when it is a regular file with a sibling .msf or .snm index, which marks it as
   * an mbox. It also accepts a directory ending in .sbd whose mbox counterpart is absent. For
   * example, "Work" next to "Work.msf" is accepted, and "Work.sbd" is then rejected because "Work"
   * is an mbox.
   */
  static final FilenameFilter FOLDER_FILTER
      = new FilenameFilter()
  {
  private boolean isMbox(File dir, String name)
      {
      if (!new File(dir, name).isFile()) { return(false); }
      
      // Only a companion index file marks a plain file as a mailbox, so regular files without one
      // are ignored.
      return(new File(dir, name+".msf").exists() ||
          new File(dir, name+".snm").exists());
      }
  
  public boolean accept(File dir, String name)
      {
      // If isMbox, we have an actual mbox file
      if (isMbox(dir, name)) { return(true); }
      
      // Now if it's a directory ending in ".sbd", check to see if we
      // also have a corresponding mbox with one of the extensions .msf or
      // .snm.  If so, ignore the directory.
      String nameNoExt = BasicDatastoreReader.chopExtensionIgnoreCase(
          name, ".sbd");
      // A name that is not an mbox and has no .sbd suffix (in any case) is rejected here, which
      // also drops plain directories.
      if (name.equals(nameNoExt)) { return(false); }
      
      // The suffix was matched case-insensitively, so cutting four characters turns "Work.SBD"
      // into "Work".
      String foldername = name.substring(0, name.length() - 4);
      return(new File(dir, name).isDirectory() && !isMbox(dir, foldername));
      }
  };
  
  /**
   * Strips a .sbd suffix in any case to give the folder's local name.
   */
  static final FolderFilenameGenerator.LocalNameTranslator FOLDER_TRANSLATOR
      = new FolderFilenameGenerator.LocalNameTranslator()
  {
  public String doIt(String fname)
      {
      // Subfolders under Netscape-format folders have ".sbd" as a suffix.
      // But, we should note that the Netscape family does not really have
      // a notion of a subfolder (it is simulated by building a directory with
      // that name, and using extensions to distinguish mbox files from
      // plain directories).
      return(BasicDatastoreReader.chopExtensionIgnoreCase(fname, ".sbd"));
      }
  };
  
  /**
   * Keeps only directories; used to list the per-server subdirectories of Mail and ImapMail.
   */
  private static final java.io.FileFilter DIR_FILTER
      = new FileFilter()
  {
  public boolean accept(File pathname) { return(pathname.isDirectory()); }
  };
  
  /**
   * Header whose hex value getMarks turns into message marks.
   */
  private static final Text MOZ_STATUS_HEADER_TEXT;
  static {
    MOZ_STATUS_HEADER_TEXT = new Text("X-Mozilla-Status");
  }
  
  /**
   * Single buffer shared by every message iterator and the card iterator. Each item's bytes are
   * written into it and handed out through done(), and close releases it.
   */
  private final ISFactoryOutputStream mISF = new ISFactoryOutputStream();
  
  /**
   * Directories already searched, either from an account's root or from a Mail/ImapMail
   * subdirectory, so findFoldersWithoutAccounts can skip them. Matching uses File equality, which
   * compares path names.
   */
  private final Set mRootDirsScanned;
  
  private final PrefsParser mPrefsParser;
  
  //**************************************************************************
  //* Constructor
  //**************************************************************************

  NetscapeDatastoreReader(PrefsParser prefsParser, OpNotifier coordinator)
      {
      super(coordinator, LOGGER);
      
      mPrefsParser = prefsParser;
      mRootDirsScanned = new HashSet(29);
      }
  
  public String getDatastoreClient()
      {
      // TODO: check this
      return("moz");
      }
  
  //**************************************************************************
  //* Omnibus
  //**************************************************************************
  
  protected void obtainSmtpServers()
      {
      String[] smtpServerKeys = mPrefsParser.getSmtpServers();
      Vector smtpServers = new Vector();
      
      for (int i = 0; i < smtpServerKeys.length; i++)
        {
        SmtpServer s = mPrefsParser.getSmtpServerInfo(smtpServerKeys[i]);

        LOGGER.info("Found SMTP server; name=" + s.name + ":" + s.port +
            " isDefault=" + s.isDefault);

        smtpServers.addElement(s);
        }
      
      // Replaces the inherited server array, keeping the order in which the prefs list the keys.
      mSmtpServers = (SmtpServer[])smtpServers.toArray(new SmtpServer[0]);
      }
  
  /**
   * Returns -1 because items are only discovered while iterating.
   */
  public int getItemCount(boolean messages, boolean cards, boolean events)
      {
      // The count is not known in advance.
      return(-1);
      }
  
  protected void obtainAccounts()
      {
      Vector accounts = new Vector();
      Vector folders = new Vector();
      
      // Resets the byte total and arrays before the walk; the folder factory adds to
      // mTotalMessageItemBytes as mbox folders are created.
      mTotalMessageItemBytes = 0;
      mAccounts = new Account[0];
      mMessageFolders = new NetscapeLikeMessageFolder[0];
      String[] accountKeys = mPrefsParser.getAccounts();
      
      for (int i = 0; i < accountKeys.length; i++)
        {
        Account acct = mPrefsParser.getAccountInfo(accountKeys[i]);
        // An account missing its type, name or hostname is reported and left out of mAccounts. Its
        // root directory is still scanned with a null account, so its folders are kept but not
        // assigned to any account.
        if (acct.type != null && acct.name != null && acct.hostname != null)
          {
          LOGGER.info("Found account, " + acct);
          accounts.addElement(acct);
          }
        else
          {
          mNotifier.notifyMinorProblem(0,
              "netscape/accounts",
              "Malformed account info (" + accountKeys[i] + ")");
          acct = null;
          }

        String root = mPrefsParser.getRootDirectory(accountKeys[i]);
        File rootFile = null;
        if (root == null)
          {
          // There is no folder for this account
          mNotifier.notifyMinorProblem(1,
              "netscape/folders",
              "No folders for account (" + accountKeys[i] + ")");
          }
        else
          {
          rootFile = new File(root);
          // A root that is missing or not a directory is only logged, not reported to the
          // notifier.
          if (!rootFile.isDirectory())
            {
            LOGGER.info("Looking for directory, but found " + rootFile);
            }
          else
            {
            // Recording the root before the Mail/ImapMail scan stops the same directory from being
            // walked again there as an account-less folder tree.
            mRootDirsScanned.add(rootFile);
            findFoldersUnderRoot(rootFile, acct, folders);
            }
          }
        }
      
      // Now, we hunt for other folders under the "Mail" and "ImapMail" 
      // subdirectories of the profile directory.
      findFoldersWithoutAccounts("Mail", folders);
      // This must run after the account loop so that directories claimed by accounts are already
      // in mRootDirsScanned.
      findFoldersWithoutAccounts("ImapMail", folders);
      
      mAccounts = (Account[])accounts.toArray(new Account[0]);
      mMessageFolders = (NetscapeLikeMessageFolder[])
          folders.toArray(new NetscapeLikeMessageFolder[0]);
      }

  private void findFoldersWithoutAccounts(String nsMailTypeDirName,
      Vector folders)
      {
      // Resolved against the profile directory given by the prefs parser; a missing Mail or
      // ImapMail directory is skipped without a report.
      File toplevel = new File(mPrefsParser.getDirectory(), nsMailTypeDirName);
      if (!toplevel.isDirectory()) { return; }
      
      File[] subdirs = toplevel.listFiles(DIR_FILTER);
      if (subdirs != null)
        {
        // Sorting fixes the folder order, since listFiles guarantees no order.
        Arrays.sort(subdirs);
        for (int j = 0; j < subdirs.length; j++)
          {
          File subdir = subdirs[j];
          
          // So now we have a subdirectory like "Mail/pop.mail.example"
          // or "ImapMail/imap.mail.example".
          
          if (!mRootDirsScanned.contains(subdir))
            {
            // No account has described this, so we will use this directory.
            
            findFoldersUnderRoot(subdir, null, folders);
            // Marks the directory as scanned so that a later call does not walk it again.
            mRootDirsScanned.add(subdir);
            }
          }
        }
      else
        {
        // listFiles returned null because the directory could not be read, so the problem is only
        // reported.
        mNotifier.notifyMinorProblem(1,
            "netscape/items", "could not list files under " + toplevel);
        
        // We cannot throw an IOException with a good description because
        // obtainAccounts does not declare throwing such.
        }
      }

  private void findFoldersUnderRoot(File root, Account acct, Vector folders)
      {
      // A nameless root folder with type 0 and no mailbox anchors the tree. Only its directory is
      // set, and generate walks from it with the filter and factory, appending folders to the
      // vector.
      NetscapeLikeMessageFolder rootFolder
          = new NetscapeLikeMessageFolder(null, "", acct, 0);
      rootFolder.directory = root;

      NetscapeMessageFolderFactory factory
          = new NetscapeMessageFolderFactory(acct);
      NetscapeLikeMessageFolder.generate(factory, FOLDER_FILTER, folders,
          rootFolder);
      }
  
  protected void obtainMessageFolders()
      {
      // Folders are built as part of loading accounts, so ensuring accounts is enough.
      ensureAccounts();
      }
  
  protected ClosableIterator createCardIterator()
      {
      return(new CardIterator());
      }
  
  //**************************************************************************
  //* Items
  //**************************************************************************
  
  protected ClosableIterator createMboxMessageIterator(
      NetscapeLikeMessageFolder messageFolder)
      {
      File mbf = messageFolder.mailbox;
      // A folder without a mailbox, such as a .sbd-only folder, or one whose file is gone yields
      // no messages.
      if (mbf == null || !mbf.exists()) { return(ClosableIterator.EMPTY); }
      
      return(new NetscapeMboxMessageIterator(mbf,
          new MessageFolder[] { messageFolder }, mNotifier, mISF));
      }
  
  public void close()
      {
      super.close();
      // An IOException while closing the shared stream is ignored, so close does not fail after
      // super.close has run.
      try
        {
        mISF.close();
        }
      catch (IOException ioe)
        {
        }
      }
  
  //**************************************************************************
  //* Cards
  //**************************************************************************
  
  private class CardIterator implements ClosableIterator
      {
      /**
       * Records read from abook.mab in the profile directory, contacts first and then mailing
       * lists. The next Item is prepared one step ahead in mNextResult, so hasNext is just a null
       * check.
       */
      MABParser.Record[] mData;
      int mCur;
      Item mNextResult;
      
      public CardIterator()
          {
          File parent = mPrefsParser.getDirectory();
          File addressBook = new File(parent, "abook.mab");
          
          mData = new MABParser.Record[0];
          // A missing file leaves mData empty, so the iterator is exhausted at once.
          if (!addressBook.isFile())
            {
            LOGGER.info("address book file does not exist: " + addressBook);
            }
          else
            {
            MABParser parser;
            try
              {
              parser = new MABParser(addressBook.getAbsolutePath());
              }
            catch (FileNotFoundException e)
              {
              // mData is still the empty array here, so internalNext sets mNextResult to null and
              // iteration yields nothing.
              mNotifier.notifyMinorProblem(1,
                  "netscape/addressbook",
                  "Netscape reader cannot access address book: " + e);
              
              // Just pretend we don't have an address book
              mCur = 0;
              internalNext();
              return;
              }
            
            try
              {
              parser.parse();
              }
            catch (IOException e)
              {
              mNotifier.notifyMinorProblem(1,
                  "netscape/addressbook",
                  "Could not parse address book: " + e);
              
              // Just pretend we don't have an address book
              mCur = 0;
              internalNext();
              return;
              }
            
            MABParser.Record[] recs = parser.getContacts();
            MABParser.Record[] lists = parser.getMailingLists();
            
            // Concatenates contacts and then mailing lists. For example, 3 contacts and 2 lists
            // give 5 records, with the lists at indexes 3 and 4.
            mData = new MABParser.Record[recs.length + lists.length];
            System.arraycopy(recs, 0, mData, 0, recs.length);
            System.arraycopy(lists, 0, mData, recs.length, lists.length);
            }
          
          mCur = 0;
          internalNext();
          }
      
      public boolean hasNext() { return(mNextResult != null); }
      
      private void internalNext()
          {
          for (;;)
            {
            if (mData.length <= mCur) { mNextResult = null; return; }
            
            try
              {
              // mCur advances before writing, so on failure mData[mCur-1] names the failed record
              // and the loop moves on to the next record instead of retrying.
              NetscapeContactWriter.writeContact(mISF, mData[mCur++]);
              // done() returns the bytes just written as a stream with their size, which become
              // the contact Item's content.
              ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
              mNextResult = new Item("contact", data.in, data.size,
                  new MessageFolder[0], new String[0], new String[0]);
              }
            catch (IOException e)
              {
              mNotifier.notifyMinorProblem(1,
                  "netscape/contact",
                  "Netscape reader cannot write contact " + mData[mCur-1], e);
              continue;
              }
            
            return;
            }
          }
      
      public Object next()
          {
          // Returns the prepared item, then prepares the following one before returning.
          if (!hasNext()) { throw(new NoSuchElementException()); }
          Object result = mNextResult;
          internalNext();
          return(result);
          }
      
      public void remove()
          {
          throw(new UnsupportedOperationException());
          }
      
      public void close()
          {
          }
      }
  
  //**************************************************************************
  //* Internal classes
  //**************************************************************************
  
  protected class NetscapeMboxMessageIterator extends MboxMessageIterator
      {
      public NetscapeMboxMessageIterator(File file, MessageFolder[] mf,
          OpNotifier coordinator, ISFactoryOutputStream isf)
          {
          super(file, mf, coordinator, isf,
              Logger.getLogger(NetscapeDatastoreReader.class.getName() +
              ".NetscapeMboxMessageIterator"));
          }
      
      /**
       * Reads the message's headers to find X-Mozilla-Status, parses it as hex and maps bits to
       * marks. A missing header gives 0, so the message is marked unread; an unparsable value is
       * reported and also treated as 0. For example, status "0005" sets bits 1 and 4, which gives
       * only "flagged".
       */
      protected List getMarks(MboxInputStream mboxInputStream, int ithMessage)
          throws IOException
          {
          CompoundDoc cdoc = new CompoundDoc(mboxInputStream);
          String status = cdoc.getFirstHeader(MOZ_STATUS_HEADER_TEXT);
          cdoc.close();
          
          int statusBits = 0;
          if (status != null)
            {
            try
              {
              statusBits = Integer.parseInt(status, 16);
              }
            catch (NumberFormatException e)
              {
              mNotifier.notifyMinorProblem(1,
                  "netscape/items/messages",
                  "problem parsing status " + status + " of message " +
                  ithMessage + " from " + mFile, e);
              }
            }
          
          ArrayList marks = new ArrayList();
          if ((statusBits & 1) == 0)
            {
            marks.add("unread");
            }
          if ((statusBits & 4) != 0)
            {
            marks.add("flagged");
            }
          if ((statusBits & 0x800) != 0)
            {
            marks.add("queued");
            }
          if ((statusBits & 2) != 0)
            {
            marks.add("replied");
            }
          if ((statusBits & 8) != 0)
            {
            marks.add("expunged");
            }
          // When mIsSentFolder is set, every message in the folder gets the sent mark, whatever
          // its status bits.
          if (mIsSentFolder)
            {
            marks.add("sent");
            }
          
          return(marks);
          }
      }

  public class NetscapeMessageFolderFactory
      implements NetscapeLikeMessageFolder.Factory
      {
      private Account mAccount;
      
      public NetscapeMessageFolderFactory(Account account)
          {
          // Accounts whose type is null or "none" are not attached to folders, and a null account
          // stays null.
          if (account != null && (account.type == null ||
              account.type.equals("none")))
            {
            mAccount = null;
            }
          else
            {
            mAccount = account;
            }
          }

      /**
       * Maps one accepted name under parent to a folder. A .sbd name becomes a folder without a
       * mailbox, named without the suffix; any other name is an mbox file of that name. The
       * folder's directory is set only when the matching .sbd directory exists.
       */
      public NetscapeLikeMessageFolder create(
          NetscapeLikeMessageFolder parent, String fname)
          {
          NetscapeLikeMessageFolder specializedParent = parent;
          
          File mailbox;
          String localname;
          // A ".sbd" suffix in any case marks a directory-only folder, matching FOLDER_FILTER.
          if (fname.regionMatches(true, fname.length() - 4, ".sbd", 0, 4))
            {
            // Subfolders have ".sbd" string appended.  Netscape does not
            // really have subfolders; a subfolder is simulated by a
            // directory with the same name, which has no mailbox of its own.
            
            localname = fname.substring(0, fname.length() -4);
            mailbox = null;
            }
          else
            {
            localname = fname;
            mailbox = new File(specializedParent.directory, localname);

            // Only mbox files count toward the message byte total.
            mTotalMessageItemBytes += mailbox.length();
            }
          
          // The local name picks a type code: "Sent", "Inbox", "Drafts", "Outbox", "Unsent
          // Messages" and "Trash" are compared case-insensitively, and the "Sent/" substring test
          // is case-sensitive. Any other name keeps 0.
          int commontype = 0;
          
          // TODO: maybe from the .msf, but later, a user prefs setting
          if (localname.equalsIgnoreCase("Sent") ||
              localname.indexOf("Sent/") != -1)
            {
            commontype = 3;
            }
          else if (localname.equalsIgnoreCase("Inbox"))
            {
            commontype = 0;
            }
          else if (localname.equalsIgnoreCase("Drafts"))
            {
            commontype = 6;
            }
          else if (localname.equalsIgnoreCase("Outbox") ||
              localname.equalsIgnoreCase("Unsent Messages"))
            {
            commontype = 2;
            }
          else if (localname.equalsIgnoreCase("Trash"))
            {
            commontype = 4;
            }
          
          NetscapeLikeMessageFolder result
              = new NetscapeLikeMessageFolder(parent, localname, mAccount,
              commontype);
          
          // For a .sbd name the directory is fname itself. For an mbox named "Work" it is the
          // sibling "Work.sbd", which FOLDER_FILTER hides, so its subfolders are reached through
          // the mbox folder.
          File dir = new File(specializedParent.directory,
              mailbox == null ? fname : localname + ".sbd");
          if (dir.isDirectory())
            {
            result.directory = dir;
            }
          
          result.mailbox = mailbox;
          
          return(result);
          }
      }
  }
