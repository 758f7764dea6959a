/*
 * Drives the set and get commands directly through the static fields of pdfjunction. The set case
 * stores metadata, viewer preferences and encryption, then a full-range split writes them into one
 * copy. The get case writes an XML summary of the source.
 */
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class SetGetTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  File out;

  @Before public void setUp() throws Exception {
    File in = tmp.newFolder("in");
    out = tmp.newFolder("out");
    TestPdfs.make(new File(in, "report.pdf"), 6, 1, 3, 5);
    pdfjunction.uoptSourceFile = new File(in, "report.pdf").getPath();
    pdfjunction.optTargetDirectory = out.getPath();
    // With "%F%" the output takes the source base name, so the cases read out/report.pdf and
    // out/report.xml.
    pdfjunction.optOutputFilespec = "%F%";
    pdfjunction.SourceFileBase = "report";
    pdfjunction.SourceFileDirectory = "in";
    pdfjunction.optPassword = "";
  }

  @Test public void setWritesInfoViewerPreferencesAndEncryption() throws Exception {
    pdfjunction.optCommandType = "set";
    pdfjunction.optMetadata = "title=New Title;author=New Author";
    pdfjunction.doSetMetaData();
    pdfjunction.optViewerPreferences = "pagemodeuseoutlines,fitwindow";
    pdfjunction.doSetViewerPreferences();
    pdfjunction.optEncryption = "userpassword=user;ownerpassword=owner;permissions=allowprinting,allowcopy";
    pdfjunction.doSetEncryption();
    pdfjunction.optPageRanges = "1-lastpage";
    pdfjunction.parsePageRanges();
    pdfjunction.swRetainBookmarks = true;
    pdfjunction.swRetainMetadata = true;
    // This split writes out/report.pdf, which carries the title, viewer preferences and encryption
    // set above.
    pdfjunction.doSplitRange();
    String path = new File(out, "report.pdf").getPath();
    // Without a password, the user password "user" keeps the file from opening, so the reader
    // throws.
    assertThrows(Exception.class, () -> new PdfReader(path));
    PdfReader r = new PdfReader(path, "user".getBytes());
    assertEquals("New Title", r.getInfo().get("Title"));
    assertEquals("New Author", r.getInfo().get("Author"));
    assertEquals("1,2,3,4,5,6", TestPdfs.pages(r));
    assertEquals("Chapter 1->1, Chapter 3->3, Chapter 5->5", TestPdfs.bookmarks(r));
    // Masking with AllowModifyContents as well checks that printing and copying are granted and
    // that modifying is not.
    int permissions = PdfWriter.AllowPrinting | PdfWriter.AllowCopy | PdfWriter.AllowModifyContents;
    assertEquals(PdfWriter.AllowPrinting | PdfWriter.AllowCopy, r.getPermissions() & permissions);
    // PDF encryption covers strings and streams but not names or booleans, so the viewer
    // preferences show in the raw bytes.
    String raw = new String(Files.readAllBytes(new File(out, "report.pdf").toPath()), "ISO-8859-1");
    assertTrue(raw.contains("/PageMode/UseOutlines"));
    assertTrue(raw.contains("/FitWindow true"));
  }

  @Test public void getWritesEscapedSummaryXml() throws Exception {
    pdfjunction.optCommandType = "get";
    pdfjunction.doGet();
    String xml = new String(Files.readAllBytes(new File(out, "report.xml").toPath()), "UTF-8");
    assertTrue(xml.contains("<pages>6</pages>"));
    // The "&" in the title that TestPdfs.make writes must appear escaped as &amp;.
    assertTrue(xml.contains("<title>Report &amp; Co</title>"));
    assertTrue(xml.contains("<isencrypted>false</isencrypted>"));
  }
}
