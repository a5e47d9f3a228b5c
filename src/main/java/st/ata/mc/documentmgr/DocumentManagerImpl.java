/*
 * Keeps mail documents in date-named digest files inside a repository directory, with a
 * DocumentPageFile index that maps each docid to its digest name and offset and also tracks
 * fingerprints and source/uid pairs. Adding documents needs a NEWDOC or IMPORT transaction: each
 * append is preceded by a log line with the file's old length, so restart can truncate an
 * interrupted append, while commit only deletes the log. Purging rewrites one digest per call into
 * a temp file; prepare stamps that file with the vid and commit moves it over the original, which
 * lets restart finish or discard the work. Reads go through getPart and savePartAs, which walk
 * nested multipart bodies by zero-based part index. The expected call order is beginTransaction,
 * then work, then prepare(vid), then commit, with restart(vid) after a crash.
 */
package st.ata.mc.documentmgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.io.FileUtils;
import st.ata.io.IOUtil;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.Doc;
import st.ata.mc.doc.DocAttachment;
import st.ata.mc.doc.DocStream;
import st.ata.mc.doc.Header;
import st.ata.mc.doc.HeaderIterator;
import st.ata.mc.doc.SimpleDoc;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.error.TransactionException;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.DocPlusPlusImpl;
import st.ata.mc.repository.Doclet;
import st.ata.mc.repository.DocumentManager;
import st.ata.mc.repository.DocumentManagerRebuilder;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TagStore;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.repository.UidDB;
import st.ata.util.AList;
import st.ata.util.DiskUtil;
import st.ata.util.HashtableAList;
import st.ata.util.LongArrays;
import st.ata.util.Text;
import st.ata.util.TimingProxy;
import st.ata.util.X;

/**
 * Serves as both the DocumentManager and the UidDB for one repository directory; the purge fields
 * and the newdoc log and cache are only meaningful between beginTransaction and commit.
 */
public class DocumentManagerImpl implements DocumentManager, UidDB {

    /**
     * The class object is looked up by name and cached in documentManagerImplClass, declared near
     * the end. That static field has no initializer, so it is still null when this initializer
     * runs, gets filled here, and is not overwritten later.
     */
    private static final Logger LOGGER =
        Logger.getLogger(
            ((DocumentManagerImpl.documentManagerImplClass == null)
                ? (DocumentManagerImpl.documentManagerImplClass =
                    loadClass("st.ata.mc.documentmgr.DocumentManagerImpl"))
                : DocumentManagerImpl.documentManagerImplClass).getName());

    /**
     * The header names below are passed to CompoundDoc.getAddresses in getPart to build the To,
     * Cc, From and Reply-To entries.
     */
    private static Text FROM = new Text("From");
    private static Text TO = new Text("To");
    private static Text CC = new Text("Cc");
    private static Text REPLY_TO = new Text("Reply-To");
    /**
     * getPart compares this with a multipart document's subtype and, on a match, shows the second
     * body part instead of the container.
     */
    public  static final Text APPLEDOUBLE = new Text("appledouble");

    /**
     * mDailyFormat names the digests that newDocument appends to; files with the periodic prefix
     * are only matched by the filters and sorted after daily ones by DcFilenameComparator.
     */
    public static final String DOCFILE_PREFIX_DAILY = "MD";
    public static final String DOCFILE_PREFIX_PERIODIC = "MP";
    public static final String DOCFILE_SUFFIX = "DC1";
    /**
     * Suffix of purge temp files: purgeDigest writes digest name + PU, and prepare renames that to
     * digest name + vid + PU.
     */
    static final String PURGE_NEXT_SUFFIX = "PU";
    /**
     * Test mode keeps a replaced digest under digest name + vid + SPU instead of deleting it;
     * PURGE_TMP_FILTER excludes these names.
     */
    static final String PURGE_PREV_SUFFIX = "SPU";

    /**
     * Picks the digest files proper (either prefix, ending in DC1); delete, check and purge list
     * the repository through it.
     */
    public static FilenameFilter DOCFILE_FILTER = new FilenameFilter() {
            public boolean accept(File f, String name) {
                return hasDocFilePrefix(name)
                    && name.endsWith(DOCFILE_SUFFIX);
            }
    };


    /**
     * Matches only temp files that still carry no vid, meaning purgeDigest wrote them but prepare
     * never ran; restart deletes these unconditionally.
     */
    private static final FilenameFilter PURGE_TMP_NO_VID_FILTER =
        new FilenameFilter() {
            private static final String ENDING_COMBINED =
                DOCFILE_SUFFIX + PURGE_NEXT_SUFFIX;
            public boolean accept(File dir, String name) {
                return hasDocFilePrefix(name)
                    && name.endsWith(ENDING_COMBINED);
            }
    };

