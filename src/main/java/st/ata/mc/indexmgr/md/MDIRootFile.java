/*
 * Maintains an MDI root page file, whose root page holds a header and the id of a B-tree that maps
 * each negated term id to a page index for that term. A page index lists, for each data page of
 * the term in the companion MDIPostingsFile, the page's file offset and the last docid decoded
 * from it. generate builds the whole root file in one bulk pass over the postings file and commits
 * it. An opened instance must have restart called before the getters, getPostings or
 * containsDocid, because restart loads the header fields and the B-tree. MDIPostingStream reads a
 * page index and pulls pages from the postings file on demand, yielding docids in descending
 * order.
 */
package st.ata.mc.indexmgr.md;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.util.HashMap;
import java.util.logging.Logger;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.RecordOutputStream;
import st.ata.diskstorage.btree.pagefile.BTreeTextData;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.index.AndNotPostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.indexmgr.CheckAbort;
import st.ata.mc.term.TermUtil;
import st.ata.util.Text;
import st.ata.util.X;

class MDIRootFile {
	private static final Logger LOGGER = Logger.getLogger(MDIRootFile.class
			.getName());

	private static final String FNAME_ROOT = "_root";

	/**
	 * Stored as the first int of the root page; restart and check reject any root page whose first
	 * int differs, and it is also passed to the B-tree on restart and createBulk.
	 */
	private static final int MDI_MAGIC = -1843311699;

	private static final boolean WRITE_THROUGH = true;

	private static final int NEXT_PAGE_INDEX_OFFSET = 0; // int

	/**
	 * Offset to page information entries.
	 */
	private static final int POSTINGS_PAGE_OFFSET = 8; // int


	private static final int DOCID_OFFSET = 12; // long

	/**
	 * Offset to nbr of entries entries.
	 */
	private static final int COUNT_OFFSET = 8; // int
	
	/**
	 * Each page index entry is an int page offset followed by a long docid, 4 + 8 bytes, so entry
	 * i starts at POSTINGS_PAGE_OFFSET + i * 12 with its docid at DOCID_OFFSET + i * 12.
	 */
	private static final int TERM_ENTRY_SIZE = 12;
									// offset min_docid

	
	private final String mMdiName;

	protected PageFile mData;

	private BTree mBTree;

	private MDIPostingsFile mMdiData;

	private long mMinDocid;

	private long mMaxDocid;

	private int mDocCount;

	private int mTermCount;

	/**
	 * Holds at most one entry, from term id to the page index bytes of the term looked up most
	 * recently.
	 */
	private HashMap mCache = new HashMap();

	/**
	 * Page index of TermUtil.ALLDOCS_TERM, looked up once and then kept for the life of this
	 * instance; while the term is absent, each call looks it up again.
	 */
	private byte[] ALLDOCS_BYTES = null;

	public static MDIRootFile open(File dir, String mdiName) {
		LOGGER.info("Opening MDI Root " + dir + mdiName);
		return new MDIRootFile(dir, mdiName);
	}


	public static boolean exists(File dir, String mdiName) {
		return PageFileFactory.BUDDY_ALLOCATOR.exists(dir, mdiName + FNAME_ROOT);
	}

	public static boolean delete(File dir, String mdiName) {
		return PageFileFactory.BUDDY_ALLOCATOR.delete(dir, mdiName + FNAME_ROOT);
	}

