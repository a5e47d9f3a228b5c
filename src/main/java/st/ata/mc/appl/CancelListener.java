package st.ata.mc.appl;

/**
 * Something running that can be asked to stop.
 */
public interface CancelListener {
    /** Asks it to stop. */
    void cancel();
}
