/*
 * Merges a folder holding "b.PDF" (three pages, marks 1 and 3), "A.pdf" (two pages, mark 2) and a
 * text file. The text file is left out and A.pdf comes first. b's bookmarks move past A's two
 * pages, so Chapter 1 lands on page 3 and Chapter 3 on page 5.
 */
import com.lowagie.text.pdf.PdfReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;

public class MergeTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void mergesFolderInSortedOrderShiftingBookmarks() throws Exception {
    File dir = tmp.newFolder("Merge Dir");
    TestPdfs.make(new File(dir, "b.PDF"), 3, 1, 3);
    TestPdfs.make(new File(dir, "A.pdf"), 2, 2);
    new FileWriter(new File(dir, "notes.txt")).close();
    pdfjunction.swRetainBookmarks = true;
    PdfReader r = TestPdfs.merge(dir.getPath(), "1-lastpage");
    assertEquals("1,2,1,2,3", TestPdfs.pages(r));
    assertEquals("Chapter 2->2, Chapter 1->3, Chapter 3->5", TestPdfs.bookmarks(r));
  }
}
