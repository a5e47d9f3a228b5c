package st.ata.util;

import java.util.Iterator;

/**
 * An iterator over a source that must be released (files, sessions) once the reader is done.
 */
public interface ClosableIterator extends Iterator {
    /** An iterator with no elements. */
    ClosableIterator EMPTY = new EmptyIterator();

    /** Releases the source; no further elements are read. */
    void close();
}
