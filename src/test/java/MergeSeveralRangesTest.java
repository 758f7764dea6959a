import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class MergeSeveralRangesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // Every range of the last source is appended before the output is closed
  @Test public void appendsEveryRangeOfTheLastSource() throws Exception {
    File a = TestPdfs.make(tmp.newFile("a.pdf"), 3);
    File b = TestPdfs.make(tmp.newFile("b.pdf"), 4);
    // lastpage is resolved for each source, so a gives 1,3 and its three pages, and b gives 1,3,4.
    assertEquals("1,3,1,3,4", TestPdfs.pages(TestPdfs.merge(a.getPath() + "," + b.getPath(), "1,3-lastpage")));
  }
}
