import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class MergeTargetLastTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // An earlier mergeoutput.pdf sorts last in the folder and is skipped; the output is still closed
  @Test public void skipsEarlierOutputSortedLast() throws Exception {
    File dir = tmp.newFolder("in");
    TestPdfs.make(new File(dir, "alpha.pdf"), 2);
    TestPdfs.make(new File(dir, "beta.pdf"), 1);
    TestPdfs.make(new File(dir, "mergeoutput.pdf"), 5);
    pdfjunction.swOverwrite = true;
    // alpha (2 pages) and beta (1 page) come first. The old output sorts last and adds no pages.
    assertEquals("1,2,1", TestPdfs.pages(TestPdfs.merge(dir.getPath(), "1-lastpage")));
  }
}
