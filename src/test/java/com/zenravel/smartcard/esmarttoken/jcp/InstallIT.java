/*
 * Starts a separate Java process for each install or uninstall, passing a temporary host folder as
 * host.dir. It then checks the exit code, the copied jar and the reader list that the process left
 * in that folder. Both jars must have been built into target beforehand.
 */
package com.zenravel.smartcard.esmarttoken.jcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the installers from the built jars, as the README does, against a host folder of its own.
 */
public class InstallIT {

    /**
     * The paths are relative to the working directory, so the test must run from the project root
     * after packaging.
     */
    private static final String JAR = "target/EsmartTokenJCP-1.0.2.jar";
    private static final String HOST_JAR = "target/EsmartTokenJCP-1.0.2-host-standin.jar";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The host classes come first on the class path, then the jar under test; output goes to this
     * console, and the call blocks until the process ends and answers its exit code.
     */
    private int run(File host, String jar, String mainClass, String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dhost.dir=" + host,
                "-cp", HOST_JAR + File.pathSeparator + jar, mainClass));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    /**
     * A missing readers.list counts as an empty list, the state before any install or after
     * uninstall.
     */
    private static List<String> readers(File host) throws Exception {
        File list = new File(host, "readers.list");
        return list.exists() ? Files.readAllLines(list.toPath()) : List.of();
    }

    @Test
    public void installCopiesTheJarAndRegistersTheReader() throws Exception {
        File host = temp.newFolder();
        assertEquals(0, run(host, JAR, Install.class.getName(), "-install"));
        assertTrue(new File(host, "EsmartTokenJCP-1.0.2.jar").isFile());
        assertEquals(List.of(EsmartToken.class.getName()), readers(host));
    }

    @Test
    public void uninstallRemovesTheReaderAndTheJar() throws Exception {
        File host = temp.newFolder();
        assertEquals(0, run(host, JAR, Install.class.getName(), "-install"));
        assertEquals(0, run(host, JAR, Install.class.getName(), "-uninstall"));
        assertFalse(new File(host, "EsmartTokenJCP-1.0.2.jar").exists());
        assertEquals(List.of(), readers(host));
    }

    @Test
    public void manifestInstallInstallsWhateverItsArguments() throws Exception {
        File host = temp.newFolder();
        // ManifestInstall installs even when asked to uninstall, so the jar and the reader entry
        // must be there afterwards.
        assertEquals(0, run(host, JAR, ManifestInstall.class.getName(), "-uninstall"));
        assertTrue(new File(host, "EsmartTokenJCP-1.0.2.jar").isFile());
        assertEquals(List.of(EsmartToken.class.getName()), readers(host));
    }

    @Test
    public void failedInstallLeavesNothingBehind() throws Exception {
        // The copy fails: the code location's folder holds no EsmartTokenJCP-1.0.2.jar.
        File host = temp.newFolder();
        File renamed = new File(temp.newFolder(), "renamed.jar");
        Files.copy(new File(JAR).toPath(), renamed.toPath());
        // Exit code 1 marks the failed install, and the host folder must stay empty.
        assertEquals(1, run(host, renamed.getPath(), Install.class.getName(), "-install"));
        assertEquals(0, host.list().length);

        // The registration fails: the reader list cannot be written, so the copied jar goes.
        new File(host, "readers.list").mkdir();
        // A directory named readers.list makes writing the list fail, so the jar copied just
        // before must be removed again.
        assertEquals(1, run(host, JAR, Install.class.getName(), "-install"));
        assertFalse(new File(host, "EsmartTokenJCP-1.0.2.jar").exists());
    }
}
