package st.ata.mc.appl;

/**
 * A document of a store, as the client sees it.
 */
public interface Document {
}
