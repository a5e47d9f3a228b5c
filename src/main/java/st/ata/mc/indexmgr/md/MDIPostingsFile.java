package st.ata.mc.indexmgr.md;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import st.ata.diskstorage.btree.BTree;
import st.ata.io.InterruptibleFileChannel;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.util.X;

/**
 * This class represents the postings that are associated with an MDI.
 */
public class MDIPostingsFile {
    private static final Logger LOGGER = Logger.getLogger(MDIPostingsFile.class.getName());
    private File mRep;
    private File mFile;
    static final String FNAME_POSTINGS = "_postings";
    private RandomAccessFile mRandomAccessFile;
    FileChannel mFileChannel;
    /**
     * mFileMap is a read only memory mapped view of the postings file.
     * It is created lazily by getPage and used by reader threads.
     */
    private MappedByteBuffer mFileMap;
    private static int OUTPUT_BUFFER_SIZE = 128 * 1024;

    public MDIPostingsFile(File rep, String mdiName) {
        this.mRep = rep;
        mFile = new File(mRep, mdiName + FNAME_POSTINGS);
        try {
            // Mode "rw" creates the file when it is missing, so opening also creates an empty
            // postings file.
            mRandomAccessFile = new RandomAccessFile(mFile, "rw");
        } catch (FileNotFoundException e) {
            throw new FileOpenException(0, e, mFile.getAbsolutePath());
        }
        mFileChannel = mRandomAccessFile.getChannel();

    }

    /**
     * This method is used to get a handle to a MDIPostingsFile object.
     * @param rep: The directory that the MDIPostingsFile resides.
     * @param mdiName: The name of the MDIPostingsFile
     * @return
     */
    public static MDIPostingsFile open(File rep, String mdiName) {
        LOGGER.info("Opening MDI Postings " + rep + mdiName);
        return new MDIPostingsFile(rep, mdiName);
    }

    public static void create(File rep, String mdiName) {

    }

    public static boolean delete(File dir, String mdiName) {
        File postingsFile = new File(dir, mdiName + FNAME_POSTINGS);
        // Returns false when the file is absent or can't be deleted.
        return postingsFile.delete();
    }

    /**
     * Just check if the MDIPostings file is there..
     * @param dir: The directory of the MDIPostings.
     * @param mdiName: Name of the MDIPostingsfile.
     * @return
     */
    public static boolean exists(File dir, String mdiName) {
        File postingsFile = new File(dir, mdiName + FNAME_POSTINGS);
        return postingsFile.exists();
    }

    /**
     * Scan the MDIPostingFile, while validating its terms and docids.
     * @param repository: The repository directory.
     * @param file: The name of the MDIPostings file.
     * @param vid: vid of the repository this MDIPostingFile belongs.
     * @param ppl: Event used for error reporting
     * @param minDocid: Minimum allowed docid.
     * @param maxDocid: Maximum allowed docid.
     * @param docCount: Expected document count.
     * @param termCount: How many terms are expected in this mdi.
     * @param btree
     * @return
     */
    public static boolean check(File repository, String file, int vid, ProtocolProgressListener ppl, long minDocid, long maxDocid, int docCount, int termCount, BTree btree) {
        try {
            // Found problems are only reported through ppl. The result is false only when reading
            // the file throws.
            MDIPostingsIterator iter = MDIPostingsFile.iterator(new File(repository, file + FNAME_POSTINGS));
            int term;
            int termsFound = 0;
            while (iter.hasNextTerm()) {
                iter.advanceTerm();
                term = iter.getTerm();

                // Terms are looked up in the btree under their negated value.
                if (btree.get(-term) == null) {
                    ppl.reportMinorProblem("Unable to find term:" + term +
                            " in root btree for MDI:" + file + FNAME_POSTINGS, new int[]{});
                }

                termsFound++;
                long docid;
                while (iter.hasNextDocid()) {
                    iter.advanceDocid();
                    docid = iter.getDocid();
                    if (docid < minDocid) {
                        ppl.reportMinorProblem("docid:" + docid +
                                " >= " + minDocid + " in MDI:" + file + FNAME_POSTINGS, new int[]{});
                    }
                    if (docid > maxDocid) {
                        ppl.reportMinorProblem("docid:" + docid +
                                " <= " + maxDocid + " in MDI:" + file + FNAME_POSTINGS, new int[]{});
                    }
                }
            }
            // Discount one term before comparing against the expected count.
            termsFound--;
            if (termsFound != termCount) {
                ppl.reportMinorProblem("Term count mismatch, found:" + termsFound +
                    " != count:" + termCount + " in MDI:" + file + FNAME_POSTINGS, new int[]{});
            }
            iter.close();
        } catch (Exception e) {
            ppl.reportMinorProblem("Invalid MDIPostings, name:" + file + FNAME_POSTINGS + " error meesage:" + e.getMessage(),
                    new int[]{});
            return false;
        }
        return true;
    }

