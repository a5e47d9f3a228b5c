package st.ata.diskstorage.pagefile;

import java.io.PrintWriter;

/**
 * A file of pages, each a power of two of 1 KiB units, with versioned transactions. Pages
 * written in a transaction become durable at prepare(vid); restart(v) brings back the newest
 * state prepared at a vid of v or below and drops anything newer. No member throws a checked
 * exception.
 */
public interface PageFile
{
    /** Returns to the newest state prepared at a vid of at most vid, dropping newer ones. */
    void restart(int vid);

    /** Returns to the newest prepared state (forward) or to the one before it. */
    void recoveryRestart(boolean forward);

    /** Starts a transaction; writethrough is handed on to the structures kept in the file. */
    void beginTransaction(boolean writethrough);

    /** The write-through flag of the current transaction. */
    boolean isInWriteThrough();

    /** A new zeroed page of units KiB (1, 2, 4 ... 256), dirty in this transaction. */
    PageBuffer alloc(int units);

    /** Gives the page back to the allocator; its pid may be handed out again. */
    void free(long pid);

    /** The current image of a page; mode 1 means it is to be written in this transaction. */
    PageBuffer checkOut(long pid, int mode);

    /** Sets the file's one root pid, part of the versioned state. */
    void setRoot(long pid);

    /** The root pid, 0 when none was set. */
    long getRoot();

    /** Writes the dirty pages now; they become durable only at prepare. */
    void flush();

    /** Makes the current state durable under vid. */
    void prepare(int vid);

    /** Ends the transaction. */
    void commit();

    /** Closes the file; later calls do nothing. Unprepared changes are dropped. */
    void close();

    /** False once closed. */
    boolean isOpen();

    /** Checks the allocator's bookkeeping; throws when it is inconsistent. */
    void zCheck();

    /** Prints the file's state. */
    void zDump(PrintWriter out);
}
