package st.ata.mc.appl;

/**
 * A running operation (query, download, import, check, ...), as the callback sees it.
 */
public interface Operation {
    /** The kind of operation, e.g. 4 import, 8 check. */
    int getType();

    /** The context string the client gave when it started the operation. */
    String getContext();

    /** The client data given when the operation was started. */
    Object getClientData();

    /** Asks the operation to stop; it ends with cancelled (or done, if it finished first). */
    void cancel();
}
