/*
 * Reads sorted terms, one per line, from a buffered stream, always holding one term of lookahead
 * in v. The constructor reads the first term, and each call to next replaces it with the following
 * one. Once the input is exhausted, v stays MAXTERMSTR and later calls return it without reading.
 */
package st.ata.mc.indexmgr.te;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.index.TermStream;
import st.ata.util.Text;

/**
 * The terms of a stream of '\n'-separated terms, already sorted. Empty lines are skipped.
 * Closing it closes the stream.
 */
public class NewLineTermStream extends TermStream
{
    private final InputStream mIn;
    private byte[] mLine = new byte[128];

    public NewLineTermStream(InputStream in, int bufSize)
    {
        mIn = new BufferedInputStream(in, bufSize);
        v = read();
    }

    public Text next()
    {
        checkOpen();
        if (v != MAXTERMSTR)
            v = read();
        return v;
    }

    /** Reads the next non-empty line; MAXTERMSTR at the end of the stream. */
    private Text read()
    {
        try
        {
            int n = 0;
            // Leading and repeated '\n' are skipped, and a final line without '\n' still counts.
            // So "a\n\nbc" gives "a", then "bc", then MAXTERMSTR.
            for (int c = mIn.read(); c != -1; c = mIn.read())
            {
                if (c == '\n')
                {
                    if (n > 0)
                        break;
                    continue;
                }
                // mLine doubles when full (128, then 256) and is reused across lines; each term is
                // copied out at its exact length.
                if (n == mLine.length)
                {
                    byte[] b = new byte[n * 2];
                    System.arraycopy(mLine, 0, b, 0, n);
                    mLine = b;
                }
                mLine[n++] = (byte) c;
            }
            if (n == 0)
                return MAXTERMSTR;
            byte[] term = new byte[n];
            System.arraycopy(mLine, 0, term, 0, n);
            return new Text(term);
        } catch (IOException e)
        {
            throw new FileReadException(0, e, "term stream");
        }
    }

    public void close()
    {
        try
        {
            mIn.close();
        } catch (IOException e)
        {
            throw new FileCloseException(0, e);
        } finally
        {
            // Sits in finally so the base close runs even when closing the input fails.
            super.close();
        }
    }
}
