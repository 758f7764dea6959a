/*
 * Splits, merges, re-saves with new settings, or reports on PDF files from the command line, using
 * the com.lowagie PDF classes and JSAP for option parsing. main reads the options into static
 * fields and checks the source and target locations and the license key. It then parses page
 * ranges into the parallel startRange, endRange and stepRange arrays and dispatches on the command
 * type. Shared state dictates call order: doSetMetaData, doSetViewerPreferences and
 * doSetEncryption fill fields that doFragment and doCreate later apply, and doSplitBookmark
 * replaces the range arrays and titleRange that doSplitRange and genSplitFileName read. Merge
 * keeps one PdfCopy and Document open across calls; doCreate opens them and a final
 * doMergeFragment call with isLast closes them. Failures print a message and end the process with
 * a status code tied to the step.
 */
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;
import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.UnflaggedOption;
import com.martiansoftware.jsap.stringparsers.IntegerStringParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

/**
 * All state is held in static fields; the single instance created below serves only to look up
 * this class's resource URL.
 */
public class pdfjunction {
  
  /**
   * Resource URL of this class file; main turns it into a file path whose parent directory anchors
   * the license key lookup.
   */
  static URL installRoot = new pdfjunction().getClass().getResource("/pdfjunction.class");
  static String installRootString;
  static String productVersion = "1.00a";
  static String versionCode = "3250";
  /**
   * Set by doLicenseCheck when the key starts with TRIAL; each written document then gets a
   * JavaScript alert as its open action.
   */
  static boolean isTrial = false;
    
  /**
   * Switches mirror the JSAP flags. The set command forces swRetainBookmarks and swRetainMetadata
   * on, and doSplitBookmark clears swRetainBookmarks when the source has no page bookmarks.
   */
  static boolean swSingle;
  static boolean swRetainBookmarks;
  static boolean swRetainMetadata;
  static boolean swDebug;
  static boolean swCreateDirectory;
  static boolean swSplitByBookmark;
  static boolean swOverwrite;
  
  /**
   * Defaults to the empty string through JSAP, so the getBytes calls that open each reader receive
   * a value.
   */
  static String  optPassword;
  /**
   * Null until given with -t; main then defaults it to the source's directory, or to the source
   * itself when that is a directory.
   */
  static String  optTargetDirectory = null;
  /**
   * Output name pattern; genSplitFileName expands its %-tokens for each output file.
   */
  static String  optOutputFilespec;
  /**
   * Zero means no grouping; otherwise each page range is reapplied once per block of this many
   * pages.
   */
  static int     optGroupPages;
  static String  optPageRanges;
  static String  optMetadata;
  static String  optViewerPreferences;
  static String  optEncryption;
  static String  optCommandType;
  /**
   * One entry per comma-separated range. An end of 0 means the range is the start page alone, -1
   * means the last page, and stepRange is 1, or 2 for odd/even selections.
   */
  static int     startRange[];
  static int     endRange[];
  static int     stepRange[];
  /**
   * Filled only by doSplitBookmark, one title per range, and read by genSplitFileName at index
   * output counter minus one.
   */
  static String  titleRange[];  
  /**
   * First value of the unflagged source argument; for merge it may be a comma-separated list of
   * files and directories.
   */
  static String  uoptSourceFile;
  static String  optSourceFiles[];
    
  /**
   * Source file name with a trailing .pdf removed in any letter case; substituted for %F% and
   * %FILENAME.
   */
  static String  SourceFileBase;
  /**
   * Name of the last directory above the source; substituted for %D% and %DIRNAME.
   */
  static String  SourceFileDirectory;
  
  /**
   * Document-info values copied from the source by doGetMetadata; a key the source lacks leaves
   * null here.
   */
  static String metaTitle    = "";
  static String metaSubject  = "";
  static String metaKeywords = "";
  static String metaAuthor   = "";
  static String metaCreator  = "";
  
  /**
   * Values parsed from -x by doSetMetaData; added to the output document after any retained source
   * values.
   */
  static String optMetaTitle    = null;
  static String optMetaSubject  = null;
  static String optMetaKeywords = null;
  static String optMetaAuthor   = null;
  static String optMetaCreator  = null;
  
  /**
   * Bit mask of PdfWriter viewer-preference constants ORed together; zero means none were
   * requested and nothing is set.
   */
  static int viewerPreferences = 0;
  
  /**
   * Encryption settings from -z. Permissions start at 0, so no permission bits are granted unless
   * listed.
   */
  static boolean encryptionStrength128Bits = true;
  static byte[] encryptionUserPassword = null;
  static byte[] encryptionOwnerPassword = null;
  static int encryptionPermissions = 0;
  
  /**
   * Shared merge output. mergeWriter stays null until doCreate runs, which is how doMerge creates
   * the output only once.
   */
  static PdfCopy mergeWriter = null;
  static Document mergeDocument = null;
  /**
   * Bookmarks collected across every doMergeFragment call, already shifted to their page numbers
   * in the merged output.
   */
  static ArrayList mergeMaster = new ArrayList();
  /**
   * Count of pages appended to the merged output so far; each new fragment's bookmarks are shifted
   * past it.
   */
  static int mergePages = 0;
    
  /**
   * Comma-joined source paths built by doSourceFileSetArray and countDirectorySourceFiles, then
   * split back into optSourceFiles.
   */
  static String sourceFileList = "";


