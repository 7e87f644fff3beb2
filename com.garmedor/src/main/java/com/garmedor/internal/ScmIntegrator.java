/*
 * Rewrites the per-user config files of Bazaar, Git, Mercurial and Subversion so that they call
 * helper scripts kept under the application's install directory, and can undo that edit. A static
 * initializer fills sec2pairs, which maps each managed section header to the lines that belong
 * under it, with script paths chosen per operating system. isConfiguredWithDW checks a file for
 * every managed header and line. configureWithDW and unconfigureDW call it first, then write a
 * changed copy to a temp file, which copyFile writes back over the original. Headers and lines are
 * compared with spaces and tabs removed and case ignored.
 */
package com.garmedor.internal;

import com.norvabex.io.StreamUtil;
import com.norvabex.util.Const;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/**
 * All state is static and set once when the class loads; the instance methods read that state and
 * have no fields of their own.
 */
public class ScmIntegrator {
  
  /**
   * Each constant holds a display name and the section header lines it manages. Headers are
   * matched against file lines with all spaces removed and case ignored, so "[difftool
   * \"garmedor\"]" also matches [difftool "garmedor"].
   */
  public static enum Scm {
    
    /**
     * Header order matters: the static initializer stores lines under section(0), section(1) and
     * so on by index, so reordering headers here changes which lines go under which header.
     */
    BZ("Bazaar", "[DEFAULT]", "[ALIASES]"),
    /**
     * The quoted subsection headers hold two spaces. Matching strips spaces, but configureWithDW
     * writes a header exactly as stored here, two spaces included.
     */
    GIT("Git", "[diff]", "[difftool]", "[difftool  \"garmedor\"]", "[merge]", "[mergetool]", "[mergetool  \"garmedor\"]"),
    HG("Mercurial", "[ui]", "[extensions]", "[extdiff]", "[merge-tools]"),
    /**
     * The single Subversion header carries two lines, diff-cmd and merge-tool-cmd.
     */
    SVN("Subversion", "[helpers]");
    
    private final String name;
    private final String[] sections;
    
    private Scm(final String name, final String... sections) {
      this.name = name;
      this.sections = sections;
    }
    
    public String displayName() {
      return name;
    }
    
    public String section(final int index) {
      return sections[index];
    }
    
    public String[] sections() {
      return sections;
    }
    
  }
  
  /**
   * Read once at class load and used only for the Windows defaults in
   * getConfigFileDefaultLocation.
   */
  private static final String APPDATA = System.getenv("APPDATA") + File.separator;
  /**
   * Directory of the helper scripts, always ending in '/' after the static initializer runs; every
   * script name in sec2pairs is appended to it.
   */
  public static String DW_SCRIPTS_PATH;
  public static final String EMPTY = "";
  private static final Logger LOG = LoggerFactory.getLogger(ScmIntegrator.class);
  public static final String NO_DEFAULT_CONFIG = "No config file in default location. Click 'Browse' to locate.";
  /**
   * Keys are the exact header strings from Scm, so lookups must use the unmodified header. Each OS
   * branch below fills an entry for every header of every constant, and getPairCount relies on
   * that.
   */
  private static Map<String, String[]> sec2pairs = new HashMap<>();
  private static final String USER_HOME = Const.USER_HOME + File.separator;
  
