package st.ata.mc.exim.eu;

/**
 * One summary entry of a Eudora .toc: where one message lies in its .mbx, and its state.
 */
public class TocRecord {

    /** True when Eudora shows the message as unread. */
    public boolean mUnread;

    /** True for an outgoing message not sent yet (unsent or queued). */
    public boolean mUnsent;

    /** Priority 1 (highest) to 5 (lowest); 3 is normal. */
    public int mPriority = 3;

    private final int mOffset;
    private final int mLength;

    /**
     * A record for the message at offset, length bytes long, with no marks and normal priority.
     */
    public TocRecord(int offset, int length) {
        mOffset = offset;
        mLength = length;
    }

    /**
     * Byte position of the message in the .mbx.
     */
    public int getOffset() {
        return mOffset;
    }

    /**
     * Size of the message in bytes.
     */
    public int getLength() {
        return mLength;
    }
}
