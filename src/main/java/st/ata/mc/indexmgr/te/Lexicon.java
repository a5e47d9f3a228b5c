package st.ata.mc.indexmgr.te;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.index.MergeTermStream;
import st.ata.mc.index.TermStream;
import st.ata.mc.indexmgr.CheckAbort;
import st.ata.util.Text;

/**
 * Lexicon maintains one version of lexicon.
 * 
 * A snapshot of lexicon is constructd using 
 * a set of TermStreams.
 * 
 */
public class Lexicon {
    private static final Logger LOGGER = Logger.getLogger(Lexicon.class.getName());

    /**
     * open.
     * 
     * @param rep
     *            master dir
     * @param name1
     *            name
     * @return lexicon the lexicon object
     */
    public static Lexicon open(final File rep, final String name1) {
        String name = name1;
        // Only appends the suffix; the file is not checked for existence here.
        name = name + Lexicon.FNAME_LEXICON_SUFFIX;
        LOGGER.info("Opening Lexicon " + rep + "\\" + name);
        return new Lexicon(rep, name); 
    }

    /**
     * Delete the lexicon.
     * 
     * @param rep
     *            the directory
     * @param name1
     *            the name of the file
     */
    public static void delete(final File rep, final String name1) {
        final File file = new File(rep, name1 + Lexicon.FNAME_LEXICON_SUFFIX);
        FileUtils.checkedDelete(file);
    }

    /**
     * Renames the lexicon from one rep/name to another.
     * 
     */
    public static void rename(final File rep, final String name1, final File rep2, final String name2) {
        final File oldFile = new File(rep, name1 + Lexicon.FNAME_LEXICON_SUFFIX);
        final File newFile = new File(rep2, name2 + Lexicon.FNAME_LEXICON_SUFFIX);
        FileUtils.checkedRenameTo(oldFile, newFile);
    }
    
    /**
     * 
     * @param rep the directory
     * @param name1 the name
     * @return whether the lexicon file exists
     */
    public static boolean exists(final File rep, final String name1) {
        final File file = new File(rep, name1 + Lexicon.FNAME_LEXICON_SUFFIX);
        return file.exists();
    }

    /**
     * Create a new Lexicon using the streams passed.
     * 
     * @param rep
     * @param name1
     * @param ins
     * @param blockLength
     * @param checkAbort
     */
    public static void create(final File rep, final String name1, final InputStream[] ins, final int blockLength,
            final CheckAbort checkAbort) {

        String name = name1 + Lexicon.FNAME_LEXICON_SUFFIX;
        int self = 0;
        // With self at 0, the existing lexicon file is never read back as an input.
        final NewLineTermStream[] tns = new NewLineTermStream[ins.length + self];
        for (int i = 0; i < ins.length; i++) {
            tns[i] = new NewLineTermStream(ins[i], 2048);
        }

        MergeTermStream m;
        FileOutputStream out;
        try {
            if (self > 0) {
                tns[ins.length] = new NewLineTermStream(new FileInputStream(new File(rep, name)), blockLength);
            }

            m = new MergeTermStream(tns);
            out = new FileOutputStream(new File(rep, name));
        } catch (final FileNotFoundException e) {
            throw new FileOpenException(0, e, new File(rep, name).getAbsolutePath());
        }

        // Output goes out in whole blocks of blockLength bytes. Each term is preceded by '\n', and
        // a term never straddles a block; the unused tail is padded with '\n'.
        final byte[] buf = new byte[blockLength];
        int offset = 0;
        Text next = m.get();
        try {

            for (; !next.equals(TermStream.MAXTERMSTR);) {
                next.toString();
                // The test is >=, so every block ends with at least one padding '\n'. With
                // blockLength 16, offset 10 and a 5-byte term: 10 + 5 + 1 = 16, so the block is
                // flushed and the term starts the next block.
                if (offset + next.length() + 1 >= buf.length) {
                    Arrays.fill(buf, offset, buf.length, (byte) '\n');
                    out.write(buf, 0, buf.length);
                    offset = 0;
                }
                buf[offset] = '\n';
                offset++;
                System.arraycopy(next.buf, next.start, buf, offset, next.length());
                offset += next.length();
                next = m.next();

                // On abort the file is still finished with a padded block, but it holds only the
                // terms written so far.
                if (checkAbort.abort()) {
                    break;
                }
            }
            m.close();
            // A final block is always written; with no terms at all, the file is one block of
            // '\n'.
            Arrays.fill(buf, offset, buf.length, (byte) '\n');
            out.write(buf, 0, buf.length);
            offset = 0;
            out.flush();
        } catch (final IOException e) {
            throw new FileWriteException(0, e, new File(rep, name).getAbsolutePath());
        }
        try {
            out.close();
        } catch (final IOException e) {
            throw new FileCloseException(0, e, new File(rep, name).getAbsolutePath());
        }
    }

    /**
     * Lexicon.
     * 
     * @param dir
     *            the dir
     * @param name
     *            the lexicon file name
     */
    public Lexicon(final File dir, final String name) {
        mDir = dir;
        mPrefix = name;

        final File lexiconFile = new File(mDir, mPrefix);
        // If the lexicon is missing but a .tmp.tmp file is present, that file is renamed into
        // place and used as the lexicon.
        if (!lexiconFile.exists()) {
            final File tmptmpFile = new File(mDir, mPrefix + ".tmp.tmp");
            if (tmptmpFile.exists()) {
                FileUtils.checkedRenameTo(tmptmpFile, lexiconFile);
            }
        }
    }

    /**
     * Opens the lexicon file.
     * 
     * @return the stream, or null if the file does not exist
     * @throws IOException
     */
    public InputStream getLexiconStream() throws IOException {
        // A missing file gives null rather than an exception.
        if (!new File(mDir, mPrefix).exists()) {
            return null;            
        }
        return new FileInputStream(new File(mDir, mPrefix));
    }

    /**
     * Close.
     */
    public void close() {
    }

    /** The data file. */
    protected RandomAccessFile mData;

    /** The dir. */
    private File mDir;

    /** The mPrefix. */
    private String mPrefix;

    /** The Lexicon file name. */
    public final static String FNAME_LEXICON_SUFFIX = ".lex";

}
