/*
 * Reads an Outlook Express store directory. Accounts and SMTP servers come from the "accounts"
 * parameter entries. Folders come from Folders.dbx, rebuilt as a tree under fixed "Outlook
 * Express" and "Local Folders" parents. Items come from an iterator that first drains the Windows
 * Address Book and then walks each folder's .dbx file in mMessageFolders order; getItems calls
 * ensureMessageFolders before building it. Every item is written into the one shared
 * ISFactoryOutputStream and then taken out as an Item, so items are built strictly one at a time.
 */
package st.ata.mc.exim.olex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.BasicDatastoreReader;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.MessageFolder;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.SmtpServer;
import st.ata.util.AList;
import st.ata.util.ClosableIterator;
import st.ata.util.HashtableAList;

/**
 * Reads an Outlook Express store: the folders of Folders.dbx under "Local Folders", the messages
 * of each folder's .dbx, the Windows Address Book, and the accounts given in the parameters.
 * Folders are named "Outlook Express" / "Local Folders" / ..., the path Import keeps.
 */
public class OutlookExpressDatastoreReader extends BasicDatastoreReader
{
  private static final Logger LOGGER = Logger.getLogger(OutlookExpressDatastoreReader.class.getName());

  private final AList mParams;
  private final File mDir;
  /**
   * Shared by all items: each contact or message body is written here and then handed out through
   * done(), so a failed item must be discarded before the next one is written.
   */
  private final ISFactoryOutputStream mISF = new ISFactoryOutputStream();
  /**
   * Only the latest iterator from getItems is kept, so close shuts just that one.
   */
  private ItemIterator mIterator;

  OutlookExpressDatastoreReader(AList params, OpNotifier notifier)
  {
    super(notifier, LOGGER);
    mParams = params;
    // Folders.dbx and every folder's fname are resolved against this directory.
    mDir = new File(params.getString("olex-directory"));
  }

  public String getDatastoreClient()
  {
    return "outlookexpress";
  }

  /**
   * A folder of the store, with its .dbx file (null if it has none).
   */
  private static class OlexFolder extends MessageFolder
  {
    final File mDbx;

    OlexFolder(MessageFolder parent, String name, int commontype, File dbx)
    {
      super(parent, name, null, commontype);
      mDbx = dbx;
    }
  }

  private AList[] accountParams()
  {
    // "accounts" is read as an AList array only when its type code is 129; otherwise, including
    // when the key is absent, there are no accounts or SMTP servers.
    return mParams.getType("accounts") == 129 ? mParams.getAListArray("accounts") : new AList[0];
  }

  private static String str(AList l, String key)
  {
    // A value with any type code other than 5 counts as absent, giving null.
    return l.getType(key) == 5 ? l.getString(key) : null;
  }

  private static int num(AList l, String key)
  {
    // A missing or differently typed value gives 0, so an absent port stays 0.
    return l.getType(key) == 3 ? l.getInt(key) : 0;
  }

  /**
   * The "accounts" entries with a pop-server or imap-server, keyed as Import sends accounts.
   */
  protected void obtainAccounts()
  {
    AList[] acc = accountParams();
    List al = new ArrayList();
    for (int i = 0; i < acc.length; i++)
    {
      // An entry with an imap-server is read through the "imap-" keys, any other through the
      // "pop-" keys; an entry with neither server is skipped. For example {pop-server "mail",
      // pop-port 110} gives a pop3 Account on port 110.
      boolean imap = str(acc[i], "imap-server") != null;
      String p = imap ? "imap-" : "pop-";
      if (str(acc[i], p + "server") == null)
        continue;
      Account a = new Account();
      a.type = imap ? "imap" : "pop3";
      a.hostname = str(acc[i], p + "server");
      a.username = str(acc[i], p + "id");
      a.port = num(acc[i], p + "port");
      a.isSecure = num(acc[i], p + "ssl") != 0;
      a.name = str(acc[i], "name");
      a.displayName = str(acc[i], "display-name");
      a.organization = str(acc[i], "organization");
      a.replyTo = str(acc[i], "reply-to");
      // An absent or zero "delete" means messages are left on the server.
      a.leaveOnServer = num(acc[i], "delete") == 0;
      a.checkInterval = num(acc[i], "check-interval");
      a.checkAtStartup = num(acc[i], "check-at-startup") != 0;
      al.add(a);
    }
    mAccounts = (Account[]) al.toArray(new Account[al.size()]);
  }

  /**
   * The "accounts" entries of type "smtp-server".
   */
  protected void obtainSmtpServers()
  {
    AList[] acc = accountParams();
    List al = new ArrayList();
    for (int i = 0; i < acc.length; i++)
    {
      // Only entries whose "type" string is exactly "smtp-server" are kept; the rest are account
      // entries.
      if (!"smtp-server".equals(str(acc[i], "type")))
        continue;
      SmtpServer s = new SmtpServer();
      s.name = str(acc[i], "name");
      s.port = num(acc[i], "smtp-port");
      s.isSecure = num(acc[i], "smtp-ssl") != 0;
      s.isDefault = num(acc[i], "is-default") != 0;
      al.add(s);
    }
    mSmtpServers = (SmtpServer[]) al.toArray(new SmtpServer[al.size()]);
  }

