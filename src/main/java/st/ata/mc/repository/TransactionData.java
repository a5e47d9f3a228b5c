package st.ata.mc.repository;

/**
 * The kind of the transaction in progress. The modes are compared by identity.
 */
public interface TransactionData {
    /** No transaction is open. */
    Object NOTRANSACTION = new String("NOTRANSACTION");
    /** New documents are added one at a time. */
    Object NEWDOC = new String("NEWDOC");
    /** A batch of an import adds documents. */
    Object IMPORT = new String("IMPORT");
    /** The outer mode of an import, between its batches. */
    Object IMPORT_MODE = new String("IMPORT_MODE");
    /** Tags change. */
    Object CHANGETAGS = new String("CHANGETAGS");
    /** Documents are purged. */
    Object PURGE = new String("PURGE");
    /** The repository is rebuilt. */
    Object REBUILD = new String("REBUILD");

    /** The mode of the open transaction, NOTRANSACTION when there is none. */
    Object getTransactionMode();
}
