package st.ata.mc.appl;

/**
 * The accounts of one document store (DocumentStore.getAccounts).
 */
public interface Accounts {
}