	/**
	 * Validates a root file without keeping it open: it reads the header as restart does, opens
	 * the B-tree and hands the header values to MDIPostingsFile.check. Any exception, including a
	 * wrong magic number, is reported to the listener as a minor problem and yields false;
	 * Thread.interrupted also clears the interrupt flag before returning false.
	 */
	public static boolean check(File repository, String file, int vid, ProtocolProgressListener ppl) {

		try {
			PageFile data = PageFileFactory.BUDDY_ALLOCATOR.open(repository, file + FNAME_ROOT);
			try {
				data.restart(1);
				PageBuffer buff = data.checkOut(data.getRoot(), 0);
				ByteBuffer bb = ByteBuffer.wrap(buff.getData());
				bb.order(ByteOrder.nativeOrder());
				int magic = bb.getInt();
				X.check(magic == MDI_MAGIC, magic + " is wrong; rootpid = " + data.getRoot());
				long btreePid = bb.getLong();
				BTreeTextData btreeData = new BTreeTextData(new Text(""));
				BTree btree = BTreeFactory.BUDDY_ALLOCATOR.open(data, btreeData, btreePid);
				long minDocid = bb.getLong();
				long maxDocid = bb.getLong();
				int docCount = bb.getInt();
				int termCount = bb.getInt();
				btree.restart(MDI_MAGIC);
				if (Thread.interrupted()) {
					return false;
				}
				if (!MDIPostingsFile.check(repository, file, vid, ppl, minDocid,
						maxDocid, docCount, termCount, btree)) {
					return false;
				}

				return true;
			}
			finally {
				data.close();
			}
		}
		catch (Exception e) {
			ppl.reportMinorProblem("Invalid MDIRoot, name:" + file + FNAME_ROOT
					+ " error meesage:" + e.getMessage(), new int[0]);
			return false;
		}

	}
	
	/**
	 * nextWith returns the first docid at or below the target, so the docid is present only when
	 * exactly that value comes back.
	 */
	public boolean containsDocid(long docid) {
		PostingStream ps = getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
		return ps.nextWith(docid) == docid;
	}

	public MDIRootFile(File dir, String mdiName) {

		mMdiName = mdiName + FNAME_ROOT;
		mData = PageFileFactory.BUDDY_ALLOCATOR.open(dir, mMdiName);
		mMdiData = MDIPostingsFile.open(dir, mdiName);
	}

	public void clear() {
		// NOP
	}

	public long getMinDocid() {
		return mMinDocid;
	}

	public long getMaxDocid() {
		return mMaxDocid;
	}

	public int getDocCount() {
		return mDocCount;
	}

	public int getTermCount() {
		return mTermCount;
	}

	public double getDensity(int field, String pattern) {
		return 0.0; // Not implemented yet
	}

	/**
	 * When direct is true, returns the docids of the term; otherwise returns all documents minus
	 * those of the term, built as an and-not over the ALLDOCS stream. An unknown term gives an
	 * empty stream in direct mode and every document otherwise.
	 */
	public PostingStream getPostings(boolean direct, int term) {
		BTreeTextData data;

		Integer tInt = new Integer(term);
		Text pageIndex = (Text) mCache.get(tInt);
		
		if (pageIndex == null) {
			// Keys were stored negated by addIndex, so the lookup negates the term the same way.
			data = (BTreeTextData)mBTree.get(-term);
			if (data != null) {
				pageIndex = data.getText();
				// single-entry cache: keep only the most recent term
				if (mCache.size() > 0) {
					mCache.clear();
				}
				mCache.put(tInt, pageIndex);
			}
		}
		if (pageIndex != null) {
			if (direct) {
				return new MDIPostingStream(pageIndex.buf);
			}
			else {
				PostingStream allDocs =  getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
				PostingStream mdiStream =  new MDIPostingStream(pageIndex.buf);
				return AndNotPostingStream.andnot(allDocs, mdiStream);

			}
		}
		else {
			if (direct) {
				return PostingStream.EMPTY;
			}
			else {
				return getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
			}
		}
	}
	
		
	/**
	 * Both bounds are passed to the stream, which keeps only docids from before down to after,
	 * inclusive; an index without an ALLDOCS entry yields an empty stream.
	 */
	public PostingStream getPostings(long after, long before) {

			if (ALLDOCS_BYTES == null) {

				BTreeTextData data = (BTreeTextData)mBTree.get(-TermUtil.ALLDOCS_TERM);
				if (data == null){
					return PostingStream.EMPTY;
				}
				else {
					ALLDOCS_BYTES = data.getBytes();
				}
			}
			return new MDIPostingStream(ALLDOCS_BYTES,  after, before);

	}

