/*
 * Splits a six-page report with bookmarks on pages 1, 3 and 5 in three ways: single pages, page
 * ranges and bookmarks. It calls the split methods directly and checks the files in out by name,
 * page numbers and bookmarks.
 */
import com.lowagie.text.pdf.PdfReader;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SplitTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  File out;

  // A split of in/report.pdf into out, as main() sets it up past the licence check
  @Before public void setUp() throws Exception {
    File in = tmp.newFolder("in");
    out = tmp.newFolder("out");
    TestPdfs.make(new File(in, "report.pdf"), 6, 1, 3, 5);
    pdfjunction.optCommandType = "split";
    pdfjunction.uoptSourceFile = new File(in, "report.pdf").getPath();
    pdfjunction.optTargetDirectory = out.getPath();
    // "%F%%U6%" is the source base plus a six-digit counter from 1, giving report000001.pdf.
    pdfjunction.optOutputFilespec = "%F%%U6%";
    pdfjunction.SourceFileBase = "report";
    pdfjunction.SourceFileDirectory = "in";
    pdfjunction.optPassword = "";
    // These switches are static and stay set from any earlier case, so each is reset here.
    pdfjunction.swRetainBookmarks = false;
    pdfjunction.swRetainMetadata = false;
    pdfjunction.swSplitByBookmark = false;
  }

  String[] outputs() {
    // File.list gives no set order, so the names are sorted before indexing.
    String[] names = out.list();
    Arrays.sort(names);
    return names;
  }

  String pages(String name) throws Exception {
    return TestPdfs.pages(new File(out, name));
  }

  @Test public void splitsIntoSinglePages() throws Exception {
    pdfjunction.doSplitSingle();
    assertEquals(6, outputs().length);
    assertEquals("report000001.pdf", outputs()[0]);
    assertEquals("1", pages("report000001.pdf"));
    assertEquals("6", pages("report000006.pdf"));
  }

  @Test public void splitsByPageRangesKeepingBookmarksAndInfo() throws Exception {
    pdfjunction.swRetainBookmarks = true;
    pdfjunction.swRetainMetadata = true;
    // Three ranges give three files; "2-6odd" keeps the odd pages 3 and 5 between 2 and 6.
    pdfjunction.optPageRanges = "1-3,5,2-6odd";
    pdfjunction.parsePageRanges();
    pdfjunction.doSplitRange();
    assertArrayEquals(new String[] {"report000001.pdf", "report000002.pdf", "report000003.pdf"}, outputs());
    PdfReader first = new PdfReader(new File(out, "report000001.pdf").getPath());
    assertEquals("1,2,3", TestPdfs.pages(first));
    // Chapter 5 lies outside 1-3, so it is dropped.
    assertEquals("Chapter 1->1, Chapter 3->3", TestPdfs.bookmarks(first));
    assertEquals("Report & Co", first.getInfo().get("Title"));
    PdfReader second = new PdfReader(new File(out, "report000002.pdf").getPath());
    assertEquals("5", TestPdfs.pages(second));
    // Alone in its file, page 5 becomes page 1, and its bookmark moves with it.
    assertEquals("Chapter 5->1", TestPdfs.bookmarks(second));
    assertEquals("3,5", pages("report000003.pdf"));
  }

  @Test public void splitsByBookmarks() throws Exception {
    pdfjunction.swSplitByBookmark = true;
    pdfjunction.optOutputFilespec = "%B%";
    // doSplitBookmark runs before doSplitRange, which then writes one file per bookmark. Each file
    // runs from the bookmark's page to the page before the next bookmark, the last to page 6, and
    // "%B%" names it after the title.
    pdfjunction.doSplitBookmark();
    pdfjunction.doSplitRange();
    assertArrayEquals(new String[] {"Chapter 1.pdf", "Chapter 3.pdf", "Chapter 5.pdf"}, outputs());
    assertEquals("1,2", pages("Chapter 1.pdf"));
    assertEquals("3,4", pages("Chapter 3.pdf"));
    assertEquals("5,6", pages("Chapter 5.pdf"));
  }

  @Test public void pageRangeFormsSelectTheirPages() throws Exception {
    // "lastpage" stands for page 6 here, so "1-lastpageodd" gives 1,3,5 and "2-5even" gives 2,4.
    pdfjunction.optPageRanges = "1-lastpageodd,2-lastpageeven,1-lastpage,2-6odd,2-5even,4";
    pdfjunction.parsePageRanges();
    pdfjunction.doSplitRange();
    assertEquals("1,3,5", pages("report000001.pdf"));
    assertEquals("2,4,6", pages("report000002.pdf"));
    assertEquals("1,2,3,4,5,6", pages("report000003.pdf"));
    assertEquals("3,5", pages("report000004.pdf"));
    assertEquals("2,4", pages("report000005.pdf"));
    assertEquals("4", pages("report000006.pdf"));
  }
}
