package st.ata.mc.repository;

/**
 * Interface used to query the unique id database.
 */
public interface UidDB {

    /**
     * Returns whether a unique id is in the database.
     */
    public boolean isPresent(String uidclass, String uid);

    /**
     * Maps the specified uid into a document identifier.
     */
    public long getDocid(String uidclass, String uid);
}