    /**
     * Matches every name with a digest prefix that contains DC1 and ends in PU but not SPU, which
     * covers both vid-stamped temps and bare DC1PU temps.
     */
    private static final FilenameFilter PURGE_TMP_FILTER =
        new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return hasDocFilePrefix(name)
                    && name.endsWith(PURGE_NEXT_SUFFIX)
                    && !name.endsWith(PURGE_PREV_SUFFIX)
                    && name.indexOf(DOCFILE_SUFFIX) >= 0;
            }
    };


    /**
     * The default is an empty string, which selects normal behaviour. Any non-empty value keeps
     * old digests as SPU files in commit and restart, and a value containing "diskspace" makes
     * purgeDigest throw after copying a kept document.
     */
    private static final String mTestControl =
        System.getProperty(
            "st.ata.mc.documentmgr.DocumentManagerImpl.test",
            "");


    private final File mRep;
    /**
     * Supplies the transaction mode that decides which branches beginTransaction, prepare and
     * commit take.
     */
    private final TransactionData mTD;
    /**
     * Exists only from beginTransaction to prepare of a NEWDOC or IMPORT transaction, when prepare
     * closes it and sets it to null.
     */
    private LogWriter mLogWriter;

    /**
     * Name of the temp file holding the documents a purge keeps. It is set by purgeDigest, renamed
     * with the vid by prepare, and moved over the original by commit.
     */
    private String mPurgePreparedNext = null;
    /**
     * Name of the digest a purge is replacing. While it is null, prepare and commit do no file
     * work for the purge.
     */
    private String mPurgeTargetPrev = null;
    /**
     * Holds the vid that prepare received, so that commit's test-mode rename can build the SPU
     * name.
     */
    private int mPurgeVid = 0;

    /**
     * The transaction log in the repository directory, written by LogWriter and read back by
     * LogReader.
     */
    public static final String FNAME_LOG = "maildm.log";

    /**
     * The property keys below are stored with every document record in a digest; check, getPart
     * and purgeDigest read them back and supply defaults where older records lack them.
     */
    public static final String DOCID = "docid";
    public static final String DOCTYPE = "doctype";
    public static final String OBJECTID = "objectid";
    public static final String COLLECTION = "collection";
    public static final String OFFSET = "offset";
    public static final String SOURCE = "source";
    public static final String UID = "uid";
    public static final String FP = "FP";
    /**
     * A source equal to this value sets the last constructor flag of the DocPlusPlusImpl that
     * newDocument returns.
     */
    public static final String LOCAL_SOURCE = "save";
    public static final String CREATIONTIME = "creationtime";


    /**
     * Index from docid to digest filename and offset; it also answers the fingerprint and
     * source/uid lookups.
     */
    private DocumentPageFile mPF = null;
    /**
     * Caches one appending DocFile per daily filename during a NEWDOC or IMPORT transaction, so
     * repeated appends on one day reuse a handle; prepare closes every entry.
     */
    private HashMap mName2DocFile = null;

    /**
     * Static, so it is shared by all instances: after one UnsatisfiedLinkError from the native
     * disk-space call, every later availableDiskSpace call returns -1 without trying again.
     */
    private static boolean mDiskUtil_getDiskSpaceFailed = false;


    //
    // purgeFilename()
    //
    // name of a purge temp file: the DC1 filename followed by
    //  the version id and a suffix
    // ex: MD120702.DC17PU
    //
    private String purgeFilename(String name, int vid, String suffix) {
        return name + vid + suffix;
    } //purgeFilename()


    /**
     * Checks only the start of the name; each filter and the vid parser combine it with their own
     * suffix tests.
     */
    private static boolean hasDocFilePrefix(String name) {
        return name.startsWith(DOCFILE_PREFIX_PERIODIC)
            || name.startsWith(DOCFILE_PREFIX_DAILY);
    }


    /**
     * Delegates to DocumentPageFile.create and returns its result; vid is not passed on.
     */
    public static long create(PageFile pf, int vid) {
        return DocumentPageFile.create(pf);
    }

    public static DocumentManager open(
        File dir,
        PageFile pf,
        TransactionData td,
        long pid)
    {
        // The instance is handed to TimingProxy.newInstance, and callers receive that result cast
        // back to DocumentManager.
        DocumentManager mgr =
            new DocumentManagerImpl(dir, pf, td, pid);
        mgr = (DocumentManager)
            TimingProxy.newInstance(mgr, "DM", "documentManagerTimingOut");
        return mgr;
    }

    public static boolean exists(File dir) {
        return true;
    }

    /**
     * Deletes the log and every file DOCFILE_FILTER accepts; purge temps and any other files in
     * the directory are left in place. A missing or non-directory path raises RuntimeException
     * before anything is deleted.
     */
    public static void delete(File dir) {
        if(!(dir.exists() && dir.isDirectory()))
            throw new RuntimeException(
                "Invalid or non-existent folder "
                + dir.getAbsolutePath());
        File log = new File(dir, FNAME_LOG);
        if(log.exists())
            FileUtils.checkedDelete(log);
        File[] files = dir.listFiles(DOCFILE_FILTER);
        for(int i = 0; i < files.length; i++)
            FileUtils.checkedDelete(files[i]);
    }

    //
    // availableDiskSpace()
    //
    // Get amount of available disk space at document repository path.
    //
    // Returns -1 if DiskUtil has failed.  See documentation
    //  for DiskUtil.getDiskSpace()
    //
    private long availableDiskSpace() {
        long ret = -1;
        if (!mDiskUtil_getDiskSpaceFailed) {
            try {
                ret =  DiskUtil.getDiskSpace(mRep.getAbsolutePath());
            }  catch (java.lang.UnsatisfiedLinkError ule) {
                // From here on the static flag short-circuits every later call, from any instance,
                // to -1; purge treats -1 as "unknown" and proceeds without space checks.
                mDiskUtil_getDiskSpaceFailed = true;
                LOGGER.warning("Could not check available disk space");
            }
        }
        return ret;
    }  // availableDiskSpace()


    /**
     * Opening the index needs the directory to be valid first, so a bad path fails before pf is
     * touched.
     */
    protected DocumentManagerImpl(
        File dir,
        PageFile pf,
        TransactionData td,
        long pid)
    {
        LOGGER.info("Opening DocumentManager");

        mRep = dir;

        if (!(mRep.exists() && mRep.isDirectory())) {
            throw new RuntimeException(
                "Invalid or non-existent folder "
                + mRep.getAbsolutePath());
        }
        mTD = td;
        // The index is opened with the transaction data so that beginTransaction, prepare and
        // commit can drive it alongside the digest files.
        mPF = DocumentPageFile.open(td, pf, pid);
        LOGGER.finer("Opened");
     }   //DocumentManagerImpl()

    public static DocumentManagerRebuilder getRebuilder(
        File rep, File rDir, TagStore ts, ProtocolProgressListener ppl)
    {
        return new DocumentRebuilder(rep, rDir, ts, ppl);
    }


    /**
     * Read-only consistency scan: each record in each digest is compared with the index, and
     * mismatches go to ppl as minor problems instead of aborting. An IOException while reading
     * stops the whole scan as FileReadException.
     */
    public static void check(
        File rep,
        PageFile pf,
        long pid,
        ProtocolProgressListener ppl)
    {
        // No TransactionData is supplied, and restart puts the index view into a consistent state
        // before lookups begin.
        DocumentPageFile dPageFile = DocumentPageFile.open(null, pf, pid);
        dPageFile.restart();
        String[] docFiles = rep.list(DOCFILE_FILTER);
        for (int i = 0; i < docFiles.length; i++) {
            String dName = docFiles[i];
            DocFile dFile = new DocFile(rep, dName, true);
            Doclet.DocIterator it = dFile.getDocIterator(false);
            try {
                for (  Doclet doclet;
                      (doclet = it.nextDoc())  !=  null;
                       ) {
                    // An interrupt ends the scan of the current file only. The outer loop still
                    // opens each remaining digest, and since this check runs after a record is
                    // read, one record per file is still read.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    long docid = -1;
                    try {
                        // If the docid property is missing or not numeric, parseLong throws, the
                        // assignment never completes, and the report below prints docid as -1.
                        docid = check(doclet, dPageFile, ppl);
                    } catch (DataCorruptionException e) {
                        ppl.reportMinorProblem(e.getMessage(), null);
                    } catch (NumberFormatException e) {
                        ppl.reportMinorProblem(
                            "Incorrect format in doc  for " + docid, null) ;
                    }
                }
            } catch (IOException e) {
                // Read errors abort the check; the finally block still closes the iterator and the
                // file.
                throw new FileReadException(0, e, docFiles[i]);
            } finally {
                try {
                    it.close();
                    dFile.close();
                } catch (IOException e) {
                    throw new FileCloseException(0, e, dName);
                }
            }
        }
    }



    /**
     * Returns the record's docid after reporting each problem. Only a missing or non-numeric
     * docid, or a non-numeric offset or FP, ends the record with an exception to the caller.
     */
    private static long check(Doclet d, DocumentPageFile dpf,
                              ProtocolProgressListener ppl)
    {
        String name = d.name();
        Properties props = d.getProperties();
        String source = props.getProperty(SOURCE);
        String uid = props.getProperty(UID);

        //docid
        String p = props.getProperty(DOCID);
        if (p == null) {
            ppl.reportMinorProblem("No docid in header", null);
        }
        // With p null, parseLong throws NumberFormatException, so a record without a docid is
        // reported twice: once here and once as an incorrect format by the caller.
        long docid = Long.parseLong(p);

        //offset
        p = props.getProperty(OFFSET);
        if (p == null) {
            ppl.reportMinorProblem(
                "No offset for " + docid + " in DC1 file",
                null);
        }
        // A missing offset falls back to 0, which is then compared with the index. Unless the
        // index also says 0, a mismatch report follows the "No offset" one.
        long offset = (p != null) ? Long.parseLong(p) : 0;

        //fp
        p = props.getProperty(FP);
        if (p == null) {
            ppl.reportMinorProblem(
                "No FP for " + docid,
                null);
        }
        // FP is not compared with the index, but parsing still throws NumberFormatException to the
        // caller when the value is not numeric.
        int fp = (p != null) ? Integer.parseInt(p) : 0;


        // A negative value from the index is read as "no entry", and in that case the offset
        // comparison is skipped.
        long dOffset = dpf.getOffset(docid);
        if (dOffset < 0) {
            ppl.reportMinorProblem(
                "No offset for " + docid
                + " document database",
                null);
        } else if (offset != dOffset) {
            ppl.reportMinorProblem(
                "Docid:" + docid
                + " filename:" + name
                + " Expected offset "
                + dOffset
                + ", found "
                + offset
                + " in database",
                null);
        }
        // The digest name read from the record is checked against the index. A null from the index
        // also fails equals and is reported.
        String dFileName = dpf.getFilename(docid);
        if (!name.equals(dFileName)) {
            ppl.reportMinorProblem(
                "Docid:" + docid
                + " Expected filename "
                + dFileName
                + ", found "
                + name
                + " in database",
                null);

        }
        return docid;
    }

    public boolean isPresent(String source, String uid) {
        return mPF.isPresent(source, uid);
    }

    public long getDocid(String source, String uid) {
        return mPF.getDocid(source, uid);
    }

    /**
     * IMPORT is treated exactly like NEWDOC: both get the log writer and the DocFile cache in
     * beginTransaction.
     */
    private boolean isInNewDocTransaction() {
        return mTD.getTransactionMode() == TransactionData.NEWDOC
            || mTD.getTransactionMode() == TransactionData.IMPORT;
    }

    private boolean isInPurgeTransaction() {
        return mTD.getTransactionMode() == TransactionData.PURGE;
    }


    /**
     * Parses the message to get its date and fingerprint. An unseen fingerprint leads to an append
     * to today's digest plus index entries; a known one only maps source/uid to the stored docid
     * and rebuilds the descriptor from its stored properties. Returns null for messages dated
     * before afterTime. Every failure leaves as MailClientException.
     */
    public synchronized DocPlusPlus newDocument(
        Repository r,
        InputStream data,
        String doctype,
        long objectid,
        String collection,
        int size,
        String source,
        String uid,
        long afterTime)
    {
        X.checkstate(isInNewDocTransaction(), "Not in newdoc transaction");

        try {
            // The mark lets the whole stream be replayed after CompoundDoc has read it. A stream
            // without mark support fails at reset, and that failure is wrapped at the bottom as
            // MailClientException.
            data.mark(Integer.MAX_VALUE);
            CompoundDoc d = new CompoundDoc(data);
            Date dt = d.getDate();
            X.check(dt != null);
            // The message date in milliseconds is the starting docid; the value actually stored is
            // the one mPF.getUniqueDocid returns below.
            long docid = dt.getTime();
            int fp = d.getFP();
            // d is not closed: that would close data, which is read again below
            data.reset();

            // The filter runs after the reset, so a rejected message returns null with nothing
            // written, logged or indexed.
            if (dt.getTime() < afterTime)
                return null;

                // Long.MIN_VALUE means no stored document has this fingerprint; any other value is
                // the docid of the matching stored document.
                long found = mPF.isFoundFP(fp);

                if (found == Long.MIN_VALUE) {
                //new insert into DC1 file
                docid = mPF.getUniqueDocid(docid);
                // Long.MIN_VALUE from the caller means no object id was given, so the document
                // becomes its own object, with objectid equal to docid.
                if (objectid == Long.MIN_VALUE)
                    objectid = docid;
                // A fresh mark before the append lets the reset after newDocument rewind the
                // stream again for the caller.
                data.mark(Integer.MAX_VALUE);

                DocFile df = openCurrentDocFile();
                // The file's length before the append is logged first. If a crash hits mid-write,
                // restart's undo truncates back to it, or deletes the file when the length was 0.
                // Example: a digest at 5000 bytes logs "A name 5000", and undo cuts any partial
                // record back to 5000.
                mLogWriter.writeAppend(df.name(), df.length());


                long creationtime = System.currentTimeMillis();
                // make the properties
                Properties p = new Properties();
                p.setProperty(FP, (new Integer(fp)).toString());
                p.setProperty(DOCID, (new Long(docid)).toString());
                p.setProperty(DOCTYPE, doctype);
                p.setProperty(OBJECTID, (new Long(objectid)).toString());
                p.setProperty(COLLECTION, collection);
                // The pre-append length is stored as OFFSET, because that is where the new record
                // begins; purgeDigest asserts the same equality for its copies.
                p.setProperty(OFFSET, (new Long(df.length())).toString());
                p.setProperty(CREATIONTIME,
                              (new Long(creationtime)).toString());

                if (source != null)
                    p.setProperty(SOURCE, source);
                if (uid != null)
                    p.setProperty(UID, uid);


                // MyDoc carries the caller's stream, the caller-supplied size and the properties.
                // The size is not measured here, so a wrong size flows straight into the record.
                long offset = df.newDocument(new MyDoc(data, size, p));
                data.reset();
                // The index is updated only after the bytes are in the digest, using the offset
                // the append returned.
                mPF.insertDoc(docid, offset, fp, df.name(), source, uid);


                if (LOGGER.isLoggable( Level.FINE )) {
                    LOGGER.fine("Inserting new doc : " + docid );
                }

                // New documents pass true in the flag after creationtime, and the duplicate branch
                // below passes false; the last flag records whether source equals LOCAL_SOURCE.
                return new DocPlusPlusImpl(
                    r,
                    docid,
                    doctype,
                    objectid,
                    collection,
                    size,
                    creationtime,
                    true,
                    LOCAL_SOURCE.equals(source));

            } else {

                // doc found,  just insert this UID into the UidToDocid file.
                LOGGER.info("Duplicate document found: " + found );
                // A duplicate appends no bytes and writes no log line; only the new source/uid is
                // pointed at the stored docid.
                mPF.insertUid(source, uid, found);

                // Read access uses true, as for every read in this class; the append targets use
                // false.
                DocFile docfile =
                    new DocFile(mRep, mPF.getFilename(found), true);

                Doclet dlet = docfile.getDoc(mPF.getOffset(found), false);
                Properties p = dlet.getProperties();
                dlet.close();
                docfile.close();

                // Older records may lack these properties, so the defaults match those used in
                // getPart and purgeDigest.
                doctype = p.getProperty(DOCTYPE);
                if (doctype == null)
                    doctype = "message/rfc822";
                String objectidStr = p.getProperty(OBJECTID);
                if (objectidStr == null)
                    objectid = found;
                else
                    objectid = Long.parseLong(objectidStr);
                collection = p.getProperty(COLLECTION);
                if (collection == null)
                    collection = "default";
                String creationtime =
                    p.getProperty(CREATIONTIME);
                // Records without a creation time fall back to the docid string. When both are
                // missing, parseLong(null) throws, and the exception is wrapped below.
                if (creationtime == null) {
                    // Fallback if creationtime was not stored.
                    creationtime = p.getProperty(DOCID);
                }

                return new DocPlusPlusImpl(
                    r,
                    found,
                    doctype,
                    objectid,
                    collection,
                    size,
                    Long.parseLong(creationtime),
                    false,
                    LOCAL_SOURCE.equals(source));
            }
       }
       catch (MailClientException e) {
           // A MailClientException with disposition ED_CONTINUE is wrapped in a new
           // MailClientException(0, e); other dispositions are rethrown as they are.
           if (e.getDisposition() == MailClientException.ED_CONTINUE)
               throw new MailClientException(0, e);
           throw e;
       }
       catch (Exception e) {
           throw new MailClientException(0, e);
       }
    }

    /**
     * Replaces only the last character with 'T', so a name ending in DC1 comes back ending in DCT;
     * the length stays the same.
     */
    private static String rename(String name) {
        char nm[] = name.toCharArray();
        nm[nm.length - 1] = 'T';
        return new String(nm);
    }

    /**
     * The name comes from today's date in the default time zone, so appends made after midnight in
     * the same transaction go to a second cached file; prepare closes both.
     */
    private DocFile openCurrentDocFile() throws IOException {
        String fn = mDailyFormat.format(new Date());

        if (mName2DocFile != null) {
            DocFile df = (DocFile)mName2DocFile.get(fn);
            if (df == null) {
                df = new DocFile(mRep, fn, false);
                mName2DocFile.put(fn, df);
            }
            return df;
        } else {
            // Outside a NEWDOC or IMPORT transaction there is no cache, and each call returns a
            // new DocFile owned by the caller.
            return new DocFile(mRep, fn, false);
        }
    }

    /**
     * The Properties are read before the doclet and file are closed, so the returned object stays
     * usable.
     */
    public Properties getProperties(long docid) {
        DocFile df = new DocFile(
                mRep, mPF.getFilename(docid), true);
        Doclet d = df.getDoc(mPF.getOffset(docid), false);
        Properties p = d.getProperties();
        try {
            d.close();
            df.close();
        } catch (IOException e) {
            throw new FileCloseException(0, e);
        }
        return p;
    }

    /**
     * Locates the document through the index, parses its contents, and lets the private getPart
     * build the AList. The record's doctype, collection and objectid, with the usual defaults, are
     * then added along with the digest name under "_digestFilename". Closing the returned AList
     * closes the content stream.
     */
    public AList getPart(long docid, int partid[]) {
        try {
            if (LOGGER.isLoggable( Level.FINER )) {
                StringBuffer sb = new StringBuffer();
                sb.append("docid = ");
                sb.append(docid);
                for(int i = 0; i < partid.length; i++) {
                    sb.append('.');
                    sb.append(partid[i]);
                }
                LOGGER.finer(sb.toString());
            }

            String digestFilename = mPF.getFilename(docid);
            Doclet d = new DocFile(
                mRep,
                digestFilename,
                true).getDoc(
                    mPF.getOffset(docid),
                    false);
            InputStream in = d.contents();
            CompoundDoc cd = new CompoundDoc(in);

            // Part selection starts at level 0; see the private overload for how partid is walked.
            AList result = getPart(in, cd, partid, 0);

            Properties props = d.getProperties();

            String doctype = props.getProperty(DOCTYPE);
            result.putString(
                DOCTYPE,
                 doctype != null ? doctype : "message/rfc822");
            String collection = props.getProperty(COLLECTION);
            result.putString(
                COLLECTION,
                collection != null ? collection : "default");
            String objectid = props.getProperty(OBJECTID);
            result.putString(
                OBJECTID,
                objectid != null ? objectid : String.valueOf(docid));
            result.putString("_digestFilename", digestFilename);

            return result;
        } catch(IOException e) {
            throw new FileReadException(0, e);
        }
    }

    /**
     * Converts the addresses one by one, keeping their order and count.
     */
    private static AList[] getALists(EmailAddress[] a) {
        AList[] l = new AList[a.length];
        for (int i = 0; i < l.length; ++i) {
            l[i] = a[i].getAsAList();
        }
        return l;
    }

    /**
     * Walks partid one level per recursive call, with start as the current level. Once start
     * reaches the end, or the request is exactly {0} on a top-level attachment, it builds the
     * AList from the document reached. A level that asks for a part inside a non-multipart
     * document returns null.
     */
    private AList getPart(
        final InputStream in,
        CompoundDoc doc,
        int[] partid,
        int start)
        throws
            IOException
    {
        // disposition type 2 is "attachment", 1 is "inline"
        if (partid.length == start
            || start == 0
            && partid.length == 1
            && partid[0] == 0
            && doc.getDispositionType() == Doc.DT_ATTACHMENT)
        {
            // media type 5 is multipart
            if (doc .getMType() == Doc.MT_MULTIPART
                && doc.getMediaSubtype().equals(APPLEDOUBLE))
            {
                // The first body part is skipped and the second is used. If only one part exists,
                // doc stays the multipart container.
                DocStream ds = doc.getBodyParts();
                CompoundDoc dd = (CompoundDoc)ds.nextDoc();
                if (dd != null) {
                    dd = (CompoundDoc)ds.nextDoc();
                    if (dd != null)
                        doc = dd;
                }
            }

            // Closing the AList also closes the raw digest stream, which backs the "Body" entry
            // added below, so the caller owns that lifetime through the AList.
            HashtableAList alist =
                new HashtableAList() {
                    public void close() {
                        try {
                            super.close();
                            in.close();
                        } catch (IOException e) {
                            throw new FileCloseException(0, e);
                        }
                    }
                };

            Vector names = new Vector();
            Vector values = new Vector();

            // Names and values are collected in parallel, so index i of Header-Names matches index
            // i of Header-Values, and repeated headers keep their order.
            HeaderIterator hi = doc.getHeaders();
            while (hi.hasNext()) {
                Header h = hi.nextHeader();
                names.addElement(h.name.toString());
                values.addElement(h.getValue());
            }

            // Stored as whole seconds since the epoch, truncated and cast to int.
            alist.putInt("Date", (int)(doc.getDate().getTime() / 1000));
            alist.putStringArray(
                "Header-Names",
                (String[])names.toArray(new String[names.size()]));
            alist.putStringArray(
                "Header-Values",
                (String[])values.toArray(new String[values.size()]));
            alist.putString("Media-Type", doc.getMediaType().toString());
            alist.putString(
                "Media-Subtype", doc.getMediaSubtype().toString());
            alist.putInt("IsMultipart", (doc.isMultipart()) ? 1 : 0);

            // Attachment info and addresses are added only when the full path has been walked. The
            // {0} top-level attachment shortcut has start 0 and length 1, so it skips them.
            if (partid.length == start) {
                AList[] attachmentInfo =
                    new DocAttachment(
                        doc, (start == 0)).getPartsAsAList();
                alist.putAListArray("AttachmentInfo", attachmentInfo);
                EmailAddress[] e = doc.getAddresses(TO);
                if (e != null) {
                    alist.putAListArray("To", getALists(e));
                }
                e = doc.getAddresses(CC);
                if (e != null) {
                    alist.putAListArray("Cc", getALists(e));
                }
                e = doc.getAddresses(FROM);

                AList f = null;
                // Only the first From address is kept. Reply-To falls back to it when Reply-To is
                // missing or empty.
                if (e != null && e.length > 0) {
                    f = e[0].getAsAList();
                    alist.putAList("From", f);
                }

                e = doc.getAddresses(REPLY_TO);
                if (e != null && e.length > 0) {
                    alist.putAList("Reply-To", e[0].getAsAList());
                } else if (f != null) {
                    alist.putAList("Reply-To", f);
                }
            }

            if (!doc.isMultipart()) {
                // Handle a special case: partid was empty
                // (indicating the user wants the body)
                // but the message was 'pure' attachment,
                // i.e..the whole message appears to be
                // an attachment

                // In such a (rare) case, the good UI thing to do
                // is to display the attachment.

                if (start == 0
                    && partid.length == start
                    && doc.getDispositionType() == Doc.DT_ATTACHMENT
                    )
                {
                    alist.putInt("IsMultipart", 1);
                } else {
                    String fname = doc.getFilename();
                    if (fname == null) {
                        // The last part index names the generated file. For example, partid {2,1}
                        // with no filename gives "ATT1" plus the extension DocAttachment derives
                        // from the media type, while an empty partid uses 0.
                        int id = partid.length > 0 ? partid[partid.length - 1] : 0;
                        fname =
                            "ATT"
                                + id
                                + DocAttachment.getFileExtension(
                                      doc.getMType(),
                                      doc.getMediaSubtype()
                                      );
                    }

                    alist.putString(
                        "Disposition-Type",
                        (doc.getDispositionType() == Doc.DT_INLINE) ?
                        "inline" :
                        (doc.getDispositionType() == Doc.DT_ATTACHMENT ?
                            "attachment" :
                            "unknown"));
                
                    alist.putString(
                        "Filename",
                        fname != null ? fname.toString() : "");

                    // The body is read from the first body part of a non-multipart document. The
                    // stream stays open because it reads from the raw digest stream that close()
                    // on the AList releases.
                    SimpleDoc d = (SimpleDoc)doc.getBodyParts().nextDoc();
                    assert d != null;
                    alist.putInputStream("Body", d.getBody());
                }
            } else {
                // A multipart part returns only headers and structure, so the raw stream is closed
                // now.
                in.close();
            }
            return alist;
        } else {
            // The path continues past a leaf, so there is no such part; the stream is closed and
            // null is returned.
            if (!doc.isMultipart()) {
                in.close();
                return null;
            }
            DocStream ds = doc.getBodyParts();

            // Skips partNo siblings and takes the next one, so indexes are zero-based. For partid
            // {1,0}: level 0 skips one part and takes the second, then level 1 takes that part's
            // first child, and start 2 equals the length, which builds the result.
            int partNo = partid[start];
            while (partNo > 0 && ds.nextDoc() != null)
                --partNo;
            CompoundDoc cd;
            // Running out of siblings leaves partNo above zero or gives a null next part, and
            // either way the method returns null.
            return partNo == 0 && (cd = (CompoundDoc)ds.nextDoc()) != null
                ? getPart(in, cd, partid, start + 1) : null;
        }
    }

    /**
     * Walks partid the same zero-based way as getPart. A non-multipart level is passed over
     * without consuming anything, so leftover indexes are ignored and the leaf reached is saved. A
     * missing part raises RuntimeException("No such part"). The part is written as an RFC 2822
     * stream, replacing any existing file.
     */
    public void savePartAs(long docid, int[] partid, String filename) {
        Doclet d = new DocFile(
            mRep, mPF.getFilename(docid), true).getDoc(mPF.getOffset(docid), false);
        CompoundDoc cd = new CompoundDoc(d.contents());
        for (int start = 0; start < partid.length; ++start) {
            if (cd.isMultipart()) {
                DocStream ds = cd.getBodyParts();
                int partNo = partid[start];
                try {
                    while (partNo > 0 && ds.nextDoc() != null)
                        --partNo;
                    if (partNo != 0
                        || (cd = (CompoundDoc)ds.nextDoc()) == null
                       )
                        throw new RuntimeException("No such part");
                } catch (IOException e) {
                    throw new FileReadException(0, e, "DocumentManagerImpl");
                }
            }
        }

        LOGGER.finer("Saving " + filename);

        FileOutputStream out;
        try {
            out = new FileOutputStream(filename);
        } catch (FileNotFoundException e) {
            throw new FileOpenException(0, e, filename);
        }

        InputStream in = cd.getRFC2822Stream(false);
        try {
            IOUtil.copy(in, out);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                throw new FileCloseException(0, e, filename);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    throw new FileCloseException(0, e, "RFC2882 stream");
                }
            }
        }
    }

    /**
     * The caller owns the returned raw record stream and must close it.
     */
    public synchronized InputStream getAsInputStream(long docid) {
        Doclet d = new DocFile(
            mRep, mPF.getFilename(docid), true).getDoc(mPF.getOffset(docid), false);
        return d.contents();
    }

    /**
     * A PURGE transaction clears the pending replacement fields and deletes leftover purge temps.
     * NEWDOC and IMPORT get a new LogWriter, which opens the log without append and so empties any
     * earlier log, plus a fresh file cache.
     */
    public void beginTransaction() {
        LOGGER.finer("new transaction: " + mTD.getTransactionMode());
        mPF.beginTransaction();
        if (isInPurgeTransaction()) {
            mPurgePreparedNext = null;
            mPurgeTargetPrev = null;
            mPurgeVid = 0;

            // cleanup temporary purge files
            cleanupPurgeTempsWithVid(mRep);
        }
        if (isInNewDocTransaction()) {
            mLogWriter = new LogWriter(mRep);
            mName2DocFile = new HashMap();
        }
        LOGGER.finer("Began transaction");
    }

    /**
     * Prepares the index first. For a purge it stamps the temp file with vid so restart can match
     * it to this version. For NEWDOC or IMPORT it writes the synced "P vid" log line, closes the
     * log, and closes every cached digest.
     */
    public void prepare(int vid) {
        long start = System.currentTimeMillis();
        LOGGER.finer("Preparing: " + vid);
        try {
            mPF.prepare(vid);
        } catch (IOException e) {
            throw new FileWriteException(0, e, "Document Page file");
        }

        if (isInPurgeTransaction()) {
            mPurgeVid = vid;
            if (mPurgeTargetPrev != null) {
                String logMsg =
                    "prepare Purge, mPurgeTargetPrev="
                        +  mPurgeTargetPrev;
                if (mPurgePreparedNext != null) {
                    // For example, with target name N and vid 7 the temp N + "PU" becomes N +
                    // "7PU", which PurgeVidFilenameFilter can later parse back to 7.
                    String nextWithVid = purgeFilename(
                        mPurgeTargetPrev, vid, PURGE_NEXT_SUFFIX);
                    LOGGER.info(
                        logMsg
                            + " nextWithVid="
                            + nextWithVid);
                    renameStep(mPurgePreparedNext, nextWithVid);
                    mPurgePreparedNext = nextWithVid;
                } else {
                    // Every document in the digest was purged, so commit only deletes the
                    // original.
                    LOGGER.info(
                        logMsg
                            + " no replacement file ");
                }
            }
        }
        if (isInNewDocTransaction()) {
            try {
                // The P line comes after all A lines and is synced. Its presence means the appends
                // finished, and restart commits only if its vid equals the restart vid.
                mLogWriter.writePrepare(vid);
            } catch (IOException e) {
                throw new FileWriteException(0, e, "Log writer");
            }
            try {
                mLogWriter.close();
            } catch (IOException e) {
                throw new FileCloseException(0, e, "Log writer");
            }
            mLogWriter = null;
            // The cached files are closed but the map is kept, so openCurrentDocFile would return
            // these closed handles until the next beginTransaction.
            Iterator it = mName2DocFile.values().iterator();
            while (it.hasNext()) {
                DocFile d = (DocFile)it.next();
                try {
                    d.close();
                } catch (IOException e) {
                    throw new FileCloseException(0, e, "Doc file");
                }
            }
        }
        LOGGER.finer(
            "Prepared takes "
                + (System.currentTimeMillis()- start));
    }

    /**
     * Replaces the purged digest before committing the index: the original is deleted, or renamed
     * to an SPU copy in test mode, and then the prepared temp takes its name. A NEWDOC or IMPORT
     * commit requires the log to hold a P line and then deletes the log.
     */
    public void commit() {
        LOGGER.finer("Commiting");
        if (isInPurgeTransaction()) {
            if (mPurgeTargetPrev != null) {
                LOGGER.info(
                    "commit, something was purged, mPurgeVid="
                        + mPurgeVid
                        + " mPurgeTargetPrev="
                        + mPurgeTargetPrev
                        + " mPurgePreparedNext="
                        + mPurgePreparedNext);
                // cleanup
                if (mTestControl == null || mTestControl.length() == 0) {
                    File prevFile = new File(mRep, mPurgeTargetPrev);
                    if (prevFile.exists()) {
                        FileUtils.checkedDelete(prevFile);
                    }
                } else {
                    // special  'test' mode cleanup
                    renameStep(
                        mPurgeTargetPrev,
                        purgeFilename(
                            mPurgeTargetPrev,
                            mPurgeVid,
                            PURGE_PREV_SUFFIX));
                }
                // Once the original is removed, the temp takes its exact name, so the index's
                // filename entries stay valid with the offsets fixed up by purgeDigest.
                if (mPurgePreparedNext != null) {
                    renameStep(mPurgePreparedNext, mPurgeTargetPrev);
                }
                mPurgeTargetPrev = null;
                mPurgeVid = 0;
            }
        }

        mPF.commit();
        if (isInNewDocTransaction()) {
            LogReader lr = new LogReader(mRep);
            // A commit without a prior prepare has no P line and fails here, after mPF.commit has
            // already run.
            if (!lr.hasPrepareEntry())
                throw new TransactionException(
                    TransactionException.E_COMMIT_WITHOUT_PREPARE);
            lr.commit();
        }
        LOGGER.finer("Committed");
    }



    /**
     * Pass 1 reads until it meets the first record whose docid is in docids. If none matches, the
     * digest is left untouched. Pass 2 drops the listed records, removing their fingerprints from
     * the index, and copies the rest into digest name + PU with OFFSET rewritten and the index
     * offset fixed up. The outcome is recorded in the purge fields for prepare and commit.
     */
    private void purgeDigest(
        File digestFile,
        long[] docids,
        ArrayList docidsPurged,
        ProtocolProgressListener ppl
        )
    {
        // Streams still open on the digest file are forced closed
        //  before the file is rewritten.

        long docid = 0;
        // Streams that getAsInputStream or getPart handed out on this digest stop working here.
        if (DocFile.hasOpenStreams(digestFile)) {
            LOGGER.info(
                " Found streams still open on "
                    + digestFile.getName()
                    + ",  "
                    + DocFile.openStreamsToString(digestFile));
            DocFile.forceOpenStreamsClosed(digestFile);
        }
        DocFile digest = new DocFile(mRep, digestFile.getName(), true);
        // No vid yet; prepare adds it once the version is known.
        String digestTmpName = digestFile.getName() + PURGE_NEXT_SUFFIX;

        DocFile digestTmp = null;
        File digestTmpFile = new File(mRep, digestTmpName);
        boolean docsAddedToDigestTmp = false;
        boolean docsPurgedFromDigest = false;

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("purgeDigest examining " + digestFile);
        }

        Doclet.DocIterator docIter = null;
        try {
            boolean atLeastOneExpired = false;
            for (
                int pass = 1;
                (pass <= 2);
                ++pass
                ) {

                // The previous pass's iterator is closed before the next pass opens a new one.
                if (docIter != null) {
                    try {
                        docIter.close();
                    } catch (IOException ioe) {
                        throw new FileCloseException(0, ioe);
                    }
                }

                // The second pass is skipped when pass 1 found nothing to purge, so no temp file
                // is created and nothing changes.
                if ((pass == 2)
                    && !atLeastOneExpired)
                {
                    break;
                }

                docIter = digest.getDocIterator(true);
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine(
                        "purgeDigest, pass "
                            + pass
                            + " "
                            + digestFile);
                }
                for (  Doclet doclet;
                    (doclet = docIter.nextDoc())  !=  null;
                   ) {

                    Properties props = doclet.getProperties();

                    String docidStr = props.getProperty(DOCID);

                    // A missing or non-numeric docid or offset becomes a DataCorruptionException
                    // naming the digest, and the outer handler passes it on after closing the
                    // files.
                    long offsetCurr = 0;
                    try {
                        docid = Long.parseLong(docidStr);
                        offsetCurr = Long.parseLong(props.getProperty(OFFSET));
                    } catch (NumberFormatException nfe) {
                        throw new DataCorruptionException(
                            "Possible bad doc format during purge:"
                                + "   file="
                                + digestFile
                                + " docid="
                                + docidStr
                                + " e="
                                + nfe);
                    } catch (NullPointerException npe) {
                        throw new DataCorruptionException(
                            "Possible bad doc format during purge:"
                                + "   file="
                                + digestFile
                                + " docid="
                                + docidStr
                                + " e="
                                + npe);
                    }

                    // docids is searched with LongArrays.binarySearchDescending, so the caller
                    // must supply it in the order that method expects.
                    int i = LongArrays.binarySearchDescending(
                        docids,
                        docid,
                        0,
                        docids.length);
                    if (i >= 0) {
                        // found an extinct
                        if (pass == 1) {
                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.fine("purgeDigest found extinct, Start 2nd Pass");
                            }
                            atLeastOneExpired = true;
                            break;
                        }
                        docsPurgedFromDigest = true;
                        docidsPurged.add(new Long(docid));
                        int fp = 0;
                        String fpString = props.getProperty(FP);
                        // Only records with a stored FP have their fingerprint entry removed, but
                        // the docid is reported as purged either way.
                        if (fpString != null) {
                            fp = Integer.parseInt(fpString);
                            mPF.purgeFP(docid, fp);
                        }
                        if (LOGGER.isLoggable(Level.FINEST)) {
                            LOGGER.finest(
                                "purgeDigest found extinct, "
                                    + "docid="
                                    + docid
                                    + " at offset="
                                    + offsetCurr
                                    );
                        }

                    } else if (pass == 2) {
                        //okay to add
                        if (LOGGER.isLoggable(Level.FINEST)) {
                            LOGGER.finest(
                                "purgeDigest non-extinct, docid="
                                + docid
                                );
                        }
                        // The temp file is created only when the first record is kept, so a digest
                        // whose records are all purged never gets one.
                        if (digestTmp == null) {
                            digestTmp = new DocFile(mRep, digestTmpName, false);
                        }

                        // The temp file's length before the write is where the copied record
                        // begins, and it becomes the record's new OFFSET.
                        long lenOffset = digestTmp.length();
                        props.setProperty(
                            OFFSET,
                            String.valueOf(lenOffset));
                            // fix up required properties
                        if (props.getProperty(DOCTYPE) == null){
                            props.setProperty(DOCTYPE, "message/rfc822");
                        }
                        if (props.getProperty(OBJECTID) == null
                            && docidStr != null)
                        {
                            props.setProperty(OBJECTID, docidStr);
                        }
                        if (props.getProperty(COLLECTION) == null){
                            props.setProperty(COLLECTION,"default");
                        }

                        long offsetNew = digestTmp.newDocument(doclet);
                        // Test hook: a control value containing "diskspace" fails right after the
                        // first kept record is written, which exercises the cleanup paths.
                        if (mTestControl != null
                            && mTestControl.indexOf("diskspace") >= 0) {
                            throw
                                new MailClientException(0,
                                    "simulated out of disk space condition");
                        }
                        assert
                            lenOffset == offsetNew
                            : "lenOffset:"
                                + lenOffset
                                + " offsetNew:"
                                + offsetNew;
                        // The index is told both the old and the new offset of the kept docid, so
                        // its lookups point into the temp file that commit will rename over the
                        // original.
                        mPF.fixupDocOffset(
                            docid,
                            offsetCurr,
                            offsetNew);
                        docsAddedToDigestTmp = true;
                    }
                    try {
                        doclet.close();
                        doclet = null;
                    } catch (IOException e) {
                        throw new FileCloseException(0, e);
                    }
                }
            }   //for (pass == 1,2)
        } catch (MailClientException mce) {
            closeQuietly(docIter);
            closeQuietly(digest);
            closeQuietly(digestTmp);
            throw mce;
        } catch (Throwable t) {
            closeQuietly(docIter);
            closeQuietly(digest);
            closeQuietly(digestTmp);
            String tmsg =
                "purgeDigest, Unexpected Exception: "
                + X.getFullDescription(t);
            LOGGER.warning(tmsg);
            throw new MailClientException(0, tmsg, t);
        }


        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest("purgeDigest, close digests");
        }
        try {
            digest.close();
            digest = null;
        } catch (IOException e) {
            throw new FileCloseException(0, e);
        }
        if (digestTmp != null) {
            try {
                digestTmp.close();
                digestTmp = null;
            } catch (IOException e) {
                throw new FileCloseException(0, e);
            }
        }

        // Three outcomes are possible. If nothing was purged, the fields stay as they were. If
        // every record was purged, only mPurgeTargetPrev is set and commit deletes the digest. If
        // some records were kept, both fields are set and commit swaps the temp file in.
        if (!docsPurgedFromDigest && !docsAddedToDigestTmp) {
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest(
                    "purgeDigest, no changes to digestFile="
                    + digestFile.getName()
                    );
            }
            //nothing to reset
        } else {
            // setup, record the names of source and temp files
            //  for the commit-time cleanup
            mPurgeTargetPrev = digestFile.getName();
            if (!docsAddedToDigestTmp) {
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.finest(
                        "purgeDigest, all purged in digestFile="
                        + digestFile.getName()
                        + " empty digestTmpFile="
                        + digestTmpFile.getName()
                        );
                }
            } else {
                mPurgePreparedNext = digestTmpFile.getName();
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.finest(
                        "purgeDigest pre file move: "
                        + " digestFile="
                        + digestFile.getName()
                        + " digestTmpFile="
                        + digestTmpFile.getName()
                        );
                }
            }
        }
    }//purgeDigest()

    /**
     * Logs instead of throwing, so an exception already being handled is not masked; a null file
     * is ignored.
     */
    private static void closeQuietly(DocFile f) {
        if (f == null) return;
        try {
            f.close();
        } catch (IOException e) {
            LOGGER.warning("Unable to close " + f.name());
        }
    }

    /**
     * Same contract as the DocFile overload: null is ignored and close errors are only logged.
     */
    private static void closeQuietly(Doclet.DocIterator it) {
        if (it == null) return;
        try {
            it.close();
        } catch (IOException e) {
            LOGGER.warning("Unable to close document iterator");
        }
    }




    /**
     * Runs incrementally. clientIterationState[0] carries a PurgeProgressState between calls, and
     * each call scans digests until one yields purged docids, then returns those. An empty array
     * means either that no file in this call purged anything and the scan has ended, or that all
     * docids were already purged.
     */
    public long[] purge(
        long[] docids,
        ProtocolProgressListener ppl,
        Object[] clientIterationState
        )
    {
        // Incremental: each call stops after the first digest file
        //  from which documents were purged.

        PurgeProgressState pps = null;
        Iterator digestScanState = null;

        System.gc();
        ArrayList docidsPurged =  new ArrayList();
        long longArray[] = new long[0];

        // Bytes added to a digest's size before comparing with free space; for example, a
        // 10,000,000-byte digest needs 12,000,000 bytes available.
        long diskspaceSafetyMargin = 2000000;   

        //enforce iterative state object option
        assert clientIterationState != null
                && clientIterationState.length > 0
            : "len:" + clientIterationState.length;



        // A null slot marks the first call: the digest list is built once here, so digests created
        // during later calls are not considered.
        if (clientIterationState[0] == null) {
            // first invocation of purge()
            if (!(mRep.exists() && mRep.isDirectory()))  {
                throw new RuntimeException(
                    "Invalid or non-existent folder "
                    + mRep.getAbsolutePath());
            }

            File files[] = mRep.listFiles(DOCFILE_FILTER);

            // diagnostic, about available disk space
            long gotSpace = availableDiskSpace();
            // Diagnostic only, since it just logs. Example: digests of 1,000,000 and 5,000,000
            // bytes give the range 3,000,000 to 7,000,000, so 4,000,000 free bytes logs "possibly
            // insufficient" as a warning. With no files, both ends are 2,000,000.
            if (gotSpace >= 0) {
                // Compare the digest file sizes plus a safety margin
                //  with the available space.
                long maxDigestLength = 0;
                long minDigestLength = files.length > 0 ? Long.MAX_VALUE : 0;
                for (int i=0; i<files.length; i++) {
                    long digestLen = files[i].length();
                    maxDigestLength = Math.max(maxDigestLength, digestLen);
                    minDigestLength = Math.min(minDigestLength, digestLen);
                }
                maxDigestLength += diskspaceSafetyMargin;
                minDigestLength += diskspaceSafetyMargin;
                String spaceStatus = "good";
                boolean useWarning = false;
                if (minDigestLength > gotSpace) {
                    spaceStatus = "insufficient";
                    useWarning = true;
                } else if (maxDigestLength > gotSpace) {
                    spaceStatus = "possibly insufficient";
                    useWarning = true;
                }
                String msg =
                    "available diskspace is "
                    + spaceStatus
                    + " at "
                    + gotSpace
                    + " bytes; "
                    + "digest sizes range from "
                    + minDigestLength
                    + " to "
                    + maxDigestLength;
                if (useWarning) {
                    LOGGER.warning(msg);
                }
                else {
                    LOGGER.info(msg);
                }

            }
            String[] varNames = {"messages", "files"};
            int[] varMins = {0, 0};
            int[] varMaxs = {docids.length, files.length};
            // Declares two progress counters, messages purged and files scanned, which
            // PurgeProgressState.tellListener reports in that order.
            ppl.reportMajorStep("Compacting", 2, varNames, varMins, varMaxs);

            // daily files first, newest first
            Arrays.sort(files, new DcFilenameComparator());
            // The iterator over the sorted array lives in the state object, so the next call
            // resumes at the following digest.
            digestScanState = Arrays.asList(files).iterator();
            pps =
                new PurgeProgressState(
                    digestScanState,
                    docids.length,
                    files.length);

            clientIterationState[0] = pps;

        } else {
            // pick up where left-off from caller
            pps = (PurgeProgressState)clientIterationState[0];
            digestScanState = pps.getIter();

            // The purged count is compared with the docids length recorded on the first call.
            if ( pps.allDocidsPurged() ) {
                // nothing left to purge, report concluding progress
                pps.tellListenerConclude(ppl);
                return longArray;
            }
        }

        // The scan stops as soon as one digest has yielded purged docids, which keeps each call's
        // rewrite to a single file.
        while(
            digestScanState.hasNext()
            &&
            (longArray.length == 0)
            )
        {
            File f = (File)digestScanState.next();
            pps.increaseDigestFilesScanned(1);
            pps.tellListener(ppl);

            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("check for purging: " + f);
            }

            //decide if sufficient disk space to perform compacting
            long spaceAvailable = availableDiskSpace();
            // A value of -1 (disk space unavailable) or 0 skips this check, and the digest is
            // purged without it.
            if (spaceAvailable > 0) {
                long spaceNeeded = f.length() + diskspaceSafetyMargin;
                if (spaceAvailable < spaceNeeded) {
                    LOGGER.warning(
                        "Purge operation on "
                        + f.getName()
                        + " might need "
                        + spaceNeeded
                        + " bytes of disk space but only has "
                        + spaceAvailable
                        +  " available, skipping purge of "
                        + f.getAbsolutePath());
                    // A skipped digest is never revisited by the shared iterator; the flag only
                    // changes the concluding message.
                    pps.setFilesWereSkipped();
                    continue;
                }
            }

            purgeDigest(f, docids, docidsPurged, ppl);
            // The list can only be non-empty after the first digest that purged something, since
            // the loop stops right after it.
            if (docidsPurged.size() != 0) {
                pps.increaseDocidsPurged(docidsPurged.size());
                pps.tellListener(ppl);
                // stop after this file
                longArray = new long[docidsPurged.size()];
                for (int j=0; j<docidsPurged.size(); j++) {
                    longArray[j] =
                        ((Long)docidsPurged.get(j)).longValue();
                }
            }
        }

        // progress report, possibly concluding
        if ( pps.allDigestFilesScanned() ) {
            pps.tellListenerConclude(ppl);
        }
        return longArray;
    }


    /**
     * Removes both vid-stamped and vid-less temps without touching SPU copies or the digests.
     */
    public static void cleanupPurgeTemps(File repository) {
        cleanupPurgeTempsWithVid(repository);
        cleanupPurgeTempsNoVid(repository);
    }

    private static void cleanupPurgeTempsWithVid(File repository) {
        deleteFiles(repository.listFiles(PURGE_TMP_FILTER));
    }

    private static void cleanupPurgeTempsNoVid(File repository) {
        deleteFiles(repository.listFiles(PURGE_TMP_NO_VID_FILTER));
    }

    private static void deleteFiles(File files[]) {
        for (int j = 0 ; j < files.length; j++) {
            LOGGER.finer(
                "cleanup Purge temp="
                    + files[j]);
            FileUtils.checkedDelete(files[j]);
        }
    }


    /**
     * Vid-less temps come from unprepared purges and are deleted. The newest vid-stamped temp with
     * a vid not above this one is then either installed, when its vid equals this one, or deleted.
     * Finally the newdoc log is committed if its P line carries this vid, and undone otherwise.
     */
    public void restart(int vid) {
        LOGGER.info(
            "Restarting DocumentManager with version: " + vid);
        cleanupPurgeTempsNoVid(mRep);
        mPF.restart();

        // the filter records the newest purge temp file not newer than vid
        PurgeVidFilenameFilter pvff = new PurgeVidFilenameFilter(vid);
        // The filter rejects every name and only records its best match, so the returned array is
        // ignored and the result is read from its getters.
        mRep.listFiles(pvff);
        int vidFound = pvff.getVidFound();
        String fileFound = pvff.getFilenameFound();
        String originalFile = pvff.getOriginalFilename();

        boolean testMode =
            (mTestControl != null
                && mTestControl.length() != 0);

        if (vidFound != 0) {
            // The purge was prepared at exactly this version, so the commit-time swap is finished
            // here: the original goes and the temp takes its name.
            if (vidFound == vid) {
                // bump old aside
                if (!testMode) {
                    new File(mRep, originalFile).delete();
                } else  {
                    // special  'test' mode cleanup
                    renameStep(
                        originalFile,
                        purgeFilename(
                            originalFile,
                            mPurgeVid,
                            PURGE_PREV_SUFFIX));
                }
                // rename
                renameStep(fileFound, originalFile);
            } else if (vidFound > vid) {
                LOGGER.info(
                    "Restarting DocumentManager Purge"
                        + " to "+vid
                        + " vidFound="+vidFound
                        + " fileFound"+fileFound
                        + " Deleting file");
                new File(mRep, fileFound).delete();
            } else {
                LOGGER.severe(
                    "oddly, restart("
                        + vid
                        + ") found old purge temp vid="
                        + vidFound);
                if (!testMode) {
                    // clean up prior to any re-attempt on this file.
                    new File(mRep, fileFound).delete();
                }
            }
        }

        LogReader lr = new LogReader(mRep);
        try {
            // Example: a log ending "P 7" with restart(7) is committed, keeping the appended
            // records. With restart(6) or no P line, undo truncates every appended digest back to
            // its logged length.
            if (lr.hasPrepareEntry()
                && lr.lastVid() == vid)
            {
                lr.commit();
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("Restarted with commit");
                }
            } else {
                lr.undo();
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("Restarted with rollback");
                }
            }
        } catch (IOException e) {
            throw new FileReadException(0, e, lr.mLogFile.getAbsolutePath());
        }
    }


    /**
     * Resolves both names in the repository directory and allows up to five retries after the
     * first attempt.
     */
    private void renameStep(String fromName, String toName) {
        renameStep(new File(mRep, fromName), new File(mRep, toName), 0, 5);
    }



    /**
     * Each attempt deletes an existing target and then renames. Count runs from 0, so six attempts
     * are made before the MailClientException; sleeps of 10, 20, 40, 80 and 160 ms separate them,
     * 310 ms in total.
     */
    private void renameStep(File fromFile, File toFile, int count, int maxRetries) {
        if (count > maxRetries)
        {
            throw
                new MailClientException(0,
                    "Either unable to rename "
                        + fromFile.getName()
                        + " or to delete target "
                        + toFile.getName() +
                        " in directory "
                        + mRep
                        );
        }
        if (count > 0) {
            LOGGER.info("retry");
            sleepBeforeFileAccess(count);
        }

        // File.renameTo may fail when the target exists, so the target is removed first, and an
        // undeletable target counts as a failed attempt.
        if (toFile.exists())
            toFile.delete();
        if (toFile.exists()) {
            renameStep(fromFile, toFile, count + 1, maxRetries);
            return;
        }

        if (!fromFile.renameTo(toFile)) {
            renameStep(fromFile, toFile, count +1, maxRetries);
            return;
        }
    }//renameStep()



    /**
     * The delay doubles from 10 ms: count 1 waits 10 ms, count 3 waits 40 ms. An interrupted sleep
     * just lets the retry proceed early.
     */
    private void sleepBeforeFileAccess(int count) {
        long msec = 10;
        for (int i=1; i<count; i++) msec <<= 1 ;
        try {
            Thread.sleep(msec);
        } catch (InterruptedException ie) {
        }
    }//sleepBeforeFileAccess()



    /**
     * Only the index is closed; cached or caller-held DocFiles are not touched.
     */
    public void close() {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Closing");
        }
        mPF.close();
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Closed");
        }
    }

    static Class documentManagerImplClass;
    /**
     * Turns a missing class into NoClassDefFoundError, so the static LOGGER initializer fails with
     * an Error.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Reads maildm.log records: "A name length" for appends, "R old new" for renames and "P vid"
     * for prepare. Each parser stops at the first empty line or any other leading letter.
     */
    private static class LogReader {
        private final File mRep;
        private final File mLogFile;

        private int mLastVid;

        public LogReader(File d) {
            mRep = d;
            mLogFile = new File(mRep, FNAME_LOG);
            mLastVid = -1;
        }
        /**
         * Rolls the logged work back and then deletes the log; a missing log means there is
         * nothing to undo. Only the earliest A line per file has an effect: "A f 0" then "A f
         * 3000" deletes f and leaves nothing for the second line, and "A f 5000" then "A f 8000"
         * cuts f to 5000.
         */
        public void undo()
            throws
                IOException
        {
            if (!mLogFile.exists()) return;
            BufferedReader in =
                new BufferedReader(new FileReader(mLogFile));
            lines:
            for (String s; (s = in.readLine()) != null
                        && s.length() > 0; )
            {
                switch (s.charAt(0)) {
                    case 'A':
                        {
                            int i;
                            // The name runs from index 2 up to the first space, and the length is
                            // everything after that space.
                            for (i = 2;
                                i < s.length() && s.charAt(i) != ' ';
                                ++i)
                                ;
                            String name = s.substring(2, i);
                            // A non-numeric length throws NumberFormatException out of undo, and
                            // the log is then kept.
                            long length = new Long(s.substring(i + 1));
                            File file = new File(mRep, name);
                            // Length 0 means the append created the file, so the whole file is
                            // removed instead of truncated to empty.
                            if (length == 0) {
                                boolean deleted =
                                    FileUtils.deleteWithRetry(file);
                                if (!deleted) {
                                    LOGGER.warning(
                                        "Unable to delete docfile "
                                        + file.getPath()
                                        );
                                }
                            } else if (file.exists() && file.length() > length)  {
                                RandomAccessFile r =
                                    new RandomAccessFile(file, "rw");
                                r.setLength(length);
                                r.close();
                            }
                        }
                        break;
                    case 'R':
                        {
                            int i;
                            for (i = 2;
                                i < s.length() && s.charAt(i) != ' ';
                                ++i)
                                ;
                            String oldname = s.substring(2, i);
                            String newname = s.substring(i + 1);
                            File oldFile = new File(mRep, oldname);
                            File newFile = new File(mRep, newname);
                            // The rename is reversed only when the old name is missing and the new
                            // one exists, so running undo again has no effect.
                            if (!oldFile.exists() && newFile.exists()) {
                                FileUtils.checkedRenameTo(
                                    newFile,
                                    oldFile
                                    );
                            }
                        }
                        break;
                    // The P line and anything unknown end the replay; only lines before it are
                    // undone.
                    default:
                        break lines;
                }
            }
            in.close();
            FileUtils.checkedDelete(mLogFile);
        }

        /**
         * Keeps all appended data, so A lines need nothing. For R lines the file under the new
         * name is deleted, and the log is deleted last. A missing log raises FileOpenException.
         */
        public void commit() {
            BufferedReader in;
            try {
                in =
                    new BufferedReader(
                        new FileReader(mLogFile));
            } catch(FileNotFoundException e) {
                throw new FileOpenException(0, e, mLogFile.getAbsolutePath());
            }
            try {
                lines:
                for (String s;
                     (s = in.readLine()) != null && s.length() > 0;)
                {
                    switch (s.charAt(0)) {
                        case 'A':
                            break;
                        case 'R':
                            {
                                {
                                    int i;
                                    for (i = 2;
                                        i < s.length() && s.charAt(i) != ' ';
                                        ++i)
                                        ;
                                    String oldname = s.substring(2, i);
                                    String newname = s.substring(i + 1);
                                    File oldFile = new File(mRep, oldname);
                                    File newFile = new File(mRep, newname);
                                    boolean deleted =
                                        FileUtils.deleteWithRetry(newFile);
                                    if (!deleted) {
                                        LOGGER.warning(
                                            "Unable to delete "
                                                + newFile.getPath());
                                    }
                                }
                            }
                            break;
                        default:
                            break lines;
                    }
                }
            } catch (IOException e) {
                throw new FileReadException(0, e, mLogFile.getAbsolutePath());
            }
            try {
                in.close();
            } catch (IOException e) {
                throw new FileCloseException(0, e, mLogFile.getAbsolutePath());
            }
            FileUtils.checkedDelete(mLogFile);
        }
        /**
         * Only valid after hasPrepareEntry has parsed a P line; before that mLastVid is still -1.
         */
        public int lastVid() {
            X.checkstate(mLastVid >= 0, "Log has not been read in yet");
            return mLastVid;
        }
        /**
         * Parses the first P line once and caches its vid, so "P 7" yields 7. With no log or no P
         * line it returns false and rereads the file on the next call. A non-numeric vid raises
         * DataCorruptionException.
         */
        public boolean hasPrepareEntry() {
            if (mLastVid < 0 && mLogFile.exists()) {
                BufferedReader in;
                try {
                    in =
                        new BufferedReader(
                            new FileReader(mLogFile));
                } catch(FileNotFoundException e) {
                    throw new FileOpenException(0, e, mLogFile.getAbsolutePath());
                }
                try {
                    for (String s; (s = in.readLine()) != null;) {
                        if (s.length() > 0 && s.charAt(0) == 'P')
                            try {
                                mLastVid = Integer.parseInt(s.substring(2));
                                break;
                            } catch (NumberFormatException e) {
                                throw
                                    new DataCorruptionException(mLogFile, -1);
                            }
                    }
                } catch (IOException e) {
                    throw new FileReadException(0, e, mLogFile.getAbsolutePath());
                }
                try {
                    in.close();
                } catch (IOException e) {
                    throw new FileCloseException(0, e, mLogFile.getAbsolutePath());
                }
            }
            return mLastVid >= 0;
        }
    }

    /**
     * Creates a fresh log on construction, which truncates any earlier one. Every record is built
     * in one reused 128-byte buffer and written in a single call, so name and number bytes plus 5
     * bytes of letters, spaces and CRLF must fit: a 14-byte name with length 5000 takes 23 bytes.
     */
    private static class LogWriter {
        private final FileOutputStream mOut;
        private byte[] mBuffer = new byte[128];
        public LogWriter(File d) {
            try {
                mOut =
                    new FileOutputStream(new File(d, FNAME_LOG));
            } catch (FileNotFoundException e) {
                throw new FileOpenException(0, e, new File(d, FNAME_LOG).getAbsolutePath());
            }
        }
        /**
         * Not synced on its own; the A lines reach the disk when writePrepare or writeRename
         * syncs.
         */
        public void writeAppend(String name, long length)
            throws
                IOException
        {
            mBuffer[0] = 'A'; mBuffer[1] = ' ';

            // getBytes uses the platform default charset, so the byte count of a name can exceed
            // its character count.
            byte[] val1 = name.getBytes(),
                   val2 = (new Long(length)).toString().getBytes();
            System.arraycopy(val1, 0, mBuffer, 2, val1.length);
            int n = 2 +  val1.length;
            mBuffer[n++] = ' ';
            System.arraycopy(val2, 0, mBuffer, n, val2.length);
            n += val2.length;
            mBuffer[n++] = '\r'; mBuffer[n++] = '\n';
            mOut.write(mBuffer, 0, n);
        }
        /**
         * Pushes written bytes to the OS and syncs the file descriptor to the device.
         */
        public void flush()
            throws
                IOException
        {
            mOut.flush();
            mOut.getFD().sync();
        }
        public void writeRename(String oldName, String newName)
            throws
                IOException
        {
            mBuffer[0] = 'R'; mBuffer[1] = ' ';

            byte[] val1 = oldName.getBytes(), val2 = newName.getBytes();
            System.arraycopy(val1, 0, mBuffer, 2, val1.length);
            int n = 2 +  val1.length;
            mBuffer[n++] = ' ';
            System.arraycopy(val2, 0, mBuffer, n, val2.length);
            n += val2.length;
            mBuffer[n++] = '\r'; mBuffer[n++] = '\n';
            mOut.write(mBuffer, 0, n);
            mOut.flush();
            mOut.getFD().sync();
        }
        /**
         * Synced right away, because LogReader treats a P line as proof that all earlier appends
         * completed.
         */
        public void writePrepare(int vid)
            throws
                IOException
        {
            mBuffer[0] = 'P'; mBuffer[1] = ' ';
            byte[] val = (new Integer(vid)).toString().getBytes();
            System.arraycopy(val, 0, mBuffer, 2, val.length);
            int n = 2 + val.length;
            mBuffer[n++] = '\r'; mBuffer[n++] = '\n';
            mOut.write(mBuffer, 0, n);
            mOut.flush();
            mOut.getFD().sync();
        }
        public void close()
            throws
                IOException
        {
            mOut.close();
        }
    }

    /**
     * Lets newDocument pass the caller's stream, declared length and properties to
     * DocFile.newDocument. close does nothing, so the caller's stream stays open and can be reset
     * afterwards.
     */
    private static class MyDoc implements Doclet {
        private final Properties mProperties;
        private final InputStream mContents;
        private final int mLength;
        MyDoc(InputStream contents, int length, Properties p) {
            mContents = contents;
            mProperties = p;
            mLength = length;
        }
        public Properties getProperties() {
            return mProperties;
        }
        public int length() {
            return mLength;
        }
        public InputStream contents() {
            return mContents;
        }
        public void close() throws IOException {}
        public String name() {
            return null;
        }
    }

    /**
     * Records the highest vid that is no greater than mVid among names shaped as digest name + vid
     * + PU, along with the full name and the digest name before the vid. A recorded vid of 0 means
     * nothing was found.
     */
    private static class PurgeVidFilenameFilter implements FilenameFilter {
        private int mVid;
        public PurgeVidFilenameFilter(int vid) { mVid = vid; }

        private int mVidFound = 0;
        private String mFilenameFound = null;
        private String mPrefixFilenameFound = null;
        /**
         * A PU at index 4 or lower cannot leave room for a prefix, a name and the DC1 suffix, so
         * such names are rejected.
         */
        private static final int MIN_INDEX =
            DocumentManagerImpl.DOCFILE_PREFIX_DAILY.length()
                + DocumentManagerImpl.PURGE_NEXT_SUFFIX.length()
                + 1;

        public int getVidFound() {return mVidFound;}
        public String getFilenameFound() {return mFilenameFound;}
        public String getOriginalFilename() {return mPrefixFilenameFound;}


        public boolean accept(File dir, String name){
            if (DocumentManagerImpl.hasDocFilePrefix(name)) {
                int iSuffix = 0;
                int iPrefix = 0;

                // indexOf finds the first PU. In an SPU copy this sits inside SPU, leaving a vid
                // text such as "7S", which fails to parse and is ignored; a bare DC1PU temp gives
                // an empty vid text and is ignored too.
                iSuffix = name.indexOf(PURGE_NEXT_SUFFIX);

                // check for constraint:  At least the length
                //  of the document prefix one character etc. in question...
                if (iSuffix < MIN_INDEX) {
                    return false;
                }
                iPrefix = name.indexOf(DOCFILE_SUFFIX);
                if (iPrefix < 0) {
                    return false;
                }
                iPrefix += DOCFILE_SUFFIX.length();

                // so, you just grab the last bit in-between
                String vidPart = name.substring(iPrefix, iSuffix);
                int candidateVid = 0;
                try {
                    candidateVid = Integer.parseInt(vidPart);
                } catch (NumberFormatException nfe) {
                    // badly formatted name, ignored
                    return false;
                }
                if (candidateVid <= mVid) {
                    // A strictly greater vid is required, so vid 0 is never recorded and the
                    // newest qualifying temp wins whatever the listing order.
                    if (mVidFound < candidateVid) {
                        mVidFound = candidateVid;
                        mFilenameFound = name;
                        mPrefixFilenameFound = name.substring(0, iPrefix);
                    }
                    return false;
                } else {
                    return false;
                }
            }
            return false;
        }  //accept()
    } //static class PurgeVidFilenameFilter implements FilenameFilter

    /**
     * Kept in clientIterationState[0] across purge calls. It holds the shared digest iterator and
     * the totals fixed on the first call, and compares the running counts with those totals.
     */
    private static class PurgeProgressState {
        private int mDocidsPurged = 0;
        private int mDocidsToBePurged;

        private int mDigestFilesScanned = 0;
        private int mDigestFilesToBeScanned;

        private boolean  mFilesWereSkipped = false;

        private Iterator mIter  = null;
        /**
         * Reused for each minor-step report: slot 0 holds docids purged and slot 1 holds digests
         * scanned, matching the variable order declared in purge.
         */
        private int[] mValArray = {0,0};

        PurgeProgressState(Iterator it, int docidsToBePurged, int digestFilesToBeScanned) {
            mIter = it;
            mDocidsToBePurged = docidsToBePurged;
            mDigestFilesToBeScanned = digestFilesToBeScanned;
        }

        Iterator getIter() { return mIter; }

        void increaseDocidsPurged(int k) {
            mDocidsPurged += k;
        }
        boolean allDocidsPurged() {
            return mDocidsPurged >= mDocidsToBePurged;
        }

        void increaseDigestFilesScanned(int k) {
            mDigestFilesScanned += k;
        }
        void setFilesWereSkipped() {
            mFilesWereSkipped = true;
        }
        boolean getFilesWereSkipped() {
            return mFilesWereSkipped;
        }
        boolean allDigestFilesScanned() {
            return mDigestFilesScanned >= mDigestFilesToBeScanned;
        }

        void tellListener(ProtocolProgressListener ppl) {
            mValArray[0] = mDocidsPurged;
            mValArray[1] = mDigestFilesScanned;
            ppl.reportMinorStep(mValArray);
        }
        /**
         * Picks one of three closing messages. Example: 3 of 5 with skipped files reports "Removed
         * 3 of 5 messages, insufficient disk space to complete". The plural follows the total, so
         * a total of 1 reads "message".
         */
        void tellListenerConclude(ProtocolProgressListener ppl) {
            String conclusion = "";
            String details =
                " "
                    + mDocidsPurged
                    + " of "
                    + mDocidsToBePurged
                    + " message"
                    + (mDocidsToBePurged == 1 ? "" : "s")
                    ;
            if (allDocidsPurged()) {
                conclusion = "Completed removal of" + details;
                LOGGER.info(conclusion);
            } else if (getFilesWereSkipped()) {
                conclusion =
                    "Removed" + details + ", insufficient disk space to complete";
                LOGGER.warning(conclusion);
            } else {
                conclusion = "Removed" + details;
                LOGGER.warning(conclusion + ", not complete for unknown reasons");

            }
           ppl.reportMajorStep(conclusion);
        }
    }

    /**
     * Sorts daily digests before periodic ones and higher numbers first. The key is 1,000,000 for
     * the daily prefix plus the six characters after the prefix read as an int: daily digits
     * 000123 give 1,000,123, which sorts ahead of periodic 999999 at 999,999.
     */
    private static final class DcFilenameComparator implements Comparator
        {
            public int compare(Object o1, Object o2)
                {
                    String fname = ((File)o1).getName();
                    String fnameOther = ((File)o2).getName();

                    int fnameMetric = 0;
                    int fnameOtherMetric = 0;

                    if (fname.startsWith(DOCFILE_PREFIX_DAILY)) {
                        fnameMetric = 1000000;
                    }
                    if (fnameOther.startsWith(DOCFILE_PREFIX_DAILY)) {
                        fnameOtherMetric = 1000000;
                    }

                    try {
                        fnameMetric += Integer.parseInt(fname.substring(2,8));
                        fnameOtherMetric += Integer.parseInt(fnameOther.substring(2,8));
                    } catch (NumberFormatException nfe) {
                        LOGGER.warning(
                            "when sorting DC1 files, fname=" +fname
                                + " fnameOther="+fnameOther
                                + " nfe="+nfe);
                    }

                    //NOTE returning in reverse
                    return fnameOtherMetric - fnameMetric;
                }
         }


    /**
     * Quoted literals keep the prefix and suffix as fixed text around the yyMMdd date, so each
     * day's appends go to one name that DOCFILE_FILTER accepts. The instance is static and shared
     * across every call of openCurrentDocFile.
     */
    private static DateFormat mDailyFormat = new SimpleDateFormat(
         "'" + DOCFILE_PREFIX_DAILY + "'yyMMdd.'" + DOCFILE_SUFFIX + "'");
     /**
      * Month-based names have the yyyyMM digits in the same six positions that
      * DcFilenameComparator reads after the prefix.
      */
     private static DateFormat mPeriodicFormat = new SimpleDateFormat(
         "'" + DOCFILE_PREFIX_PERIODIC + "'yyyyMM.'" + DOCFILE_SUFFIX + "'");
}
