package st.ata.mc.exim;

import java.io.InputStream;

/**
 * One item read from a datastore: a message, contact or calendar entry with its folders and
 * marks (unread, sent, queued, draft, spam, flagged, trash, ...).
 */
public class Item {
    /** The doctype it is stored as: "message/rfc822", "contact" or "calendar". */
    public String contenttype;
    public InputStream contents;
    /** Bytes in contents. */
    public int size;
    /** The store's own size of the item, for progress reporting. */
    public int importedSize;
    public MessageFolder[] folders;
    public String[] marks;
    public Account account;

    /** An item whose imported size is its size. */
    public Item(String type, InputStream in, int size, MessageFolder[] folders,
                String[] categories, String[] marks) {
        this(type, in, size, folders, categories, marks, size);
    }

    public Item(String type, InputStream in, int size, MessageFolder[] folders,
                String[] categories, String[] marks, int importedSize) {
        contenttype = type;
        contents = in;
        this.size = size;
        this.folders = folders;
        this.marks = marks;
        this.importedSize = importedSize;
    }
}
