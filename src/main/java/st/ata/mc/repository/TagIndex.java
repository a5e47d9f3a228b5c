package st.ata.mc.repository;

import st.ata.mc.index.PostingStream;

/**
 * The documents that carry a tag.
 */
public interface TagIndex {
    /** The documents with tag tagid; EMPTY for an unknown id such as -1. */
    PostingStream getDocids(int tagid);

    /** The documents with any of the tags. */
    PostingStream getDocids(int[] tagids);
}