	/**
	 * mMdiData is closed but left referenced, while mData and mBTree are cleared, so restart
	 * cannot be used on this instance afterwards.
	 */
	public synchronized void close() {
		LOGGER.info("Closing MDI Root");
		if (mData != null) {
			mData.close();
		}
		if (mMdiData != null) {
			mMdiData.close();
		}

		mData = null;
		mBTree = null;
	}

	

	public void beginTransaction() {
		mData.beginTransaction(WRITE_THROUGH);
		mBTree.beginTransaction(WRITE_THROUGH);
	}

	/**
	 * Prepares the B-tree before the page file that contains it, and converts an IOException into
	 * FileWriteException.
	 */
	public synchronized void prepare(int versionid) {
		try {
			mBTree.prepare();
			mData.prepare(versionid);
		}
		catch (IOException ie) {
			throw new FileWriteException(0, ie, "MDI writer");
		}
	}

	public synchronized void commit() {
		mBTree.commit();
		mData.commit();
	}

	public synchronized void abort() {
		X.noimpl();
	}

	/**
	 * Root page layout in native byte order: magic int at 0, B-tree root pid long at 4, min and
	 * max docid longs at 12 and 20, doc count int at 28, term count int at 32. generate writes the
	 * same 36 bytes in the same order.
	 */
	public synchronized void restart(int vid) {
		
		mData.restart(vid);

		PageBuffer buff = mData.checkOut(mData.getRoot(), 0);
		ByteBuffer bb = ByteBuffer.wrap(buff.getData());
		
		bb.order(ByteOrder.nativeOrder());
		int magic = bb.getInt();
		if (magic != MDI_MAGIC) {
			throw new DataCorruptionException(magic + " is wrong; rootpid = " + mData.getRoot());
		}
		long btreePid = bb.getLong();
		BTreeTextData btreeData = new BTreeTextData(new Text(""));
		mBTree = BTreeFactory.BUDDY_ALLOCATOR.open(mData, btreeData, btreePid);
		mMinDocid = bb.getLong();
		mMaxDocid = bb.getLong();
		mDocCount = bb.getInt();
		mTermCount = bb.getInt();
		mBTree.restart(MDI_MAGIC);
	}

