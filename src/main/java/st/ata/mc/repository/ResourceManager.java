package st.ata.mc.repository;

/**
 * A part of the repository that takes part in its transactions.
 */
public interface ResourceManager {
    /** Begins a transaction in the repository's current mode. */
    void beginTransaction();

    /** Makes the transaction's changes durable under vid. */
    void prepare(int vid);

    /** Ends the prepared transaction. */
    void commit();

    /** Goes back to the newest state prepared at or below vid. */
    void restart(int vid);

    /** Releases the manager. */
    void close();
}
