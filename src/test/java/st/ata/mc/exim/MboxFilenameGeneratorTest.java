/*
 * Walks a directory tree with MboxFilenameGenerator. The filter keeps only .mbx files and .fol
 * directories, so notes.txt and the empty Empty.fol produce nothing, and the test checks the order
 * of the files and their folder paths.
 */
package st.ata.mc.exim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MboxFilenameGeneratorTest {

  @Test
  void walksFilesDepthFirstWithFolderPaths(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve("Work.fol/Old.fol"));
    Files.createDirectories(dir.resolve("Empty.fol"));
    for (String f : new String[] { "In.mbx", "notes.txt", "Work.fol/Projects.mbx", "Work.fol/Old.fol/A.mbx" }) {
      Files.writeString(dir.resolve(f), "");
    }
    MboxFilenameGenerator g = new MboxFilenameGenerator(dir.toFile(), ".fol",
        (d, n) -> n.endsWith(".mbx") || n.endsWith(".fol"), null);
    List<String> paths = new ArrayList<>();
    File f;
    while ((f = g.next()) != null) {
      // getRelativePath drops ".fol" from each directory, so Work.fol/Old.fol/A.mbx reads as
      // Work/Old/A.mbx; the expected order puts Old.fol's contents before Projects.mbx.
      paths.add(g.getRelativePath() + "=" + dir.relativize(f.toPath()));
    }
    assertEquals(List.of("In.mbx=In.mbx", "Work/Old/A.mbx=Work.fol/Old.fol/A.mbx",
        "Work/Projects.mbx=Work.fol/Projects.mbx"), paths);
  }
}
