package st.ata.io;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Maps and closes a file channel from a thread that may be interrupted. The interrupt status is
 * cleared during the call (so the channel does not close itself with ClosedByInterruptException)
 * and set again afterwards.
 */
public class InterruptibleFileChannel {

    private final FileChannel mChannel;

    /** Wraps channel. */
    public InterruptibleFileChannel(FileChannel channel) {
        mChannel = channel;
    }

    /** Maps size bytes of the file from pos, as FileChannel.map does. */
    public MappedByteBuffer map(FileChannel.MapMode mode, long pos, long size) throws IOException {
        boolean interrupted = Thread.interrupted();
        try {
            return mChannel.map(mode, pos, size);
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /** Closes the channel. */
    public void close() throws IOException {
        boolean interrupted = Thread.interrupted();
        try {
            mChannel.close();
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
