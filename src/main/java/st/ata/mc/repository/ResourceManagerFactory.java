/*
 * Declares create, open and check operations for the address, document, index, summary and tag
 * managers. Create methods build a new store, open methods return a live manager bound to a
 * directory, MasterPageFile, transaction data or vid as each signature requires, and check methods
 * verify an existing store while reporting to a ProtocolProgressListener.
 */
package st.ata.mc.repository;

import java.io.File;

import st.ata.mc.appl.ProtocolProgressListener;

public interface ResourceManagerFactory {

    public long createAddressManager(File dir);

    public long createDocumentManager(MasterPageFile mgrs, int mainSize);

    public void createIndexManager(File dir, int mainSubtypeSize);

    public long createSummaryManager(MasterPageFile mgrs, int mainSize);

    public long createTagManager(File f, MasterPageFile mgrs, int mainSize);

    public AddressManager openAddressManager(File dir);

    public DocumentManager openDocumentManager(File dir, MasterPageFile mgrs, TransactionData td, long vid);

    /**
     * Opening the index manager needs a TagMap and a SummaryManager, so those must be obtained
     * first.
     */
    public IndexManager openIndexManager(File dir, TransactionData td, TagMap tagmap, SummaryManager sumMgr);

    public SummaryManager openSummaryManager(MasterPageFile mgrs, long vid);

    public TagManager openTagManager(File dir, long vid, MasterPageFile mgrs);

    public void checkAddressManager(File dir, int mainsize, ProtocolProgressListener listener);

    public void checkDocumentManager(File dir, long vid, MasterPageFile mgrs, ProtocolProgressListener listener);

    public void checkIndexManager(File dir, int subtype, ProtocolProgressListener listener);

    public void checkSummaryManager(File dir, long vid, MasterPageFile mgrs, ProtocolProgressListener listener);

    public void checkTagManager(File dir, long vid, int mainsize, MasterPageFile mgrs, ProtocolProgressListener listener)
            throws InterruptedException;
}