  /**
   * Order matters here: options are parsed, then the command is validated, the license is checked,
   * ranges are parsed, the source and target are checked, settings are parsed, and only then the
   * command runs.
   */
  public static void main(String[] args) throws Exception {
   /**
    * Main method - gets command line and routes to processing functions.
    */

    installRootString = installRoot.toString().replaceAll("jar:file:/","");
    // Together with the prefix removal above, these steps turn the class resource URL into a file
    // path: "jar:file:/C:/app%20dir/lib/x.jar!/pdfjunction.class" becomes "C:/app dir/lib/x.jar"
    // after the jar entry is cut at "!" and %20 becomes a space.
    installRootString = installRootString.replaceAll("!.*","");
    installRootString = installRootString.replaceAll("%20"," ");
    installRootString = installRootString.replaceAll("pdfjunctionbe.exe","");
    if (swDebug) {
      System.out.println("ROOT="+installRootString);
    }
 
    try {
      // Registers -e for the command type (required), seven on/off switches, the valued options
      // -p, -t, -f, -g, -r, -x, -y, -z, and a greedy unflagged source argument that takes the
      // remaining words.
      JSAP jsap = new JSAP(); 

      FlaggedOption opt = null;
      opt = new FlaggedOption("CommandType").setRequired(true).setShortFlag('e');
      jsap.registerParameter(opt);
     
      Switch sw = new Switch("Single").setShortFlag('s');
      jsap.registerParameter(sw);
      sw = new Switch("RetainBookmarks").setShortFlag('b');
      jsap.registerParameter(sw);
      sw = new Switch("RetainMetadata").setShortFlag('m');
      jsap.registerParameter(sw);
      sw = new Switch("Debug").setShortFlag('d');
      jsap.registerParameter(sw);
      sw = new Switch("CreateDirectory").setShortFlag('c');
      jsap.registerParameter(sw);
      sw = new Switch("SplitByBookmark").setShortFlag('k');
      jsap.registerParameter(sw);
      sw = new Switch("Overwrite").setShortFlag('o');
      jsap.registerParameter(sw);

      opt = new FlaggedOption("Password").setDefault("").setRequired(false).setShortFlag('p');
      jsap.registerParameter(opt);
      opt = new FlaggedOption("TargetDirectory").setRequired(false).setShortFlag('t');
      jsap.registerParameter(opt);
      opt = new FlaggedOption("OutputFilespec").setRequired(false).setShortFlag('f');
      jsap.registerParameter(opt);
      // IntegerStringParser makes JSAP reject a non-numeric -g value during parsing, so getInt
      // later receives a number; the default is 0.
      opt =  new FlaggedOption("GroupPages").setStringParser(new IntegerStringParser()).setDefault("0").setRequired(false).setShortFlag('g');
      jsap.registerParameter(opt);
      opt = new FlaggedOption("PageRanges").setRequired(false).setShortFlag('r');
      jsap.registerParameter(opt);
      opt = new FlaggedOption("Metadata").setRequired(false).setShortFlag('x');
      jsap.registerParameter(opt);
      opt = new FlaggedOption("ViewerPreferences").setRequired(false).setShortFlag('y');
      jsap.registerParameter(opt);
      opt = new FlaggedOption("Encryption").setRequired(false).setShortFlag('z');
      jsap.registerParameter(opt);

      UnflaggedOption uopt = new UnflaggedOption("SourceFile").setRequired(false).setGreedy(true);
      jsap.registerParameter(uopt);
      
      JSAPResult config = jsap.parse(args);
      // On a parse failure every JSAP error message is printed, followed by the usage line, and
      // the process exits with 1001.
      if ( !config.success() )
      {
        System.err.println();
  
        // Print out specific error messages describing the problems
        // with the command line, then print usage.
        for( Iterator errs = config.getErrorMessageIterator();
             errs.hasNext();)
        {
            System.err.println( "Error: " + errs.next());
        }
        System.err.println();
        System.err.println("Usage: java " + pdfjunction.class.getName());
        System.err.println("                " + jsap.getUsage());
        System.err.println();
        System.exit(1001);
      }

      optCommandType = config.getString("CommandType");
      swSingle = config.getBoolean("Single");
      swRetainBookmarks = config.getBoolean("RetainBookmarks");
      swRetainMetadata = config.getBoolean("RetainMetadata");
      swDebug = config.getBoolean("Debug");
      swCreateDirectory = config.getBoolean("CreateDirectory");
      swSplitByBookmark = config.getBoolean("SplitByBookmark");
      swOverwrite = config.getBoolean("Overwrite");
      
      optPassword = config.getString("Password");
      optTargetDirectory = config.getString("TargetDirectory");
      optOutputFilespec = config.getString("OutputFilespec");
      
      // Default name patterns per command. For split, "%F%%U6%" on report.pdf gives
      // report000001.pdf, report000002.pdf and so on; the other commands reuse the source base
      // name.
      if (optOutputFilespec == null || optCommandType.compareTo("") == 0){
        if (optCommandType.compareTo("split") == 0) {optOutputFilespec = "%F%%U6%";}
        else if (optCommandType.compareTo("get") == 0) {optOutputFilespec = "%F%";}
        else if (optCommandType.compareTo("set") == 0) {optOutputFilespec = "%F%";}
        else if (optCommandType.compareTo("merge") == 0) {optOutputFilespec = "%F%";}
      }
      
      optGroupPages = config.getInt("GroupPages");
      optPageRanges = config.getString("PageRanges");
      optMetadata = config.getString("Metadata");
      optViewerPreferences = config.getString("ViewerPreferences");
      optEncryption = config.getString("Encryption");
            
      uoptSourceFile = config.getString("SourceFile");
      
      // The version command is handled before the source checks, so it needs no source file, and
      // the process exits after printing.
      if (optCommandType.compareTo("version") == 0) {
        doVersion();
        System.exit(1005);
      }
      
      //==== Check mandatory fields (command line does not do generic OR)
      
      if (!(optCommandType.compareTo("split")==0 || optCommandType.compareTo("merge")==0 || optCommandType.compareTo("set")==0 || optCommandType.compareTo("get")==0)){
        // Reached for any command value other than the four that the dispatch below handles.
        System.err.println("CommandType must be one of : split, merge, set or get.");
        System.exit(1002);
      }
      
      // The source is checked here rather than marked required in JSAP, because the version
      // command needs none.
      if (uoptSourceFile == null ) {
        System.err.println();
        System.err.println("Usage: java " + pdfjunction.class.getName());
        System.err.println("                " + jsap.getUsage());
        System.err.println();
        System.exit(1003);
      }
      
      //==== Licensing
      
      if (!doLicenseCheck(false)) {System.exit(1004);}

      //==== Parse Page Ranges

      if (optPageRanges != null) {
        // parsePageRanges throws on a non-numeric start or end, for example "a-3", which is
        // reported here as an invalid specification.
        try {
          parsePageRanges(); 
        } catch (Exception e) {
          System.err.println("Invalid Page Range Specification : "+optPageRanges);
          System.exit(1006);
        }
      }
      
      // Runs after range parsing, so the dump can list the parsed start, end and step triples.
      if (swDebug) {debugCommandLine();}
      
      
      //==== Source File Checks
      
      if (optCommandType.compareTo("merge") != 0) {

        // For split, set and get the single source must exist before any output is attempted.
        File F = new File(uoptSourceFile);      
        if (!F.exists()) {
          System.err.println("Source file "+uoptSourceFile+" does not exist.");
          System.exit(1007);
        } else {
          // For example "Report.PDF" gives the base "Report"; a name without that extension is
          // kept whole.
          SourceFileBase = F.getName().replaceAll("\\.[pP][dD][fF]$","");
          SourceFileDirectory = new File(F.getAbsoluteFile().getParent()).getName();
          // An explicit -t wins; otherwise outputs go next to the source.
          if (optTargetDirectory == null) {
            if (F.isDirectory()) {
              optTargetDirectory = F.getPath();
            } else {
              File P = new File(F.getAbsoluteFile().getParent());
              optTargetDirectory = P.getPath();
            }
          }
        }
        
      } else {
        
        // Merge expands files and directories into optSourceFiles; an empty result ends the run
        // with status 0.
        int xCount = doSourceFileSetArray();
        if (xCount == 0) {
          System.err.println("No Source Files Found.");
          System.exit(0);
        }
        
        // The first expanded source decides SourceFileDirectory and the default target directory
        // for the merged output.
        File F = new File(optSourceFiles[0]);
        File P = new File(F.getAbsoluteFile().getParent());
        SourceFileDirectory = P.getName();
        if (!F.exists()) {
          System.err.println("Source file "+optSourceFiles[0]+" does not exist.");
          System.exit(1000);
        } else {          
          if (optTargetDirectory == null) {
            if (F.isDirectory()) {
              optTargetDirectory = F.getPath();
            } else {
              P = new File(F.getAbsoluteFile().getParent());
              optTargetDirectory = P.getPath();
            }
          }
          // The non-merge branch is the only place that sets the base name, so a merge output uses
          // "mergeoutput" in place of %F%.
          if (SourceFileBase == null || SourceFileBase == "") {
            SourceFileBase = "mergeoutput";
          }
        }
        
      }
      
      
      //==== Target Directory Check
      
      File F = new File(optTargetDirectory);
      // A missing target directory is created only with -c, and a failed mkdirs is printed without
      // stopping the run.
      if (!F.exists()) {
        if (swCreateDirectory) {
          File D = new File(optTargetDirectory);
          if (!D.mkdirs()){
            System.out.println("Could not create directory : "+D);
          }           
        } else {
          System.err.println("Target Directory "+optTargetDirectory+" does not exist.");
          System.exit(1008);
        }
      } else {
        // An existing path that is a plain file cannot hold outputs, so the run stops.
        if (!F.isDirectory()){
          System.err.println(optTargetDirectory+" is not a directory.");
          System.exit(1009);
        }
      }
      
      //==== Do Settings
      
      if  (optMetadata != null) {
        // Settings are parsed before any command runs, because doFragment and doCreate read the
        // fields these calls fill.
        doSetMetaData();
      }
      
      if  (optViewerPreferences != null) {
        doSetViewerPreferences();
      }
      
      if  (optEncryption != null) {
        doSetEncryption();
      }

      //==== Do Command
      
      if (optCommandType.compareTo("split") == 0) {
        // Bookmark mode replaces any ranges parsed from -r with ones built from the outline.
        if (swSplitByBookmark) {
          // Get bookmarks and create start/end ranges  
          doSplitBookmark(); 
          // Split by the ranges built from the bookmarks (a single copy when there are none)
          doSplitRange();
        } else if (optPageRanges != null){
          doSplitRange();
        } else {
          doSplitSingle();
        }
      } else if (optCommandType.compareTo("merge") == 0) {
        // Without -r every source is merged whole; "1-lastpage" parses to start 1, end -1, step 1.
        if (optPageRanges == null){optPageRanges = "1-lastpage"; parsePageRanges();}
        doMerge();
      } else if (optCommandType.compareTo("set") == 0) {
        // Set copies every page of the source into one new file with bookmarks and info kept, so
        // the -x, -y and -z settings are the only changes.
        optPageRanges = "1-lastpage"; parsePageRanges();
        swRetainBookmarks = true;
        swRetainMetadata = true;
        doSplitRange();
      } else if (optCommandType.compareTo("get") == 0) {
        doGet();
      }
      
            
    } catch (Exception e) {
      // Any exception that reaches main prints its message (and a stack trace with -d) and exits
      // with 1010.
      System.err.println(e.getMessage());
      if (swDebug) {e.printStackTrace();}
      System.exit(1010);
    }
    
  }    
  // end main
  
  static void doSplitRange() throws Exception {
  /**
   * Split document using page ranges in given range groupings
   */
    PdfReader M = null;

    // The same reader serves every fragment, and one output counter numbers the files 1, 2, 3
    // across all ranges.
    try {
      M = new PdfReader(uoptSourceFile,optPassword.getBytes());
      int PageCount = M.getNumberOfPages();
      int uOutputCount = 0;
  
      //==== Get metadata if requested
      
      if  (swRetainMetadata) {
        // Info is read once here and reused by every doFragment call for this source.
        doGetMetadata(M);
      }
    
      for (int xount=0; xount < startRange.length; xount++) {
        if  (optGroupPages == 0) {
          // No page group size specified
          if (endRange[xount] == 0) {endRange[xount] = startRange[xount];}
          // Clamping example on a 12-page file: "3" gives start 3, end 0, then end 3; "5-lastpage"
          // or "5-40" gives pages 5 to 12.
          if (endRange[xount] == -1 || endRange[xount] > PageCount) {endRange[xount] = PageCount;}
          // Call to doFragment to actually create output file(s)
          uOutputCount++;
          doFragment(M,uOutputCount,startRange[xount],endRange[xount],stepRange[xount]);
        } else {
          // Page group size specified - create multiple destination documents using ranges
          for (int yount=0; yount < PageCount; yount=yount+optGroupPages) {
            // Grouping shifts the range window by each multiple of the group size. On 10 pages
            // with -g 4, "1-2" yields 1-2, 5-6 and 9-10, and "1-lastpage" yields 1-4, 5-8 and 9-10
            // once the last group is clamped.
            int groupStartRange = startRange[xount]+yount;
            int groupEndRange = endRange[xount]+yount;
            // A single page ends where it starts, and "lastpage" ends at the group's last page
            if (endRange[xount] == 0) {groupEndRange = groupStartRange;}
            if (endRange[xount] == -1) {groupEndRange = yount+optGroupPages;}
            // A shifted start past the last page produces no file, so the output counter only
            // counts files written.
            if (groupStartRange <= PageCount) {
              if (groupEndRange > PageCount) {groupEndRange = PageCount;}
              // Call to doFragment to actually create output file(s)
              uOutputCount++;
              doFragment(M,uOutputCount,groupStartRange,groupEndRange,stepRange[xount]);
            }
          }
        }
      }
      
    
    } catch (Exception e) {
      // Any failure while splitting exits with 1011.
      System.err.println(e.getMessage());
      if (swDebug) {e.printStackTrace();}
      System.exit(1011);
    }
    
  }
  
