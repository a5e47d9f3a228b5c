/*
 * Serves an InputStream as fixed-size blocks: reads return at most blockSize bytes, then -1 until
 * nextBlock starts the next block. With a block id iterator, nextBlock skips the source ahead to
 * the next listed block; without one, blocks follow each other. BlockStreamAdapter calls nextBlock
 * to join the blocks into one stream.
 */
package st.ata.mc.indexmgr.te;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * A BlockStream is a stream that works on a file as blocks. 
 * A skip to block provides the blockid.
 */
public class BlockStream extends InputStream
{
    private static final Logger LOGGER = Logger.getLogger(Lexicon.class
        .getName());

    public BlockStream(final InputStream in, final int blocksize)
    {
        mIn = in;
        mBlockSize = blocksize;
    }

    public BlockStream(final InputStream in, final int blocksize,
        final int[] blockOffsets) throws IOException
    {
        mIn = in;
        mBlockSize = blocksize;
        mBlockOffsets = new ArrayBlockidIterator(blockOffsets);
        // Calling nextBlock here moves to the first listed block, so reads start there.
        nextBlock();
    }

    BlockStream(final InputStream in, final int blocksize,
        final BlockidIterator iterator) throws IOException
    {
        mIn = in;
        mBlockSize = blocksize;
        mBlockOffsets = iterator;
        nextBlock();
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
        if (mCurrRdOffset == mBlockSize)
        {
            return -1;
        }
        // The request is clamped to zero or more, to the room left in the buffer and to the bytes
        // left in the block; a -1 from the source adds nothing to the offset.
        final int len = Math.min(Math.min(Math.max(0, length), next.length - offset), (mBlockSize - mCurrRdOffset));
        final int read = mIn.read(next, offset, len);
        mCurrRdOffset += Math.max(0, read);
        return read;
        }

    /** {@inheritDoc} */
    @Override
    public int read() throws IOException
    {
        if (mCurrRdOffset == mBlockSize)
        {
            return -1;
        }
        final int read = mIn.read();
        if (read != -1)
        {
            mCurrRdOffset++;
        }
        return read;
    }

    public void nextBlock() throws IOException
    {
        if (mBlockOffsets != null)
        {
            if (!mBlockOffsets.hasNext())
            {
                // The offset is set to the block size, so reads keep returning -1
                // and the stream ends.
                mCurrRdOffset = mBlockSize;
                return;
            }
            final int nextblockid = mBlockOffsets.next();
            // The skip count assumes the source sits at the end of block mCurrBlockIdx, which
            // starts at -1. With block size 512, going from fully read block 2 to id 5 skips 1024
            // bytes, and a first id of 3 skips 1536.
            if (nextblockid - mCurrBlockIdx - 1 > 0)
            {
                // The long cast keeps the block count times block size from overflowing int.
                long toSkip = ((long) mBlockSize) * (nextblockid - mCurrBlockIdx - 1);
                while (toSkip > 0)
                {
                    final long skipped = mIn.skip(toSkip);
                    if (skipped > 0)
                    {
                        toSkip -= skipped;
                    }
                    else if (mIn.read() != -1)
                    {
                        // When skip makes no progress, one byte is read instead; end of input ends
                        // the loop with the skip left short.
                        toSkip--;
                    }
                    else
                    {
                        break;
                    }
                }
            }
            mCurrBlockIdx = nextblockid;
        }
        mCurrRdOffset = 0;
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException
    {
        mIn.close();
    }

    private InputStream mIn;

    private int mBlockSize = 0;

    private BlockidIterator mBlockOffsets = null;

    private int mCurrBlockIdx = -1;

    private int mCurrRdOffset = 0;

}
