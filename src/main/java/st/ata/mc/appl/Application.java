package st.ata.mc.appl;

/**
 * The application: started once, then opens document stores.
 */
public interface Application {
    /** Sets up logging and the application state; call before anything else. */
    void startup();

    /** Opens the repository in directory path. */
    DocumentStore openRepository(String path);
}
