package st.ata.mc.exim.ns;

/**
 * Bits of the hex X-Mozilla-Status header that Mozilla-family mailers write on each message of
 * their mbox folders.
 */
public interface MozillaStatusBits {
}