  static {
    // A trailing '/' is added so script names can be appended directly.
    String path = Platform.getInstallLocation().getURL().getPath();
    if(!path.endsWith("/")) {
      path = path + "/";
    }
    if(OS.WIN) {
      // A Windows file URL path has the form /C:/apps/tool/, so the leading slash is dropped to
      // give C:/apps/tool/.
      DW_SCRIPTS_PATH = path.startsWith("/") ? path.substring(1) : path;
      String[] pairs = {"external_merge = \"" + DW_SCRIPTS_PATH + "bzr-merge.bat %t %o %b %r\""};
      sec2pairs.put(Scm.BZ.section(0), pairs);
      pairs = new String[] {"dwdiff = 'diff --using \"" + DW_SCRIPTS_PATH + "bzr-diff.bat\"'"};
      sec2pairs.put(Scm.BZ.section(1), pairs);
      
      pairs = new String[] {"\ttool = garmedor"};
      sec2pairs.put(Scm.GIT.section(0), pairs);
      pairs = new String[] {"\tprompt = false"};
      sec2pairs.put(Scm.GIT.section(1), pairs);
      // Git commands get forward slashes and single quotes around the script path, so a path with
      // spaces stays one word.
      pairs = new String[] {"\tcmd = '" + DW_SCRIPTS_PATH.replace('\\', '/') + "git-diff' \"$LOCAL\" \"$REMOTE\""};
      sec2pairs.put(Scm.GIT.section(2), pairs);
      pairs = new String[] {"\ttool = garmedor"};
      sec2pairs.put(Scm.GIT.section(3), pairs);
      pairs = new String[] {"\tkeepBackup = false"};
      sec2pairs.put(Scm.GIT.section(4), pairs);
      pairs = new String[] {"\tcmd = '" + DW_SCRIPTS_PATH.replace('\\', '/') + "git-merge' \"$LOCAL\" \"$REMOTE\" \"$BASE\" \"$MERGED\""};
      sec2pairs.put(Scm.GIT.section(5), pairs);
      
      pairs = new String[] {"merge = dw"};
      sec2pairs.put(Scm.HG.section(0), pairs);
      pairs = new String[] {"hgext.extdiff ="};
      sec2pairs.put(Scm.HG.section(1), pairs);
      pairs = new String[] {"cmd.dw = " + DW_SCRIPTS_PATH + "hg.bat"};
      sec2pairs.put(Scm.HG.section(2), pairs);
      pairs = new String[] {"dw.executable = " + DW_SCRIPTS_PATH.replace('\\', '/') + "hg.bat", "dw.args = $local $other $base $output"};
      sec2pairs.put(Scm.HG.section(3), pairs);
      
      // Subversion lines use backslashes instead, turning C:/apps/tool/ into C:\apps\tool\, with
      // the script path in double quotes.
      pairs = new String[] {"diff-cmd = \"" + DW_SCRIPTS_PATH.replace('/', '\\') + "svn-diff.bat\"", "merge-tool-cmd = \"" +
        DW_SCRIPTS_PATH.replace('/', '\\') + "svn-merge.bat\""};
      sec2pairs.put(Scm.SVN.section(0), pairs);
    } 
    else if(OS.OSX) {
      // An install path such as /Applications/X.app/Contents/Java/ is cut back to
      // /Applications/X.app/ so scripts come from Contents/Resources. Without the marker, the path
      // is kept whole.
      int suffixIx = path.lastIndexOf("Contents/Java/");
      if(suffixIx != -1) {
        path = path.substring(0, suffixIx);
      }

      DW_SCRIPTS_PATH = path + "Contents/Resources/";

      String[] pairs = {"external_merge = " + DW_SCRIPTS_PATH + "bzr-merge %t %o %b %r"};
      sec2pairs.put(Scm.BZ.section(0), pairs);
      // The replacement "\\\\ " puts a literal backslash before each space, so /my apps/ becomes
      // /my\ apps/ inside the diff --using argument.
      pairs = new String[] {"dwdiff = diff --using \"" + DW_SCRIPTS_PATH.replaceAll(" ", "\\\\ ") + "bzr-diff\""};
      sec2pairs.put(Scm.BZ.section(1), pairs);

      pairs = new String[] {"\ttool = garmedor"};
      sec2pairs.put(Scm.GIT.section(0), pairs);
      pairs = new String[] {"\tprompt = false"};
      sec2pairs.put(Scm.GIT.section(1), pairs);
      pairs = new String[] {"\tcmd = '" + DW_SCRIPTS_PATH + "git-diff' \"$LOCAL\" \"$REMOTE\""};
      sec2pairs.put(Scm.GIT.section(2), pairs);
      pairs = new String[] {"\ttool = garmedor"};
      sec2pairs.put(Scm.GIT.section(3), pairs);
      pairs = new String[] {"\tkeepBackup = false"};
      sec2pairs.put(Scm.GIT.section(4), pairs);
      pairs = new String[] {"\tcmd = '" + DW_SCRIPTS_PATH + "git-merge' \"$LOCAL\" \"$REMOTE\" \"$BASE\" \"$MERGED\""};
      sec2pairs.put(Scm.GIT.section(5), pairs);

      pairs = new String[] {"merge = dw"};
      sec2pairs.put(Scm.HG.section(0), pairs);
      pairs = new String[] {"hgext.extdiff ="};
      sec2pairs.put(Scm.HG.section(1), pairs);
      pairs = new String[] {"cmd.dw = " + DW_SCRIPTS_PATH + "hg"};
      sec2pairs.put(Scm.HG.section(2), pairs);
      pairs = new String[] {"dw.executable = " + DW_SCRIPTS_PATH + "hg", "dw.args = $local $other $base $output"};
      sec2pairs.put(Scm.HG.section(3), pairs);

      pairs = new String[] {"diff-cmd = " + DW_SCRIPTS_PATH + "svn-diff", "merge-tool-cmd = " + DW_SCRIPTS_PATH + "svn-merge"};
      sec2pairs.put(Scm.SVN.section(0), pairs);
    }
    else {
      // On other systems the scripts sit directly in the install directory.
      DW_SCRIPTS_PATH = path;

      String[] pairs = {"external_merge = " + DW_SCRIPTS_PATH + "bzr-merge %t %o %b %r"};
      sec2pairs.put(Scm.BZ.section(0), pairs);
      pairs = new String[] {"dwdiff = diff --using \"" + DW_SCRIPTS_PATH.replaceAll(" ", "\\\\ ") + "bzr-diff\""};
      sec2pairs.put(Scm.BZ.section(1), pairs);

      pairs = new String[] {"\ttool = garmedor"};
      sec2pairs.put(Scm.GIT.section(0), pairs);
      pairs = new String[] {"\tprompt = false"};
      sec2pairs.put(Scm.GIT.section(1), pairs);
      pairs = new String[] {"\tcmd = '" + DW_SCRIPTS_PATH + "git-diff' \"$LOCAL\" \"$REMOTE\""};
      sec2pairs.put(Scm.GIT.section(2), pairs);
      pairs = new String[] {"\ttool = garmedor"};
      sec2pairs.put(Scm.GIT.section(3), pairs);
      pairs = new String[] {"\tkeepBackup = false"};
      sec2pairs.put(Scm.GIT.section(4), pairs);
      pairs = new String[] {"\tcmd = '" + DW_SCRIPTS_PATH + "git-merge' \"$LOCAL\" \"$REMOTE\" \"$BASE\" \"$MERGED\""};
      sec2pairs.put(Scm.GIT.section(5), pairs);

      pairs = new String[] {"merge = dw"};
      sec2pairs.put(Scm.HG.section(0), pairs);
      pairs = new String[] {"hgext.extdiff ="};
      sec2pairs.put(Scm.HG.section(1), pairs);
      pairs = new String[] {"cmd.dw = " + DW_SCRIPTS_PATH + "hg"};
      sec2pairs.put(Scm.HG.section(2), pairs);
      pairs = new String[] {"dw.executable = " + DW_SCRIPTS_PATH + "hg", "dw.args = $local $other $base $output"};
      sec2pairs.put(Scm.HG.section(3), pairs);

      pairs = new String[] {"diff-cmd = " + DW_SCRIPTS_PATH + "svn-diff", "merge-tool-cmd = " + DW_SCRIPTS_PATH + "svn-merge"};
      sec2pairs.put(Scm.SVN.section(0), pairs);
    }
  }
  