    /**
     * After close, the fields are null, so this object can't be used again.
     */
    public void close() {
        LOGGER.info("Closing MDI Postings " + mFile);
        try {
            if (mFileChannel != null) {
                mFileChannel.close();
            }
            if (mRandomAccessFile != null) {
                mRandomAccessFile.close();
            }
        } catch (IOException e) {
            throw new FileCloseException(0, e, mFile.getAbsolutePath());
        }


        mRep = null;
        mFile = null;
        mRandomAccessFile = null;
        mFileChannel = null;

    }

    /**
     * Appends the terms of mdiTermBuffer as data pages and returns how many distinct terms were
     * written. The input is a sequence of int term, int count, then count longs, with terms in
     * ascending order. Each term's docids are written largest first: a page holds an 8 byte header
     * (term, block count, gap length of the last block, two zero bytes) and up to MAX_BLOCK_CNT
     * blocks of one full 8 byte docid followed by up to MAX_GAP_LEN bytes of variable length
     * deltas in seconds.
     */
    public int append(ByteBuffer mdiTermBuffer) {
        mdiTermBuffer.rewind();
        //Create the output buffer
        ByteBuffer outBuffer = ByteBuffer.allocate(OUTPUT_BUFFER_SIZE);

        //Use the native byte order
        outBuffer.order(ByteOrder.nativeOrder());

        // Variables used inside the loop
        int termCount = 0;
        int termsInSingleDoc = 0;
        int count;
        long[] docids;
        long prevDocid;
        long prevPageDocid;
        long docid;
        long docidDelta;
        long encoding;
        int term;

        // Terms are sorted
        int prevTerm = Integer.MIN_VALUE;
        
        // Page vars
        int pageNumber;

        byte blockCount;
        int gapStart;
        byte gapLength;
        boolean newDataPage;
        int dataPageStart;
        int gapLengthRequired;
        int docidOffset;

        int i;


        // Loop through terms
        while (mdiTermBuffer.position() < mdiTermBuffer.limit()) {
            // Get the term, and compare it with previous
            term = mdiTermBuffer.getInt();
            // Ascending distinct terms are needed by readers, which detect a continuation page by
            // the next page carrying the same term.
            assert (term > prevTerm) || termCount == 0 : "duplicate term:" + term + " termCount:" + termCount;
            prevTerm = term;

            //Get the number of docids
            count = mdiTermBuffer.getInt();
            assert count > 0 : "count:" + count;

            // Get the docids
            docids = sortDocids(mdiTermBuffer, count);

            // Get rid of duplicates
            docids = elimDuplicateDocids(docids);
            if (docids.length == 1) {
                termsInSingleDoc++;
            }

            // Initialization variable
            prevDocid = Long.MIN_VALUE;

            //init vars to track the data pages
            pageNumber = 0;
            prevPageDocid = Long.MIN_VALUE;

            //init block vars, we will use them to track the datapage blocks
            blockCount = 0;
            gapStart = 0;
            gapLength = 0;

            
            //For terms with too many docids, new data page
            newDataPage = true;
            dataPageStart = 0;

            // Now loop through docids, from the largest to the smallest
            docidOffset = docids.length - 1;
            // Walking from the largest docid down keeps every delta prevDocid minus docid
            // non-negative.
            while (docidOffset >= 0) {
                docid = docids[docidOffset];

                // Docids must be whole seconds in milliseconds, because only the delta divided by
                // 1000 is stored and readers multiply it back by 1000. Any remainder would be lost
                // for every docid except a block's base docid.
                assert docid % 1000 == 0 || docid == Long.MIN_VALUE: "docid not in seconds " + docid;

                //Test begin a new datapage
                if (newDataPage) {
                    //Make sure the output buffer has room for a whole page
                    if (outBuffer.capacity() - outBuffer.position() < MAX_DATA_PAGE_SIZE) {
                        // Flushing only at a page start keeps a page from spanning two buffer
                        // fills. This matters because dataPageStart and the header bytes are
                        // written at absolute buffer offsets.
                        flush(outBuffer);
                    }

                    // A term spread over several pages is counted once.
                    if (pageNumber == 0) {
                        termCount++;
                    }
                    pageNumber++;


                    blockCount   = 1;
                    gapLength = 0;


                    // Write the page header followed by the first docid
                    assert outBuffer.position() % DATA_PAGE_ALIGN == 0 : "position:" + outBuffer.position();
                    dataPageStart = outBuffer.position();
                    outBuffer.putInt(dataPageStart, term);
                    outBuffer.put(dataPageStart + BLOCK_CNT_OFFSET, blockCount);
                    outBuffer.put(dataPageStart + GAP_LEN_OFFSET, gapLength);
                    outBuffer.put(dataPageStart + 6, (byte) 0); // We have 2 bytes for alignment
                    outBuffer.put(dataPageStart + 7, (byte) 0);
                    outBuffer.putLong(dataPageStart + DATA_PAGE_HEADER_LEN, docid);


                    gapStart = dataPageStart + DATA_PAGE_HEADER_LEN + DOCID_LEN;
                    //Set outbuffer position at the end of the gap.. this is where variable encoding will start..
                    outBuffer.position(gapStart);
                    assert outBuffer.position() % DATA_PAGE_ALIGN == 0 : "position:" + outBuffer.position();

                    // Test the continuation of iterating through last datapage.
                    assert prevPageDocid > docid || pageNumber == 1 : "prevPageDocid:" + prevPageDocid +
                            " docid:" + docid + " pageNumber:" + pageNumber + " term:" + term;
                    prevPageDocid = docid;

                    prevDocid = docid;
                    docidOffset--;

                    //done with this one
                    newDataPage = false;

                } //done with the creation of a new data page

                else {
                    //Not a new data page, so that means we are within a data page
                    //Perform variable encoding

                    // Get the delta to the previous docid, in seconds
                    docidDelta = (prevDocid / 1000  - docid / 1000);
                    assert docidDelta >= 0: "docidDelta should be GT zero, prev:" + prevDocid + " next: " + docid + " delta: " + docidDelta;

                    //encode it!
                    encoding = docidDelta & 0x7F;
                    // Deltas are stored most significant 7 bit group first, with 0x80 set on every
                    // byte but the last, matching getIdsInBlock. For a delta of 300 seconds, the
                    // groups are 2 and 44, so the bytes written are 0x82 then 0x2C.
                    gapLengthRequired = 1; // at least one byte is needed
                    docidDelta >>= 7;
                    while (0 < docidDelta) {
                        // mask 0x80 is set, then add lower order 7 bits from docidDelta
                        encoding = (encoding << 8) | (docidDelta & 0x7F) | 0x80;
                        docidDelta >>= 7;
                        gapLengthRequired++;

                    }

                    // Do we have enough space for the encoding?
                    if (gapLength + gapLengthRequired <= MAX_GAP_LEN) {
                        //Just fill up the rest of gap
                        // Add as bytes, instead of a long
                        for (i = 0; i < gapLengthRequired; i++ ) {
                            // Write each byte, most significant group first
                            outBuffer.put(gapStart + gapLength + i, (byte)encoding);
                            //Go to next byte
                            encoding >>= 8;
                        }
                        
                        // Increase gap length
                        gapLength += gapLengthRequired;
                        // Don't forget to move the position
                        outBuffer.position(outBuffer.position() + gapLengthRequired);

                        // Save in memory gap length in buffer
                        outBuffer.put(dataPageStart + GAP_LEN_OFFSET, gapLength);

                    } else {
                        //Padd zeros to make gaplength MAX_GAP_LEN
                        for (i = 0; i < MAX_GAP_LEN - gapLength; i++) {
                            outBuffer.put((byte)0);
                        }
                        // Save in memory gap length
                        outBuffer.put(dataPageStart + GAP_LEN_OFFSET, (byte)MAX_GAP_LEN);

                        // Padding the gap to MAX_GAP_LEN keeps the next block at a fixed 72 byte
                        // stride from the page header. When all blocks are used, the page is zero
                        // filled to MAX_DATA_PAGE_SIZE and the loop repeats without consuming this
                        // docid, so it becomes the first docid of a new page with the same term.
                        assert outBuffer.position() % DATA_PAGE_ALIGN == 0 : "position:" + outBuffer.position();

                        // Spawn a new page once all blocks of this page are used
                        if (blockCount >= MAX_BLOCK_CNT) {
                            // Done with the page, time to spawn a new page
                            newDataPage = true;
                            // So fill up the page!
                            while (outBuffer.position() - dataPageStart < MAX_DATA_PAGE_SIZE) {
                                // Fill zeros
                                outBuffer.put((byte)0);
                            }
                            // This docid becomes the first one of the new page
                            continue;
                        } else {
                            //Create a new block

                            // Let's add the block count
                            blockCount++;
                            // The docid that did not fit in the previous gap is stored whole as
                            // this block's base, so no delta is written for it.
                            outBuffer.put(dataPageStart + BLOCK_CNT_OFFSET, blockCount);

                            // Set the block, write the docid
                            int blockOffset = dataPageStart + DATA_PAGE_HEADER_LEN + (blockCount - 1) * MAX_BLOCK_LEN;
                            outBuffer.putLong(blockOffset, docid);

                            //Reset the gap..
                            gapStart = blockOffset + DOCID_LEN; //our variable length gap starts after the docid
                            gapLength = 0;
                            outBuffer.put(dataPageStart + GAP_LEN_OFFSET, gapLength);
                            // Set the buffer
                            outBuffer.position(gapStart);
                            assert outBuffer.position() % DATA_PAGE_ALIGN == 0 : "position:" + outBuffer.position();

                        }
                    }
                    prevDocid = docid;
                    docidOffset--;
                }

            } // done with the docids


            // Let's align the block
            byte align = (byte) (gapLength % DATA_PAGE_ALIGN);
            // The last block's gap is rounded up to a multiple of 8, and the rounded length is
            // stored. For example, a 13 byte gap gets 3 zero bytes and records 16, so the next
            // page starts 8 byte aligned.
            if (align != 0) {
                for (i = 0; i < DATA_PAGE_ALIGN - align; i++) {
                    // Fill with zeros
                    outBuffer.put((byte) 0);
                }
                outBuffer.put(dataPageStart + GAP_LEN_OFFSET, (byte) (gapLength + DATA_PAGE_ALIGN - align));

            }

            assert outBuffer.position() % DATA_PAGE_ALIGN == 0 : "position:" + outBuffer.position();

            // Fill zeros at the end
            if (blockCount == MAX_BLOCK_CNT) {
                // So fill up the page!
                while (outBuffer.position() - dataPageStart < MAX_DATA_PAGE_SIZE) {
                    // Fill zeros
                    outBuffer.put((byte) 0);
                }
            }


            //update mdi term buffer for next term
            mdiTermBuffer.position(mdiTermBuffer.position() + count * 8);

        }

        assert outBuffer.position() % DATA_PAGE_ALIGN == 0 : "position:" + outBuffer.position();

        // flush
        flush(outBuffer);

        // So we can read again..
        mdiTermBuffer.rewind();

        // With an empty mdiTermBuffer, nothing is written and 0 is returned. The buffer is rewound
        // so the caller can read it again.
        return termCount;


    }

