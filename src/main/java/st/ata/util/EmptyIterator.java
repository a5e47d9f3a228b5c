package st.ata.util;

import java.util.NoSuchElementException;

/**
 * A ClosableIterator without elements.
 */
public class EmptyIterator implements ClosableIterator {
    /** Makes an empty iterator. */
    public EmptyIterator() {
    }

    /** Always false. */
    public boolean hasNext() {
        return false;
    }

    /** Always throws NoSuchElementException. */
    public Object next() {
        throw new NoSuchElementException();
    }

    /** Does nothing. */
    public void close() {
    }
}
