package st.ata.mc.repository;

import java.io.File;

import st.ata.mc.appl.ProtocolProgressListener;

/**
 * Hands out the rebuilders of a repository's parts.
 */
public interface RebuilderFactory {
    Rebuilder getAddressManagerRebuilder(File rep, File rebuildDir, ProtocolProgressListener ppl);

    /** The document rebuilder; ts gives each document's tag ids. */
    Rebuilder getDocumentManagerRebuilder(File rep, File rebuildDir, TagStore ts, ProtocolProgressListener ppl);

    Rebuilder getIndexManagerRebuilder(File rep, File rebuildDir, ProtocolProgressListener ppl);

    Rebuilder getSummaryManagerRebuilder(File rep, File rebuildDir, ProtocolProgressListener ppl);

    Rebuilder getTagManagerRebuilder(File rep, File rebuildDir, ProtocolProgressListener ppl);
}
