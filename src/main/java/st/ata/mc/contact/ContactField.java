package st.ata.mc.contact;

import java.util.ArrayList;

/**
 * One field of a contact (for example EMAIL) with all its values, in the order they were added.
 */
public class ContactField {
    private final ArrayList mValues = new ArrayList();

    public FieldValue[] getFieldValues() {
        return (FieldValue[]) mValues.toArray(new FieldValue[mValues.size()]);
    }

    void add(FieldValue value) {
        mValues.add(value);
    }
}
