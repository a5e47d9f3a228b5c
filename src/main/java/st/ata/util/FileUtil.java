package st.ata.util;

import java.io.File;
import java.io.FilenameFilter;

import st.ata.io.FileUtils;

/**
 * File helpers.
 */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Deletes the files in dirPath that filter accepts; with recurse, also those in its
     * subdirectories, at any depth. Directories themselves stay.
     * @throws st.ata.mc.error.FileWriteException when a file can't be deleted
     */
    public static void delete(String dirPath, FilenameFilter filter, boolean recurse) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                if (recurse) delete(files[i].getPath(), filter, true);
            } else if (filter.accept(dir, files[i].getName())) {
                FileUtils.checkedDelete(files[i]);
            }
        }
    }
}
