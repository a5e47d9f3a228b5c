package st.ata.mc.indexmgr.te;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.indexmgr.CheckAbort;
import st.ata.util.FPGenerator;
import st.ata.util.Text;

/**
 * An n-gram index over a lexicon: the lexicon (name.lex) holds sorted terms in fixed-size blocks,
 * and name.ngi maps each n-gram fingerprint to the ascending ids of the blocks holding it. A
 * wildcard lookup reads only the blocks that hold every n-gram of the wildcard's literal pieces.
 * A line start and end count as '\n', so "ab*" asks for "\na" and "ab".
 */
public class NGramIndex
{
    private static final String FNAME_NGRAMS_SUFFIX = ".ngi";
    private static final int MAGIC = 0x4e474931;

    private final File mDir;
    private final String mName;
    private final int mBlockSize;
    private final int[] mGramSizes;
    /** Gram fingerprint (Integer) to ascending block ids (int[]). */
    private final HashMap mGrams;

    private NGramIndex(File dir, String name)
    {
        mDir = dir;
        mName = name;
        File f = new File(dir, name + FNAME_NGRAMS_SUFFIX);
        try
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
            try
            {
                if (in.readInt() != MAGIC)
                    throw new DataCorruptionException(f, 0);
                mBlockSize = in.readInt();
                mGramSizes = new int[in.readInt()];
                for (int i = 0; i < mGramSizes.length; i++)
                    mGramSizes[i] = in.readInt();
                int n = in.readInt();
                mGrams = new HashMap(n * 2);
                for (int i = 0; i < n; i++)
                {
                    int fp = in.readInt();
                    int[] blocks = new int[in.readInt()];
                    for (int j = 0; j < blocks.length; j++)
                        blocks[j] = in.readInt();
                    mGrams.put(Integer.valueOf(fp), blocks);
                }
            } finally
            {
                in.close();
            }
        } catch (IOException e)
        {
            throw new FileReadException(0, e, f.getAbsolutePath());
        }
    }

    /** True when the index name exists in dir. */
    public static boolean exists(File dir, String name)
    {
        return new File(dir, name + FNAME_NGRAMS_SUFFIX).exists();
    }

    /** Deletes the files of the index that exist. */
    public static void delete(File dir, String name)
    {
        File f = new File(dir, name + FNAME_NGRAMS_SUFFIX);
        if (f.exists())
            FileUtils.checkedDelete(f);
        if (Lexicon.exists(dir, name))
            Lexicon.delete(dir, name);
    }

    /** Renames the index; the n-gram file goes last, as it marks a complete index. */
    public static void rename(File dir, String name, File ndir, String nname)
    {
        Lexicon.rename(dir, name, ndir, nname);
        FileUtils.checkedRenameTo(new File(dir, name + FNAME_NGRAMS_SUFFIX),
                                  new File(ndir, nname + FNAME_NGRAMS_SUFFIX));
    }

    /** Opens the index name in dir. */
    public static NGramIndex open(File dir, String name)
    {
        return new NGramIndex(dir, name);
    }

    /** Checks that the index reads back and that its lexicon is there; no index is fine. */
    public static boolean check(File dir, String name, int vid, ProtocolProgressListener ppl)
    {
        if (!exists(dir, name))
            return true;
        try
        {
            NGramIndex ngi = open(dir, name);
            long len = new File(dir, name + Lexicon.FNAME_LEXICON_SUFFIX).length();
            if (len == 0 || len % ngi.mBlockSize != 0)
            {
                ppl.reportMinorProblem("Invalid lexicon for n-gram index " + name + ", length " + len, null);
                return false;
            }
            return true;
        } catch (RuntimeException e)
        {
            ppl.reportMinorProblem("Invalid n-gram index " + name + ": " + e.getMessage(), null);
            return false;
        }
    }

    /**
     * Builds the index name in dir from the sorted term streams: first the lexicon, then the
     * n-grams of each lexicon block. Stops early when checkAbort says so; the caller then drops
     * the partial index.
     */
    public static void create(File dir, String name, InputStream[] sortedTermStreams, int[] ngramSizes,
                              int blocksize, ProtocolProgressListener ppl, CheckAbort checkAbort)
    {
        Lexicon.create(dir, name, sortedTermStreams, blocksize, checkAbort);
        if (checkAbort.abort())
            return;
        NGramAnalyzer analyzer = new NGramAnalyzer(ngramSizes);
        // gram fingerprint -> growing int[] of block ids, count in slot 0
        HashMap grams = new HashMap();
        File lex = new File(dir, name + Lexicon.FNAME_LEXICON_SUFFIX);
        try
        {
            InputStream in = new BufferedInputStream(new FileInputStream(lex));
            try
            {
                byte[] block = new byte[blocksize];
                for (int id = 0; readBlock(in, block); id++)
                {
                    if (checkAbort.abort())
                        return;
                    int[] fps = analyzer.analyze(new Text(block));
                    for (int i = 0; i < fps.length; i++)
                    {
                        Integer key = Integer.valueOf(fps[i]);
                        int[] ids = (int[]) grams.get(key);
                        if (ids == null)
                            ids = new int[4];
                        else if (ids[0] + 1 == ids.length)
                        {
                            int[] b = new int[ids.length * 2];
                            System.arraycopy(ids, 0, b, 0, ids.length);
                            ids = b;
                        }
                        ids[++ids[0]] = id;
                        grams.put(key, ids);
                    }
                }
            } finally
            {
                in.close();
            }
        } catch (IOException e)
        {
            throw new FileReadException(0, e, lex.getAbsolutePath());
        }
        File f = new File(dir, name + FNAME_NGRAMS_SUFFIX);
        try
        {
            FileOutputStream fos = new FileOutputStream(f);
            try
            {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));
                out.writeInt(MAGIC);
                out.writeInt(blocksize);
                out.writeInt(ngramSizes.length);
                for (int i = 0; i < ngramSizes.length; i++)
                    out.writeInt(ngramSizes[i]);
                out.writeInt(grams.size());
                for (Iterator it = grams.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry e = (Map.Entry) it.next();
                    int[] ids = (int[]) e.getValue();
                    out.writeInt(((Integer) e.getKey()).intValue());
                    out.writeInt(ids[0]);
                    for (int i = 1; i <= ids[0]; i++)
                        out.writeInt(ids[i]);
                }
                out.flush();
                fos.getFD().sync();
            } finally
            {
                fos.close();
            }
        } catch (IOException e)
        {
            throw new FileWriteException(0, e, f.getAbsolutePath());
        }
    }

    /** Fills block from in; false at the end of the stream. */
    private static boolean readBlock(InputStream in, byte[] block) throws IOException
    {
        int n = 0;
        while (n < block.length)
        {
            int r = in.read(block, n, block.length - n);
            if (r < 0)
                break;
            n += r;
        }
        return n == block.length;
    }

    /**
     * The lexicon blocks that may hold terms matching wildcard, as one stream of '\n'-separated
     * terms; the whole lexicon when the wildcard has no n-gram; null when no block can match.
     */
    public InputStream getInputStream(Text wildcard) throws IOException
    {
        String w = wildcard.toString();
        String[] pieces = w.split("\\*", -1);
        pieces[0] = "\n" + pieces[0];
        pieces[pieces.length - 1] = pieces[pieces.length - 1] + "\n";
        ArrayList its = new ArrayList();
        for (int p = 0; p < pieces.length; p++)
        {
            byte[] b = new Text(pieces[p]).buf;
            for (int s = 0; s < mGramSizes.length; s++)
            {
                int g = mGramSizes[s];
                for (int i = 0; i + g <= b.length; i++)
                {
                    if (!isGram(b, i, g))
                        continue;
                    int fp = (int) (FPGenerator.std32.fp(b, i, g) >> 32);
                    int[] ids = (int[]) mGrams.get(Integer.valueOf(fp));
                    if (ids == null)
                        return null;
                    its.add(new ArrayBlockidIterator(ids));
                }
            }
        }
        InputStream lex = getLexiconStream();
        if (its.isEmpty())
            return lex;
        BlockidIterator blocks = new AndBlockidIterator(
            (BlockidIterator[]) its.toArray(new BlockidIterator[its.size()]));
        if (!blocks.hasNext())
        {
            lex.close();
            return null;
        }
        return new BlockStreamAdapter(new BlockStream(lex, mBlockSize, blocks));
    }

    /** True for the grams NGramAnalyzer keeps: none made of line breaks only or spanning one. */
    private static boolean isGram(byte[] b, int start, int g)
    {
        if (g <= 2)
            return b[start] != '\n' || (g == 2 && b[start + 1] != '\n');
        for (int i = start + 1; i < start + g - 1; i++)
            if (b[i] == '\n')
                return false;
        return true;
    }

    /** The whole lexicon, as a stream of '\n'-separated sorted terms. */
    public InputStream getLexiconStream() throws IOException
    {
        return new FileInputStream(new File(mDir, mName + Lexicon.FNAME_LEXICON_SUFFIX));
    }

    /** Releases the index. */
    public void close()
    {
    }
}
