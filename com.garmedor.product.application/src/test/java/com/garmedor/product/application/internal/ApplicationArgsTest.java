/*
 * Checks how Application reads a command line. Option values are extracted either quoted or up to
 * the next space. Options -title0 to -title2 are mapped to the Role index of their side. Resource
 * arguments are separated from options. One case runs the svn-diff wrapper script with a stub that
 * records the arguments the wrapper would pass to the program.
 */
package com.garmedor.product.application.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.garmedor.Relation;
import com.garmedor.script.Role;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line as the program reads it: argument values, side titles, saved session names.
 */
class ApplicationArgsTest {

    @Test
    void argValueIsQuotedOrEndsAtSpace() {
        // A quoted value keeps its inner space and ends at the closing quote, so the following
        // b.txt and the newline are not included.
        assertEquals("My title", Application._getArgValue("a.txt -title1=\"My title\" b.txt\n", "-title1="));
        // An unquoted value stops at the first space, so only "A" is returned.
        assertEquals("A", Application._getArgValue("-title1=A title", "-title1="));
        assertNull(Application._getArgValue("-title1=A", "-title2="));
        assertEquals("/tmp/Out.txt", Application.getArgValue("-MERGED=/tmp/Out.txt", Application.ARG_MERGED));
    }

    @Test
    void titlesGoToTheirSidesCaseIgnored() {
        // Title options are matched regardless of case ("-Title1="), and the file arguments
        // between them are skipped.
        String[] titles = Application.titleArgs(new String[] { "-title0=Base", "a.txt", "-Title1=Left", "-title2=Right", "b.txt" });
        assertEquals("Base", titles[Role.REF.toInt()]);
        assertEquals("Left", titles[Role.ONE.toInt()]);
        assertEquals("Right", titles[Role.TWO.toInt()]);
        assertTrue(Application.isTitleArg("-TITLE2=x"));
        // Only indexes 0 to 2 count as titles, one for each Role.
        assertFalse(Application.isTitleArg("-title3=x"));
    }

    @Test
    void svnDiffLabelsTitleTheSidesOfTheirFiles(@TempDir Path dir) throws Exception {
        Path start = dir.resolve("garmedor.sh"); // records the arguments that the wrapper passes on
        Files.writeString(start, "#!/bin/sh\nprintf '%s\\n' \"$@\" > '" + dir.resolve("args") + "'\n");
        start.toFile().setExecutable(true);
        // The script path is relative, so this test only passes when run from a module folder that
        // has com.garmedor as a sibling.
        ProcessBuilder pb = new ProcessBuilder("sh", "../com.garmedor/src/main/scm/svn-diff", "-u",
            "-L", "a.txt (revision 1)", "-L", "a.txt (working copy)", "/tmp/a.txt.r1", "/w/a.txt");
        pb.environment().put("GARMEDOR_SH", start.toString());
        assertEquals(0, pb.start().waitFor());
        // printf '%s\n' writes each argument on its own line, so every line read back is one
        // argument.
        String[] args = Files.readAllLines(dir.resolve("args")).toArray(new String[0]);
        String[] titles = Application.titleArgs(args);
        // Only the two paths count as resources; the -u flag and the -L labels do not.
        assertEquals(List.of("/tmp/a.txt.r1", "/w/a.txt"), Application.getResourceArgs(args, false));
        // UriInfo.processCmdLineArgs gives the files their roles counting from the last one
        assertEquals("a.txt (revision 1)", titles[Relation.argToRole(1, 2).toInt()]);
        assertEquals("a.txt (working copy)", titles[Relation.argToRole(0, 2).toInt()]);
    }

    @Test
    void sessionNamesStayAsTyped() {
        // The -pwd and title options are dropped, while the session name after -mi and the
        // relative path are kept exactly as typed, not resolved against /work.
        assertEquals(List.of("mysess", "sub/a.txt"), Application.getResourceArgs(
            new String[] { "-pwd=/work", "-mi", "mysess", "-title1=x", "sub/a.txt" }, false));
    }
}