  /**
   * Writes one file per page; the output counter equals the page number and the step is 1.
   */
  static void doSplitSingle() {
  /**
   * Split document into single pages
   */
    PdfReader M = null;
    
    try {
      M = new PdfReader(uoptSourceFile,optPassword.getBytes());
  
      //==== Get metadata if requested
      
      if  (swRetainMetadata) {
        doGetMetadata(M);
      }
    
      // With the default split pattern a 3-page source gives report000001.pdf to report000003.pdf.
      int PageCount = M.getNumberOfPages();
      for (int xount=0; xount < PageCount; xount++) {  
        doFragment(M,xount+1,xount+1,xount+1,1);        
      }
    } catch (Exception e) {
      System.err.println(e.getMessage());
      if (swDebug) {e.printStackTrace();}
      System.exit(1012);
    }
      
  }
  
  
  /**
   * Builds startRange, endRange, stepRange and titleRange from the top-level outline entries;
   * doSplitRange then writes one file per range.
   */
  static void doSplitBookmark() {
  /**
   * Split document using bookmarks.
   */
    PdfReader M = null;
    
    try {
      M = new PdfReader(uoptSourceFile,optPassword.getBytes());
      // Each top-level outline entry is a HashMap; its "Page" value is a string whose first
      // space-separated token is the target page number, for example "4 XYZ 0 792 0".
      List bookmarks = SimpleBookmark.getBookmark(M);
      
      int bookmarkNum = 0;
      int paramPage = 0; 
      int prevPage = 0;
  
      // Without an outline the whole document becomes a single range titled from the base name,
      // and bookmarks are not copied.
      if (bookmarks == null) {
        System.out.println("No bookmarks - processing as copy");
        startRange = new int[1]; startRange[0] = 1;
        endRange   = new int[1]; endRange[0]   = -1;
        stepRange   = new int[1]; stepRange[0]   = 1;
        titleRange = new String[1]; titleRange[0] = "NoBookmarkCopy"+SourceFileBase;
        swRetainBookmarks = false;
        return;
      } else {
        Object bookmarkArray[] = bookmarks.toArray();
        // First pass only sizes the arrays: it counts the times the target page changes from one
        // top-level entry to the next. Entries nested under another entry are not visited.
        for (int bookmarkIndex=0;bookmarkIndex < bookmarkArray.length;bookmarkIndex++) {
         HashMap bookmark = (HashMap) bookmarkArray[bookmarkIndex];
         if (bookmark.get("Page") != null) {
           String pref = (String) bookmark.get("Page");
           StringTokenizer ptok = new StringTokenizer(pref);
           paramPage = Integer.parseInt(ptok.nextToken());
           // Each change of target page starts a new range
           if (paramPage != prevPage) {bookmarkNum = bookmarkNum+1; prevPage = paramPage;}
         }
        }
        // An outline whose entries carry no page targets is treated as having no bookmarks.
        if (bookmarkNum == 0) {
          System.out.println("No Page bookmarks - processing as copy");
          startRange = new int[1]; startRange[0] = 1;
          endRange   = new int[1]; endRange[0]   = -1;
          stepRange   = new int[1]; stepRange[0]   = 1;
          titleRange = new String[1]; titleRange[0] = "NoBookmarkCopy"+SourceFileBase;
          swRetainBookmarks = false;
          return;
        }
        
        startRange = new int[bookmarkNum];
        endRange   = new int[bookmarkNum];
        stepRange   = new int[bookmarkNum];
        titleRange = new String[bookmarkNum];
  
        paramPage = 0;
        prevPage = 0;
        int rangeCount = 0;
        // Second pass fills the arrays. Bookmarks at pages 1, 4 and 9 of a 12-page file give
        // ranges 1-3, 4-8 and 9 to the last page, titled by the entry that opened each range.
        for (int bookmarkIndex=0;bookmarkIndex < bookmarkArray.length;bookmarkIndex++) {
         HashMap bookmark = (HashMap) bookmarkArray[bookmarkIndex];
         if (bookmark.get("Page") != null) {
           String pref = (String) bookmark.get("Page");
  
           StringTokenizer ptok = new StringTokenizer(pref);
           paramPage = Integer.parseInt(ptok.nextToken());
           if (prevPage != paramPage) {
             stepRange[rangeCount] = 1;
             // The first range starts at page 1 even when its bookmark points later, so pages
             // before the first bookmark land in the first file.
             if (rangeCount == 0) {
               startRange[rangeCount] = 1;
             } else {         
               endRange[rangeCount-1] = paramPage-1;
               startRange[rangeCount] = paramPage;
             }
             String title = (String) bookmark.get("Title");
             titleRange[rangeCount] = title;
             rangeCount++; 
             prevPage = paramPage;
           }
           // The most recent range is kept open to the last page; the next page change overwrites
           // this -1 with its own start minus one.
           if (rangeCount > 0) {endRange[rangeCount-1] = -1;}
         }
        }
      }
    } catch (Exception e) {
      System.err.println(e.getMessage());
      if (swDebug) {e.printStackTrace();}
      System.exit(1013);
    }

  }
  
  /**
   * Reads five document-info keys from the source; each key the source lacks leaves its field
   * null, which later suppresses that entry.
   */
  static void doGetMetadata(PdfReader M) {
    metaTitle    = (String) M.getInfo().get("Title");
    metaSubject  = (String) M.getInfo().get("Subject");
    metaKeywords = (String) M.getInfo().get("Keywords");
    metaAuthor   = (String) M.getInfo().get("Author");
    metaCreator  = (String) M.getInfo().get("Creator");
  }
  
