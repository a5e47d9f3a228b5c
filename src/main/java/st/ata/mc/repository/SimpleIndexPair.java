package st.ata.mc.repository;

import st.ata.mc.index.EmptyIndex;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexPair;

/**
 * An index pair of two given indexes.
 */
public class SimpleIndexPair implements IndexPair {
    /** The pair of two empty indexes. */
    public static final SimpleIndexPair EMPTY = new SimpleIndexPair(EmptyIndex.EMPTY, EmptyIndex.EMPTY);

    private final Index mOld;
    private final Index mNew;

    public SimpleIndexPair(Index old, Index nieu) {
        mOld = old;
        mNew = nieu;
    }

    public Index getOldIndex() {
        return mOld;
    }

    public Index getNewIndex() {
        return mNew;
    }
}
