import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the PDF files of a merge source folder: names ending in ".pdf" in any case.
 */
public class PDFFilter implements FilenameFilter {
  public boolean accept(File dir, String name) {
    // Lower-casing first lets "b.PDF" pass as well as "A.pdf", while "notes.txt" is left out.
    return name.toLowerCase().endsWith(".pdf");
  }
}