  /**
   * Writes pages startPage to endPage by stepRange into one new file, named from the output
   * counter and start page, with metadata, encryption, bookmarks and viewer preferences applied as
   * requested.
   */
  static void doFragment(PdfReader M, int uOutputCount, int startPage, int endPage, int stepRange) {
  /**
   * Create output file (main job function).
   */
    Document D = null;
    PdfCopy writer = null;
    String outputFileName = null;
    String newPages = "";
    List bookmarkCheck = null;
    ArrayList newArList = new ArrayList();
    
    try {
      // The page size of the first copied page, with its rotation, sizes the new document.
      D = new Document(M.getPageSizeWithRotation(startPage));
      // genSplitFileName ends the process itself when the name equals the source path.
      outputFileName = genSplitFileName(uOutputCount,startPage);
      File F = new File(outputFileName);
      
      // An existing output stops the run unless -o is given.
      if (!swOverwrite && F.exists()) {
        System.err.println("Desination file "+outputFileName+" already exists.");
        System.exit(1014);
      } 

      // The expanded name always begins with the target directory and a separator, so the parent
      // here is not null.
      File P = new File(F.getParent());
      if (!P.exists()) {
        if (swCreateDirectory) {
          if (!P.mkdirs()){
            System.out.println("Could not create directory : "+F.getParent());
          }           
        } else {
          System.err.println("Desination directory "+F.getParent()+" does not exist.");
          System.exit(1015);
        }
      } 
      
      // Metadata and encryption are set between creating the writer and opening the document,
      // because the writer takes encryption settings only before the document is opened.
      writer = new PdfCopy(D, new FileOutputStream(outputFileName));  
      
      //==== Add Metadata if requested
      
      if (swRetainMetadata) {
        // Retained source values go in first, and values from -x follow them.
        if (metaTitle != null) {D.addTitle(metaTitle);}
        if (metaSubject != null) {D.addSubject(metaSubject);}
        if (metaKeywords != null) {D.addKeywords(metaKeywords);}
        if (metaAuthor != null) {D.addAuthor(metaAuthor);}
        if (metaCreator != null) {D.addCreator(metaCreator);}
      }
  
      //==== Add Settings if requested
      
      if (optMetadata != null) {
        if (optMetaTitle != null) {D.addTitle(optMetaTitle);}
        if (optMetaSubject != null) {D.addSubject(optMetaSubject);}
        if (optMetaKeywords != null) {D.addKeywords(optMetaKeywords);}
        if (optMetaAuthor != null) {D.addAuthor(optMetaAuthor);}
        if (optMetaCreator != null) {D.addCreator(optMetaCreator);}
      }
  
      //==== Add Encryption if requested
      
      if (optEncryption  != null) {
        writer.setEncryption(encryptionUserPassword, encryptionOwnerPassword, encryptionPermissions, encryptionStrength128Bits);
      }
    
      D.open();
  
      //==== Add bookmarks if requested  
      
      if (swRetainBookmarks) {
        // The outline is read again for every fragment, because shiftPageNumbers changes the
        // entries it is given. Top-level entries are kept only when their shifted page falls
        // inside the fragment: with pages 5 to 8, the shift is -4, page 6 becomes 2 and is kept,
        // while page 9 becomes 5 and is dropped.
        bookmarkCheck = SimpleBookmark.getBookmark(M);
        int paramPage = 0;
        String pref2 = null;
        if (bookmarkCheck != null) {
          SimpleBookmark.shiftPageNumbers(bookmarkCheck,(-startPage+1),null);
          
          Object bookmarkArray[] = bookmarkCheck.toArray(); 
          for (int bookmarkIndex=0;bookmarkIndex < bookmarkArray.length;bookmarkIndex++) {
           HashMap bookmark = (HashMap) bookmarkArray[bookmarkIndex];
           if (bookmark.get("Page") != null) {
             pref2 = (String) bookmark.get("Page");
             StringTokenizer ptok = new StringTokenizer(pref2);
             paramPage = Integer.parseInt(ptok.nextToken());
             if (paramPage > 0 && paramPage <= (1+endPage-startPage)) {
               newArList.add(bookmarkArray[bookmarkIndex]);
             }
           }
          }
        }
      }
      
       
      //==== Loop through and add the pages to the PdfCopy writer  
      for (int xount=startPage;  xount <= endPage; xount=xount+stepRange){
        // Pages are imported from the shared reader; with start 1, end 7 and step 2 this copies 1,
        // 3, 5 and 7, which newPages records for the debug line.
        writer.addPage(writer.getImportedPage(M,xount));
        newPages = newPages+xount+",";
      }
            
      //==== Add evaluation notice for trial licenses
      
      if (isTrial) {
        // The alert runs when a viewer opens the file, marking output made under a trial key.
        PdfAction action =
        PdfAction.javaScript("app.alert('This document was generated with an evaluation license of Examplesoft PDF Junction.  " +
        "Documents generated with the full license do not generate this message.')", writer);
        writer.setOpenAction(action);
      }
      
      //==== Add ViewerPreferences if necessary
      
      if (viewerPreferences != 0) {
        // The mask is applied only when at least one recognised preference was requested.
        writer.setViewerPreferences(viewerPreferences);
      }
      
      if (swRetainBookmarks) {
        // The filtered outline must be set before the writer is closed, or it would not be
        // written.
        writer.setOutlines(newArList);
      }
      // Closing the writer writes the file; the printed line then reports the counter and the
      // path.
      writer.close();
      D.close();
      if (swDebug) {
        System.out.println("File#"+uOutputCount+" is called "+outputFileName+" has pages "+newPages);
      } else {
        System.out.println("File#"+uOutputCount+" : "+outputFileName);
      }
      
    } catch (Exception e) {
      System.err.println(e.getMessage());
      if (swDebug) {e.printStackTrace();}
      System.exit(1016);
    }

  }
  
  /**
   * This expands the output pattern into a full path. %D%/%DIRNAME gives the source directory name
   * and %F%/%FILENAME gives the source base name. The directory and file are joined with the
   * platform's file separator.
   */
  static String genSplitFileName(int splitCount, int currentPage) {
    String x = optOutputFilespec.replaceAll("%[dD][iI][rR][nN][aA][mM][eE]",Matcher.quoteReplacement(SourceFileDirectory)).replaceAll("%[fF][iI][lL][eE][nN][aA][mM][eE]",Matcher.quoteReplacement(SourceFileBase));
    x = x.replaceAll("%[dD]%",Matcher.quoteReplacement(SourceFileDirectory)).replaceAll("%[fF]%",Matcher.quoteReplacement(SourceFileBase));
    
    // Get writes an XML report, so ".xml" is added unless the pattern already ends with it, and
    // counter, page and bookmark tokens are left unexpanded.
    if (optCommandType.compareTo("get") == 0) {
      if (x.toLowerCase().endsWith(".xml")) {
        x = optTargetDirectory + File.separator + x;
      } else {
        x = optTargetDirectory + File.separator + x + ".xml";
      }
      return(x);
    }
    
    // Bookmark titles replace %BOOKMARK and %B% only when splitting with -k, where titleRange has
    // an entry for each output.
    if (swSplitByBookmark && optCommandType.compareTo("split") == 0) {
      x = x.replaceAll("%[bB][oO][oO][kK][Mm][aA][rR][kK]",bookmarkFileNamePart(titleRange[splitCount-1]));
    }      
    if (swSplitByBookmark && optCommandType.compareTo("split") == 0) {
      x = x.replaceAll("%[bB]%",bookmarkFileNamePart(titleRange[splitCount-1]));
    }    
    
    // Width-numbered counter tokens are replaced before the bare %UNIQUE and %U%, so the bare
    // pattern never consumes the prefix of a numbered one. With counter 7, %U3% gives "007" and
    // %UNIQUE gives "7".
    x = x.replaceAll("%[uU][nN][iI][qQ][uU][eE]0", Integer.toString(splitCount));    
    x = x.replaceAll("%[uU]0%", Integer.toString(splitCount));
    x = x.replaceAll("%[uU][nN][iI][qQ][uU][eE]1", toLZ(splitCount,1));
    x = x.replaceAll("%[uU]1%", toLZ(splitCount,1)); 
    x = x.replaceAll("%[uU][nN][iI][qQ][uU][eE]2", toLZ(splitCount,2));
    x = x.replaceAll("%[uU]2%", toLZ(splitCount,2)); 
    x = x.replaceAll("%[uU][nN][iI][qQ][uU][eE]3", toLZ(splitCount,3));
    x = x.replaceAll("%[uU]3%", toLZ(splitCount,3)); 
    x = x.replaceAll("%[uU][nN][iI][qQ][uU][eE]4", toLZ(splitCount,4));
    x = x.replaceAll("%[uU]4%", toLZ(splitCount,4)); 
    x = x.replaceAll("%[uU][nN][iI][qQ][uU][eE]5", toLZ(splitCount,5));
    x = x.replaceAll("%[uU]5%", toLZ(splitCount,5)); 
    x = x.replaceAll("%[uU][nN][iI][qQ][uU][eE]6", toLZ(splitCount,6));
    x = x.replaceAll("%[uU]6%", toLZ(splitCount,6)); 
    // The bare long form is replaced before %U%; both insert the counter without padding.
    x = x.replaceAll("%[uU][nN][iI][qQ][uU][eE]", Integer.toString(splitCount));
    x = x.replaceAll("%[uU]%", Integer.toString(splitCount));
    
    // Page tokens follow the same scheme with the start page: %P3% on page 5 gives "005".
    x = x.replaceAll("%[pP][aA][gG][eE]0", Integer.toString(currentPage));
    x = x.replaceAll("%[pP]0%", Integer.toString(currentPage));
    x = x.replaceAll("%[pP][aA][gG][eE]1", toLZ(currentPage,1));
    x = x.replaceAll("%[pP]1%", toLZ(currentPage,1)); 
    x = x.replaceAll("%[pP][aA][gG][eE]2", toLZ(currentPage,2));
    x = x.replaceAll("%[pP]2%", toLZ(currentPage,2)); 
    x = x.replaceAll("%[pP][aA][gG][eE]3", toLZ(currentPage,3));
    x = x.replaceAll("%[pP]3%", toLZ(currentPage,3)); 
    x = x.replaceAll("%[pP][aA][gG][eE]4", toLZ(currentPage,4));
    x = x.replaceAll("%[pP]4%", toLZ(currentPage,4)); 
    x = x.replaceAll("%[pP][aA][gG][eE]5", toLZ(currentPage,5));
    x = x.replaceAll("%[pP]5%", toLZ(currentPage,5)); 
    x = x.replaceAll("%[pP][aA][gG][eE]6", toLZ(currentPage,6));
    x = x.replaceAll("%[pP]6%", toLZ(currentPage,6)); 
    x = x.replaceAll("%[pP][aA][gG][eE]", Integer.toString(currentPage));
    x = x.replaceAll("%[pP]%", Integer.toString(currentPage));
      
    // ".pdf" is added when absent, in any letter case, and the target directory is prefixed.
    // Target "/out", pattern "%F%-%P3%", base "report" and page 5 give "/out/report-005.pdf".
    if (!x.toLowerCase().endsWith(".pdf")) 
      {x = optTargetDirectory + File.separator + x + ".pdf";} 
    else 
      {x = optTargetDirectory + File.separator + x;}
    
    // Except for merge, the run stops when the output path equals the source path, compared as
    // absolute paths and case-insensitively. This guard matters for set, whose default "%F%" names
    // the source file again when the target directory is the source's own.
    if (optCommandType.compareTo("merge") != 0) {
      if (new File(uoptSourceFile).getAbsolutePath().toUpperCase().compareTo(new File(x).getAbsolutePath().toUpperCase()) == 0) {
        System.err.println ("Source file "+SourceFileBase+" and destination file are the same.  Cannot continue.");
        System.exit(1017);     
      }
    }
    return(x);
  }
  