    /**
     * flush will write a buffer out to the postings file.
     * @param outBuffer: The buffer containing what we want to write in this postings file.
     */
    private void flush(ByteBuffer outBuffer) {
        // Prepare buffer for writing.
        outBuffer.flip();
        // After flip, only the bytes up to the position are written, so unused buffer capacity
        // never reaches the file.
        try {
            mFileChannel.write(outBuffer);
        } catch (IOException e) {
            throw new FileWriteException(0, e);
        }
        outBuffer.clear();
    }

    /**
     * Sort number of docids given a mdibuffer.
     *
     * @param mdiTermBuffer
     * @param count
     * @return
     */
    final static long[] sortDocids(ByteBuffer mdiTermBuffer, int count) {
        // The docids are read through a view, so mdiTermBuffer's position does not move here.
        // append skips count * 8 bytes itself once the term is written.
        long[] docids = new long[count];

        mdiTermBuffer.asLongBuffer().get(docids, 0, count);

        // Sort in place
        Arrays.sort(docids);
        return docids;
    }

    /**
     * This method will loop through a docids list and get rid of all duplicates.
     * This is possible since the input list is sorted.
     * @param docids: List of docids to remove duplicates from ie,
     * i.e. doc1, doc1, doc2 --> doc1, doc2
     * @return : A unique list of docids.
     */
    final static long[] elimDuplicateDocids(long[] docids) {
        //Start looping
        long prevDocid = Long.MIN_VALUE;
        // Unique values are compacted to the front in place. The same array is returned when there
        // were no duplicates, otherwise a trimmed copy. For example, 1, 1, 2 gives a new array 1,
        // 2.
        int i, size;
        // Loop once through the list, moving unique docids to its front.
        for (i = 0, size = 0; i < docids.length; i++) {
            assert docids[i] >= prevDocid : "docids[" + i + "]:" + docids[i] + " prevDocid:" + prevDocid;

            if (docids[i] > prevDocid) {
                if (i != size) {
                    // Move to a small list
                    docids[size] = docids[i];
                }
                prevDocid = docids[i];
                // Advance to items in the list
                size++;
            }

        }
        if (i == size) {
            return docids;
        } else {
            assert i > size : "i:" + i + " size:" + size;
            // New array
            long[] newDocids = new long[size];
            System.arraycopy(docids, 0, newDocids, 0, size);
            return newDocids;
        }
    }

