import com.lowagie.text.pdf.PdfReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class MergeRangesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // Only bookmarks of pages inside each range are kept, at the pages that range takes in the output
  @Test public void keepsBookmarksOfPartialRangesOnly() throws Exception {
    File report = TestPdfs.make(tmp.newFile("report.pdf"), 6, 1, 3, 5);
    File copy = TestPdfs.make(tmp.newFile("copy.pdf"), 6, 1, 3, 5);
    pdfjunction.swRetainBookmarks = true;
    // report takes output pages 1-3 and copy takes 4-6.
    PdfReader r = TestPdfs.merge(report.getPath() + "," + copy.getPath(), "3-5");
    assertEquals("3,4,5,3,4,5", TestPdfs.pages(r));
    // Chapter 1 lies outside 3-5 and is dropped. Chapter 3 moves 3->1 and Chapter 5 moves 5->3,
    // then 4 and 6 in copy.
    assertEquals("Chapter 3->1, Chapter 5->3, Chapter 3->4, Chapter 5->6", TestPdfs.bookmarks(r));
  }
}