  // Turn a bookmark title into a single file name component
  private static String bookmarkFileNamePart(String title) {
    // Makes a bookmark title usable as one file name component inside a regex replacement.
    if (title == null) {return(title);}
    String part = title.replace('/', '_').replace('\\', '_').replace(':', '_').replace(File.separatorChar, '_');
    // Slash, backslash, colon and the platform separator become underscores, so "Part 1/2: Intro"
    // becomes "Part 1_2_ Intro". A title of "." or ".." turns into "_" or "__", so it cannot name
    // the current or parent directory.
    if (part.equals(".") || part.equals("..")) {
      part = part.replace('.', '_');
    }
    // Quoting keeps "$" and "\" in titles literal when replaceAll inserts the text.
    return(Matcher.quoteReplacement(part));
  }
  
  /**
   * Fixes a number's decimal form to exactly lengthNum characters.
   */
  public static String toLZ (int startNum, int lengthNum) {
   /** 
    * Pad with leading zeros method
    */
    String x = Integer.toString(startNum);
    // A longer number keeps its leading digits, so toLZ(12345,3) gives "123".
    if (x.length() > lengthNum) {
      x = x.substring(0,lengthNum);  
    } else if (x.length() < lengthNum) {
      // Shorter numbers are left-padded from the zero string: toLZ(42,5) gives "00042". The string
      // has 27 zeros, which covers the widths up to 6 that genSplitFileName uses.
      x = "000000000000000000000000000".substring(0,lengthNum-x.length())+x;
    }
    return(x);
  }

  /**
   * Accepts comma-separated ranges of the form start, start-end, start-lastpage, with an optional
   * odd or even suffix on the end; "1-5,8,10-lastpage" gives starts 1, 8, 10, ends 5, 0, -1 and
   * steps 1, 1, 1.
   */
  static void parsePageRanges() {
  /**
   * Parse page ranges
   */
    int ppTok=0;
    // First pass counts ranges to size the three arrays; the first nextToken(",") switches the
    // tokenizer to commas, and empty tokens between commas are skipped.
    StringTokenizer ptok = new StringTokenizer(optPageRanges);
    while(ptok.hasMoreTokens()){        
        ptok.nextToken(",");
        ppTok++;
    }
      
    startRange = new int[ppTok];
    endRange = new int[ppTok];
    stepRange = new int[ppTok];
    
    // Second pass fills each range in order; zz indexes the arrays in step with the first pass.
    ptok = new StringTokenizer(optPageRanges);
    int zz=0;
    while (ptok.hasMoreTokens()) {
      String x = ptok.nextToken(",");
      StringTokenizer sptok = null;
      int tct = 0;
      // Step defaults to 1, and end stays 0 when only a start is given, which later callers read
      // as a single page.
      stepRange[zz] = 1;
      sptok = new StringTokenizer(x);
      while (sptok.hasMoreTokens()) {
          // Pieces are split on "-"; the first is the start and the second the end, and any
          // further piece is ignored.
          String pTok = sptok.nextToken("-");
          if (tct == 0) {
            startRange[zz] = Integer.parseInt(pTok);
          }
          if (tct == 1) {
            // "lastpage" is tested first and sets the end to -1, which means the last page. An
            // "odd" or "even" suffix, as in "1-lastpageodd", then sets the step.
            if (pTok.matches(".*lastpage.*")) {
              endRange[zz] = -1;
              pTok.replaceAll("lastpage","");
            }
            // Odd selections move both ends inward to odd pages with step 2: "2-9odd" gives start
            // 3, end 9, so pages 3, 5, 7 and 9. In Java -1 % 2 is -1, so a lastpage end of -1
            // passes through both parity checks unchanged.
            if (pTok.matches(".*odd")) {
              String y = pTok.replaceAll("odd","");
              if (endRange[zz] != -1) { 
                endRange[zz] = Integer.parseInt(y);
              }
              stepRange[zz] = 2;
              if ( (startRange[zz] % 2) == 0 ) {startRange[zz]++;}
              if ( (endRange[zz] % 2) == 0 ) {endRange[zz]--;}
            } else if (pTok.matches(".*even")) {
              String y = pTok.replaceAll("even","");
              if (endRange[zz] != -1) {
                endRange[zz] = Integer.parseInt(y);
              }
              stepRange[zz] = 2;
              if ( (startRange[zz] % 2) == 1 ) {startRange[zz]++;}
              if ( (endRange[zz] % 2) == 1 ) {endRange[zz]--;}
            } else {
              if (endRange[zz] != -1) {
                endRange[zz] = Integer.parseInt(pTok);
              }
              stepRange[zz] = 1;
            }
          }
          tct++;
      }
      zz++;
    }
  }
  
  /**
   * Prints the parsed options for -d; the password prints only as asterisks when one is set.
   */
  static void debugCommandLine() {
        System.out.println("swSingle="+swSingle);
        System.out.println("swRetainBookmarks="+swRetainBookmarks);
        System.out.println("swRetainMetadata="+swRetainMetadata);
        System.out.println("swDebug="+swDebug);
        System.out.println("swCreateDirectory="+swCreateDirectory);
        System.out.println("swSplitByBookmark="+swSplitByBookmark);
        System.out.println("optPassword="+(optPassword == null || optPassword.length() == 0 ? "" : "********"));
        System.out.println("optTargetDirectory="+optTargetDirectory);
        System.out.println("optOutputFilespec="+optOutputFilespec);
        System.out.println("optGroupPages="+optGroupPages);
        System.out.println("optPageRanges="+optPageRanges);
        // Range triples exist only when -r was given, so they are printed only then.
        if (optPageRanges != null) {
          for (int i=0;i<startRange.length;i++) {
            System.out.println("N="+startRange[i]+":"+endRange[i]+":"+stepRange[i]);
          }
        }
        System.out.println("uoptSourceFile="+uoptSourceFile);    
  }
  
  /**
   * Prints the product version, and the install path with -d, then reports the license with output
   * turned on; main exits right after.
   */
  static void doVersion() {
    System.out.println("PDF Junction Version "+productVersion+" (C) Examplesoft Inc 2004");
    if (swDebug) {System.out.println("Install Directory : "+installRootString);}
    // The result is not checked here; with swOut true the check only prints the license state.
    doLicenseCheck(true);
    
  }
  
  /**
   * Returns whether the key file holds a valid key for this version code. swOut turns on the
   * informational lines, and read or decode failures end the process.
   */
  static boolean doLicenseCheck(boolean swOut){
    boolean isValid = true;
    
    String licenseKey = null;
    String inLicense = null;
    File installRootObject = null;
    // The parent of the install path anchors both license key locations below.
    File installRoot = new File(installRootString);
    
    if (installRoot.exists()) {
      installRootObject = new File(installRoot.getParent());
    }
    
    // When this executable is present in that directory the check passes at once, without reading
    // a key.
    File F = new File(installRootObject + "\\tiffjunction.exe");
    if (F.exists()){return(true);}
    
    // The key file is expected one level up in license\key.txt, built with backslash separators,
    // and only its first line is read.
    String licenseKeyObjectName = installRootObject + "\\..\\license\\key.txt";
    if (swOut) {System.out.println("License Key File : "+licenseKeyObjectName);}
    if (isValid) {
      try {
        // A missing or unreadable key file exits with 1018.
        BufferedReader licenseKeyObject = new BufferedReader(new FileReader(licenseKeyObjectName));
        licenseKey = licenseKeyObject.readLine();
        licenseKeyObject.close();
      } catch (IOException e) {
        System.err.println(e.getMessage());
        if (swDebug) {e.printStackTrace();}
        System.exit(1018);
      }
      try {
        char outPermanent[] = new char[4];
        char outDate[] = new char[8];
        // A key starting with this eight-character marker switches the expected version code and
        // reads the real key from a key file two levels up.
        if (licenseKey.substring(0,8).equals("AUTOBAHN")) {
          versionCode = "1301";          
          licenseKeyObjectName = installRootObject + "\\..\\..\\license\\key.txt";
          try {
            BufferedReader licenseKeyObject = new BufferedReader(new FileReader(licenseKeyObjectName));
            licenseKey = licenseKeyObject.readLine();
            licenseKeyObject.close();
            int ePos = licenseKey.indexOf("-");
            if (ePos > 0) {licenseKey = licenseKey.substring(31,44);}
          } catch (IOException e) {
            System.err.println(e.getMessage());
            if (swDebug) {e.printStackTrace();}
            System.exit(1018);
          }
        }
        // A key starting with TRIAL is accepted without decoding and marks the run as a trial.
        if (licenseKey.substring(0,5).equals("TRIAL")) {
          isTrial = true;
          return(true);
        }
        if (swDebug) {System.out.println("F:"+licenseKey+":");}
        // A key with a dash after its first character is cut to its characters 31 to 43 before
        // decoding.
        int ePos = licenseKey.indexOf("-");
        if (ePos > 0) {licenseKey = licenseKey.substring(31,44);}
        if (swDebug) {System.out.println("G:"+licenseKey+":");}
        // decodeKey yields four characters compared with versionCode and eight characters read as
        // a yyyyMMdd expiry.
        decodeKey(licenseKey,outPermanent,outDate);
        inLicense = new String(outPermanent,0,4);
        String permanent = new String(outDate,0,8);
        if (inLicense.compareTo(versionCode) != 0) {
          System.err.println ("License is for version code "+inLicense+" - expecting code "+versionCode);
          isValid = false;
        } else {
          // A fixed sentinel date string marks a license that never expires.
          if (permanent.compareTo("99991231") == 0){
            if (swOut) {System.out.println("Permanent License for version "+inLicense);}
          } else {
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMdd");
            Date expDate = inFormat.parse(permanent);
            // Otherwise the expiry must still lie after the current time.
            if (expDate.compareTo(new Date()) > 0) {
              if (swOut){System.out.println("Licensed for version "+inLicense+" until "+expDate);}
            } else {
              System.err.println ("License expired on "+expDate);
              isValid = false;
            }
          }
        }        
      } catch (Exception e) {
        // A key shorter than the slices taken makes substring throw, which ends the process here
        // with 1019.
        System.err.println(e.getMessage());
        if (swDebug) {e.printStackTrace();}
        System.exit(1019);
      }
    }
    return(isValid);
  }