    /**
     * Returns a memory mapped ByteBuffer of a page.
     * @param offset
     * @return
     */
    synchronized ByteBuffer getPage (int offset) throws IOException, InterruptedException {
        // The first call replaces the read-write channel with a read-only mapping of the file's
        // current length. After that, append can no longer write, and data appended later is not
        // visible through mFileMap.
        if ( null == mFileMap ) {
            if (mFileChannel != null) {
                mFileChannel.close();
            }
            if (mRandomAccessFile != null) {
                mRandomAccessFile.close();
            }
            mFileChannel = null;
            mRandomAccessFile = null;
            long fileSize = mFile.length();
            RandomAccessFile randomAccessFile = new RandomAccessFile(mFile, "r");
            InterruptibleFileChannel fileChannel = new InterruptibleFileChannel(randomAccessFile.getChannel());
            try {
                mFileMap = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
                mFileMap.order(ByteOrder.nativeOrder());
            } finally {
                fileChannel.close();
                randomAccessFile.close();
            }
        }
        // position followed by slice changes the shared mapping's state, which is why this method
        // is synchronized.
        mFileMap.position(offset);
        ByteBuffer page = mFileMap.slice().order(ByteOrder.nativeOrder());
        byte blockCount = page.get(BLOCK_CNT_OFFSET);
        byte lastBlockLength = page.get(GAP_LEN_OFFSET);
        // For example, a page with 3 blocks and a last gap of 16 has length 8 + 8 + 16 + 2 * 72 =
        // 176.
        int len = DATA_PAGE_HEADER_LEN + DOCID_LEN + lastBlockLength
                + (blockCount - 1) * MAX_BLOCK_LEN;
        page.limit(len);
        return page;
    }