  /**
   * Reads Folders.dbx. A missing or unreadable file, or one without "Local Folders" under the
   * root, is fatal.
   */
  protected void obtainMessageFolders() throws DatastoreReader.FatalReaderException
  {
    File f = new File(mDir, "Folders.dbx");
    FolderStruct[] fs;
    try
    {
      // getFolders closes the file in its finally block, so no handle stays open even when reading
      // fails.
      fs = Olex.getFolders(Olex.open(f));
    }
    catch (IOException e)
    {
      throw new DatastoreReader.FatalReaderException(mNotifier.notifyMajorProblem(0,
        "outlookexpress/folders", "Cannot read " + f, e));
    }
    FolderStruct local = null;
    // The first non-root folder named "Local Folders", in any letter case, whose parent is a root
    // (an item that is its own parent) is chosen. For example, root id 1 with parentid 1 and an
    // item with id 2, parentid 1, name "LOCAL FOLDERS" selects the item with id 2.
    for (int i = 0; i < fs.length && local == null; i++)
    {
      if (fs[i].id != fs[i].parentid && "Local Folders".equalsIgnoreCase(fs[i].name))
      {
        for (int j = 0; j < fs.length; j++)
        {
          if (fs[j].id == fs[i].parentid && fs[j].parentid == fs[j].id)
            local = fs[i];
        }
      }
    }
    if (local == null)
    {
      throw new DatastoreReader.FatalReaderException(mNotifier.notifyMajorProblem(0,
        "outlookexpress/folders", "Could not locate Local Folders in " + f));
    }
    List folders = new ArrayList();
    // Both top folders are made here with no .dbx file; the Local Folders item from the file only
    // serves as the parent whose children are attached below it.
    MessageFolder root = new OlexFolder(null, "Outlook Express", 0, null);
    folders.add(root);
    // addFolders adds the length of every folder's .dbx file to this total.
    mTotalMessageItemBytes = 0;
    // The resulting list is the root first, then Local Folders, then the rest depth first.
    addFolders(fs, local, new OlexFolder(root, "Local Folders", 0, null), folders, 0);
    mMessageFolders = (MessageFolder[]) folders.toArray(new MessageFolder[folders.size()]);
  }

  /**
   * Adds folder and, depth first, the folders below it. The special folders directly under
   * Local Folders get their common type.
   */
  private void addFolders(FolderStruct[] fs, FolderStruct parent, OlexFolder folder, List out, int depth)
  {
    out.add(folder);
    // A parent chain deeper than the number of items must revisit a folder, so this depth check
    // ends recursion on a cycle of parent ids.
    if (depth > fs.length)
      return;
    for (int i = 0; i < fs.length; i++)
    {
      // Skipping the parent's own id keeps a self-parented item from recursing into itself.
      if (fs[i].parentid != parent.id || fs[i].id == parent.id)
        continue;
      String name = fs[i].name == null ? "" : fs[i].name;
      int ct = 0;
      // Only direct children of Local Folders get a common type, matched by exact, case-sensitive
      // name: Inbox 1, Outbox 2, Sent Items 3, Deleted Items 4, Drafts 6; any other name stays 0.
      if (depth == 0)
      {
        ct = name.equals("Inbox") ? 1 : name.equals("Outbox") ? 2 : name.equals("Sent Items") ? 3
          : name.equals("Deleted Items") ? 4 : name.equals("Drafts") ? 6 : 0;
      }
      File dbx = fs[i].fname == null ? null : new File(mDir, fs[i].fname);
      // File.length is 0 for a missing file, so such a folder adds nothing to the total.
      if (dbx != null)
        mTotalMessageItemBytes += dbx.length();
      addFolders(fs, fs[i], new OlexFolder(folder, name, ct, dbx), out, depth + 1);
    }
  }

  /**
   * Contacts come first, then the messages of each folder in folder order.
   */
  public ClosableIterator getItems(boolean messages, boolean contacts, boolean appointments)
    throws DatastoreReader.FatalReaderException
  {
    // The iterator walks mMessageFolders, so the folders must be read before it is built.
    ensureMessageFolders();
    mIterator = new ItemIterator(messages, contacts);
    return mIterator;
  }

  public void close()
  {
    if (mIterator != null)
      mIterator.close();
    try
    {
      // A failure while closing the shared stream is ignored.
      mISF.close();
    }
    catch (IOException e)
    {
    }
  }