  /**
   * Reads the first 13 characters of the key: characters 0 to 7 fill outB, 8 to 11 fill outA, and
   * character 12 sets an offset.
   */
  static void decodeKey (String inKey, char[] outA, char[] outB) {
    String alphabet = "ABCDEFGHIJKLNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    inKey.getChars(0,8,outB,0);
    inKey.getChars(8,12,outA,0);
    try {
      // The offset is the 1-based position of character 12 in the alphabet; a character not found
      // gives 0.
      int pos = alphabet.lastIndexOf(inKey.charAt(12)) + 1;
      for (int i=0; i<8; i++){
        int b = alphabet.lastIndexOf(outB[i]) + 1;
        b = b - i - pos;
        // Each character's 1-based alphabet position, less its index in the key and the offset,
        // plus 48 (the code of '0') becomes the output character.
        outB[i] = (char) (b + 48);
      }
      for (int i=8; i<12; i++){
        int b = alphabet.lastIndexOf(outA[i-8]) + 1;
        b = b - i - pos;
        outA[i-8] = (char) (b + 48);
      }
    } catch (Exception e) {
      System.err.println(e.getMessage());
      if (swDebug) {e.printStackTrace();}
      System.exit(1020);
    }
  }

  /**
   * Parses -x text such as "title=My Doc;author=Ann" into the optMeta fields; unknown keys are
   * ignored.
   */
  static void doSetMetaData() {
    StringTokenizer meta = null;
    String key = null;
    StringTokenizer smeta = null;
    String item = null;
    meta = new StringTokenizer(optMetadata);
    while (meta.hasMoreTokens()) {  
      // The first nextToken(";") switches the outer tokenizer to semicolons, so spaces inside
      // values survive.
      item = meta.nextToken(";");
      smeta = new StringTokenizer(item);
      if (smeta.hasMoreTokens()) {
        // Keys are lowercased, so "Title=" and "title=" match alike.
        key = smeta.nextToken("=").toLowerCase();
      }
      if (smeta.hasMoreTokens()) {
        // The value tokenizer keeps "=" as its delimiter, so a value stops at any further "=" in
        // the item.
        String value = smeta.nextToken();
        if (key.compareTo("title") == 0) {optMetaTitle = value;}
        if (key.compareTo("subject") == 0) {optMetaSubject = value;}
        if (key.compareTo("keywords") == 0) {optMetaKeywords = value;}
        if (key.compareTo("author") == 0) {optMetaAuthor = value;}
        if (key.compareTo("creator") == 0) {optMetaCreator = value;}
      }
    } 
  }

  /**
   * Turns a comma-separated, case-insensitive list such as "PageModeUseOutlines,FitWindow" into
   * the viewerPreferences bit mask; names not listed below are ignored.
   */
  static void doSetViewerPreferences() {
    StringTokenizer viewpref = null;
    viewpref = new StringTokenizer(optViewerPreferences);
    while (viewpref.hasMoreTokens()) {
      // Each recognised name ORs its PdfWriter constant in, so repeats and order do not matter.
      String item = viewpref.nextToken(",").toLowerCase();
      if(item.compareTo("pagelayoutsinglepage")     ==0){viewerPreferences = PdfWriter.PageLayoutSinglePage | viewerPreferences;}
      if(item.compareTo("pagelayoutonecolumn")      ==0){viewerPreferences = PdfWriter.PageLayoutOneColumn | viewerPreferences;}
      if(item.compareTo("pagelayouttwocolumnleft")  ==0){viewerPreferences = PdfWriter.PageLayoutTwoColumnLeft | viewerPreferences;}
      if(item.compareTo("pagelayouttwocolumnright") ==0){viewerPreferences = PdfWriter.PageLayoutTwoColumnRight | viewerPreferences;}
      if(item.compareTo("pagemodeusenone")          ==0){viewerPreferences = PdfWriter.PageModeUseNone | viewerPreferences;}
      if(item.compareTo("pagemodeuseoutlines")      ==0){viewerPreferences = PdfWriter.PageModeUseOutlines | viewerPreferences;}
      if(item.compareTo("pagemodeusethumbs")        ==0){viewerPreferences = PdfWriter.PageModeUseThumbs | viewerPreferences;}
      if(item.compareTo("pagemodefullscreen")       ==0){viewerPreferences = PdfWriter.PageModeFullScreen | viewerPreferences;}
      if(item.compareTo("hidetoolbar")              ==0){viewerPreferences = PdfWriter.HideToolbar | viewerPreferences;}
      if(item.compareTo("hidemenubar")              ==0){viewerPreferences = PdfWriter.HideMenubar | viewerPreferences;}
      if(item.compareTo("hidewindowui")             ==0){viewerPreferences = PdfWriter.HideWindowUI | viewerPreferences;}
      if(item.compareTo("fitwindow")                ==0){viewerPreferences = PdfWriter.FitWindow | viewerPreferences;}
      if(item.compareTo("centerwindow")             ==0){viewerPreferences = PdfWriter.CenterWindow | viewerPreferences;}
      if(item.compareTo("nonfullscreenpagemodeusenone")     ==0){viewerPreferences = PdfWriter.NonFullScreenPageModeUseNone | viewerPreferences;}
      if(item.compareTo("nonfullscreenpagemodeusenoutline") ==0){viewerPreferences = PdfWriter.NonFullScreenPageModeUseOutlines | viewerPreferences;}
      if(item.compareTo("nonfullscreenpagemodeusethumbs")   ==0){viewerPreferences = PdfWriter.NonFullScreenPageModeUseThumbs | viewerPreferences;}
    }  
  }

  /**
   * Parses -z text such as
   * "userpassword=a;ownerpassword=b;permissions=allowprinting,allowcopy;strength=40" into the
   * encryption fields, using the same key=value;key=value format as -x.
   */
  static void doSetEncryption() {
    String item = null;
    StringTokenizer enc = null;
    StringTokenizer senc = null;
    String key = null;
    String items = null;
    enc = new StringTokenizer(optEncryption);
    while (enc.hasMoreTokens()) {  
      item = enc.nextToken(";");
      senc = new StringTokenizer(item);
      if (senc.hasMoreTokens()) {
        key = senc.nextToken("=").toLowerCase();
      }
      if (senc.hasMoreTokens()) {
        String value = senc.nextToken();
        if (key.compareTo("userpassword") == 0) {
          encryptionUserPassword = value.getBytes();
        }
        if (key.compareTo("ownerpassword") == 0) {
          encryptionOwnerPassword = value.getBytes();
        }
        if (key.compareTo("permissions") == 0) {
          items = value;
        }
        // Any strength other than "128" switches PdfWriter from 128-bit to 40-bit encryption.
        if (key.compareTo("strength") == 0) {
          if (value.compareTo("128") != 0){
            encryptionStrength128Bits = false;
          }
        }
      }
    }  
    
    // Permission names are comma-separated inside their value, so they are split only after the
    // semicolon loop; unknown names are ignored.
    if (items != null) {
      senc = new StringTokenizer(items);
      while (senc.hasMoreTokens()) {
        String item2 = senc.nextToken(",").toLowerCase();
        // AllowPrinting also holds the AllowDegradedPrinting bit, so it covers both.
        if(item2.compareTo("allowprinting")      ==0){encryptionPermissions = PdfWriter.AllowPrinting | encryptionPermissions;}
        if(item2.compareTo("allowmodifycontents")==0){encryptionPermissions = PdfWriter.AllowModifyContents | encryptionPermissions;}
        if(item2.compareTo("allowcopy")          ==0){encryptionPermissions = PdfWriter.AllowCopy | encryptionPermissions;}
        if(item2.compareTo("allowmodifyannotations")==0){encryptionPermissions = PdfWriter.AllowModifyAnnotations | encryptionPermissions;}
        if(item2.compareTo("allowfillin")        ==0){encryptionPermissions = PdfWriter.AllowFillIn | encryptionPermissions;}
        if(item2.compareTo("allowscreenreaders") ==0){encryptionPermissions = PdfWriter.AllowScreenReaders | encryptionPermissions;}
        if(item2.compareTo("allowassembly")      ==0){encryptionPermissions = PdfWriter.AllowAssembly | encryptionPermissions;}
        if(item2.compareTo("allowdegradedprinting")==0){encryptionPermissions = PdfWriter.AllowDegradedPrinting | encryptionPermissions;}
        // allowall assigns the full set of eight flags rather than ORing, which gives the same
        // result whatever came before.
        if(item2.compareTo("allowall")           ==0){
          encryptionPermissions = PdfWriter.AllowPrinting | 
                                  PdfWriter.AllowModifyContents | 
                                  PdfWriter.AllowCopy | 
                                  PdfWriter.AllowModifyAnnotations |
                                  PdfWriter.AllowFillIn |
                                  PdfWriter.AllowScreenReaders |
                                  PdfWriter.AllowAssembly |
                                  PdfWriter.AllowDegradedPrinting;
        }
      }
    }
    
  }


