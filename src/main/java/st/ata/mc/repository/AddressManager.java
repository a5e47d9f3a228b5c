package st.ata.mc.repository;

import java.io.PrintStream;

import st.ata.mc.appl.AddressUpdateException;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;

/**
 * Remembers the addresses seen in documents and guesses completions.
 */
public interface AddressManager extends ResourceManager {
    /** Notes the addresses of a new document. */
    void newDocument(DocPlus doc);

    /** Up to n known addresses starting with prefix, none of others. */
    String[] guessAddress(String prefix, String[] others, int n);

    /** The personal address record of key. */
    AList getPersonalAddress(String key);

    /** Replaces the personal address record of key. */
    void updatePersonalAddress(String key, AList record) throws AddressUpdateException;

    /** Notes that prefix was completed to address. */
    void noteAddressCompletion(String prefix, String[] others, String address);

    /** Notes that the user wrote to addr. */
    void noteAddressUsed(String addr, long docid);

    /** Imports addresses. */
    void importAddresses(AList format, ProtocolProgressListener listener) throws InterruptedException;

    /** Forgets the addresses in addr. */
    void removeAddress(String addr);

    /** Prints the known addresses. */
    void zDump(PrintStream out);
}
