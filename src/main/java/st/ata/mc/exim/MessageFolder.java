package st.ata.mc.exim;

/**
 * A mail folder of a datastore. commontype: 0 other, 1 Inbox, 2 Outbox, 3 Sent, 4 Trash,
 * 5 Spam, 6 Drafts. Folders compare by identity.
 */
public class MessageFolder {
    public MessageFolder parent;
    public String name;
    public Account account;
    public int commontype;

    public MessageFolder(MessageFolder parent, String name, Account account, int commontype) {
        this.parent = parent;
        this.name = name;
        this.account = account;
        this.commontype = commontype;
    }
}