  /**
   * Keeps only the first comma-separated source, lowercased.
   */
  static void doSourceFileSetSingle() {
    StringTokenizer srcF = null;
    srcF = new StringTokenizer(uoptSourceFile);
    while (srcF.hasMoreTokens()) {
      uoptSourceFile = srcF.nextToken(",").toLowerCase();
      break;
    }
  }
  
  /**
   * Sources are comma-separated and kept as given. Directories expand to their matching files,
   * sorted case-insensitively. The list is rebuilt from a comma-joined string, so a file name
   * containing a comma splits into two entries.
   */
  static int doSourceFileSetArray() {
    StringTokenizer srcF = null;
    String item = null;
    File F = null;
    int cnt = 0;
    srcF = new StringTokenizer(uoptSourceFile);
    while (srcF.hasMoreTokens()) {
      // A comma goes before each new item whenever the list is not empty; if a directory adds
      // nothing, the doubled commas that result are skipped by the tokenizer, so no blank entry
      // appears.
      if (sourceFileList.compareTo("") != 0) {sourceFileList = sourceFileList+",";}
      item = srcF.nextToken(",");
      F = new File(item);
      // A directory adds each matching file inside it; any other item is kept as given, whether or
      // not it exists.
      if (F.isDirectory()){
        cnt = cnt+countDirectorySourceFiles(F);        
      } else {
        sourceFileList = sourceFileList+item;
        cnt++;
      }
    }    
    if (swDebug) {
      System.out.println("Got "+cnt+" Files");
    }
    // The array is sized from the count and refilled by splitting the joined string on commas.
    optSourceFiles = new String[cnt];
    srcF = new StringTokenizer(sourceFileList);
    int i = 0;
    while (srcF.hasMoreTokens()) {  
      optSourceFiles[i] = srcF.nextToken(",");
      i++;
    } 
    
    for (int j=0; j < cnt; j++) {
      if (swDebug) {
        System.out.println("SF:"+j+" Val:"+optSourceFiles[j]);
      }
    }
    
    return(cnt);
  }
  
  /**
   * Appends the names in f that PDFFilter accepts to sourceFileList and returns how many were
   * added.
   */
  static int countDirectorySourceFiles(File f) {
    int cnt = 0;
    String dirfiles[] = f.list(new PDFFilter());
    // The case-insensitive sort makes "a.pdf" precede "B.pdf", so merge order does not depend on
    // letter case.
    Arrays.sort(dirfiles, new Comparator() {
      public int compare (Object o1, Object o2) {
        String s1 = (String) o1;
        String s2 = (String) o2; 
        return s1.compareToIgnoreCase(s2);
      }
    });
    for (int count=0; count < dirfiles.length; count++) {
      if (sourceFileList.compareTo("") != 0) {sourceFileList = sourceFileList+",";}
      // Directory entries are joined with the platform's file separator.
      sourceFileList = sourceFileList+f.getPath()+File.separator+dirfiles[count];
      cnt++;
    }
    return(cnt);
  }
  
