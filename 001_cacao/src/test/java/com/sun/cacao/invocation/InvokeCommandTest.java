/*
 * Runs InvokeCommand's main in a separate JVM against a temporary instance directory and checks
 * its exit code and printed output. Each test lays the instance out again before running
 * /bin/echo, once with bin/suexec present and once without it.
 */
package com.sun.cacao.invocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.cacao.Instances;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The InvokeCommand command line on an instance laid out by
 * src/main/instance/mkinstance.sh, with the suexec stand-in.
 */
class InvokeCommandTest {

    /**
     * Shared by both tests; each test calls Instances.instance on it again.
     */
    @TempDir
    static Path dir;

    /**
     * Output of the last invoke, with stderr merged in.
     */
    private static String out;

    /**
     * Builds the command line as the java binary, the config directory property, the test
     * classpath and the main class, followed by the command; for example invoke("/bin/echo",
     * "hello") runs with 7 arguments.
     */
    private static int invoke(String... command) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        String[] argv = new String[command.length + 5];
        System.arraycopy(new String[] {java, "-Dcacao.config.dir=" + dir,
            "-cp", System.getProperty("java.class.path"),
            InvokeCommand.class.getName()}, 0, argv, 0, 5);
        System.arraycopy(command, 0, argv, 5, command.length);
        Process p = new ProcessBuilder(argv).redirectErrorStream(true).start();
        // Reads all output before waitFor, so the child never blocks on a full pipe.
        out = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    @Test
    void runsCommandAndPrintsItsStatus() throws Exception {
        Instances.instance(dir);
        assertEquals(0, invoke("/bin/echo", "hello"));
        // The report has an exit status line and shows the command's output after a line holding
        // "<".
        assertTrue(out.contains("Exit Status      : 0\n"), out);
        assertTrue(out.contains("<\nhello\n"), out);
    }

    /** A command run as the container's own user needs no suexec. */
    @Test
    void runsCommandDirectlyWithoutSuexec() throws Exception {
        Instances.instance(dir);
        // Without bin/suexec the command still runs and exits with 0.
        Files.delete(dir.resolve("bin/suexec"));
        assertEquals(0, invoke("/bin/echo", "hello"), out);
        assertTrue(out.contains("<\nhello\n"), out);
    }
}
