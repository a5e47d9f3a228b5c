package st.ata.mc.contact;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A contact card or distribution list, held as vCard fields (N, FN, EMAIL, TEL, ADR, ORG,
 * NOTE, ... and the private X- fields for the contact type and the list members).
 */
public interface Contact {
    /** The names of the fields that are stored as summary headers of the contact document. */
    String[] getAllIndexableHeaders();

    /** True when the contact has a value for the field (upper-case vCard name). */
    boolean containsField(String name);

    /** The values of the field, or null when the contact has none. */
    ContactField getContactField(String name);

    /** The names of all fields the contact has, in the order they were added. */
    String[] getFieldNames();

    /** Writes the contact as one vCard (version 2.1). */
    void saveAsVCF(OutputStream out) throws IOException;
}
