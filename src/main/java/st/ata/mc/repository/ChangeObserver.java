package st.ata.mc.repository;

import java.util.HashMap;

/**
 * Told of the changes of each committed transaction.
 */
public interface ChangeObserver {
    /**
     * changes maps "add:"+tag and "rem:"+tag to the LongVector of docids that got or lost the
     * tag, "new:" to the new docids and "all:" to every changed docid.
     */
    void update(HashMap changes);
}
