package st.ata.mc.exim.eu;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Reads the Eudora summary file (.toc) kept beside each mailbox (.mbx). All numbers are little
 * endian. A 104-byte header holds the mailbox name (ASCIIZ at 8), its type (int16 at 40: 0 In,
 * 1 Out, 2 Trash, 3 user) and the message count (int16 at 102). Then comes one 218-byte record
 * per message: offset (int32 at 0) and length (int32 at 4) in the .mbx, status (int16 at 12:
 * 0 unread, 1 read, 2 replied, 3 forwarded, 4 redirected, 6 unsent, 7 queued, 8 sent) and
 * priority (int16 at 16, 1 to 5).
 */
public class TocFile {

    static final int HEADER_SIZE = 104;
    static final int RECORD_SIZE = 218;
    static final int TYPE_IN = 0;
    static final int TYPE_OUT = 1;
    static final int TYPE_TRASH = 2;

    private ByteBuffer mBuf;
    private final int mType;
    private final int mCount;
    private int mNext = 0;

    /**
     * Reads the whole summary; next() then hands out its records in file order.
     */
    public TocFile(File toc) throws IOException {
        byte[] b = Files.readAllBytes(toc.toPath());
        if (b.length < HEADER_SIZE) {
            throw new IOException(toc + ": truncated header");
        }
        mBuf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        mType = mBuf.getShort(40);
        // A short file yields the records it holds; checkTocFile reports the mismatch.
        mCount = Math.min(mBuf.getShort(102) & 0xffff, (b.length - HEADER_SIZE) / RECORD_SIZE);
    }

    /**
     * Returns the next record, or null after the last one.
     */
    public TocRecord next() {
        if (mBuf == null || mNext >= mCount) {
            return null;
        }
        int p = HEADER_SIZE + RECORD_SIZE * mNext++;
        TocRecord r = new TocRecord(mBuf.getInt(p), mBuf.getInt(p + 4));
        int status = mBuf.getShort(p + 12);
        r.mUnread = status == 0;
        r.mUnsent = status == 6 || status == 7;
        int priority = mBuf.getShort(p + 16);
        r.mPriority = (priority >= 1 && priority <= 5) ? priority : 3;
        return r;
    }

    /**
     * Releases the summary.
     */
    public void close() {
        mBuf = null;
    }

    /** True if this is the In mailbox. */
    public boolean isIn() {
        return mType == TYPE_IN;
    }

    /** True if this is the Out mailbox. */
    public boolean isOut() {
        return mType == TYPE_OUT;
    }

    /** True if this is the Trash mailbox. */
    public boolean isTrash() {
        return mType == TYPE_TRASH;
    }

    /**
     * Returns null if the summary can be used, otherwise what is wrong with it: missing,
     * truncated, a count that does not match its size, or a record outside the mailbox beside
     * it (a summary older than its mailbox).
     */
    public static String checkTocFile(File toc) {
        if (!toc.isFile()) {
            return "missing";
        }
        byte[] b;
        try {
            b = Files.readAllBytes(toc.toPath());
        } catch (IOException e) {
            return "unreadable: " + e.getMessage();
        }
        if (b.length < HEADER_SIZE) {
            return "truncated";
        }
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int count = buf.getShort(102) & 0xffff;
        if (b.length != HEADER_SIZE + count * RECORD_SIZE) {
            return "count mismatch: " + count + " records in " + b.length + " bytes";
        }
        String p = toc.getPath();
        long mbxLength = new File(p.substring(0, p.length() - 4) + ".mbx").length();
        for (int i = 0; i < count; i++) {
            int at = HEADER_SIZE + RECORD_SIZE * i;
            long offset = buf.getInt(at);
            long length = buf.getInt(at + 4);
            if (offset < 0 || length < 0 || offset + length > mbxLength) {
                return "record " + i + " outside the mailbox";
            }
        }
        return null;
    }
}
