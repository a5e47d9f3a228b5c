package st.ata.mc.exim;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.LinkedList;

import st.ata.mc.appl.ProtocolProgressListener;

/**
 * Walks a folder tree depth first, in name order, and returns the files the filter accepts.
 * Accepted directories are entered, never returned. The relative path of a file joins the local
 * names of its directories (as the translator gives them) and its own name with '/'.
 */
public class FolderFilenameGenerator {
    /** Turns the file name of a folder directory into the folder's local name. */
    public interface LocalNameTranslator {
        String doIt(String fname);
    }

    private final FilenameFilter mFilter;
    private final LocalNameTranslator mTranslator;
    private final ProtocolProgressListener mPPL;
    /** Open directories, innermost first: each a Dir with its names and position. */
    private final LinkedList mStack = new LinkedList();
    private String mRelativePath;

    /** ppl, which may be null, hears of directories that cannot be listed. */
    public FolderFilenameGenerator(File root, FilenameFilter filter,
                                   LocalNameTranslator translator, ProtocolProgressListener ppl) {
        mFilter = filter;
        mTranslator = translator;
        mPPL = ppl;
        push(root, "");
    }

    /** The next accepted file, or null when the tree is done. */
    public File next() {
        while (!mStack.isEmpty()) {
            Dir d = (Dir) mStack.getFirst();
            if (d.mPos >= d.mNames.length) {
                mStack.removeFirst();
                continue;
            }
            String name = d.mNames[d.mPos++];
            File f = new File(d.mDir, name);
            if (f.isDirectory()) {
                push(f, d.mPrefix + mTranslator.doIt(name) + "/");
            } else {
                mRelativePath = d.mPrefix + name;
                return f;
            }
        }
        mRelativePath = null;
        return null;
    }

    /** The '/'-separated path of the file next() returned last, relative to the root. */
    public String getRelativePath() {
        return mRelativePath;
    }

    private void push(File dir, String prefix) {
        String[] names = dir.list(mFilter);
        if (names == null) {
            if (mPPL != null) {
                mPPL.reportMinorProblem("Cannot list folder " + dir.getPath(), null);
            }
            return;
        }
        Arrays.sort(names);
        mStack.addFirst(new Dir(dir, names, prefix));
    }

    private static class Dir {
        final File mDir;
        final String[] mNames;
        final String mPrefix;
        int mPos;

        Dir(File dir, String[] names, String prefix) {
            mDir = dir;
            mNames = names;
            mPrefix = prefix;
        }
    }
}
