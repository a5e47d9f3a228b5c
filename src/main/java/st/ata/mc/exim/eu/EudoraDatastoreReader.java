/*
 * Reads a mail program's data directory and preferences file, and hands its accounts, SMTP
 * servers, mail folders, messages and address cards to FilesystemDatastoreReader as Items.
 * obtainMessageFolders turns .mbx files and .fol directories into folders. For each folder,
 * EudoraMboxMessageIterator takes message offsets from the companion .toc file, or scans the mbox
 * for separator lines when TocFile.checkTocFile reports a problem. It then rebuilds each message
 * as MIME, turning attachment-reference lines into base64 parts. CardIterator turns nickname text
 * files into contacts. Both iterators write every item into the shared mISF and collect it with
 * done().
 */
package st.ata.mc.exim.eu;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.Base64Encoder;
import st.ata.io.BoundedInputStream;
import st.ata.io.DelimitedInputStream;
import st.ata.io.IOUtil;
import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.doc.DocConstants;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.FilesystemDatastoreReader;
import st.ata.mc.exim.FolderFilenameGenerator;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.MboxFilenameGenerator;
import st.ata.mc.exim.MessageFolder;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.SmtpServer;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;
import st.ata.util.AList;
import st.ata.util.ClosableIterator;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * Supplies the datastore-specific hooks (obtainAccounts, obtainSmtpServers, obtainMessageFolders,
 * createMboxMessageIterator, createCardIterator) that the FilesystemDatastoreReader base class
 * calls, and fills the base-class arrays mAccounts, mSmtpServers and mMessageFolders.
 */
public class EudoraDatastoreReader extends FilesystemDatastoreReader {

    private static final Logger LOGGER = Logger.getLogger(EudoraDatastoreReader.class.getName());

    /**
     * Dot-separated extension lists; getContentTypeFromExt wraps an extension as "*ext*" and
     * wildcard-matches it against these lists to choose the Image/, Video/ or Audio/ major type.
     */
    public static final Text AUDIO_FILES = new Text(".wav.mp3.snd.mdi");
    public static final Text IMAGE_FILES = new Text(".bmp.tif.jpg.gif.png.wmf.xpm");
    public static final Text VIDEO_FILES = new Text(".avi.wmv");
    public static final Text APPLIC_FILES = new Text(".exe.com");

    /**
     * Boundary markers for rebuilt multipart bodies: writeBoundary emits CRLF, "--", the boundary,
     * an extra "--" on the closing one, then CRLF.
     */
    protected static final byte[] TWO_DASHES = "--".getBytes();
    /**
     * Preamble text that writeDoc writes after the blank line ending the top-level headers and
     * before the first boundary of a multipart message.
     */
    protected static byte[] MULTIPARTBODY = "\r\n\r\nThis is a multipart message\r\n\r\n".getBytes();
    protected static byte[] CONTENTTYPE = "Content-Type".getBytes();
    protected static final byte[] CRLF = "\r\n".getBytes();

    /**
     * Marker lines for flowed and HTML blocks, compared against whole lines; writeMP and
     * writeNonMP drop the outermost markers and keep nested ones.
     */
    private static Text XFLOWED = new Text("<x-flowed>");
    private static Text XHTML = new Text("<x-html>");

    private static Text XFLOWEDEND = new Text("</x-flowed>");
    private static Text XHTMLEND = new Text("</x-html>");

    /**
     * Prefix of a body line that names an attachment file in double quotes; writeMP turns such a
     * line into a base64 subpart read from that file.
     */
    private static final Text EUDORA_ATTACH_HDR = new Text("Attachment Converted: \"");
    /**
     * Body lines with this prefix are dropped by writeMP, outside flowed or HTML blocks, when the
     * folder is not an outgoing one.
     */
    private static final Text EUDORA_EMBED_HDR = new Text("Embedded Content: ");

    private static String CONTENT_TYPE = DocConstants.CONTENT_TYPE.toString();

    private static String[] X_PRIORITY_TYPES = { "1", "2", "3", "4", "5" };

    private static byte[] DATE_BYTES = "Date".getBytes();

    private static String CONTENT_DISPOSITION = DocConstants.CONTENT_DISPOSITION.toString();
    private static byte[] CONTENT_DISPOSITION_BYTES = CONTENT_DISPOSITION.getBytes();

    private static String CONTENT_TRANSFER_ENCODING = DocConstants.CONTENT_TRANSFER_ENCODING.toString();
    private static byte[] CONTENT_TRANSFER_ENCODING_BYTES = CONTENT_TRANSFER_ENCODING.getBytes();

    /**
     * Part headers that writeMP writes before the text part of a multipart message, followed by a
     * blank line.
     */
    private static byte[] PLAIN_TEXT_CONTENT_TYPE_BYTES = "Content-Type: text/plain".getBytes();
    private static byte[] HTML_TEXT_CONTENT_TYPE_BYTES = "Content-Type: text/html".getBytes();