  /**
   * Overwrites dstFile with the bytes of srcFile, 1024 at a time, creating dstFile first if it is
   * absent. Both streams are closed in finally, even when reading or writing throws.
   */
  public static void copyFile(final File srcFile, final File dstFile) throws IOException {
    if(srcFile == null) {
      throw new NullPointerException("srcFile");
    }
    if(dstFile == null) {
      throw new NullPointerException("dstFile");
    }
    if(!dstFile.exists()) {
      dstFile.createNewFile();
    }
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new FileInputStream(srcFile);
      out = new FileOutputStream(dstFile);
      
      byte[] buf = new byte[1024];
      int len;
      // read returns -1 at end of file, which ends the loop.
      while ((len = in.read(buf)) > 0){
        out.write(buf, 0, len);
      }
    }
    finally {
      if(in != null) {
        in.close();
      }
      if(out != null) {
        out.close();
      }
    }
  }
  
  /**
   * The file goes to the JVM's default temp directory; callers mark it with deleteOnExit, so it
   * stays until the JVM exits.
   */
  private static File createTempFile() throws IOException {
    return File.createTempFile("$_dw_scm_$", ".tmp");
  }
  
  /**
   * Gives the default user-level config path for each tool: under APPDATA on Windows for Bazaar
   * and Subversion, otherwise under the home directory. Every constant has a case that returns, so
   * the last lines run only for a constant that has no case.
   */
  public static String getConfigFileDefaultLocation(final Scm scm) {
    switch(scm) {
      case BZ:
        if(OS.WIN) {
          return APPDATA + "bazaar\\2.0\\bazaar.conf";
        }
        return USER_HOME + ".bazaar/bazaar.conf";
      case GIT:
        return USER_HOME + ".gitconfig";
      case HG:
        return USER_HOME + ".hgrc";
      case SVN:
        if(OS.WIN) {
          return APPDATA + "subversion\\config";
        }
        return USER_HOME + ".subversion/config";
    }
    assert(false);
    return EMPTY;
  }

  /**
   * True when the key left of the first '=' in inputLine equals the key of pair, ignoring spaces,
   * tabs and case. For example, "\tTool = vimdiff" against "\ttool = garmedor" compares "Tool"
   * with "tool" and gives true. A line without '=' gives false. pair must contain '=', or
   * substring throws.
   */
  private static boolean isName(String inputLine, final String pair) {
    inputLine = inputLine.replaceAll(" ", ""); //$NON-NLS-0$ //$NON-NLS-1$
    inputLine = inputLine.replaceAll("\\t", ""); //$NON-NLS-0$ //$NON-NLS-1$
    String pairName = pair.replaceAll(" ", ""); //$NON-NLS-0$ //$NON-NLS-1$
    pairName = pairName.replaceAll("\\t", ""); //$NON-NLS-0$ //$NON-NLS-1$
    pairName = pairName.substring(0, pairName.indexOf("=")); //$NON-NLS-0$
    final int lineNameIx = inputLine.indexOf("=");
    if(lineNameIx < 0) {
      return false;
    }
    final String lineName = inputLine.substring(0, lineNameIx);
    return lineName.equalsIgnoreCase(pairName);
  }

  /**
   * Does nothing if the file is already fully configured. Otherwise it reads the file twice. The
   * first pass learns which managed headers exist. The second writes a temp copy in which each
   * managed header is followed by our lines, conflicting keys in that section are commented out,
   * and missing headers are appended at the end with their lines.
   */
  public void configureWithDW(final ScmIntegrator.Scm scm, final File file) {
    if(!isConfiguredWithDW(scm, file)) {
      String[] pairs =  null;
      boolean copy2temp = true;
      final Map<String, String[]> curSec2pairs = new HashMap<>();
      boolean svnFlag = false;
      if(scm.name.equalsIgnoreCase("Subversion")) {
        svnFlag = true;
      }
      // Starts with every managed header; the first pass removes those it finds, leaving only the
      // headers to append.
      for(final String section : scm.sections) {
        curSec2pairs.put(section, sec2pairs.get(section));
      }
      
      try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        try {
          String line;
          while((line = reader.readLine()) != null) {
            // '#' and ';' are stripped, so a commented-out header such as "# [diff]" counts as
            // present and is not appended again.
            line = line.replaceAll("#", "");
            line = line.replaceAll(";", "");
            line = line.replaceAll(" ", "");
            line = line.replaceAll("\\t", "");
            for(final String section : scm.sections) {
              if(line.equalsIgnoreCase(section.replaceAll(" ", "")) && section.length() > 0)  {
                curSec2pairs.remove(section);
                break;
              }
            }
          }
        }
        catch(final Throwable t) {
          // A first-pass error is only logged; the second pass still runs.
          LOG.error(NLS.bind("Couldn''t integrate GarmeDor Classic with ''{0}'': {1}", file, t));
        }
        finally {
          StreamUtil.closeSilently(reader);
        }
        
        final File temp = createTempFile();
        // Second pass: each line is copied unchanged unless a rule below sets copy2temp to false.
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        final PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(temp)));
        String line;
        try {
          while((line = reader.readLine()) != null) {
            final String inputLine = line;
            copy2temp = true;
            line = line.replaceAll("#", "");
            line = line.replaceAll(";", "");
            line = line.replaceAll(" ", "");
            line = line.replaceAll("\\t", "");
            // Any header, managed or not, ends matching for the previous managed section; a
            // managed header sets pairs again just below.
            if(line.startsWith("[")) {
              pairs = null;
            }
            for(final String section : scm.sections) {
              if(line.equalsIgnoreCase(section.replaceAll(" ", "")) && section.length() > 0) {
                // After a managed header, pairs stays set until the next header. Lines with the
                // same key as one of ours are then dropped or commented out.
                pairs = sec2pairs.get(section);
                // The header is written in its form from Scm, replacing the file's own spelling or
                // a commented-out header, and our lines follow at once.
                writer.println(section);
                copy2temp = false;
                if(pairs != null) {
                  for(final String pair : pairs) {
                    writer.println(pair);
                  }
                }
                break;
              }
            }
            if(pairs != null) {
              for(final String pair : pairs) {
                // A line equal to one of ours, ignoring spaces, tabs and case, is dropped because
                // it was just written under the header. A line with the same key but another value
                // is kept as a comment; for example, under [diff], "tool = meld" becomes "# tool =
                // meld".
                if(line.equalsIgnoreCase(pair.replaceAll(" ", "").replaceAll("\\t", ""))) {
                  copy2temp = false;
                  break;
                }
                if(isName(inputLine, pair)) {
                  writer.println("# " + inputLine);
                  copy2temp = false;
                  break;
                }
              }
            }
            // For Subversion, each diff3-cmd line anywhere in the file is commented out. In its
            // commented form the key reads "#diff3-cmd", so isConfiguredWithDW no longer rejects
            // the file.
            if(svnFlag && isName(inputLine, "diff3-cmd = ")) {
              writer.println("# " + inputLine);
              copy2temp = false;
            }
            if(copy2temp) {
              writer.println(inputLine);
            }
          }
          // Headers never found in the file are appended in enum order, each followed by its
          // lines.
          if(!curSec2pairs.isEmpty()) {
            for(final String section : scm.sections) {
              pairs = curSec2pairs.get(section);
              if(pairs != null) {
                writer.println(section);
                for(final String pair : pairs) {
                  writer.println(pair);
                }
              }
            }
          }
        }
        catch(final Throwable t) {
          LOG.error(NLS.bind("Couldn''t integrate GarmeDor Classic with ''{0}'': {1}", file, t));
          // On a write-pass error the method returns before copyFile, so the original file stays
          // untouched.
          return;
        }
        finally {
          StreamUtil.closeSilently(reader);
          writer.flush();
          StreamUtil.closeSilently(writer);
        }
        // PrintWriter does not throw on write errors, so checkError is the only sign of one;
        // throwing here keeps a partial temp file from replacing the original.
        if(writer.checkError()) {
          throw new IOException(temp.getPath());
        }
        copyFile(temp, file);
        temp.deleteOnExit();
      }
      catch(final Throwable t) {
        LOG.error(NLS.bind("Couldn''t integrate GarmeDor Classic with ''{0}'': {1}", file, t));
      }
    }
  }
  
  /**
   * Returns the trimmed text after the first '='. With no '=', indexOf gives -1 and the whole
   * trimmed string comes back.
   */
  private String extractValue(final String pair) {
    return pair.substring(pair.indexOf("=") + 1).trim();
  }
  
  /**
   * Counts the lines managed for scm: 2 for Bazaar, 6 for Git, 5 for Mercurial, 2 for Subversion.
   */
  private int getPairCount(final Scm scm) {
    int count = 0;
    for(final String section : scm.sections()) {
      if(section.length() > 0) {
        final String[] pairs = sec2pairs.get(section);
        count += pairs.length;
      }
    }
    return count;
  }
  
  /**
   * True only once the file has shown every managed header and, under those headers, every managed
   * line with matching key and value. For Git, it returns true at the line that brings both counts
   * to 6. A Subversion diff3-cmd key, a missing file or a read error gives false.
   */
  public boolean isConfiguredWithDW(final Scm scm, final File file) {
    String[] pairs = null;
    int foundSecCount = 0;
    final int secCount = scm.sections.length;
    int foundPairCount = 0;
    final int pairCount = getPairCount(scm);
    boolean svnFlag = false;
    if(scm.name.equalsIgnoreCase("Subversion")) {
      svnFlag = true;
    }
    try {
      final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      try {
        String line;
        while((line = reader.readLine()) != null) {
          final String inputLine = line;
          line = line.replaceAll(" ", "");
          line = line.replaceAll("\\t", "");
          // The line is already stripped here, so a commented "# diff3-cmd = x" has the key
          // "#diff3-cmd" and does not match.
          if(svnFlag && isName(line, "diff3-cmd = ")) {
            return false;
          }
          if(line.startsWith("[")) {
            pairs = null;
          }
          for(final String section : scm.sections) {
            if(section.isEmpty() || !line.equalsIgnoreCase(section.replaceAll(" ", ""))) {
              continue;
            }
            pairs = sec2pairs.get(section);
            ++foundSecCount;
            break;
          }
          // Lines are counted only while inside a managed section, from its header to the next
          // header.
          if(pairs != null) {
            for(final String pair : pairs) {
              // The value comes from the raw line and is trimmed, so "tool=garmedor" and "\ttool =
              // garmedor" both match. Spaces inside a value, as in dw.args, must match exactly.
              final String v1 = extractValue(inputLine);
              final String v2 = extractValue(pair);
              if(v1.equalsIgnoreCase(v2) && isName(inputLine, pair)) {
                // Both totals are checked only when a line matches, so the last managed header
                // must appear before the last managed line is found.
                if(++foundPairCount == pairCount && foundSecCount == secCount) {
                  return true;
                }
                break;
              }
            }
          }
        }
        return false;
      }
      catch(final Throwable t) {
        LOG.error(NLS.bind("Couldn''t integrate GarmeDor Classic with ''{0}'': {1}", file, t));
      }
      finally {
        StreamUtil.closeSilently(reader);
      }
    }
    catch(final FileNotFoundException ex) {
      LOG.error(ex.getMessage());
    }
    return false;
  }
  
  /**
   * Runs only on a fully configured file. Each line equal to one of ours under a managed header is
   * written out commented. Headers and lines with other values are kept, so a later
   * isConfiguredWithDW returns false.
   */
  public void unconfigureDW(final Scm scm, final File file) {
    if(isConfiguredWithDW(scm, file)) {
      String[] pairs = null;
      boolean commented = false;
      try {
        final File temp = createTempFile();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        final PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(temp)));
        String line;
        try {
          while((line = reader.readLine()) != null) {
            final String inputline = line;
            line = line.replaceAll(" ", "");
            line = line.replaceAll("\\t", "");
            for(final String section : scm.sections) {
              if(section.isEmpty() || !line.equalsIgnoreCase(section.replaceAll(" ", ""))) {
                continue;
              }
              pairs = sec2pairs.get(section);
              break;
            }
            if(pairs != null) {
              for(final String pair : pairs) {
                // For example, "\ttool = garmedor" under [diff] is written as "# \ttool =
                // garmedor".
                if(line.equalsIgnoreCase(pair.replaceAll(" ", "").replaceAll("\\t", ""))) {
                  writer.println("# " + inputline);
                  commented = true;
                  break;
                }
              }
            }
            // commented is reset after each line, so it marks only the current line.
            if(!commented) {
              writer.println(inputline);
            }
            else {
              commented = false;
            }
          }
        }
        catch(final Throwable t) {
          LOG.error(NLS.bind("Couldn''t unconfigure ''{0}'': {1}", file, t));
          return;
        }
        finally {
          StreamUtil.closeSilently(reader);
          writer.flush();
          StreamUtil.closeSilently(writer);
        }
        // The temp copy replaces the file only after it was read completely.
        copyFile(temp, file);
        temp.deleteOnExit();
      }
      catch(final Throwable t) {
        LOG.error(NLS.bind("Couldn''t unconfigure ''{0}'': {1}", file, t));
      }
    }
  }

}
