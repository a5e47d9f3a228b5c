package st.ata.mc.appl;

/**
 * A personal address could not be updated.
 */
public class AddressUpdateException extends Exception {
}
