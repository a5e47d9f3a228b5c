package st.ata.util;

import java.util.Iterator;

/**
 * A stream of ALists, e.g. the documents an export sends or an import inserts.
 * next() answers the same element as nextAList().
 */
public interface AListIterator extends Iterator {
    /** True while nextAList has an element to return. */
    boolean hasNext();

    /** The next record; NoSuchElementException when there is none. */
    AList nextAList();

    /** Tells the iterator its reader is finished with it, so it can release what it holds. */
    void done();
}
