/*
 * Checks main() from outside, through a child JVM. It covers the usage and bad-command exit codes
 * and the version banner, and checks that a split refused for want of a licence exits with its
 * code and writes no file.
 */
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CommandLineTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  String output;

  // Runs main() in a child JVM, since it ends with System.exit, and returns its exit code
  int run(String... args) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), "pdfjunction"));
    command.addAll(Arrays.asList(args));
    File log = tmp.newFile();
    // Standard error is merged into the log, so output holds both streams; the child runs in the
    // temporary root.
    Process p = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
    // Waiting for the exit first means the log is complete when it is read.
    int code = p.waitFor();
    output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    return code;
  }

  @Test public void exitCodesAndLicenceRefusal() throws Exception {
    // Where an exit status keeps only its low eight bits, System.exit(1001) reaches the parent as
    // 1001 & 0xff = 233.
    assertEquals(1001 & 0xff, run());
    assertTrue(output.contains("Usage: java pdfjunction"));
    assertEquals(1002 & 0xff, run("-e", "foo", "x.pdf"));
    assertTrue(output.contains("CommandType must be one of"));
    run("-e", "version");
    assertTrue(output.startsWith("PDF Junction Version 1.00a"));
    File report = TestPdfs.make(tmp.newFile("report.pdf"), 2);
    File out = tmp.newFolder("out");
    assertEquals(1018 & 0xff, run("-e", "split", "-t", out.getPath(), report.getPath()));
    assertTrue(output.contains("license"));
    assertEquals(0, out.list().length);
  }
}
