package st.ata.mc.appl;

/**
 * An account as the client sees it, passed to Callback.reportAccountConflict.
 */
public interface Account {
}
