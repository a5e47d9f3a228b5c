/*
 * Joins the blocks of a BlockStream into one continuous stream: when a read finds the current
 * block used up, it calls nextBlock and reads once more.
 */
package st.ata.mc.indexmgr.te;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * A BlockStreamAdapter presents a BlockStream as a continuous InputStream.
 */
public class BlockStreamAdapter extends InputStream
{
    private static final Logger LOGGER = Logger.getLogger(Lexicon.class
        .getName());

    public BlockStreamAdapter(final BlockStream in)
    {
        mBis = in;
    }

    /** {@inheritDoc} */
    @Override
    public int read(final byte[] next) throws IOException
    {
        return read(next, 0, next.length);
    }

    /** {@inheritDoc} */
    @Override
    public int read(final byte[] next, final int offset, final int length)
        throws IOException
    {
        // Without this check a zero-length request would return 0, look like a used-up block and
        // advance to the next block.
        if (length == 0)
        {
            return 0;
        }
        final int nlength = mBis.read(next, offset, length);
        if (nlength > 0)
        {
            return nlength;
        }
        // One retry suffices: the new block yields data, or -1 when the id iterator or the source
        // is exhausted.
        mBis.nextBlock();
        return mBis.read(next, offset, length);
    }

    /** {@inheritDoc} */
    @Override
    public int read() throws IOException
    {
        final int nextbyte = mBis.read();
        if (nextbyte >= 0)
        {
            return nextbyte;
        }
        mBis.nextBlock();
        return mBis.read();
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException
    {
        mBis.close();
    }

    BlockStream mBis;

}