	/**
	 * Scans the postings file record by record, and for each record appends its offset and last
	 * docid to the lists of its term. When the term changes, the finished term is written to the
	 * bulk B-tree stream, and the ALLDOCS list is written in between when its id falls between the
	 * previous term and the new one. Afterwards it builds the B-tree, writes the root page and
	 * commits. On abort, or on a read error, cleanup commits what exists and deletes the root
	 * file.
	 */
	public static void generate(File rep, String mdiName, MDIPostingsFile mdiData, ByteBuffer inBuffer, long minDocid, long maxDocid, int docCount, int termCount, CheckAbort checkAbort) 
		throws IOException, InterruptedException{
		
		X.checkargs(docCount > 0);
		X.checkargs(termCount > 0);
		PageFileFactory pfFactory = PageFileFactory.BUDDY_ALLOCATOR;
		PageFile pf = pfFactory.create(rep, mdiName + FNAME_ROOT, 0);
		
		assert(PageFileFactory.BUDDY_ALLOCATOR.exists(rep, mdiName + FNAME_ROOT)) : "rep:" + rep + " mdi:" + mdiName;
		pf.restart(0);
		pf.beginTransaction(WRITE_THROUGH);
		RecordOutputStream ros = BTreeFactory.BUDDY_ALLOCATOR.getBulkOutputStream(pf, new BTreeTextData(new Text("")),4, 1);
		CleanupGenerate cleangen = new CleanupGenerate(pf, rep, mdiName, ros);
		
		// force a read on the first iteration
		inBuffer.position(inBuffer.clear().limit());
		int bufferStartPosition;

		int prevTerm = TermUtil.ALLDOCS_TERM;
		
		int [] offsets = new int[1];
		int offsetsCount = 0;
		
		long [] docids = new long[1];
		int docidsCount = 0;

		int [] alldocsOffsets = new int[1];
		int alldocsOffsetsCount = 0;
		long [] alldocsDocids = new long[1];
		int alldocsDocidsCount = 0;
		int term = TermUtil.ALLDOCS_TERM;

		// fileOffset is the absolute offset of the current record; each pass adds the bytes the
		// record used, as measured from bufferStartPosition.
		for (int fileOffset = 0; fileOffset < mdiData.mFileChannel.size();   fileOffset += inBuffer.position() -  bufferStartPosition) {
			
			// The buffer is refilled from the current record's file offset whenever less than a
			// full data page remains, so a record never straddles the end of the buffer.
			if (inBuffer.position() > inBuffer.limit() - MDIPostingsFile.MAX_DATA_PAGE_SIZE) {
				
				if (checkAbort.abort()) {
					cleangen.cleanup();
					throw new InterruptedException("cancelled");					
				}
		
				inBuffer.clear();
				try {
					mdiData.mFileChannel.read(inBuffer, fileOffset);
				}
				catch (IOException e) {
					cleangen.cleanup();
					throw e;
				}
				inBuffer.rewind();
			}
			
			
			bufferStartPosition = inBuffer.position();
			term = inBuffer.getInt();			
			// Record header is 8 bytes: int term, byte block count, byte last block length, then a
			// 2-byte gap block length that is skipped.
			int blkCount = inBuffer.get();			
			int lastBlockLength = inBuffer.get();
			inBuffer.position(inBuffer.position() + 2); // gapBlockLength
			
			int mark = inBuffer.position();
			
			// getLastDocid decodes from the record start, so the position is moved back there and
			// restored to the end of the header afterwards.
			inBuffer.position(bufferStartPosition);
			long lastdocid = getLastDocid(inBuffer, blkCount);
			inBuffer.position(mark);
			

			// A record with the maximum block count fills a whole data page; a shorter one ends 8
			// bytes past the header plus the full blocks plus the last block. For example,
			// blkCount 3 and lastBlockLength 20 give start + 16 + 20 + 2 * MAX_BLOCK_LEN.
			if (blkCount == MDIPostingsFile.MAX_BLOCK_CNT) {
				inBuffer.position( bufferStartPosition + MDIPostingsFile.MAX_DATA_PAGE_SIZE);
			}
			else {
				inBuffer.position(inBuffer.position() + 8 + lastBlockLength + (blkCount - 1) * MDIPostingsFile.MAX_BLOCK_LEN);
			}
			if (term != prevTerm) {		
				// prevTerm starts as ALLDOCS_TERM, so the first change of term writes nothing;
				// ALLDOCS lists are kept apart and written only at its place in the term order.
				if (prevTerm != TermUtil.ALLDOCS_TERM) {
					addIndex(ros, prevTerm, offsets, offsetsCount, docids, docidsCount);
					if (TermUtil.ALLDOCS_TERM >= prevTerm  && TermUtil.ALLDOCS_TERM < term) {
						addIndex(ros, TermUtil.ALLDOCS_TERM, alldocsOffsets, alldocsOffsetsCount, alldocsDocids, alldocsDocidsCount);
					}
					offsetsCount = 0;
					docidsCount = 0;

				}
				prevTerm = term;
			}
			
			if (term == TermUtil.ALLDOCS_TERM) {
				
				// Each list starts with capacity 1 and doubles when full, giving capacities 1, 2,
				// 4, 8 and so on.
				if (alldocsOffsetsCount >= alldocsOffsets.length) {
					int [] tmp = new int[alldocsOffsets.length * 2];
					System.arraycopy(alldocsOffsets, 0, tmp, 0, alldocsOffsets.length);
					alldocsOffsets = tmp;
				}
				
				alldocsOffsets[alldocsOffsetsCount++] = fileOffset;
				
				if (alldocsDocidsCount >= alldocsDocids.length) {
					long [] tmp = new long[alldocsDocids.length * 2];
					System.arraycopy(alldocsDocids, 0, tmp, 0, alldocsDocids.length);
					alldocsDocids = tmp;
				}
				
				alldocsDocids[alldocsDocidsCount++] = lastdocid;

			}
			else {

				if (offsetsCount >= offsets.length) {
					int [] tmp = new int[offsets.length * 2];
					System.arraycopy(offsets, 0, tmp, 0, offsets.length);
					offsets = tmp;
				}
				
				offsets[offsetsCount++] = fileOffset;
				
				if (docidsCount >= docids.length) {
					long [] tmp = new long[docids.length * 2];
					System.arraycopy(docids, 0, tmp, 0, docids.length);
					docids = tmp;
				}
				
				docids[docidsCount++] = lastdocid;
			}
		}
		// After the loop prevTerm equals the last term read. The ALLDOCS index is written after
		// the last term when its id is at or above that term, unless the last term was ALLDOCS
		// itself, which is then written once.
		if (TermUtil.ALLDOCS_TERM >= prevTerm) {
			if (TermUtil.ALLDOCS_TERM < term) {
				addIndex(ros, TermUtil.ALLDOCS_TERM, alldocsOffsets, alldocsOffsetsCount, alldocsDocids, alldocsDocidsCount);
				addIndex(ros, term, offsets, offsetsCount, docids, docidsCount);
			}
			else {
				if (TermUtil.ALLDOCS_TERM != term) {
					addIndex(ros, term, offsets, offsetsCount, docids, docidsCount);
				}
				addIndex(ros, TermUtil.ALLDOCS_TERM, alldocsOffsets, alldocsOffsetsCount, alldocsDocids, alldocsDocidsCount);	
			}
		}
		else {

			addIndex(ros, term, offsets, offsetsCount, docids, docidsCount);
						
		}

		if (checkAbort.abort()) {
			cleangen.cleanup();
			throw new InterruptedException("cancelled");					
		}

		// Closing the bulk stream returns the top page id, from which createBulk builds the B-tree
		// whose root pid goes into the header.
		long toppageid = ros.close();
		
		long trootid = BTreeFactory.BUDDY_ALLOCATOR.createBulk(pf, toppageid, 4, 1, MDI_MAGIC);
		
		PageBuffer rootpg = pf.alloc(4);
		long rootpid = rootpg.getPid();
		ByteBuffer bb = ByteBuffer.wrap(rootpg.getData());
		bb.order(ByteOrder.nativeOrder());
		bb.putInt(MDI_MAGIC);
		bb.putLong(trootid);
		bb.putLong(minDocid);
		bb.putLong(maxDocid);
		bb.putInt(docCount);
		bb.putInt(termCount);
		rootpg.checkIn(0);
		pf.setRoot(rootpid);
		pf.prepare(1);
		pf.commit();
	
		pf.close();
	}

	

