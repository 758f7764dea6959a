import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class MergeTargetFirstTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // An earlier mergeoutput.pdf sorts first in the folder and is skipped; the next source creates the output
  @Test public void skipsEarlierOutputSortedFirst() throws Exception {
    File dir = tmp.newFolder("in");
    TestPdfs.make(new File(dir, "mergeoutput.pdf"), 5);
    TestPdfs.make(new File(dir, "zeta.pdf"), 2);
    TestPdfs.make(new File(dir, "zulu.pdf"), 1);
    // This lets main() replace the mergeoutput.pdf already in the folder.
    pdfjunction.swOverwrite = true;
    // zeta gives 1,2 and zulu gives 1. The five-page old output adds nothing.
    assertEquals("1,2,1", TestPdfs.pages(TestPdfs.merge(dir.getPath(), "1-lastpage")));
  }
}
