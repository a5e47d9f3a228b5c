package st.ata.diskstorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.util.X;

/**
 * An append-only log in the single file dir/name. prepare(vid) appends what the subclass hands
 * over and records vid and the new length; restart(vid) cuts the log back to the newest length
 * prepared at a vid of at most vid. The file starts with a header: the magic, then two slots
 * (sequence, vid, length, checksum); sequence s goes to slot s % 2, so the version before the
 * newest survives a torn write. getLogStream yields only the bytes after the header.
 */
public abstract class TransactionalLogFile
{
    private static final int SLOT = 32;
    private static final int HEADER = 8 + 2 * SLOT;

    private final File mFile;
    /** Committed payload length. */
    private long mLength;
    /** Sequence number of the newest slot. */
    private long mSeq;

    /**
     * Opens dir/name, creating an empty log when it does not exist. n is reserved; callers pass 0.
     * Throws DataCorruptionException when the file has another magic.
     */
    public TransactionalLogFile(File dir, String name, long magic, int n)
    {
        mFile = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(mFile, "rw")) {
            if (raf.length() < HEADER) {
                raf.setLength(0);
                raf.writeLong(magic);
                raf.write(new byte[2 * SLOT]);
                writeSlot(raf, 1, 1, Integer.MIN_VALUE, 0);
            } else if (raf.readLong() != magic) {
                throw new DataCorruptionException(mFile, 0);
            }
            long[] s = newest(raf, Integer.MAX_VALUE);
            X.check(s != null, "no valid header in " + mFile);
            mSeq = s[0];
            mLength = s[2];
        } catch (IOException e) {
            throw new FileWriteException(0, e, mFile.getPath());
        }
    }

    /** Starts a transaction. */
    public void beginTransaction()
    {
        initPerThreadVariable();
    }

    /** Appends the pending bytes and records them, with vid, durably. */
    public synchronized void prepare(int vid) throws IOException
    {
        try (RandomAccessFile raf = new RandomAccessFile(mFile, "rw")) {
            long len = mLength;
            if (appendOnPrepareHasChanges()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                appendOnPrepare(out);
                raf.seek(HEADER + len);
                raf.write(out.toByteArray());
                len += out.size();
            }
            raf.setLength(HEADER + len);
            raf.getFD().sync();
            writeSlot(raf, (int) ((mSeq + 1) % 2), mSeq + 1, vid, len);
            raf.getFD().sync();
            mSeq++;
            mLength = len;
        }
    }

    /** Ends the transaction. */
    public void commit()
    {
        updateInMemOnCommit();
    }

    /**
     * Cuts the log back to the newest state prepared at a vid of at most vid, forgets any newer
     * one, then calls postRestart.
     */
    public synchronized void restart(int vid)
    {
        try (RandomAccessFile raf = new RandomAccessFile(mFile, "rw")) {
            long[] s = newest(raf, vid);
            if (s == null) {
                throw new DataCorruptionException("No version at or below " + vid + " in " + mFile);
            }
            long[] other = slot(raf, (int) ((s[0] + 1) % 2));
            if (other != null && other[0] > s[0]) {
                raf.seek(8 + ((s[0] + 1) % 2) * SLOT);
                raf.write(new byte[SLOT]);
            }
            raf.setLength(HEADER + s[2]);
            raf.getFD().sync();
            mSeq = s[0];
            mLength = s[2];
        } catch (IOException e) {
            throw new FileWriteException(0, e, mFile.getPath());
        }
        postRestart();
    }

    /** Nothing stays open between calls; here for symmetry with the other stores. */
    public void close()
    {
    }

    /** A stream over the log's payload; give it back with releaseLogStream. */
    protected FileInputStream getLogStream() throws IOException
    {
        FileInputStream in = new FileInputStream(mFile);
        in.skipNBytes(HEADER);
        return in;
    }

    protected void releaseLogStream(FileInputStream in)
    {
        try {
            in.close();
        } catch (IOException e) {
            throw new FileReadException(0, e, mFile.getPath());
        }
    }

    /** True when prepare has bytes to append. */
    protected abstract boolean appendOnPrepareHasChanges();

    /** Writes the bytes to append. */
    protected abstract void appendOnPrepare(OutputStream out) throws IOException;

    /** Called as a transaction begins. */
    protected abstract void initPerThreadVariable();

    /** Called at commit. */
    protected abstract void updateInMemOnCommit();

    /** Called after restart has cut the log back. */
    protected abstract void postRestart();

    /** Slot i as {seq, vid, length}, or null when it is blank or torn. */
    private static long[] slot(RandomAccessFile raf, int i) throws IOException
    {
        byte[] b = new byte[SLOT];
        raf.seek(8 + i * SLOT);
        raf.readFully(b);
        CRC32 c = new CRC32();
        c.update(b, 0, 20);
        long seq = X.decodeLong(b, 0);
        if (seq <= 0 || X.decodeLong(b, 20) != c.getValue()) {
            return null;
        }
        return new long[] {seq, X.decodeInt(b, 8), X.decodeLong(b, 12)};
    }

    /** The valid slot with the highest sequence among those at a vid of at most vid. */
    private static long[] newest(RandomAccessFile raf, int vid) throws IOException
    {
        long[] best = null;
        for (int i = 0; i < 2; i++) {
            long[] s = slot(raf, i);
            if (s != null && s[1] <= vid && (best == null || s[0] > best[0])) {
                best = s;
            }
        }
        return best;
    }

    private static void writeSlot(RandomAccessFile raf, int i, long seq, int vid, long len) throws IOException
    {
        byte[] b = new byte[SLOT];
        X.encodeLong(b, 0, seq);
        X.encodeInt(b, 8, vid);
        X.encodeLong(b, 12, len);
        CRC32 c = new CRC32();
        c.update(b, 0, 20);
        X.encodeLong(b, 20, c.getValue());
        raf.seek(8 + i * SLOT);
        raf.write(b);
    }
}