    /**
     *  Returns number of docid's in block
     * @param pageData
     * @param nBlockIndex
     * @param a_docIds
     * @return
     */

    static int getIdsInBlock(ByteBuffer pageData, int nBlockIndex, long[] a_docIds) {
        // nBlockIndex is 1 based, and the page starts at pageData's position. For example, block 3
        // begins at 8 + 2 * 72 = 152.
        int offset = DATA_PAGE_HEADER_LEN + (nBlockIndex - 1) * MAX_BLOCK_LEN;
        int pdp = pageData.position();
        // Every block before the last has a full MAX_GAP_LEN gap. Only the last block's gap length
        // is kept in the header.
        byte len = (nBlockIndex < pageData.get( pdp + BLOCK_CNT_OFFSET)) ?
                (byte) MAX_GAP_LEN : pageData.get(pdp + GAP_LEN_OFFSET);
        int count = 0;
        a_docIds[count++] = pageData.getLong( pdp + offset );
        // A base docid that is not whole seconds is rejected.
        if( a_docIds[0] % 1000 != 0 ) {
            X.fail("Bad docid at offset: " + (pdp + offset));
        }
        int start = offset + DOCID_LEN;
        int end = start + len;
        // Zero bytes are padding, both from filling a gap to MAX_GAP_LEN and from 8 byte
        // alignment, so a zero delta is skipped. This means a real delta of zero can't be stored,
        // and append relies on deduplicated whole second docids to never produce one.
        while( start < end ) {
            long delta = 0;
            byte b;
            do {
                b = pageData.get( pdp + start++ );
                delta <<= 7;
                delta += (b & 0x7F); // Add the low order 7 bits of the current byte b to delta
            } while ( 0 != ( b & 0x80 ) ) ;
                // Keep looping if the high bit of b is set
            if( delta == 0 )
                continue;
            // Deltas are subtracted because docids are stored largest first. For example, base
            // 5000000 and delta 300 give 4700000.
            a_docIds[count] = a_docIds[count - 1] - delta * 1000;
            count ++;
        }
        return count;
    }

