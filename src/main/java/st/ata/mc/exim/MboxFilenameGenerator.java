package st.ata.mc.exim;

import java.io.File;
import java.io.FilenameFilter;

import st.ata.mc.appl.ProtocolProgressListener;

/**
 * Walks a tree of mbox files whose subfolders are directories named with dirSuffix (".sbd",
 * ".fol"). Relative paths drop the suffix from the directories: "Work.fol/Projects.mbx" gives
 * "Work/Projects.mbx".
 */
public class MboxFilenameGenerator extends FolderFilenameGenerator {

    public MboxFilenameGenerator(File root, final String dirSuffix, FilenameFilter filter,
                                 ProtocolProgressListener ppl) {
        super(root, filter, new LocalNameTranslator() {
            public String doIt(String fname) {
                int n = fname.length() - dirSuffix.length();
                if (n > 0 && fname.substring(n).equalsIgnoreCase(dirSuffix)) {
                    return fname.substring(0, n);
                }
                return fname;
            }
        }, ppl);
    }
}
