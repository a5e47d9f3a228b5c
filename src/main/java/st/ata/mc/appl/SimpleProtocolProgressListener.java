/*
 * Logs each progress report of a long operation so it can run with no user watching: steps go out
 * at fine or finest level, problems and failures as warnings, and a fatal error as severe with its
 * stack trace.
 */
package st.ata.mc.appl;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.util.AList;

/**
 * A progress listener without a user interface: it logs what it is told, and interact answers
 * with the request itself.
 */
public class SimpleProtocolProgressListener implements ProtocolProgressListener {
    private static final Logger LOGGER = Logger.getLogger(SimpleProtocolProgressListener.class.getName());

    /**
     * Only the title is logged; the variable count, labels and ranges are dropped.
     */
    public void reportMajorStep(String title, int varCount, String[] labels, int[] mins, int[] maxs) {
        LOGGER.fine(title);
    }

    public void reportMajorStep(String text) {
        LOGGER.fine(text);
    }

    public void reportMinorStep(int[] values) {
        // The check skips building the string of values when finest logging is off.
        if (LOGGER.isLoggable(Level.FINEST))
            LOGGER.finest(Arrays.toString(values));
    }

    public void reportMinorProblem(String msg, int[] values) {
        LOGGER.warning(msg);
    }

    /**
     * Handing the request back answers every question with what was asked, at once and without
     * ever throwing InterruptedException.
     */
    public AList interact(AList request) {
        return request;
    }

    public void failed(String msg) {
        LOGGER.warning("Failed: " + msg);
    }

    public void authenticationFailed(String msg) {
        LOGGER.warning("Authentication failed: " + msg);
    }

    public void reportDuplicateCount(int n) {
        LOGGER.fine("Duplicates: " + n);
    }

    public void done() {
        LOGGER.fine("Done");
    }

    public void cancelled() {
        LOGGER.fine("Cancelled");
    }

    public void reportFatalError(Throwable t) {
        LOGGER.log(Level.SEVERE, "Fatal error", t);
    }
}