    /**
     * Creates an iterator over the terms and docids of a postings file.
     * @param posting : The postings file to iterate through.
     *
     * @return A MDIPostingsIterator over the given file.
     */
    public static MDIPostingsIterator iterator(File posting) throws InterruptedException {
        return new MDIPostingsIterator(posting);
    }

    /**
     * This iterator iterates through the terms and docids of a MDIPostings file.
     */
    public static class MDIPostingsIterator {
        private int mTerm;
        private long mDocid;
        private ByteBuffer mMdiPosting;
        private int mBlockCount;
        private int mBlockIndex;
        private long[] mBlockIds;
        private int mBlockIdsIndex;
        private int mBlockIdsLength;
        private int mNextOffset;

        /**
         * Get new instance of mdi posting iterator
         *
         * @param posting  := posting file
         * @throws InterruptedException
         */
        public MDIPostingsIterator(File posting) throws InterruptedException {
            // The mapping stays usable after the channel and file are closed below. The iterator
            // sees the file as it was at construction.
            mFile = posting;
            mFileSize = mFile.length();
            RandomAccessFile randomAccessFile;

            try {
                randomAccessFile = new RandomAccessFile(posting, "r");
            } catch (FileNotFoundException e) {
                throw new FileOpenException(0, e, posting.getAbsolutePath());
            }

            //Map the file into memory
            InterruptibleFileChannel fileChannel = new InterruptibleFileChannel(randomAccessFile.getChannel());
            try {
                mMdiPosting = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, mFileSize);
            } catch (IOException e) {
                throw new FileReadException(0, e, posting.getAbsolutePath());
            }

            //Use the native byte order for the mapped buffer
            mMdiPosting.order(ByteOrder.nativeOrder());

            //init variables
            mNextOffset = 0;

