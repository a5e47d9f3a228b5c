package st.ata.diskstorage.pagefile;

import java.util.Arrays;

/**
 * One page of a PageFile: its pid and the live array (units * 1024 bytes) callers read and write.
 */
public class PageBuffer
{
    final BuddyPageFile mFile;
    final long mPid;
    final byte[] mData;
    /** The transaction of the page file in which this page was handed out for writing. */
    long mTxn = -1;

    PageBuffer(BuddyPageFile file, long pid, byte[] data)
    {
        mFile = file;
        mPid = pid;
        mData = data;
    }

    /** The page id. */
    public long getPid()
    {
        return mPid;
    }

    /** The page's bytes; writes go straight into the page. */
    public byte[] getData()
    {
        return mData;
    }

    /**
     * Releases the page. Flag 0 says it was written: a page handed out for writing in this
     * transaction is then marked dirty again, even after a flush.
     */
    public void checkIn(int flag)
    {
        if (flag == 0) {
            mFile.checkedIn(this);
        }
    }

    /** Sets every byte to 0. */
    public void zero()
    {
        Arrays.fill(mData, (byte) 0);
    }
}