  /**
   * Moves the file at loc to a temporary file in the working directory, reads it back, and writes
   * a copy to loc with diagonal text on page 1, then deletes the temporary file.
   */
  static void doEvaluationStamp(String loc) {
      
      System.out.println("Chapter 13 example pdfreader: reading an existing PDF file");
    
      try {
          // move the document aside and read it back from the temporary copy
          File srcFile = new File(loc);
          File dstFile = new File("./xzzy.pdf");
          if (dstFile.exists()) {
            dstFile.delete();
          }
          // A failed rename ends the process with 1021 before anything is written.
          boolean rc = srcFile.renameTo(dstFile);
          if (!rc) {
            System.err.println(loc+":"+rc);
            System.exit(1021);
          }
          PdfReader reader = new PdfReader("xzzy.pdf");
          Rectangle pagesize = reader.getPageSize(1);
          
          Document document = new Document(pagesize);
          PdfStamper stamper =
              new PdfStamper(reader, new FileOutputStream(loc));
          document.open();
          int i = 0;
          // The loop body runs once, so only page 1 is stamped.
          while (i < 1) 
          {
              i++;
              
              BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA_BOLD,BaseFont.CP1252, false);
              
              PdfContentByte content =
                  stamper.getOverContent(i);
              
              content.beginText();
              content.setFontAndSize(bf, 38);
              
              // The 38-point Helvetica Bold text is centred at half the A4 width and height and
              // rotated 45 degrees, whatever the page's own size.
              content.showTextAligned(Element.ALIGN_CENTER, "Examplesoft Evaluation", 
                  PageSize.A4.width() / 2,
                  PageSize.A4.height() / 2, 45);
              content.endText();
              
              System.out.println("Processed page " + i);
          }
          stamper.close();
          document.close();
          srcFile.renameTo(srcFile);
          // The temporary copy is deleted after the stamper has written the new file.
          dstFile.delete();
      }
      catch (Exception e) {
          e.printStackTrace();
      }
      
  }
  
  /**
   * Appends the chosen ranges of every source, in optSourceFiles order, to one output file named
   * from the pattern, keeping bookmarks and metadata when requested.
   */
  static void doMerge() {
    String targetName = null;
    PdfReader M = null;
    boolean isFirst = true;
    boolean isLast = false;
    
    try {
      // The target name is computed once with counter 0. A source that equals the target, compared
      // as absolute paths, is skipped, so an earlier output in the input folder is not read into itself.
      for (int count = 0;count < optSourceFiles.length; count=count+1) {
        // With the default "%F%" pattern and base "mergeoutput", the target is mergeoutput.pdf in
        // the target directory.
        if (count == 0) {
          targetName = genSplitFileName(0,startRange[0]);
        }
        if (new File(targetName).getAbsolutePath().toLowerCase().compareTo(new File(optSourceFiles[count]).getAbsolutePath().toLowerCase()) != 0) {
          if (swDebug) {
            System.out.println("About to merge "+optSourceFiles[count]+" to "+targetName);
          }
          // Each source is opened with the same -p password; M keeps the last reader opened, which
          // the closing call receives.
          M = new PdfReader(optSourceFiles[count],optPassword.getBytes());
          int PageCount = M.getNumberOfPages();
          int uOutputCount = 0;
          int endPage = 0;
          
          //==== Get metadata if requested      
          if  (swRetainMetadata) {
            doGetMetadata(M);
          }
  
          // Ranges are clamped as in doSplitRange but appended to the shared output: "1-2" over
          // sources of 5 and 3 pages gives output pages 1-2 of the first and then 1-2 of the
          // second.
          for (int xount=0; xount < startRange.length; xount++) {
            if  (optGroupPages == 0) {
              // No page group size specified
              endPage = endRange[xount];
              if (endRange[xount] == 0) {endPage = startRange[xount];}
              if (endRange[xount] == -1 || endRange[xount] > PageCount) {endPage = PageCount;}
              // Create the merged output once, then append this range to it
              uOutputCount++;
              // The shared writer and document are created only for the first range of the first
              // source that is not skipped. Every later range appends to them.
              if (mergeWriter == null) {
                doCreate(M,uOutputCount,startRange[xount],endPage,stepRange[xount],targetName);
              }
              doMergeFragment(M,uOutputCount,startRange[xount],endPage,stepRange[xount],isFirst,isLast);
            } else {
              // Page group size specified - append each group of pages in turn
              for (int yount=0; yount < PageCount; yount=yount+optGroupPages) {
                int groupStartRange = startRange[xount]+yount;
                int groupEndRange = endRange[xount]+yount;
                // A single page ends where it starts, and "lastpage" ends at the group's last page
                if (endRange[xount] == 0) {groupEndRange = groupStartRange;}
                if (endRange[xount] == -1) {groupEndRange = yount+optGroupPages;}
                if (groupStartRange <= PageCount) {
                  if (groupEndRange > PageCount) {groupEndRange = PageCount;}
                  // Create the merged output once, then append this group to it
                  uOutputCount++;
                  if (mergeWriter == null) {
                    // doCreate reads only the start page, for the page size, and the target name
                    // from these arguments; the endPage passed here is not used.
                    doCreate(M,uOutputCount,startRange[xount],endPage,stepRange[xount],targetName);
                  }
                  // Group mode prints the source and the unshifted range triple for each group it
                  // appends.
                  System.out.println(optSourceFiles[count]+":"+startRange[xount]+":"+endRange[xount]+":"+stepRange[xount]);
                  doMergeFragment(M,uOutputCount,groupStartRange,groupEndRange,stepRange[xount],isFirst,isLast);
                }
              }
            }
          }
        }
      }    
      // isLast triggers the final close in doMergeFragment. It is given once, with no pages, after
      // every range of every source that is not skipped as the target has been appended.
      if (mergeWriter != null) {
        isLast = true;
        // Start 1 with end 0 adds no pages, and the bookmark window (mergePages, mergePages] is
        // empty, so this call only finalises and closes the output.
        doMergeFragment(M,0,1,0,1,isFirst,isLast);
      }
    } catch (Exception e) {
        System.err.println(e.getMessage());
        if (swDebug) {e.printStackTrace();}
        System.exit(1022);
    }
    
  }

  /**
   * Opens the shared merged output at targetName and returns that name.
   */
  static String doCreate(PdfReader M, int uOutputCount, int startPage, int endPage, int stepRange, String targetName) {
    String outputFileName = null;
  
   try {
    // The page size of the first merged page, with its rotation, sizes the merged document.
    mergeDocument = new Document(M.getPageSizeWithRotation(startPage));
    outputFileName = targetName;
    File F = new File(outputFileName);
    
    if (!swOverwrite && F.exists()) {
      System.err.println("Desination file "+outputFileName+" already exists.");
      System.exit(1023);
    } 

    File P = new File(F.getParent());
    if (!P.exists()) {
      if (swCreateDirectory) {
        if (!P.mkdirs()){
          System.out.println("Could not create directory : "+F.getParent());
        }           
      } else {
        System.err.println("Desination directory "+F.getParent()+" does not exist.");
        System.exit(1024);
      }
    } 
    
    // As in doFragment, metadata and encryption are set after the writer is created and before the
    // document opens. The metadata comes from the source read just before this call.
    mergeWriter = new PdfCopy(mergeDocument, new FileOutputStream(outputFileName));  
    
    //==== Add Metadata if requested
    
    if (swRetainMetadata) {
      if (metaTitle != null) {mergeDocument.addTitle(metaTitle);}
      if (metaSubject != null) {mergeDocument.addSubject(metaSubject);}
      if (metaKeywords != null) {mergeDocument.addKeywords(metaKeywords);}
      if (metaAuthor != null) {mergeDocument.addAuthor(metaAuthor);}
      if (metaCreator != null) {mergeDocument.addCreator(metaCreator);}
    }

    //==== Add Settings if requested
    
    if (optMetadata != null) {
      if (optMetaTitle != null) {mergeDocument.addTitle(optMetaTitle);}
      if (optMetaSubject != null) {mergeDocument.addSubject(optMetaSubject);}
      if (optMetaKeywords != null) {mergeDocument.addKeywords(optMetaKeywords);}
      if (optMetaAuthor != null) {mergeDocument.addAuthor(optMetaAuthor);}
      if (optMetaCreator != null) {mergeDocument.addCreator(optMetaCreator);}
    }

    //==== Add Encryption if requested
    
    if (optEncryption  != null) {
      mergeWriter.setEncryption(encryptionUserPassword, encryptionOwnerPassword, encryptionPermissions, encryptionStrength128Bits);
    }
  
    // Once open, the document receives pages from every later doMergeFragment call until the
    // closing one.
    mergeDocument.open();
   } catch (Exception e) {
    System.err.println(e.getMessage());
    if (swDebug) {e.printStackTrace();}
    System.exit(1025);
   }
   return(targetName);
  }

  /**
   * Appends one range from reader M to the shared merge output and gathers that range's bookmarks;
   * with isLast it also writes the outline and preferences and closes the output.
   */
  static void doMergeFragment(PdfReader M, int uOutputCount, int startPage, int endPage, int stepRange, boolean isFirst, boolean isLast) {
    List bookmarkCheck = null;

    try {
      //==== Add bookmarks if requested  
      
      if (swRetainBookmarks) {
        bookmarkCheck = SimpleBookmark.getBookmark(M);
        
        int paramPage = 0;
        String pref2 = null;
        if (bookmarkCheck != null) {
          // The shift moves startPage to just after the pages already merged: with 10 pages
          // merged, a fragment 3 to 6 is shifted by +8, so page 3 becomes 11 and only entries
          // landing on 11 to 14 are kept.
          SimpleBookmark.shiftPageNumbers(bookmarkCheck,(-startPage+1+mergePages),null);
          
          Object bookmarkArray[] = bookmarkCheck.toArray(); 
          for (int bookmarkIndex=0;bookmarkIndex < bookmarkArray.length;bookmarkIndex++) {
           HashMap bookmark = (HashMap) bookmarkArray[bookmarkIndex];
           if (bookmark.get("Page") != null) {
             pref2 = (String) bookmark.get("Page");
             StringTokenizer ptok = new StringTokenizer(pref2);
             paramPage = Integer.parseInt(ptok.nextToken());
             // Kept entries accumulate in mergeMaster across all sources until the closing call
             // writes them.
             if (paramPage > mergePages && paramPage <= (1+endPage-startPage+mergePages)) {
               mergeMaster.add(bookmarkArray[bookmarkIndex]);
             }
           }
          }
        }
      }
  
      if (swDebug) {
        System.out.println("Processing Pages :"+startPage+":"+endPage+":"+stepRange);
      }
      
      //==== Loop through and add the pages to the PdfCopy writer  
      for (int xount=startPage;  xount <= endPage; xount=xount+stepRange){
        // The counter rises once per appended page, so the next fragment's bookmark shift sees the
        // new total.
        mergePages++;
        mergeWriter.addPage(mergeWriter.getImportedPage(M,xount));
      }
  
      // The outline, trial alert and viewer preferences are written only once, at the close.
      if (isLast) {
        if (swDebug) {System.out.println("CLOSING");}
        if (swRetainBookmarks) {
          mergeWriter.setOutlines(mergeMaster);
        }
        
        if (isTrial) {
          PdfAction action =
          PdfAction.javaScript("app.alert('This document was generated with an evaluation license of Examplesoft PDF Junction.  " +
          "Documents generated with the full license do not generate this message.')", mergeWriter);
          mergeWriter.setOpenAction(action);
        }
        
        if (viewerPreferences != 0) {
          mergeWriter.setViewerPreferences(viewerPreferences);
        }
        
        // Closing the document and then the writer finishes the merged file.
        mergeDocument.close();
        mergeWriter.close();
      }
    } catch (Exception e) {
      System.err.println(e.getMessage());
      if (swDebug) {e.printStackTrace();}
      System.exit(1026);
    }

  }
                          
  /**
   * Writes the source's page count, document info, PDF version, size, permissions, encryption
   * state and XMP metadata as an XML file named by the -f pattern.
   */
  static void doGet() {
   String meta = null;
   
   try {
    String scr="";
    PdfReader M = new PdfReader(uoptSourceFile,optPassword.getBytes());
        
    doGetMetadata(M);
    
    // The expanded path is printed; the same call then names the file written, giving the same
    // result both times.
    System.out.println(genSplitFileName(0,0));
    BufferedWriter bw = new BufferedWriter(new FileWriter(genSplitFileName(0,0)));
    
    // Missing info values become empty strings, so xmlEscape never receives null here.
    if (metaTitle == null) {metaTitle = "";}
    if (metaAuthor == null) {metaAuthor = "";}
    if (metaSubject == null) {metaSubject = "";}
    if (metaKeywords == null) {metaKeywords = "";}
    if (metaCreator == null) {metaCreator = "";}
    
    scr=scr+"<?xml version=\"1.0\"?>\n";
    scr=scr+"<pdfdocument>\n";
    scr=scr+"<path>"+xmlEscape(uoptSourceFile)+"</path>\n";
    scr=scr+"<pages>"+M.getNumberOfPages()+"</pages>\n";
    scr=scr+"<title>"+xmlEscape(metaTitle)+"</title>\n";
    scr=scr+"<author>"+xmlEscape(metaAuthor)+"</author>\n";
    scr=scr+"<subject>"+xmlEscape(metaSubject)+"</subject>\n";
    scr=scr+"<keywords>"+xmlEscape(metaKeywords)+"</keywords>\n";
    scr=scr+"<creator>"+xmlEscape(metaCreator)+"</creator>\n";
    scr=scr+"<pdfversion>"+M.getPdfVersion()+"</pdfversion>\n";
    // getEofPos is reported as the file size.
    scr=scr+"<filesize>"+M.getEofPos()+"</filesize>\n";
    scr=scr+"<permissions>"+M.getPermissions()+"</permissions>\n";
    scr=scr+"<isencrypted>"+M.isEncrypted()+"</isencrypted>\n";
    
    // XMP metadata, when present, is decoded with the platform's default charset and inserted
    // without escaping, so it appears as nested markup inside the xmlmetadata element.
    if (M.getMetadata() != null) {
      meta = new String(M.getMetadata());
    } else {
      meta = "";
    }
    scr=scr+"<xmlmetadata>\n";
    scr=scr + meta;
    scr=scr+"\n</xmlmetadata>\n";
    
    scr=scr+"</pdfdocument>\n";
    bw.write(scr);
    bw.close();
      
   } catch (Exception e) {
      System.err.println(e.getMessage());
      if (swDebug) {e.printStackTrace();}
      System.exit(1027);
    }

  }

  // Escape text for use as XML element content
  static String xmlEscape(String s) {
    // "&" is replaced first so the entities added next are not escaped again: "A&B<C" becomes
    // "A&amp;B&lt;C". Quotes are left as they are, which is enough for element content.
    return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
  }
                        
}