            //close file channel and random access file
            try {
                fileChannel.close();
                randomAccessFile.close();
            } catch (IOException e) {
                throw new FileCloseException(0, e, posting.getAbsolutePath());
            }

        }

        private File mFile;
        private long mFileSize;

        public int getTerm() {
            return mTerm;
        }

        public long getDocid() {
            return mDocid;
        }

        /**
         * Moves the iterator to the next term.
         *
         */
        public void advanceTerm() {
            if (mMdiPosting == null) {
                return;
            }
            // mNextOffset moves past a term's continuation pages only while advanceDocid reaches
            // them. Calling advanceTerm before the docids are used up lands on a continuation page
            // of the same term.
            mMdiPosting.position(mNextOffset);

            // Get the term and block count of the new term
            mTerm = mMdiPosting.getInt(mMdiPosting.position() + TERM_OFFSET);
            mBlockCount = mMdiPosting.get(mMdiPosting.position() + BLOCK_CNT_OFFSET);

            mBlockIndex = 0;
            // One block holds its base docid plus at most MAX_GAP_LEN one byte deltas, so 65 slots
            // suffice.
            mBlockIds = new long[MAX_GAP_LEN + 1];
            mBlockIdsIndex = 0;
            mBlockIdsLength = 0;

            // Set the next block offset
            if (mBlockCount == MAX_BLOCK_CNT) {
                // A page with all blocks used was zero filled to exactly MAX_DATA_PAGE_SIZE by
                // append.
                mNextOffset += MAX_DATA_PAGE_SIZE;
            } else {
                // A partly filled page ends right after its last gap, whose stored length already
                // includes the alignment padding.
                mNextOffset += DATA_PAGE_HEADER_LEN + (mBlockCount - 1) * MAX_BLOCK_LEN + DOCID_LEN +
                        mMdiPosting.get(mMdiPosting.position() + GAP_LEN_OFFSET);
            }
        }

        /**
         * This puts the iterator at the next document for the given term.
         *
         */
        public void advanceDocid() {
            if (mMdiPosting == null) {
                return;
            }
            //Have we used all ids in block?
            if (mBlockIdsIndex >= mBlockIdsLength) {

                //Yes go to the next block
                mBlockIndex++;
                //Is there another block?
                if (mBlockIndex > mBlockCount) {
                    //No, continue to next page?
                    if (mBlockCount != MAX_BLOCK_CNT) {
                        throw new NoSuchElementException();
                    }

                    // Does the next page belong to the same term?
                    int offset = mMdiPosting.position() + MAX_DATA_PAGE_SIZE;
                    // A full page may be followed by a continuation page of the same term. A
                    // differing term means the current term's docids are exhausted.
                    int term = mMdiPosting.getInt(offset + TERM_OFFSET);
                    if (term != mTerm) {
                        throw new NoSuchElementException();
                    }
                    
                    //Yes, init block variables to new page
                    //Set the position
                    mMdiPosting.position(offset);

                    // Get information of NEW page
                    mBlockCount = mMdiPosting.get(mMdiPosting.position() + BLOCK_CNT_OFFSET);
                    // The first block of the new page is decoded below by getIdsInBlock.
                    mBlockIndex = 1;

                    // Set the next page offset
                    if (mBlockCount == MAX_BLOCK_CNT) {
                        mNextOffset += MAX_DATA_PAGE_SIZE;
                    } else {
                        mNextOffset += DATA_PAGE_HEADER_LEN + (mBlockCount - 1) * MAX_BLOCK_LEN + DOCID_LEN +
                                mMdiPosting.get(mMdiPosting.position() + GAP_LEN_OFFSET);
                    }
                }
                // Regardless getIdsInBlock
                mBlockIdsLength = MDIPostingsFile.getIdsInBlock(
                        mMdiPosting, mBlockIndex, mBlockIds);

                //Reset block id index
                mBlockIdsIndex = 0;
            }
            mDocid = mBlockIds[mBlockIdsIndex];
            mBlockIdsIndex++;
        }        

