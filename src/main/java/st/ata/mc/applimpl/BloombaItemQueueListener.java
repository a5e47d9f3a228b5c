/*
 * Callback for the outcome of each processed BloombaItem: new, duplicate or skipped.
 */
package st.ata.mc.applimpl;

public interface BloombaItemQueueListener {
    static final int STATUS_NEW = 0;
    static final int STATUS_DUP = 1;
    static final int STATUS_SKIPPED = 2;

    void itemProcessed(BloombaItem item, int status);
}
