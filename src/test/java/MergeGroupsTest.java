import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class MergeGroupsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // With -g and no -r, main() merges "1-lastpage": each group runs to its own last page
  @Test public void appendsEveryGroupOfEachSource() throws Exception {
    File a = TestPdfs.make(tmp.newFile("a.pdf"), 3);
    File b = TestPdfs.make(tmp.newFile("b.pdf"), 4);
    // Groups of two split a into 1-2 and 3, and b into 1-2 and 3-4.
    pdfjunction.optGroupPages = 2;
    // All groups of a come before those of b.
    assertEquals("1,2,3,1,2,3,4", TestPdfs.pages(TestPdfs.merge(a.getPath() + "," + b.getPath(), "1-lastpage")));
  }
}
