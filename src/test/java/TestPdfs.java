import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the input PDFs of the tests with iText and reads their outputs back.
 */
public class TestPdfs {

  // Writes pages showing "Page 1" ... and a top-level bookmark "Chapter n" on each page n of marks
  static File make(File f, int pages, int... marks) throws Exception {
    Document d = new Document(PageSize.A6);
    PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(f));
    // The "&" tests the XML escaping in doGet and survives into the Title entry of split outputs.
    d.addTitle("Report & Co");
    d.addAuthor("Tester");
    d.open();
    for (int i = 1; i <= pages; i++) {
      d.newPage();
      d.add(new Paragraph("Page " + i));
    }
    for (int i = 0; i < marks.length; i++) {
      // Marks are 1-based page numbers: make(f, 6, 1, 3, 5) puts Chapter 1, 3 and 5 on pages 1, 3
      // and 5.
      new PdfOutline(w.getRootOutline(), PdfAction.gotoLocalPage(marks[i], new PdfDestination(PdfDestination.FIT), w), "Chapter " + marks[i]);
    }
    d.close();
    return f;
  }

  // Merges a comma list or a folder with the page ranges, as main() does past the licence check
  static PdfReader merge(String sources, String ranges) throws Exception {
    pdfjunction.optCommandType = "merge";
    pdfjunction.uoptSourceFile = sources;
    pdfjunction.optOutputFilespec = "%F%";
    pdfjunction.optPassword = "";
    pdfjunction.doSourceFileSetArray();
    // getAbsoluteFile keeps getParentFile from being null when a source is a bare name.
    File first = new File(pdfjunction.optSourceFiles[0]).getAbsoluteFile();
    pdfjunction.SourceFileDirectory = first.getParentFile().getName();
    pdfjunction.optTargetDirectory = first.getParent();
    // The output goes next to the first source as mergeoutput.pdf. That may be a file the folder
    // already holds.
    pdfjunction.SourceFileBase = "mergeoutput";
    pdfjunction.optPageRanges = ranges;
    pdfjunction.parsePageRanges();
    pdfjunction.doMerge();
    return new PdfReader(new File(first.getParent(), "mergeoutput.pdf").getPath());
  }

  // The page numbers shown on the pages of a PDF, as "3,5"
  static String pages(PdfReader r) throws Exception {
    String s = "";
    // Each page holds its "Page n" text as a PDF string literal in its content stream. "?" marks a
    // page where it is not found.
    Pattern p = Pattern.compile("\\(Page (\\d+)\\)");
    for (int i = 1; i <= r.getNumberOfPages(); i++) {
      Matcher m = p.matcher(new String(r.getPageContent(i), "ISO-8859-1"));
      s = s + (i > 1 ? "," : "") + (m.find() ? m.group(1) : "?");
    }
    return s;
  }

  static String pages(File f) throws Exception {
    return pages(new PdfReader(f.getPath()));
  }

  // The top-level bookmarks of a PDF, as "Chapter 3->1, Chapter 5->3"
  static String bookmarks(PdfReader r) {
    String s = "";
    List list = SimpleBookmark.getBookmark(r);
    for (Iterator it = list.iterator(); it.hasNext();) {
      HashMap b = (HashMap) it.next();
      // The "Page" entry holds the page number followed by the destination type. Only the number
      // is kept.
      s = s + (s.length() > 0 ? ", " : "") + b.get("Title") + "->" + ((String) b.get("Page")).split(" ")[0];
    }
    return s;
  }
}