  /**
   * The marks of a message from its OE flags, as OutlookExpressImporter tags it.
   */
  static String[] marks(EmailStruct ms, MessageFolder folder)
  {
    List marks = new ArrayList();
    // A clear 0x80 bit marks the message unread; "sent" comes from the folder's common type 3, not
    // from the flags. For example, flag 0xA0 gives only "flagged".
    if ((ms.flag & 0x80) == 0)
      marks.add("unread");
    if ((ms.flag & 0x20) != 0)
      marks.add("flagged");
    if ((ms.flag & 0x80000) != 0)
      marks.add("replied");
    if ((ms.flag & 0x100000) != 0)
      marks.add("forwarded");
    if ((ms.flag & 0x8) != 0)
      marks.add("draft");
    if (folder.commontype == 3)
      marks.add("sent");
    return (String[]) marks.toArray(new String[marks.size()]);
  }

  private class ItemIterator implements ClosableIterator
  {
    private boolean mMessages;
    private OutlookExpressContactsWrapper mWab;
    /**
     * Index of the next entry of mMessageFolders to open.
     */
    private int mFolder = 0;
    private OlexFolder mCur;
    /**
     * The open .dbx of mCur; null between folders.
     */
    private Olex mOlex;
    /**
     * One item is read ahead so hasNext can answer without reading.
     */
    private Item mNext;

    ItemIterator(boolean messages, boolean contacts)
    {
      mMessages = messages;
      // A failed address book is a minor problem; messages are still read.
      if (contacts)
      {
        OutlookExpressContactsWrapper w = new OutlookExpressContactsWrapper(new HashtableAList(),
          (ProtocolProgressListener) mNotifier, LOGGER);
        if (w.isValid())
          mWab = w;
        else
          mNotifier.notifyMinorProblem(1, "outlookexpress/contacts",
            "Error initializing Windows Addressbook");
      }
      mNext = fetch();
    }

    private Item take(String type, MessageFolder[] folders, String[] marks) throws IOException
    {
      ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
      return new Item(type, data.in, data.size, folders, new String[0], marks);
    }

    /** Drops what a failed item left in the stream. */
    private void discard()
    {
      try
      {
        // Closing the stream from done() drops the partial bytes, so the next item starts empty.
        mISF.done().in.close();
      }
      catch (IOException e)
      {
      }
    }

    private Item fetch()
    {
      // The end of the address book or an IOException closes it and moves on to messages; a
      // RuntimeException skips only that contact and keeps reading.
      while (mWab != null)
      {
        AList doc = new HashtableAList();
        try
        {
          if (mWab.nextDoc(doc) == -1)
          {
            closeWab();
            break;
          }
          SaveContactImporter.writeDoc(mISF, OutlookExpressImporter.buildContact(doc));
          return take("contact", new MessageFolder[0], new String[0]);
        }
        catch (IOException e)
        {
          mNotifier.notifyMinorProblem(1, "outlookexpress/contacts", "Cannot read the address book", e);
          discard();
          closeWab();
        }
        catch (RuntimeException e)
        {
          mNotifier.notifyMinorProblem(1, "outlookexpress/contacts", "Skipped contact " + doc, e);
          discard();
        }
      }
      while (mMessages)
      {
        if (mOlex == null)
        {
          // Returning null after the last folder ends the iteration.
          if (mFolder >= mMessageFolders.length)
            return null;
          mCur = (OlexFolder) mMessageFolders[mFolder++];
          // Folders without a .dbx, such as the two top folders, or whose file is missing are
          // passed over.
          if (mCur.mDbx == null || !mCur.mDbx.isFile())
            continue;
          try
          {
            mOlex = new Olex(mCur.mDbx);
          }
          catch (IOException e)
          {
            mNotifier.notifyMinorProblem(1, "outlookexpress/messages", "Skipped folder " + mCur.name, e);
            continue;
          }
        }
        try
        {
          // Flag 1 asks for the message with its file, so writeBody can copy the body; a message
          // without associatedFile is skipped silently.
          EmailStruct ms = (EmailStruct) mOlex.next(1);
          if (ms == null)
          {
            // A null item means Olex has closed itself, so the next pass opens the following
            // folder.
            mOlex = null;
          }
          else if (ms.associatedFile != null)
          {
            ms.writeBody(mISF);
            return take("message/rfc822", new MessageFolder[] { mCur }, marks(ms, mCur));
          }
        }
        catch (IOException | RuntimeException e)
        {
          // Olex.next has already stepped its index before the failing read, so the folder stays
          // open and the loop goes on with the next message.
          mNotifier.notifyMinorProblem(1, "outlookexpress/messages", "Skipped a message of " + mCur.name, e);
          discard();
        }
      }
      return null;
    }

    private void closeWab()
    {
      if (mWab != null)
        mWab.done();
      mWab = null;
    }

    public boolean hasNext()
    {
      return mNext != null;
    }

    public Object next()
    {
      if (mNext == null)
        throw new NoSuchElementException();
      Item ret = mNext;
      // The following item is read here, so its problems are reported during this call.
      mNext = fetch();
      return ret;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    public void close()
    {
      closeWab();
      try
      {
        if (mOlex != null)
          mOlex.close();
      }
      catch (IOException e)
      {
      }
      mOlex = null;
      // After close, fetch finds neither contacts nor messages and returns null.
      mMessages = false;
    }
  }
}