	/**
	 * Decodes block number count of the record at the buffer's position, which is its last block,
	 * and returns the final id in it.
	 */
	private static long getLastDocid(ByteBuffer inBuffer, int count) {
		long[] blockIds = new long[MDIPostingsFile.MAX_GAP_LEN + 1];
		int length = MDIPostingsFile.getIdsInBlock(inBuffer, count, blockIds);
		return blockIds[length - 1];
	}


	/**
	 * Builds a buffer of 12 + n * 12 bytes: 8 zeroed bytes, n entries of offset and docid, and the
	 * count in the last 4 bytes. For n = 2 the offsets sit at 8 and 20, the docids at 12 and 24,
	 * and the count at 32. The asserts require offsets in non-decreasing order and docids in
	 * strictly decreasing order.
	 */
	private static void addIndex(RecordOutputStream ros, int term,
			int[] offsets, int offsetsCount,
			long[] docids, int docidsCount) {
		
		
		assert (offsetsCount == docidsCount) : "offsetsCount:" + offsetsCount + " docidsCount:" + docidsCount  + " term:" + term;
		assert (docidsCount > 0) : "docidsCount:" + docidsCount + " term:" + term;
		
		ByteBuffer outBuffer =  ByteBuffer.allocate(TERM_ENTRY_SIZE + docidsCount * TERM_ENTRY_SIZE);

		outBuffer.order(ByteOrder.nativeOrder());
		outBuffer.putLong(0, 0);
		int i = 0;
		int prevOffset = Integer.MIN_VALUE;
		long prevDocid = Long.MAX_VALUE;
		
		for ( ; i < docidsCount; i++) {
			assert (offsets[i] >= prevOffset ) :  "offsets[" + i +"]:" + offsets[i] + " prefOffset:" + prevOffset +   " term:" + term;
			prevOffset = offsets[i];
			outBuffer.putInt(POSTINGS_PAGE_OFFSET + (i * TERM_ENTRY_SIZE), offsets[i]);
			
			assert (docids[i] < prevDocid) : "failure: docid[" +i + "]:" +  docids[i] + " >= prevDocid:" + prevDocid +  " term:" + term;
			prevDocid = docids[i];
			outBuffer.putLong(DOCID_OFFSET +  (i * TERM_ENTRY_SIZE), docids[i]);
		}

		// entry count goes into the last int of the buffer
		outBuffer.putInt(POSTINGS_PAGE_OFFSET + (i * TERM_ENTRY_SIZE), docidsCount);
		
		ros.put(-term, new BTreeTextData(new Text(outBuffer.array())));

	}

