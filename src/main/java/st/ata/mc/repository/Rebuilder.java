package st.ata.mc.repository;

import st.ata.diskstorage.pagefile.PageFile;

/**
 * Builds one part of the repository again from its documents, in a separate directory.
 */
public interface Rebuilder {
    /** The disk space the rebuild will need. */
    int diskSpace();

    /** The newest vid the old files are known good at, or -1. */
    int getLastKnownGoodVid();

    /** Creates the empty structures; returns their root pid, or -1 when none is in pf. */
    long create(PageFile pf) throws InterruptedException;

    /** Opens the structures and begins the rebuild transaction. */
    void beginTransaction(PageFile pf, long pid, int vid);

    /** Gathers what the rebuild reads. */
    void consolidate();

    /** Adds one document. */
    void addDoc(DocPlus d);

    /** Writes out what was added so far. */
    void flush(int vid);

    /** Compacts what was written. */
    void compress();

    /** Drops the rebuild. */
    void abort();

    /** Makes the rebuilt structures durable under vid. */
    void prepare(int vid);

    /** Puts the rebuilt structures in place. */
    void commit();
}
