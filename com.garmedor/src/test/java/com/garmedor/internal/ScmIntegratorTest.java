/*
 * Checks the git integration in two tests. The first copies the git-diff script into the platform
 * install location and lets ScmIntegrator write its difftool settings into a .gitconfig under a
 * temporary HOME. It then builds a one-file repository and runs git difftool with that HOME, and
 * the script named by GARMEDOR_SH must receive two paths. The second test rewrites a .gitconfig
 * that already holds another tool's difftool section and requires that section to survive. Every
 * git call goes through the git helper, which fails the test on a nonzero exit.
 */
package com.garmedor.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garmedor.test.TestPlatform;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Registers the program as git's diff tool in a HOME made for the test, then runs
 * {@code git difftool} there: the shipped git-diff wrapper, installed where the integrator points,
 * must reach the start command (a stand-in that records its arguments) with both files.
 */
@ExtendWith(TestPlatform.class)
class ScmIntegratorTest {

    @TempDir
    Path dir;

    @Test
    void gitDifftoolReachesStartCommand() throws Exception {
        // ScmIntegrator takes the script folder from the platform's install location.
        Path install = Path.of(Platform.getInstallLocation().getURL().getPath());
        // Finds the script folder whether the test runs from the module folder or from its parent.
        Path scripts = Files.isDirectory(Path.of("src/main/scm")) ? Path.of("src/main/scm") : Path.of("com.garmedor/src/main/scm");
        Files.copy(scripts.resolve("git-diff"), install.resolve("git-diff"), StandardCopyOption.REPLACE_EXISTING);
        // git launches the wrapper as a program, so the copy needs the execute bit.
        install.resolve("git-diff").toFile().setExecutable(true);

        Path home = Files.createDirectories(dir.resolve("home"));
        File gitconfig = Files.writeString(home.resolve(".gitconfig"), "[core]\n\tautocrlf = false\n").toFile();
        ScmIntegrator integrator = new ScmIntegrator();
        integrator.configureWithDW(ScmIntegrator.Scm.GIT, gitconfig);
        // The file's contents are the failure message, so a failed check shows what the integrator
        // wrote.
        assertTrue(integrator.isConfiguredWithDW(ScmIntegrator.Scm.GIT, gitconfig), Files.readString(gitconfig.toPath()));

        // Only the git half is skipped when no git binary is at /usr/bin/git; the configuration
        // checks above have already run.
        assumeTrue(new File("/usr/bin/git").canExecute(), "git not installed");
        Path args = dir.resolve("args.txt");
        Path start = dir.resolve("garmedor.sh");
        // The script overwrites args.txt with its space-separated arguments, so the file holds
        // only what the last launch received.
        Files.writeString(start, "#!/bin/sh\necho \"$@\" > '" + args + "'\n");
        start.toFile().setExecutable(true);
        Path repo = Files.createDirectories(dir.resolve("repo"));
        Files.writeString(repo.resolve("a.txt"), "one\n");
        git(repo, home, start, "init", "-q");
        git(repo, home, start, "add", "a.txt");
        // Identity is passed with -c because the test HOME's .gitconfig has no user section and
        // system configuration is off.
        git(repo, home, start, "-c", "user.name=t", "-c", "user.email=t@example.org", "commit", "-qm", "one");
        Files.writeString(repo.resolve("a.txt"), "two\n");
        // a.txt now differs from the commit, so difftool has exactly one file to hand to the
        // configured tool.
        git(repo, home, start, "difftool", "a.txt");

        String recorded = Files.readString(args).trim();
        // Splitting on single spaces expects neither temporary path to contain a space; such a
        // path would give more than two parts.
        String[] files = recorded.split(" ");
        assertEquals(2, files.length, recorded);
        assertTrue(files[1].endsWith("a.txt"), recorded);
    }

    @Test
    void configuringKeepsAnotherToolsSectionThatUsesTheSameKey() throws Exception {
        // our cmd pair stayed in force past the next header, so the other tool's cmd was commented out
        String meld = "\tcmd = meld \"$LOCAL\" \"$REMOTE\"";
        File gitconfig = Files.writeString(dir.resolve(".gitconfig"),
                "[difftool \"garmedor\"]\n\tcmd = old\n[difftool \"meld\"]\n" + meld + "\n").toFile();
        new ScmIntegrator().configureWithDW(ScmIntegrator.Scm.GIT, gitconfig);
        String config = Files.readString(gitconfig.toPath());
        // The other section's header and cmd line must stay verbatim and next to each other.
        assertTrue(config.contains("[difftool \"meld\"]\n" + meld + "\n"), config);
    }

    private static void git(Path repo, Path home, Path start, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "git";
        System.arraycopy(args, 0, cmd, 1, args.length);
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(repo.toFile()).redirectErrorStream(true);
        // HOME plus GIT_CONFIG_NOSYSTEM make the test home's .gitconfig the only global
        // configuration git reads.
        pb.environment().put("HOME", home.toString());
        pb.environment().put("GIT_CONFIG_NOSYSTEM", "1");
        pb.environment().put("GARMEDOR_SH", start.toString());
        Process process = pb.start();
        // Output and errors are merged and read to the end before waiting; the text becomes the
        // message of both assertions.
        String out = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals(0, process.exitValue(), out);
    }
}