        public boolean hasNextTerm() {
            if (mMdiPosting == null || mFileSize == 0) {
                return false;
            }
            //Do we have to go to next block count?
            if (mBlockCount == MAX_BLOCK_CNT) {
                // Page is totally full
                int offset = mMdiPosting.position() + MAX_DATA_PAGE_SIZE;

                // The next page, if any, starts MAX_DATA_PAGE_SIZE after a full page.
                return offset < mFileSize;

            } else {
                //No, the page is not totally full
                return (mMdiPosting.position() +
                        DATA_PAGE_HEADER_LEN + (mBlockCount - 1) * MAX_BLOCK_LEN +
                        DOCID_LEN + mMdiPosting.get(mMdiPosting.position() + GAP_LEN_OFFSET)) < mFileSize;
            }
        }

        public boolean hasNextDocid() {
            if (mMdiPosting == null) {
                return false;
            }
            //Have we used all ids in block?
            if (mBlockIdsIndex >= mBlockIdsLength) {

                //Yes check if there is another block?
                if (mBlockIndex >= mBlockCount) {

                    //No, check if datablock is totally full?
                    if (mBlockCount != MAX_BLOCK_CNT) {

                        //No, There is no more records?
                        return false;

                    } else {

                        //Yes, check next page is for same term?
                        int offset = mMdiPosting.position() + MAX_DATA_PAGE_SIZE;
                        if (offset >= mFileSize) {
                            return false;
                        }
                        int term = mMdiPosting.getInt(offset + TERM_OFFSET);
                        // More docids exist only if the next page continues the same term.
                        return term == mTerm;
                    }
                }
            }
            return true;
        }
        public void close() {
            mMdiPosting = null;
        }
    }

    /**
     * Dump out the docids of a term for debugging purposes.
     * @param fp
     * @return
     * @throws java.io.IOException
     */
    public String zDump(int fp) throws IOException {
        // Only the first page group whose term equals fp is dumped. If fp is absent, the result
        // holds just the heading line.
        StringBuffer info = new StringBuffer();
        info.append("MDIPostings dump for " + this.mFile.getName() + "\n");

            MDIPostingsIterator iter;
            try {
                iter = MDIPostingsFile.iterator(mFile);
            } catch (InterruptedException e) {
                throw X.toRTE(e);
            }
            if (!iter.hasNextTerm()) {
                iter.close();
                return info.toString();
            }
            int fileterm;
            do {
                iter.advanceTerm();
                fileterm = iter.getTerm();
                if (fp != fileterm) {
                    continue;
                }
                // Found the term, dump its docids
                info.append("Term: " + fileterm + "\n");
                long docid;
                do {
                    iter.advanceDocid();
                    docid = iter.getDocid();
                    info.append("Docid: " + docid + "\n");
                } while (iter.hasNextDocid());
                break;

            } while (iter.hasNextTerm());
            iter.close();
            return info.toString();
    }


    /**
     * Page layout constants. A block is 8 + 64 = 72 bytes, so MAX_BLOCK_CNT is (2048 - 8) / 72 =
     * 28. A full page uses 8 + 28 * 72 = 2024 bytes plus 24 bytes of zero fill.
     */
    static int MAX_DATA_PAGE_SIZE = 2048;
    private static int DOCID_LEN = 8;
    static int TERM_OFFSET = 0;
    static int BLOCK_CNT_OFFSET = 4;
    private static int GAP_LEN_OFFSET = 5;
    private static int DATA_PAGE_HEADER_LEN = 8;
    private static byte DATA_PAGE_ALIGN = 8;
    private static int MIN_DATA_PAGE_LEN = DATA_PAGE_HEADER_LEN + DOCID_LEN;
    /**
     * The gap length is stored in a single header byte, so this must stay below 128 and be a
     * multiple of DATA_PAGE_ALIGN.
     */
    static int MAX_GAP_LEN = 64;
    static int MAX_BLOCK_LEN = DOCID_LEN + MAX_GAP_LEN;
    static int MAX_BLOCK_CNT = (MAX_DATA_PAGE_SIZE - DATA_PAGE_HEADER_LEN) / MAX_BLOCK_LEN;

}