	/**
	 * Appends the header values held by this instance and then the postings file dump for fp.
	 */
	public String zDump(int fp) throws IOException {
		StringBuffer info = new StringBuffer();
		info.append("MDIRoot dump for ");
		info.append(mMdiName);
		info.append("\n");
		info.append("  minDocid:");
		info.append(mMinDocid);
		info.append(" maxDocid:");
		info.append(mMaxDocid);
		info.append(" docCount:");
		info.append(mDocCount);
		info.append(" termCount:");
		info.append(mTermCount);
		info.append("\n");

		info.append(mMdiData.zDump(fp));
		return info.toString();
	}
	
	/**
	 * Yields docids from highest to lowest, with Long.MIN_VALUE in v marking the end.
	 * mPageMinDocids holds the last, and smallest, docid of each page, so pages whose smallest
	 * docid is above the target are skipped without being read.
	 */
	public class MDIPostingStream extends PostingStream {
        final long mAfter;
        final long mBefore;
        ByteBuffer mPageData;
        int[] mPageOffsets;
        long[] mPageMinDocids;
        int mPageNumber;
        int mBlockCount;
        int mBlockIndex;
        long[] mBlockIds;
        int mBlockIdsIndex;
        int mBlockIdsLength;

        public MDIPostingStream(byte[] pageIndex) {
        	this(pageIndex, Long.MIN_VALUE, Long.MAX_VALUE);
        }
        public MDIPostingStream(byte[] pageIndex, long after, long before) {
            mAfter = after;
            mBefore = before;
            ByteBuffer pageBuffer = ByteBuffer.wrap(pageIndex);
    		pageBuffer.order(ByteOrder.nativeOrder());
            
            // The entry count is the last int of the page index, matching the layout written by
            // addIndex.
            int count = pageBuffer.getInt(pageIndex.length - 4);
            if (count == 0) {
                v = Long.MIN_VALUE;
                return;
            }
            mPageOffsets = new int[count];
            mPageMinDocids = new long[count];
            for (int i = 0; i < count; i++) {
                mPageOffsets[i] = pageBuffer.getInt(POSTINGS_PAGE_OFFSET + (i * TERM_ENTRY_SIZE));
                mPageMinDocids[i] = pageBuffer.getLong(DOCID_OFFSET +  (i * TERM_ENTRY_SIZE));

            }
            mPageNumber = 0;
            // Starting mBlockCount at -1 makes the first nextWith move mBlockIndex to 1, which
            // exceeds it and forces the first page load; blocks are then numbered from 1 to
            // mBlockCount.
            mBlockCount = 0 - 1;
            mBlockIndex = 0;
            mBlockIds = new long[MDIPostingsFile.MAX_GAP_LEN + 1];
            mBlockIdsIndex = 0;
            mBlockIdsLength = 0;

            // After the first value, nextWith(mBefore) skips down to the first docid at or below
            // before.
            v = next();
            v = nextWith(mBefore);
        }
        