    /**
     * Template of an mbox separator line; only its length is used, as the exact length a line must
     * have to count as a separator in getOffsetLengthMapFromMbox.
     */
    private static final String EUDORA_DELIM = "From ???@??? Mon Nov 25 13:21:00 2002";
    private static final int EUDORA_DELIM_LENGTH = EUDORA_DELIM.length();
    private static final Text EUDORA_DELIM_PREFIX = new Text("From ???@??? ");
    /**
     * Parses the date part that follows EUDORA_DELIM_PREFIX on a separator line; Locale.US makes
     * day and month names parse regardless of the default locale.
     */
    private static final SimpleDateFormat EUDORA_DELIM_DATE_FORMAT = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);

    private final OpNotifier mNotifier;
    private final EudoraPrefsParser mPrefsParser;
    private final File mEudoraDirectory;
    private String mTags[];
    private String mDraftTags[];
    /**
     * Per-folder flag copied from the folder's toc by setIsOutFromToc (false when the mbox is
     * scanned instead). It is read by the header reader, writeDoc and writeMP, so it holds only
     * for the folder whose toc was read last.
     */
    private boolean mIsOut = false;

    /**
     * Accepts .mbx and .fol names in any letter case; used by both passes of obtainMessageFolders.
     */
    final static FilenameFilter FOLDER_FILTER =
        new FilenameFilter() {
                public boolean accept(final File dir, String name) {
                    name = name.toLowerCase();
                    return (name.endsWith(".mbx") || name.endsWith(".fol"));
                }
            };
    
    /**
     * Strips the four-character ".fol" suffix from a directory name, e.g. "Work.fol" gives "Work";
     * the assert states the input must end in ".fol".
     */
    final static FolderFilenameGenerator.LocalNameTranslator FOLDER_TRANSLATOR =
        new FolderFilenameGenerator.LocalNameTranslator() {
                public String doIt(String fname) {
                    assert fname.endsWith(".fol");
                    return fname.substring(0, fname.length() - 4 /* len(.fol) */);
                }
            };

    /**
     * Shared sink for item content: message and card iterators write an item here, then call
     * done() to get its bytes back as an input stream plus size for the Item.
     */
    private final ISFactoryOutputStream mISF;

    /**
     * Only stores its arguments and builds the prefs parser and mISF; accounts, servers and
     * folders are read later through the obtain* hooks.
     */
    public EudoraDatastoreReader(final File prefsFile,
                                 final File eudoraDirectory,
                                 final OpNotifier coordinator) {
        super(coordinator, LOGGER);
        mPrefsParser = new EudoraPrefsParser(prefsFile);
        mISF = new ISFactoryOutputStream();
        mEudoraDirectory = eudoraDirectory;
        mNotifier = coordinator;
    }

    public String getDatastoreClient() {
        return "eudora";
    }

    /**
     * Builds mAccounts from the account names in the preferences; a null list gives an empty
     * array, never null.
     */
    protected void obtainAccounts() {
        String accounts[] = mPrefsParser.getAccounts();
        if (accounts == null) {
            mAccounts = new Account[0];
            return;
        }
        ArrayList accountList = new ArrayList();
        for (int i = 0; i < accounts.length; i++) {
            // An empty name ends the scan, so accounts listed after it are not read.
            if (accounts[i].equals("")) break;
            try {
                Account a = mPrefsParser.getAccountInfo(accounts[i]);
                // Accounts with no details or no hostname are dropped quietly, and those lacking
                // type or name are dropped as well.
                if (a == null) continue;
                if (a.hostname == null || a.hostname.equals("")) continue;
                if (a.type != null && a.name != null) {
                    accountList.add(a);
                }
            } catch (RuntimeException e) {
                mNotifier.notifyMajorProblem(1,
                                             "eudora/account",
                                             "Error getting account details",
                                             e);
            }
        }
        mAccounts = (Account[]) accountList.toArray(new Account[accountList.size()]);
    }

    /**
     * Builds mSmtpServers from the preferences in listed order, logging each server; a null list
     * gives an empty array.
     */
    protected void obtainSmtpServers() {
        String smtpServers[] = mPrefsParser.getSmtpServers();
        if (smtpServers == null) {
            mSmtpServers = new SmtpServer[0];
            return;
        }
        ArrayList serverList = new ArrayList();
        for (int i = 0; i < smtpServers.length; i++) {
            SmtpServer s = mPrefsParser.getSmtpServerInfo(smtpServers[i]);
            LOGGER.info("Found SMTP server; name=" + s.name + ":" + s.port + " isDefault=" + s.isDefault);
            serverList.add(s);
        }
        mSmtpServers = (SmtpServer[]) serverList.toArray(new SmtpServer[serverList.size()]);
    }

    /**
     * A folder whose mailbox is null (a plain container directory) or no longer on disk yields
     * ClosableIterator.EMPTY, so no toc or stream is opened for it.
     */
    protected ClosableIterator createMboxMessageIterator(final NetscapeLikeMessageFolder messageFolder) {
        File mbf = messageFolder.mailbox;
        if (mbf == null || !mbf.exists()) {
            return ClosableIterator.EMPTY;
        }
        return new EudoraMboxMessageIterator(mbf, messageFolder, mNotifier, mISF);
    }

    /**
     * Returns -1 for any combination of arguments, without counting anything.
     */
    public int getItemCount(final boolean messages, final boolean cards, final boolean events) {
        return -1;
    }

    protected ClosableIterator createCardIterator() {
        return new CardIterator();
    }

    /**
     * Closes the base reader first, then mISF; an IOException from mISF is ignored so close()
     * never throws it.
     */
    public void close() {
        super.close();
        try {
            mISF.close();
        } catch (IOException ioe) {}
    }

    /**
     * Folder record whose mailbox is the .mbx file or .fol directory found on disk and whose
     * directory is always the root data directory, whatever the nesting depth.
     */
    private static class EudoraNLMF extends NetscapeLikeMessageFolder {

        private EudoraNLMF(final String childName,
                           final File childMboxFile,
                           final EudoraNLMF parent,
                           final int commontype,
                           final File eudoraDirectory) {
            super(parent, childName, null, commontype);
            this.directory = eudoraDirectory;
            // newInstance dereferences childName first, so only a direct constructor call can
            // reach the null branch that leaves the folder without a mailbox.
            if (childName != null) {
                this.mailbox = childMboxFile;
            }
            else {
                this.mailbox = null;
            }
        }

        private static EudoraNLMF newInstance(final String childName,
                                              final File childMboxFile,
                                              final File eudoraDirectory) {
            return newInstance(childName, childMboxFile, null, eudoraDirectory);
        }

        /**
         * Sets commontype from the whole relative name, ignoring case: "In" gives 1, "Out" gives
         * 3, "Trash" gives 4, anything else 0. For example "Mailsubfolder/Trash" does not equal
         * "Trash" and gets 0.
         */
        public static EudoraNLMF newInstance(final String childName,
                                             final File childMboxFile,
                                             final EudoraNLMF parent,
                                             final File eudoraDirectory) {
            int commontype = 0;
            if (childName.equalsIgnoreCase("In")) {
                commontype = 1;
            } else if (childName.equalsIgnoreCase("Out")) {
                commontype = 3;
            } else if (childName.equalsIgnoreCase("Trash")) {
                commontype = 4;
            }
            return new EudoraNLMF(childName, childMboxFile, parent, commontype, eudoraDirectory);
        }

    }
    
    /**
     * Walks the directory tree twice with separate MboxFilenameGenerator instances: once to total
     * the byte size of every match into mTotalMessageItemBytes, then again to build one folder per
     * .mbx file or .fol directory.
     */
    protected void obtainMessageFolders() {
        mTotalMessageItemBytes = 0;
        int totalFoundFolderBytes = 0;
        ArrayList folderList = new ArrayList();
        // -------------- Count files ---------------
        {
            // Counting pass: every matched file adds its length, truncated to int, whether or not
            // it later becomes a folder.
            MboxFilenameGenerator generator =
                new MboxFilenameGenerator(mEudoraDirectory, ".fol", FOLDER_FILTER, (ProtocolProgressListener) mNotifier);
            File f;
            while ((f = generator.next()) != null) {
                // count all files, valid or not.
                mTotalMessageItemBytes +=(int) f.length();
            }
        }
        // -------------- Enumerate directories ---------------
        MboxFilenameGenerator generator =
            new MboxFilenameGenerator(mEudoraDirectory, ".fol", FOLDER_FILTER, (ProtocolProgressListener) mNotifier);
        File mboxFile;
        // getRelativePath gives the path of the current entry relative to the root, which becomes
        // the folder name after its suffix is removed.
        while ((mboxFile = generator.next()) != null) {
            String p = generator.getRelativePath();
            {
                // Deal with "file entries" in the filesystem
                {
                    // For a mailbox file, the name is cut at the first ".mbx" occurrence, so
                    // "In.mbx" becomes "In".
                    if (p.endsWith(".mbx")) {
                        p = p.substring(0, p.indexOf(".mbx"));
                    } else {
                        // Non-directories without .mbx (e.g. the .toc files) are skipped; reaching
                        // the root directory itself ends the whole enumeration.
                        if (! mboxFile.isDirectory()) {
                            continue;
                        }
                        // We have a directory:
                        if (mboxFile == mEudoraDirectory) {
                            // Stop at the root
                            break;
                        }
                        // Deal with nested directories
                        if (p.endsWith(".fol")) {
                            p = p.substring(0, (p.lastIndexOf(".fol")));
                        }
                    }
                }
            }
            // At this point "p" is the relative pathname for the folder:
            //
            // "In.mbx"                            , yields, "In"
            //
            // "Trash.mbx"                         , yields, "Trash"
            //
            // "Mailsubfolder.fol"                 , yields, "Mailsubfolder"
            // "Mailsubfolder/Trash.mbx"           , yields, "Mailsubfolder/Trash"
            //
            // "Mailsubfolder/Subsubmail.fol"      , yields, "Mailsubfolder/Subsubmail"
            // "Mailsubfolder/Subsubmail/Trash.mbx", yields, "Mailsubfolder/Subsubmail/Trash"
            String fname = p;
            // Totals the bytes of accepted folders in a local that nothing else in this method
            // reads.
            totalFoundFolderBytes += (int) mboxFile.length();
            EudoraNLMF euFolder = EudoraNLMF.newInstance(fname, mboxFile, mEudoraDirectory);
            folderList.add(euFolder);
        }
        mMessageFolders = (NetscapeLikeMessageFolder[]) folderList.toArray(new NetscapeLikeMessageFolder[folderList.size()]);
    }
    
    /**
     * Replaces the last four characters of the mailbox path with ".toc", e.g. "/data/In.mbx" gives
     * "/data/In.toc"; assumes a four-character extension.
     */
    private File getTocFileName(File mboxfile) {
        String fpath = mboxfile.getAbsolutePath();
        String tocfname = fpath.substring(0, fpath.length() - 4) + ".toc";
        return new File(tocfname);
    }

    /**
     * Iterates over one folder's messages in file order. The constructor loads the toc list and
     * opens the mbox, and each internalNext call skips forward to the next record and converts it.
     * Every Item is prefetched into mNextResult.
     */
    protected class EudoraMboxMessageIterator implements ClosableIterator {

        private final MessageFolder mMessageFolder;
        private final ArrayList mTocList;
        private final BufferedInputStream mIn;
        private final EudoraHeaderReader mHeaderReader;
        /**
         * mItemNumber indexes mTocList; mPrevEnd is the mbox byte position the stream has reached;
         * mLength is the length of the record being read.
         */
        private int mItemNumber = 0;
        private int mPrevEnd = 0;
        private int mLength = 0;
        private boolean mIsSentFolder = false;

        private Item mNextResult;

        /**
         * Each failure (unreadable toc, missing mbox, header reader error) is reported and leaves
         * mNextResult null. hasNext is then false, so internalNext never runs with a null mTocList
         * or mIn.
         */
        public EudoraMboxMessageIterator(final File file,
                                         final MessageFolder mf,
                                         final OpNotifier coordinate,
                                         final ISFactoryOutputStream isf) {
            mMessageFolder = mf;
            // A folder counts as sent when it or any named ancestor has commontype 3 (the "Out"
            // folder); determineMarks then adds the "sent" mark.
            mIsSentFolder = checkForCommonType(mMessageFolder, 3);
            ArrayList tocList;
            try {
                // Must run before the header reader is built, because reading the toc sets the
                // outer mIsOut that EudoraHeaderReader is constructed with.
                tocList = getOffsetLengthMap(mf.name, file);
            } catch (IOException e) {
                mNotifier.notifyMinorProblem(1,
                                             "eudora/messages",
                                             "Unable to read toc list ",
                                             e);
                mTocList = null;
                mIn = null;
                mHeaderReader = null;
                mNextResult = null;
                return;
            }
            mTocList = tocList;
            // A null list means the toc check resolved to "SKIP"; the folder then yields no
            // messages without any report.
            if (mTocList == null) {
                mIn = null;
                mHeaderReader = null;
                mNextResult = null;
                return;
            }
            BufferedInputStream in;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                mNotifier.notifyMinorProblem(1,
                                             "eudora/messages",
                                             "Unable to create input stream on " + file.getPath(),
                                             e);
                mIn = null;
                mHeaderReader = null;
                mNextResult = null;
                return;
            }
            mIn = in;
            EudoraHeaderReader headerReader;
            try {
                headerReader = new EudoraHeaderReader(EudoraDatastoreReader.this.mIsOut);
            } catch (IOException e) {
                mNotifier.notifyMinorProblem(1,
                                             "eudora/messages",
                                             "Unable to create header reader" + file.getPath(),
                                             e);
                mHeaderReader = null;
                mNextResult = null;
                return;
            }
            mHeaderReader = headerReader;
            // Prefetches the first message so hasNext can answer without reading.
            mNextResult = internalNext();
        }

        public boolean hasNext() {
            return (mNextResult != null);
        }

        /**
         * Returns the next convertible message, or null when records run out. An oversized record
         * or one that throws IOException is reported, counted past, and the loop tries the next
         * record. mIn only moves forward, so records must be ascending by offset, which
         * getOffsetLengthMap guarantees.
         */
        private Item internalNext() {
            Item result = null;
            while (mItemNumber < mTocList.size()) {
                try {
                    TocRecord prop =((TocRecord) mTocList.get(mItemNumber));

                    // Marks are computed before reading, so a record that fails conversion still
                    // costs nothing but this list.
                    ArrayList marks = determineMarks(prop);

                    int offset = prop.getOffset();
                    // Advances from where the previous message ended to this record's offset; e.g.
                    // mPrevEnd 1200 and offset 1500 skips 300 bytes. A negative distance skips
                    // nothing.
                    skip(mIn, offset - mPrevEnd);
                    mLength = prop.getLength();

                    // Messages over MAX_MSG_SZ are not read; only mPrevEnd moves, to the record's
                    // offset, and the next skip starts from there.
                    if (mLength > MAX_MSG_SZ) {
                        mPrevEnd = offset;
                        String x= "Skipped Message "
                            + mItemNumber
                            + " from " + mMessageFolder.name
                            + " for being too big ("
                            + mLength + " bytes).";
                        if (mMessageFolder.name.indexOf("Netscape") != -1
                            || mMessageFolder.name.indexOf("Microsoft") != -1) {
                            x =       x +
                                " This message come from Netscape " +
                                " or Outlook originally, Eudora may have" +
                                " munged it during its import process.";
                        }
                        mNotifier.notifyMinorProblem(0,
                                                     "eudora/messages",
                                                     x); 
                        mItemNumber++; 
                        continue;
                    }
                    // conversion goes here.
                    BoundedInputStream bis = new BoundedInputStream(mIn, mLength, false);
                    DelimitedInputStream dis = new DelimitedInputStream(bis, 4096);
                    try {
                        // Parses and writes the top-level headers into mISF and returns them as an
                        // AList that writeDoc reads (Content-Type, IsMultipart, Boundary,
                        // Subparts).
                        AList doc = mHeaderReader.writeHeader(dis, mISF, mLength);
                        LineInputStream lis = new LineInputStream(dis);
                        String contentType = null;
                        // Only when the headers carry no Content-Type is the body peeked to choose
                        // between text/html and text/plain.
                        if (! doc.containsKey("Content-Type")) {
                            contentType = getContentType(lis);
                        }
                        writeDoc(lis, mISF, doc, contentType, 1, prop);
                        // (in case there was junk appended to the body)
                        while (dis.readLine() != null) {
                            dis.readLine(); 
                        }
                        // mPrevEnd records the message end on both success and failure, so the
                        // next skip is measured from the end of this record.
                        mPrevEnd = offset + mLength;
                    } catch (IOException e) {
                        // closing bis below skips the rest of this message
                        mPrevEnd = offset + mLength;
                        throw e;
                    } finally {
                        try {
                            bis.close();
                            dis.close();
                        } catch (IOException e) {
                            mNotifier.notifyMinorProblem(1,
                                                         "eudora/messages",
                                                         "Error closing streams "
                                                             + mMessageFolder.name
                                                             + ":" + e);
                        }
                    }

                    // Takes everything written to mISF for this message as the Item's content; the
                    // folder is its only container and the marks come from the toc record.
                    ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
                    result = new Item( "message/rfc822",
                                       data.in,
                                       data.size,
                                       new MessageFolder[] { mMessageFolder },
                                       new String[] { },
                                       (String[]) marks.toArray(new String[0]));
                    mItemNumber++;
                    break;
                } catch (IOException e) {
                    mItemNumber++;
                    mNotifier.notifyMinorProblem(1,
                                                 "eudora/messages",
                                                 "Skipped Message "
                                                 + mItemNumber 
                                                 + " from " + mMessageFolder.name
                                                 + ":" + e); 
                    continue;
                }
            }
            return result;
        }

        /**
         * Unread takes precedence over unsent, so a record that is both gets "unread" only; "sent"
         * is added on top for folders under the Out folder.
         */
        private ArrayList determineMarks(final TocRecord prop) {
            ArrayList marks = new ArrayList();
            if (prop.mUnread) {
                marks.add("unread");
            }
            else if (prop.mUnsent) {
                marks.add("draft");
            }
            if (mIsSentFolder) {
                marks.add("sent");
            }
            return marks;
        }

        /**
         * Recurses up the parent chain while a folder has a non-empty name and a parent. A match
         * also sets mIsSentFolder directly, besides returning true.
         */
        private boolean checkForCommonType(MessageFolder folder, int CN_Type) {
            if (folder == null) {
                return false;
            }
            if (folder.commontype == CN_Type) {
                mIsSentFolder = true;
                return true;
            }
            if (folder.name != null && !folder.name.equals("")&&
                folder.parent != null) {
                return checkForCommonType(folder.parent,CN_Type);
            }
            return false;

        }        

        /**
         * Returns the prefetched Item and prefetches the following one, so a conversion error
         * surfaces as a skipped message in a later call, not as an exception here.
         */
        public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
            Object result = mNextResult;
            mNextResult = internalNext();
            return result;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Only the mbox stream is held open; after a failed constructor mIn is null and there is
         * nothing to close.
         */
        public void close() {
            if (mIn == null) {
                return;
            }
            try {
                mIn.close();
            } catch (IOException e) {
                mNotifier.notifyMinorProblem(1, "eudora/messages", "Unable to close", e);
            }
        }

        /**
         * Builds TocRecords by scanning for separator lines: a record runs from one separator's
         * start to the next separator's start. For example, separators at 0 and 500 give record
         * (0,500), and the tail after the last separator becomes a final record ending at the last
         * line read.
         */
        private ArrayList getOffsetLengthMapFromMbox(final String fname, final File file) throws IOException {
            // No toc is available, so the folder is treated as not outgoing.
            setIsOutFromToc( null);
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            try {
            DelimitedInputStream dis = new DelimitedInputStream(bis);
            ArrayList tm = new ArrayList();
            int offset = 0;
            int prev_offset = 0;
            int prev_length = 0;
            Text text;
            while ((text = dis.readLine()) != null) {
                // A separator must have exactly the template's length, start with
                // EUDORA_DELIM_PREFIX, and the rest must parse as a date; otherwise the line
                // counts as body text.
                if (text.length() == EUDORA_DELIM_LENGTH
                    && Text.matchPrefix(text, EUDORA_DELIM_PREFIX)) {
                    text.start += EUDORA_DELIM_PREFIX.length();
                    String dateStr = text.toString();
                    ParsePosition ps = new ParsePosition(0);
                    Date x;
                    try {
                        // On a failed parse, offset moves past this line, so the candidate is
                        // treated as body text.
                        x = EUDORA_DELIM_DATE_FORMAT.parse(dateStr);
                        if (x == null) {
                            offset = (int) dis.getCurrentOffset();
                            continue;
                        }
                    } catch (ParseException pe) {
                        offset = (int) dis.getCurrentOffset();
                        continue;
                    }
                    // offset still holds the start of this separator line, as it is not advanced
                    // for separators. The zero-length span before the first separator is therefore
                    // not recorded.
                    prev_length = offset - prev_offset;
                    if (prev_length > 0) {
                        TocRecord prop = new TocRecord(prev_offset, prev_length);
                        tm.add(prop);
                    }
                    prev_offset = offset;
                } else {
                    offset = (int) dis.getCurrentOffset();
                }
            }
            // Closes the last message, which has no separator after it; an mbox without any
            // separator yields one record covering the whole file.
            if (prev_offset < offset) {
                prev_length = offset - prev_offset;
                TocRecord prop = new TocRecord(prev_offset, prev_length);
                tm.add(prop);
            }
            return tm;
            } finally {
                bis.close();
            }
        }

        /**
         * Returns toc records sorted by offset, or null to skip the folder. A toc that fails
         * TocFile.checkTocFile is replaced by a scan of the mbox, since checkBadTocContinue always
         * answers "BEST EFFORT". Also sets mTags and mDraftTags, and mIsOut, for this folder.
         */
        private ArrayList getOffsetLengthMap(final String fname, final File file) throws IOException {
            File tf = getTocFileName(file);
            mTags = new String[] {"$F_" + fname};
            mDraftTags = new String[] {"$F_" + fname, "drafts"};
            String symptom = TocFile.checkTocFile(tf);
            if (symptom != null) {
                String resolution = checkBadTocContinue(fname, symptom);
                if (resolution.equals("SKIP")) {
                    return null;
                } else if (resolution.equals("BEST EFFORT")) {
                    return getOffsetLengthMapFromMbox(fname, file);
                } else {
                    throw new IOException(fname + ".toc missing" + ". "
                                          + " Please go back to Eudora and do compact");
                }
            }
            ArrayList tocList = new ArrayList();
            TocFile toc = null;
            try {
                toc = new TocFile(tf);
                setIsOutFromToc( toc);
                if (EudoraDatastoreReader.this.mIsOut) {
                    mTags = new String[] {"sent", "$F_" + fname};
                }
                TocRecord record;
                // Keyed by offset, so records come out ascending as internalNext needs; a later
                // record with the same offset replaces the earlier one.
                TreeMap tocMap = new TreeMap();
                while ( (record = toc.next()) != null) {
                    tocMap.put(new Integer(record.getOffset()), record);
                }
                Iterator it = tocMap.keySet().iterator();
                while (it.hasNext()) {
                    Integer key = (Integer) it.next();
                    TocRecord prop = (TocRecord) tocMap.get(key);
                    tocList.add(prop);
                }
                return tocList;
            }
            finally {
                // The toc file is closed on both the normal return and an exception while reading
                // records.
                if (toc != null) {
                    toc.close();
                }
            }
        }

        /**
         * A null toc (mbox scan) clears the flag so a previous folder's setting does not carry
         * over.
         */
        private void setIsOutFromToc(final TocFile toc) {
            if (toc != null) {
                EudoraDatastoreReader.this.mIsOut = toc.isOut();
            }
            else {
                EudoraDatastoreReader.this.mIsOut = false;
            }
        }
        
        private String checkBadTocContinue(final String fname, final String symptom) {
            // RESOLUTIONS "SKIP", "BEST EFFORT"
            return "BEST EFFORT";
        }

        /**
         * Loops because BufferedInputStream.skip may skip fewer bytes than asked; a negative
         * return is reported as an IOException. A zero or negative target returns at once.
         */
        private void skip(final BufferedInputStream input, final long target) throws IOException {
            long skip = 0;
            while (skip < target) {
                long amt = input.skip(target - skip);
                if (amt < 0) {
                    throw new IOException("Can't Skip that much");
                }
                skip += amt;
            }
        }

        /**
         * Writes one "Label: value" header line ending in CRLF, using the platform default charset
         * for the text.
         */
        void writeHeaderEntry(final OutputStream out, final String label, final String val) throws IOException {
            out.write(label.getBytes());
            out.write(": ".getBytes());
            out.write(val.getBytes());
            out.write(CRLF);
        }

        /**
         * Writes only Content-Type, Content-Disposition and Content-Transfer-Encoding, in that
         * order and only when present; other keys in the AList are not written here.
         */
        void writeHeaders(final OutputStream out, final AList doc) throws IOException {
            if (doc.containsKey(CONTENT_TYPE)) {
                String val = doc.getString(CONTENT_TYPE);
                writeHeaderEntry(out, CONTENT_TYPE, val);
            }
            if (doc.containsKey(CONTENT_DISPOSITION)) {
                String val = doc.getString(CONTENT_DISPOSITION);
                writeHeaderEntry(out, CONTENT_DISPOSITION, val);
            }
            if (doc.containsKey(CONTENT_TRANSFER_ENCODING)) {
                String val = doc.getString(CONTENT_TRANSFER_ENCODING);
                writeHeaderEntry(out, CONTENT_TRANSFER_ENCODING, val);
            }
        }

        /**
         * Writes one part: its MIME headers, a blank line, then the body. A multipart top level
         * writes the text via writeMP, then recurses into each collected subpart with level + 1. A
         * leaf part copies its BodyName temp file, then deletes it, or converts the remaining
         * lines with writeNonMP.
         */
        protected void writeDoc(final LineInputStream dis,
                                final OutputStream out,
                                final AList doc,
                                final String bodyContentType,
                                final int level,
                                final TocRecord toc)
            throws IOException {

            // A multipart part without Content-Type gets multipart/mixed with its trimmed
            // Boundary, e.g. Boundary " abc " gives "multipart/mixed;boundary=abc".
            boolean multipart = (doc.getInt("IsMultipart") != 0);
            byte[] boundary = null;
            if (multipart) {
                String b = doc.getString("Boundary");
                b = b.trim();
                boundary = b.getBytes();
                if (! doc.containsKey(CONTENT_TYPE)) {
                    doc.putString(CONTENT_TYPE, "multipart/mixed;boundary=" + b);
                }
            } else {
                if (! doc.containsKey(CONTENT_TYPE)) {
                    doc.putString(CONTENT_TYPE, bodyContentType);
                }
            }
            writeHeaders(out, doc);
            if (EudoraDatastoreReader.this.mIsOut && level == 1) {
                doc.getString("Date");
            }
            out.write(CRLF);
            AList subdocs[] = null;
            // writeMP must run before getAListArray, because it stores the attachment subparts it
            // finds under "Subparts" in the same AList.
            if (multipart && boundary != null) {
                out.write(MULTIPARTBODY);
                writeBoundary(out, boundary, false);
                writeMP(dis, out, doc, bodyContentType);
                subdocs = doc.getAListArray("Subparts");
                for (int i = 0; i < subdocs.length; i++) {
                    writeBoundary(out, boundary, false);
                    writeDoc(dis, out, subdocs[i], null, level + 1, toc);
                }
                writeBoundary(out, boundary, true);
            } else {
                // Attachment parts built by makeHeaderFromFileName or makeMissingAttachment carry
                // BodyName; the temp file is deleted after copying, even when the copy fails.
                if (doc.containsKey("BodyName")) {
                    String tmpname = doc.getString("BodyName");
                    File f = new File(tmpname);
                    FileInputStream in = new FileInputStream(f);
                    try {
                        IOUtil.copy(in, out);
                    } finally {
                        in.close();
                        f.delete();
                    }
                } else { 
                    writeNonMP(dis, out);
                }
            }
        }

        /**
         * For boundary "abc" writes "\r\n--abc\r\n", or "\r\n--abc--\r\n" when last is true.
         */
        void writeBoundary(final OutputStream out, final byte[] boundary, final boolean last) throws IOException {
            out.write(CRLF);
            out.write(TWO_DASHES);
            out.write(boundary);
            if (last) {
                out.write(TWO_DASHES);
            }
            out.write(CRLF);
        }

        /**
         * Converts the body text of a multipart message into its first part, writing that part's
         * Content-Type header before the first content. Outermost flowed/HTML marker lines are
         * dropped and attachment lines become AList subparts stored on the header under
         * "Subparts". The nesting counters track marker depth; first stays true until content or a
         * marker is seen.
         */
        void writeMP(final LineInputStream dis, final OutputStream out, final AList header, final String bodyContentType) throws IOException {
            Text nextLine = null;
            int insideXFlowedBlock = 0;
            int insideXHtmlBlock = 0;
            ArrayList subparts = new ArrayList();
            boolean first = true;
            int startingEmptyLines = 0;
            // Leading empty lines are held back in startingEmptyLines and written after the part
            // header, so the header comes before them.
            while ( (nextLine = dis.readLine()) != null) {
                // An outermost x-flowed marker starts the part with bodyContentType when nothing
                // was written yet, then flushes the held empty lines; the marker line itself is
                // not copied.
                if (nextLine.equals(XFLOWED)) {
                    insideXFlowedBlock++;
                    if (insideXFlowedBlock == 1 && insideXHtmlBlock == 0){
                        if (first) {
                            out.write(("Content-Type: " + bodyContentType).getBytes());
                            out.write(CRLF);
                            out.write(CRLF);
                        }
                        first = false;
                        // write out all existsing white space lines
                        while (startingEmptyLines > 0) {
                            out.write(CRLF);
                            startingEmptyLines--;
                        }
                        continue;
                    }
                } else if (nextLine.equals(XHTML)) {
                    insideXHtmlBlock++;
                    if (insideXFlowedBlock == 0 && insideXHtmlBlock == 1) {
                        if (first) {
                            // An outermost x-html marker starts the part as text/html; the held
                            // empty lines are not flushed on this path.
                            out.write(HTML_TEXT_CONTENT_TYPE_BYTES);
                            out.write(CRLF);
                            out.write(CRLF);
                        }
                        first = false;
                        continue;
                    }
                } else if (nextLine.equals(XFLOWEDEND)) {
                    insideXFlowedBlock--;
                    if (insideXFlowedBlock == 0 && insideXHtmlBlock == 0) {
                        first = false;
                        continue;
                    }
                } else if (nextLine.equals(XHTMLEND)) {
                    insideXHtmlBlock--;
                    if (insideXFlowedBlock == 0 && insideXHtmlBlock == 0) {
                        first = false;
                        continue;
                    }
                } else if (nextLine.length() > 0 && first == true) {
                    // write out data here
                    if (nextLine.toString().equalsIgnoreCase("<html>")
                        && EudoraDatastoreReader.this.mIsOut) {
                        // For outgoing folders a leading "<html>" line starts an HTML part;
                        // anything else starts a text/plain part followed by the held empty lines.
                        // The line itself is still written below.
                        out.write(HTML_TEXT_CONTENT_TYPE_BYTES);
                        out.write(CRLF);
                        out.write(CRLF);
                    } else {
                        out.write(PLAIN_TEXT_CONTENT_TYPE_BYTES);
                        out.write(CRLF);
                        out.write(CRLF);
                        // write out all existsing white space lines
                        while (startingEmptyLines > 0) {
                            out.write(CRLF);
                            startingEmptyLines--;
                        }
                    }
                } else if (nextLine.length() == 0 && first == true) {
                    // count leading empty lines for later (they come optionally)
                    startingEmptyLines++;
                    continue;
                }
                // first is cleared only by non-empty lines or marker handling; empty leading lines
                // returned earlier without reaching here.
                if (nextLine.length() > 0 && first == true) {
                    first = false;
                }
                // A closing marker without a matching opener would make a counter negative;
                // clamping keeps later nesting checks working.
                if (insideXHtmlBlock < 0) {
                    insideXHtmlBlock = 0;
                }
                if (insideXFlowedBlock < 0) {
                    insideXFlowedBlock = 0;
                }
                // Attachment and embedded-content lines are only recognised outside marker blocks
                // and only for folders that are not outgoing.
                if ((insideXHtmlBlock == 0)&&(insideXFlowedBlock == 0)&&(! EudoraDatastoreReader.this.mIsOut)) {
                    if (Text.matchPrefix(nextLine,EUDORA_ATTACH_HDR)) {
                        HashtableAList sub = new HashtableAList();
                        Text attachmentConvertedHeaderWithFilename = nextLine;
                        // Builds a base64 subpart from the quoted path, e.g. Attachment Converted:
                        // "C:\att\a.pdf" gives file C:\att\a.pdf with type Application/pdf, and
                        // drops the line from the text.
                        try {
                            attachmentConvertedHeaderWithFilename =
                                getFileNameFromHeader(nextLine);
                            makeHeaderFromFileName( attachmentConvertedHeaderWithFilename,sub);
                            subparts.add(sub);
                            continue;
                        } catch (Exception ie) {
                            // If the file cannot be read, a text/plain placeholder part named
                            // "missing ..." is added, and the line also stays in the text since
                            // there is no continue.
                            makeMissingAttachment( attachmentConvertedHeaderWithFilename,sub);
                            subparts.add(sub);
                            LOGGER.log(Level.WARNING, "Eudora Attachment IO exception e=" + ie + nextLine, ie);
                        }
                    } else if (Text.matchPrefix(nextLine,EUDORA_EMBED_HDR)) {
                        continue;
                    }
                }
                // Writes the line from the shared buffer before the next readLine can refill it,
                // ending it with CRLF whatever the original line ending was.
                out.write(nextLine.buf, nextLine.start, nextLine.length());
                out.write(CRLF);
            }
            // For outgoing folders no subparts are stored, so writeDoc takes Subparts from what
            // the header reader left in the AList.
            if (! EudoraDatastoreReader.this.mIsOut) {
                header.putAListArray("Subparts", (AList[])subparts.toArray(new AList[0]));
            }
        }

        /**
         * Copies a single-part body, dropping outermost flowed/HTML marker lines. If the first
         * line is ordinary and non-empty, it and the rest of the stream are copied raw: "Hi" then
         * "<x-flowed>" keeps the marker, while "<x-flowed>" then "Hi" drops it.
         */
        void writeNonMP(final LineInputStream dis, final OutputStream out) throws IOException {
            Text nextLine = null;
            int insideXFlowedBlock = 0;
            int insideXHtmlBlock = 0;
            boolean first = true;
            while ((nextLine = dis.readLine()) != null) {
                if (nextLine.equals(XFLOWED)) {
                    insideXFlowedBlock++;
                    if (insideXFlowedBlock == 1 && insideXHtmlBlock == 0) {
                        first = false;
                        continue;
                    }
                } else if (nextLine.equals(XHTML)) {
                    insideXHtmlBlock++;
                    if (insideXFlowedBlock == 0 && insideXHtmlBlock == 1) {
                        first = false;
                        continue;
                    }
                } else if (nextLine.equals(XFLOWEDEND)) {
                    insideXFlowedBlock--;
                    if (insideXFlowedBlock == 0 && insideXHtmlBlock == 0) {
                        first = false;
                        continue;
                    }
                } else if (nextLine.equals(XHTMLEND)) {
                    insideXHtmlBlock--;
                    if (insideXFlowedBlock == 0 && insideXHtmlBlock == 0) {
                        first = false;
                        continue;
                    }
                } else if (nextLine.length() > 0 && first == true) {
                    // Fast path: once plain text starts the body, no marker processing can be
                    // needed, so the remainder is copied byte for byte.
                    out.write(nextLine.buf, nextLine.start, nextLine.length());
                    out.write(CRLF);
                    IOUtil.copy(dis, out);
                    return;
                }
                // Clamps counters a stray closing marker made negative, as in writeMP.
                if (insideXHtmlBlock < 0) {
                    insideXHtmlBlock = 0;
                }
                if (insideXFlowedBlock < 0) {
                    insideXFlowedBlock = 0;
                }
                out.write(nextLine.buf, nextLine.start, nextLine.length());
                out.write(CRLF);
                first =false;
            }
        }

        /**
         * Returns the text between the last two double quotes of an attachment line, or Text.EMPTY
         * if no opening quote is left. It shares attachText's buffer and shortens attachText
         * itself by its closing quote.
         */
        private Text getFileNameFromHeader(final Text attachText) {
            byte x = attachText.buf[attachText.end-1];
            assert ( x == 0x22);
            // Removing the closing quote first makes lastIndexOfByte find the opening quote.
            attachText.end = attachText.end -1;
            int lastQuoteIndex =  attachText.lastIndexOfByte( (byte) 0x22);
            Text filename = Text.EMPTY;
            if (lastQuoteIndex!=-1) {
                filename = new Text(attachText.buf,lastQuoteIndex+1,attachText.end);
            }
            return filename; 
        }
        

        /**
         * Fills an attachment part from a file path: base64-encodes the file into a new temp file
         * named under BodyName, and sets type, disposition and encoding. The file must exist; any
         * exception here makes writeMP add a placeholder part instead.
         */
        void makeHeaderFromFileName(final Text filename, final AList headers) throws IOException {
            int lastDotIndex =  filename.lastIndexOfByte( (byte) 46);
            Text xtension = Text.EMPTY;
            if (lastDotIndex != -1) {
                xtension = new Text(filename.buf,lastDotIndex+1,filename.end);
            }
            File tempFile = IOUtil.getTempFile();
            File originalFile = new File(filename.toString());
            X.check( originalFile.exists(),
                     originalFile.getPath() + "=>"
                     + originalFile.getAbsolutePath() + "=>"
                     + originalFile.getName());
            // The extension after the last dot picks the Content-Type, and the file's own name
            // (without directories) goes into the disposition.
            Base64Encoder.encode(originalFile, tempFile);
            headers.putString(CONTENT_TYPE,
                              getContentTypeFromExt(xtension));
            headers.putString(CONTENT_DISPOSITION,
                              getContentDispFromFN(originalFile.getName()));
            headers.putString(CONTENT_TRANSFER_ENCODING,
                              DocConstants.BASE_64.toString()); 
            headers.putInt("IsMultipart", 0);
            headers.putString("BodyName", tempFile.getAbsolutePath()); 
        }

        /**
         * Placeholder part for an unreadable attachment: the disposition name is "missing " plus
         * the line or file name, and the body is whatever the temp file holds, since nothing is
         * written to it here.
         */
        void makeMissingAttachment(final Text filename, final AList headers) throws IOException {
            File tempFile = IOUtil.getTempFile();
            headers.putString(CONTENT_TYPE, "text/plain");
            headers.putString(CONTENT_DISPOSITION,
                              getContentDispFromFN("missing "+filename.toString()));
            headers.putString(CONTENT_TRANSFER_ENCODING,
                              DocConstants.BASE_64.toString()); 
            headers.putInt("IsMultipart", 0);
            headers.putString("BodyName", tempFile.getAbsolutePath()); 
        }
        

        /**
         * Builds the disposition value without quoting the name, e.g. "a.pdf" gives
         * "attachment;filename=a.pdf".
         */
        private String getContentDispFromFN(final String filename) {
            return ("attachment;filename="+filename);
        }

        /**
         * Maps an extension to a MIME type: the image, video and audio lists give "Image/",
         * "Video/" or "Audio/" plus the extension as written. eml, txt and htm/html are
         * special-cased, and anything else becomes "Application/"+ext, e.g. "zip" gives
         * "Application/zip".
         */
        private String getContentTypeFromExt(final Text exn) {
            // Identity check: only the Text.EMPTY instance from makeHeaderFromFileName (no dot in
            // the name) means "no extension".
            if (exn == Text.EMPTY) {
                return "text/plain";
            }
            // Wrapping in asterisks makes the match a substring test against the dot-separated
            // list, e.g. "*gif*" matches ".bmp.tif.jpg.gif...".
            Text extn = new Text("*"+exn+"*");
            if (Text.matchWildCard( IMAGE_FILES, extn)) {
                return "Image/"+exn;
             }
             if (Text.matchWildCard( VIDEO_FILES, extn)) {
                 return "Video/"+exn;
             }
             if (Text.matchWildCard( AUDIO_FILES, extn)) {
                 return "Audio/"+exn;
             }
             if (exn.toString().equals("eml")){
                 return "message/rfc822";
             }
             if (exn.toString().equals("txt")) {
                 return "text/plain";
             }
             if (exn.toString().equals("htm") || exn.toString().equals("html")) {
                 return "text/html";
             }
             return "Application/"+exn;
        }

        /**
         * Peeks at the start of the body without consuming it: skips leading whitespace and
         * returns text/html when the first characters are "<html>" or "<x-html>", otherwise
         * text/plain. A body with no bytes gives text/plain.
         */
        private String getContentType(final LineInputStream lis) throws IOException {
            // The mark/reset pair rewinds the stream so writeDoc still sees the whole body;
            // mark(0) afterwards resets the mark.
            lis.mark(100);
            byte buf[] = new byte[1024];
            int n = lis.read(buf);
            lis.reset();
            lis.mark(0);
            int i;
            for (i = 0; i < n; i++) {
                if (!Character.isWhitespace((char) buf[i]))
                    break;
            }

            // Requires more than six bytes after the whitespace before comparing, so a very short
            // body is text/plain.
            if (i + 6 < n
                && ((new Text(buf, i, i + 6)).toString().equals("<html>")
                    || (new Text(buf, i, i + 8)).toString().equals("<x-html>"))) {
                return "text/html";
            }
            return "text/plain";

        }
        
        // reads lines straight out of the stream buffer
        class LineInputStream extends BufferedInputStream {

            public LineInputStream(final InputStream in, final int bufferSize) {
                super(in, bufferSize);
            }

            public LineInputStream(final InputStream in) {
                super(in);
            }

            /**
             * Returns the next line without its CR, LF or CRLF ending, as a Text that points into
             * this stream's buffer; it stays valid only until the next read, and null means end of
             * stream. When no line end lies in the buffered bytes, a mark is forced at the line
             * start so the refill keeps the partial line, and scanning restarts.
             */
            public Text readLine() throws IOException {
                boolean marked = false;
                int oldmarklimit = super.marklimit;
                while (true) {
                    // rescan from the current position after each buffer refill
                    for (int i = super.pos; ; i++) {
                        // Reached the end of buffered data: a temporary mark at pos makes the
                        // BufferedInputStream refill keep the partial line, and is removed again
                        // afterwards if this method set it.
                        if (i >= super.count) {
                            if (super.markpos == -1) {
                                super.markpos = super.pos;
                                marked = true;
                            }

                            int oldsize = super.count - super.pos;
                            // If the mark limit would not cover the partial line, it is raised
                            // above the buffered span so the refill grows the buffer instead of
                            // discarding the mark.
                            if (super.marklimit <= oldsize)
                                super.marklimit = super.count - super.markpos + 1;
                            // Moving pos to count forces read() to refill. The byte it returns is
                            // pushed back and pos is moved back to the line start before
                            // rescanning.
                            super.pos += oldsize;
                            int n = read();
                            if (n >= 0)
                                super.pos--;
                            if (marked) {
                                super.markpos = -1;
                            }

                            super.marklimit = oldmarklimit;
                            super.pos -= oldsize;
                            // At end of stream the remaining bytes form a last line without
                            // terminator; if none remain the result is null.
                            if (n < 0) {
                                if (super.pos == super.count)
                                    return null;
                                Text result = new Text(super.buf, super.pos, super.count);
                                super.pos = super.count;
                                return result;
                            }
                            break;
                        }
                        // Either CR or LF ends a line; for CR a following LF is consumed too, so
                        // CRLF counts as one line end.
                        if (super.buf[i] == 10 || super.buf[i] == 13) {
                            Text result = new Text(super.buf, super.pos, i);
                            if (super.buf[i] == 13) {
                                // When the byte after CR is already buffered, it is checked
                                // directly; otherwise a one-byte read under a temporary mark looks
                                // ahead and unreads anything that is not LF.
                                if (super.count > i + 1) {
                                    super.pos = super.buf[i + 1] == 10 ? i + 2 : i + 1;
                                } else {
                                    if (super.markpos == -1) {
                                        super.markpos = super.pos;
                                        super.marklimit = 1;
                                        marked = true;
                                    } else if (super.marklimit == super.count - super.pos)
                                        super.marklimit++;
                                    super.pos = i + 1;
                                    int n = read();
                                    if (n >= 0 && n != '\n')
                                        super.pos--;
                                    if (marked)
                                        super.markpos = -1;
                                    super.marklimit = oldmarklimit;
                                }
                            } else      {
                                super.pos = i + 1;
                            }
                            return result;
                        }
                    }
                }
            }
        }
    }

    /**
     * Yields one "contact" Item per address record from the nickname files, processing files in
     * order and draining each file's records before parsing the next. Like the message iterator,
     * it prefetches into mNextResult and writes each contact through mISF.
     */
    private class CardIterator implements ClosableIterator {

        private Iterator/*<File>*/ mNicknameFiles;
        private Iterator/*<EudoraAddressParser.Record>*/ mRecords;
        private Item mNextResult;

        public CardIterator() {
            // Every .txt file in the "Nickname" subdirectory; listFiles gives null when that
            // directory does not exist.
            File nicknameDir = new File(mEudoraDirectory, "Nickname");
            File nicknameFiles[] =
                nicknameDir.listFiles(new FilenameFilter() {
                    public boolean accept(final File dir, final String name) {
                        return name.endsWith(".txt");
                    }
                });
            // When present, NNdbase.txt comes first, followed by the nickname files in sorted path
            // order.
            File nicknameBaseFile = new File(mEudoraDirectory, "NNdbase.txt");
            if (nicknameBaseFile.exists()) {
                if (nicknameFiles == null) {
                    nicknameFiles = new File[]{ nicknameBaseFile };
                }
                else {
                    Arrays.sort(nicknameFiles);
                    File addrList[] = new File[nicknameFiles.length + 1];
                    addrList[0] = nicknameBaseFile;
                    System.arraycopy(nicknameFiles, 0, addrList, 1, nicknameFiles.length);
                    nicknameFiles = addrList;
                }
            }
            // With no nickname files and no base file, the iterator is empty from the start.
            if (nicknameFiles == null) {
                mNextResult = null;
                return;
            }
            mNicknameFiles = Arrays.asList(nicknameFiles).iterator();
            // Starts with an empty record iterator so the first internalNext call moves straight
            // to parsing the first file.
            mRecords = (new ArrayList()).iterator();
            internalNext();
        }
        
        public boolean hasNext() {
            return (mNextResult != null);
        }

        /**
         * Fills mNextResult with the next contact, or null when all files and records are used up.
         * A record that fails to convert or a file that fails to parse is reported and skipped,
         * and the loop continues.
         */
        private void internalNext() {
            while (mRecords.hasNext() || mNicknameFiles.hasNext()) {
                if (mRecords.hasNext()) {
                    EudoraAddressParser.Record record = (EudoraAddressParser.Record) mRecords.next();
                    try {
                        writeContact(record);
                        ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
                        mNextResult = new Item("contact",
                                               data.in,
                                               data.size,
                                               new MessageFolder[0],
                                               new String[0],
                                               new String[0]);
                        return;
                    } catch (IOException e) {
                        mNotifier.notifyMajorProblem(1,
                                                     "eudora/cards",
                                                     "Error processing "
                                                     + record.last + ","
                                                     + record.first + "["
                                                     + record.alias + "]"
                                                     + " (skipped)", e);
                        continue;
                    }
                }
                if (mNicknameFiles.hasNext()) {
                    File nicknameFile = (File) mNicknameFiles.next();
                    try {
                        EudoraAddressParser parser = new EudoraAddressParser(nicknameFile);
                        // Records come from the values of the parser's map, so their order within
                        // a file follows that map's iteration order.
                        mRecords = parser.parse().values().iterator();
                    } catch (IOException e) {
                        mNotifier.notifyMajorProblem(1,
                                                     "eudora/cards",
                                                     "Error processing " + nicknameFile.getPath() + " (skipped): ", e);
                        // Continue anyhow.
                    }
                }
            }
            mNextResult = null;
        }

        /**
         * Returns the prefetched contact and prefetches the next one.
         */
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Object result = mNextResult;
            internalNext();
            return result;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void close() {
        }

        /**
         * Maps one address record to contact properties: name, home and work addresses, phones,
         * faxes, mobiles and web pages, then aliases as EMAIL values. The results are written as a
         * document into mISF for internalNext to collect with done().
         */
        private void writeContact(final EudoraAddressParser.Record rec) throws IOException {
            ContactBuilder builder = new ContactBuilder();
            builder.setVal("X-BLOOMBA-CONTACTTYPE", null, null, new String[]{"CARD"});
            builder.setName(rec.last , rec.first, null, null, null);
            builder.setVal("FN", new String[0], null, new String[]{rec.name});
            builder.setAddress(new String[]{"HOME", "QUOTED-PRINTABLE"}, null, null, rec.address, rec.city, rec.state, rec.zip, rec.country);
            builder.setAddress(new String[]{"WORK", "QUOTED-PRINTABLE"}, null, null, rec.address2, rec.city2, rec.state2, rec.zip2, rec.country2);
            builder.setVal("TEL", new String[]{"WORK"}, null, new String[]{rec.phone2});
            builder.setVal("TEL", new String[]{"HOME"}, null, new String[]{rec.phone});
            builder.setVal("TEL", new String[]{"HOME", "FAX"}, null, new String[]{rec.fax});
            builder.setVal("TEL", new String[]{"WORK", "FAX"}, null, new String[]{rec.fax2});
            builder.setVal("TEL", new String[]{"HOME", "CELL"}, null, new String[]{rec.mobile});
            builder.setVal("TEL", new String[]{"WORK", "CELL"}, null, new String[]{rec.mobile2});
            builder.setVal("URL", new String[]{"PREF", "HOME"}, null, new String[]{rec.web});
            builder.setVal("URL", new String[]{"PREF", "WORK"}, null, new String[]{rec.web2});
            // Each alias in aliasList becomes its own EMAIL value; a null list adds none.
            setMultipleVal(builder, "EMAIL", null, null, rec.aliasList);
            Map map = new HashMap();
            map.put("TYPE", "X-BLOOMBA-OTHER");
            // The free-form "other" fields are split by EudoraAddressParser.tokenize, and each
            // token becomes a separate value carrying the TYPE entry from map.
            setMultipleVal(builder, "TEL", null, map, EudoraAddressParser.tokenize(rec.otherphone));
            setMultipleVal(builder, "EMAIL", null, map, EudoraAddressParser.tokenize(rec.otheremail));
            setMultipleVal(builder, "URL", null, map, EudoraAddressParser.tokenize(rec.otherweb));
            builder.setVal("NICKNAME", new String[0], null, new String[]{rec.alias});
            builder.setVal("TITLE", new String[0], null, new String[]{rec.title});
            // ORG gets the company followed by an empty second component.
            builder.setVal("ORG", new String[0], null, new String[]{rec.company, ""});
            builder.setVal("NOTE", new String[]{"QUOTED-PRINTABLE"}, null, new String[]{rec.note});
            Contact contact = builder.getContact();
            SaveContactImporter.writeDoc(mISF, contact);
        }

        /**
         * Adds one property per value, all with the same name and types; a null array adds
         * nothing.
         */
        private void setMultipleVal(final ContactBuilder builder, final String name, final String[] knowntypes, final Map unknowntypes, final String[] vals) {
            if (vals == null) {
                return;
            }
            for (int i = 0; i < vals.length; i++) {
                builder.setVal(name, knowntypes, unknowntypes, new String[]{vals[i]});
            }
        }

    }

}
