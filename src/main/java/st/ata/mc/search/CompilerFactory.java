package st.ata.mc.search;

import st.ata.mc.index.Index;

/**
 * CompilerFactory provides access to Compiler objects
 */
public class CompilerFactory {

    /**
     * Creates a query compiler suitable for executing queries on this index.
     */
    public static Compiler getDefaultCompiler(Index invidx) {
        // Both factory methods create a new Compile on every call; nothing is cached.
        return getCompiler(invidx);
    }

    public static Compiler getCompiler(Index invidx) {
        return new Compile(invidx);
    }

}