        public void close() {
            mPageData = null;
            super.close();
        		
        }

        public long next() {
        	// Asking for a value no greater than v - 1 yields the next smaller docid; at the end
        	// marker the target stays Long.MIN_VALUE instead of wrapping to Long.MAX_VALUE.
        	return nextWith(v > Long.MIN_VALUE ? v - 1 : Long.MIN_VALUE);
        }

        public long nextWith(long target) {
            checkOpen();
            if (v == Long.MIN_VALUE) {
                return v;
            }
            
            // Advances until v is at or below the target, decoding the next block when the current
            // block's ids are used up, and the next page when its blocks are used up.
            while (target < v) {
                if (mBlockIdsIndex >= mBlockIdsLength) {
                    mBlockIndex++;
                    if (mBlockIndex > mBlockCount ) {
                    	while (mPageNumber < mPageMinDocids.length &&
                    			target < mPageMinDocids[mPageNumber]) {
                    		mPageNumber++;
                    	}
                        if (mPageNumber >= mPageMinDocids.length) {
                            v = Long.MIN_VALUE;
                            return v;
                        }
                        int offset = mPageOffsets[mPageNumber];
                        try {
                        	mPageData = mMdiData.getPage(offset);
                        } 
                        catch (InterruptedException e) {
                            v = Long.MIN_VALUE;
                            return v;
                        }
						catch (ClosedChannelException e) {
							v = Long.MIN_VALUE;
							return v;
						} catch (IOException e) {
							throw new FileWriteException(0, e);
						}
         
                        mBlockCount = mPageData.get(MDIPostingsFile.BLOCK_CNT_OFFSET);
                        mBlockIndex = 1;
                    }
                    mBlockIdsLength = MDIPostingsFile.getIdsInBlock(mPageData, mBlockIndex, mBlockIds);
                    mBlockIdsIndex = 0;
                }
                v = mBlockIds[mBlockIdsIndex];
                mBlockIdsIndex++;
            }
            // Values below the lower bound end the stream, since all later values would be smaller
            // still.
            if (v < mAfter) {
            	v = Long.MIN_VALUE;
            }
            return v;
        }

	}
	/**
	 * Closes and commits whatever generate has written so far, then deletes the root file; a
	 * RuntimeException from delete is ignored so that the caller's own exception is the one
	 * thrown.
	 */
	private static class CleanupGenerate {
		private File mRep;
		private PageFile mPF;
		private String mMdiName;
		private RecordOutputStream mRos;

		CleanupGenerate(PageFile pf, File rep, String mdiName, RecordOutputStream ros) {
			mMdiName = mdiName;
			mRep = rep;
			mPF = pf;
			mRos = ros;
		}
		void cleanup() {
			mRos.close();
			mPF.prepare(1);
			mPF.commit();
			mPF.close();
			try {
				delete(mRep, mMdiName);
			}
			catch (RuntimeException rte) {
				// ignore
			}
		}
	}

}
